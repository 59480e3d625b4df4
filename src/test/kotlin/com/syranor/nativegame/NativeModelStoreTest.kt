/*
 * Tests NativeModelStore.attach against files in the app's native-models folder. Each model is
 * named by the SHA-256 of its bytes and has a manifest beside it. attach returns false when a game
 * needs no model and true when the recorded hash is found and passes its checks. Otherwise it
 * throws with a user-facing message.
 */
package com.syranor.nativegame

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeModelStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val directory = File(context.filesDir, "native-models").apply { mkdirs() }

    private fun install(model: ByteArray, manifest: JSONObject): String {
        val sha = sha(model)
        File(directory, "$sha.json").writeBytes(model)
        File(directory, "$sha.manifest.json").writeText(manifest.toString())
        return sha
    }

    /** A game in progress that recorded this model hash. */
    private fun devilGame(sha: String): NativeGame {
        // Starts a devil game, writes the hash into its private snapshot and restores a new game
        // from it, so the hash is recorded by a game in progress; the first game is closed.
        val started = NativeGame.create(3).apply { configureAi("devil"); ready(0) }
        val snapshot = JSONObject(started.privateSnapshot())
        snapshot.getJSONObject("ai").put("model_sha", sha)
        started.close()
        return NativeGame.restore(snapshot.toString())
    }

    /**
     * The thrown message, or null when the block returns.
     */
    private fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun aGameWithoutModelOrDevilGoesOnWithout() {
        val mid = NativeGame.create(1)
        assertFalse(NativeModelStore(context).attach(mid))
        val devil = NativeGame.create(2).apply { configureAi("devil") }
        // Devil difficulty alone, with no recorded hash, still needs no model.
        assertFalse(NativeModelStore(context).attach(devil))
        // A game in progress whose model is missing can't go on.
        assertEquals("本局原模型缺失，请开始新局", failure { NativeModelStore(context).attach(devilGame("a".repeat(64))) })
    }

    @Test
    fun theInstalledManifestComesFirstAndIsChecked() {
        val model = "{\"w\":1}".toByteArray()
        val sha = sha(model)
        install(model, manifest(sha))
        val game = devilGame(sha)
        assertTrue(NativeModelStore(context).attach(game))
        // Attaching keeps the recorded hash in the snapshot.
        assertEquals(sha, JSONObject(game.privateSnapshot()).getJSONObject("ai").getString("model_sha"))

        // A changed model file no longer matches its hash.
        File(directory, "$sha.json").writeText("{\"w\":2}")
        assertEquals("本局模型文件校验失败", failure { NativeModelStore(context).attach(devilGame(sha)) })

        // Manifests whose settings differ from the engine's are refused.
        val refused = mapOf(
            "hostStrengthGate" to false to "内置模型尚未通过棋力验证",
            "featureVersion" to "v4" to "内置模型版本不兼容",
            "rollouts" to 95 to "内置模型策略配置不兼容",
            "searchProtocol" to "old" to "内置模型搜索配置不兼容",
            "rulesRevision" to "old" to "内置模型规则版本不兼容",
            "modelFile" to "other.json" to "内置模型资源错误",
        )
        for ((change, message) in refused) {
            // Each case changes one field of an otherwise accepted manifest.
            File(directory, "$sha.manifest.json").writeText(manifest(sha).put(change.first, change.second).toString())
            assertEquals(message, failure { NativeModelStore(context).attach(devilGame(sha)) })
        }
    }

    companion object {
        /**
         * Lowercase hex of the SHA-256 digest, 64 characters, the name under which model files are
         * stored.
         */
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * A manifest that attach accepts, with revisions taken from NativePolicyIdentity. Changing
         * any field tried below gets it refused, and LocalMatchJobsTest reuses it.
         */
        fun manifest(sha: String): JSONObject = JSONObject().put("schema", "syranor-native-model-v1").put("hostStrengthGate", true)
            .put("privacyRevision", NativePolicyIdentity.PRIVACY_REVISION).put("featureVersion", "v5")
            .put("rollouts", 96).put("maxPlies", 24).put("deadlineMs", 4900).put("warmupSamples", 2)
            .put("searchProtocol", NativePolicyIdentity.SEARCH_PROTOCOL).put("rulesRevision", NativePolicyIdentity.RULES_REVISION)
            .put("sha256", sha).put("modelFile", "native-ai-model.json")
    }
}
