/*
 * Keeps the HTTP status and JSON body; the message uses the "error" field or a fallback naming the
 * status.
 */
package com.syranor.nativegame

import org.json.JSONObject

internal class RoomHttpError(val status: Int, val response: JSONObject)
    : IllegalStateException(response.optString("error", "服务器错误 ($status)"))
