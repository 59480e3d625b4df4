/*
 * Holds the identifiers that NativeModelStore.validate compares with a manifest's privacyRevision,
 * searchProtocol and rulesRevision fields.
 */
package com.syranor.nativegame

object NativePolicyIdentity {
    const val PRIVACY_REVISION = "native-public-pao-private-kan-20261123-v3"
    const val SEARCH_PROTOCOL = "native-fullround-public-king-draw-hu-v11"
    const val RULES_REVISION = "yongzhou-public-king-draw-hu-20261126"

    const val DEVIL_WIN_RATE_POLICY = "native-devil-win-rate-512-v1"
    const val LEGACY_SEARCH_POLICY = "native-fullround-currentresponse-warmup2-v7"
}
