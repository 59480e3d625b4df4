package com.syranor.nativegame

import org.json.JSONObject

/**
 * Identifies the shown claim: it changes whenever the claim event, tile or owner changes, and is
 * never empty, so a draw claim always gets a reveal key.
 */
internal val claimPresentationKey: JSONObject.() -> String = {
    "${optString("claimSource")}:${opt("claimEventId")}:${opt("claimTile")}:${opt("claimBy")}"
}
