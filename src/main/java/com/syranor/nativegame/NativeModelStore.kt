/*
 * Installs an AI model file under its SHA-256 name in native-models and attaches it to a game.
 * attach reads the game's private snapshot and acts only for "devil" difficulty. A game already
 * under way must name its model digest, while a fresh game uses the bundled asset manifest. Every
 * manifest passes validate, which accepts only an exact schema, exact revisions and search
 * settings, and an allowed model file name. The model is copied from assets once, checked by hash,
 * and checked again on every attach.
 */
package com.syranor.nativegame

import android.content.Context

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

import org.json.JSONObject

internal class NativeModelStore(private val context: Context) {
    private fun sha(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun validate(manifest: JSONObject) {
        check(manifest.getString("schema") == "syranor-native-model-v1" && manifest.getBoolean("hostStrengthGate")) {
            "内置模型尚未通过棋力验证"
        }
        check(manifest.getString("privacyRevision") == NativePolicyIdentity.PRIVACY_REVISION &&
            manifest.getString("featureVersion") == "v5") {
            "内置模型版本不兼容"
        }
        // Any other count or deadline throws, so the manifest must match these exact search
        // settings.
        check(manifest.getInt("rollouts") == 96 && manifest.getInt("maxPlies") == 24 &&
            manifest.getLong("deadlineMs") == 4_900L) { "内置模型策略配置不兼容" }
        check(manifest.getInt("warmupSamples") == 2 &&
            manifest.getString("searchProtocol") == NativePolicyIdentity.SEARCH_PROTOCOL) { "内置模型搜索配置不兼容" }
        check(manifest.getString("rulesRevision") == NativePolicyIdentity.RULES_REVISION) {
            "内置模型规则版本不兼容"
        }
        val sha = manifest.getString("sha256")
        check(sha.matches(Regex("[0-9a-f]{64}"))) { "内置模型校验信息错误" }
        check(manifest.getString("modelFile") in setOf("native-ai-model.json", "native-ai-row-int8.json")) { "内置模型资源错误" }
    }

    fun attach(game: NativeGame): Boolean {
        val snapshot = JSONObject(game.privateSnapshot())
        val ai = snapshot.optJSONObject("ai") ?: return false
        if (ai.optString("difficulty") != "devil") return false
        val expected = ai.optString("model_sha", "").takeIf { it.matches(Regex("[0-9a-f]{64}")) }
        // A game under way without a valid model_sha is refused with false, while an empty game
        // may go on with the bundled model.
        if (expected == null && !snapshot.isNull("game")) return false
        val dir = File(context.filesDir, "native-models").apply {
            if (!isDirectory) check(mkdirs())
        }
        // A manifest saved at an earlier install is preferred, so a game keeps the model it
        // started with even after the bundled asset changes.
        val manifest = if (expected != null && File(dir, "$expected.manifest.json").isFile) {
            JSONObject(File(dir, "$expected.manifest.json").readText()).also(::validate)
        } else {
            val builtin = try {
                context.assets.open("native-ai-manifest.json").bufferedReader().use { it.readText() }
            } catch (_: FileNotFoundException) {
                null
            }
            if (builtin == null) {
                // Without a bundled manifest, a fresh game returns false, but a game that needs a
                // missing model throws.
                check(expected == null) { "本局原模型缺失，请开始新局" }
                return false
            }
            JSONObject(builtin).also(::validate)
                .also { builtin ->
                    check(expected == null || expected == builtin.getString("sha256")) {
                        "本局原模型缺失，请开始新局"
                    }
                }
        }
        val sha = manifest.getString("sha256")
        check(expected == null || expected == sha)
        val model = File(dir, "$sha.json")
        // On the first attach the asset is read, hash-checked, written to sha.tmp, renamed to
        // sha.json and recorded with its manifest beside it; later attaches skip this block.
        if (!model.isFile) {
            val bytes = context.assets.open(manifest.getString("modelFile")).use { it.readBytes() }
            check(sha(bytes) == sha) { "内置模型文件校验失败" }
            val temp = File(dir, "$sha.tmp")
            temp.writeBytes(bytes)
            check(temp.renameTo(model)) { "模型安装失败" }
            File(dir, "$sha.manifest.json").writeText(manifest.toString())
            model.setWritable(false)
        }
        // The installed file is rehashed on every call, so an altered file throws instead of
        // reaching attachModel.
        check(sha(model.readBytes()) == sha) { "本局模型文件校验失败" }
        game.attachModel(model.absolutePath, sha)
        return true
    }
}
