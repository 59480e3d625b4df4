/*
 * Serves exported JSONL logs from the cache "exports" folder to other apps through a read-only
 * content provider. Every request goes through file(), which throws FileNotFoundException for any
 * URI or file it rejects. openFile hands back a read-only descriptor, query reports name and size,
 * and insert, delete and update throw.
 */
package com.syranor.nativegame

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class LogProvider : ContentProvider() {
    // Resolves only exported log files directly inside the cache "exports" directory.
    private fun file(uri: Uri): File {
        // A URI with no path segment has no name and is rejected at once.
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // Accepts only this authority, a single path segment, and a name such as
        // "syranor-abc-1.jsonl" with no slashes.
        if (uri.authority != "com.syranor.nativegame.logs" ||
            uri.pathSegments.size != 1 || !Regex(
                "syranor-[A-Za-z0-9-]+\\.jsonl",
            ).matches(name)
        ) throw FileNotFoundException()
        // Canonical paths resolve symlinks and "..", so the parent check compares real locations.
        val exports = File(context!!.cacheDir, "exports").canonicalFile
        val file = File(exports, name).canonicalFile
        // A file whose real parent is not exports, such as a symlink leading elsewhere, is
        // refused, as are missing files and directories.
        if (file.parentFile != exports || !file.isFile) throw FileNotFoundException()
        return file
    }

    override fun getType(uri: Uri) = "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than "r", including "rw" and "w", is refused before the file is resolved.
        if (mode != "r") throw FileNotFoundException("read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = try {
        val file = file(uri)
        // A null projection defaults to name and size; any other requested column gets a null cell
        // in the single row.
        MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).also {
            it.addRow(it.columnNames.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    } catch (_: FileNotFoundException) {
        // A rejected or missing file yields a null cursor rather than an exception.
        null
    }

    /**
     * No setup is needed; files are resolved per request from the context's cache directory.
     */
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
}
