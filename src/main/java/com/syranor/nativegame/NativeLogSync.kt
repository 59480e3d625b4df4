/*
 * Stores each log text in an outbox folder under its SHA-256 digest, then uploads the queued files
 * to the endpoint in name order on a single background thread. enqueue writes through a temp file
 * and a rename, then requestSync queues one flush. A fixed-delay task also flushes every 30
 * seconds, starting after 15. With a null endpoint nothing is queued or scheduled. A file is
 * deleted only after the server's receipt echoes its digest, and any failure stops the pass so the
 * remaining files wait for the next run.
 */
package com.syranor.nativegame

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal class NativeLogSync(filesDir: File, private val endpoint: String?) : AutoCloseable {

    private val directory = File(filesDir, "native-log-outbox")
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Stays true from a successful compareAndSet until that flush finishes, so a burst of enqueue
     * calls collapses into one queued flush task.
     */
    private val pending = AtomicBoolean(false)

    init {
        // This runs even without an endpoint, and construction throws IllegalStateException if the
        // folder cannot be created.
        if (!directory.isDirectory && !directory.mkdirs()) error("对局日志待上传目录创建失败")
        if (endpoint != null) {
            worker.scheduleWithFixedDelay({ flush() }, 15, 30, TimeUnit.SECONDS)
        }
    }

    fun enqueue(text: String) {
        if (endpoint == null) return
        val bytes = text.toByteArray()
        val sha = sha256(bytes)
        val target = File(directory, "$sha.jsonl")
        // Identical text hashes to the same name, so a duplicate is not rewritten and only a sync
        // is requested.
        if (target.isFile) {
            requestSync()
            return
        }
        val temporary = File(directory, "$sha.tmp")
        // Writing and syncing a .tmp file before the rename means flush, which lists only .jsonl
        // names, never sees a partly written file.
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (!temporary.renameTo(target)) error("完整对局日志暂存失败")
        requestSync()
    }

    private fun requestSync() {
        // If a flush is already queued or running, this returns without queueing another.
        if (!pending.compareAndSet(false, true)) return
        worker.execute {
            try {
                flush()
            } finally {
                pending.set(false)
            }
        }
    }

    private fun flush() {
        directory.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".jsonl") }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                try {
                    upload(file)
                    if (file.exists() && !file.delete()) error("服务器已收件，但本机待上传副本无法回收")
                } catch (_: Throwable) {
                    return
                }
            }
    }

    private fun upload(file: File) {
        val bytes = file.readBytes()
        val sha = file.name.removeSuffix(".jsonl")
        // Rejects a file whose name is not 64 lowercase hex digits or whose content no longer
        // hashes to that name.
        require(sha.matches(Regex("[0-9a-f]{64}")) && sha256(bytes) == sha) { "待上传日志完整性校验失败" }
        val uri = URI("$endpoint/api/native-logs")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-ndjson; charset=utf-8")
        connection.setRequestProperty("X-Syranor-Log-Sha256", sha)
        try {
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // For a non-2xx status the body comes from errorStream, and its JSON "error" text
            // becomes the exception message when present.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                error(message.ifBlank { "日志上传失败 ($status)" })
            }
            val receipt = JSONObject(text)
            // Success needs accepted to be true and the echoed sha256 to equal this file's digest.
            check(receipt.optBoolean("accepted") && receipt.optString("sha256") == sha) { "日志服务器回执校验失败" }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    override fun close() {
        worker.shutdownNow()
    }
}
