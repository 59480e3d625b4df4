/*
 * Builds, on first use, a 128x128 texture of faint diagonal light-and-dark stripes and wraps it in
 * a BitmapShader that repeats on both axes, so any Paint using it tiles the pattern.
 */
package com.syranor.nativegame

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

internal val FeltShader: BitmapShader by lazy {
    val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 0.8f }
    val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 0.8f }
    var offset = 0
    // Each line runs from x=offset at the top to offset-128 at the bottom, so offsets up to 256
    // also fill the lower-right corner, and each shadow line sits one pixel right of its
    // highlight.
    while (offset <= 256) {
        highlight.color = Color.argb(13, 230, 241, 255)
        canvas.drawLine(offset.toFloat(), 0f, (offset - 128).toFloat(), 128f, highlight)
        shadow.color = Color.argb(10, 20, 40, 77)
        canvas.drawLine((offset + 1).toFloat(), 0f, (offset - 127).toFloat(), 128f, shadow)
        offset += 4
    }
    BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
}
