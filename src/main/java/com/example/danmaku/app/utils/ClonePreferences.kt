/*
 * Keeps AI clone data in one private SharedPreferences file, in three key families. Each user's
 * own clone is a JSON string under my_clone_<userId>. There is a single loaded share code and
 * name. Each share code also has a role name and intro. All own-clone getters read through
 * getCloneJson, and the methods that clear, add, sync or switch clones also call
 * RolePromptManager, so the role configuration stays in step with what is stored here. For shared
 * clones, addSharedCloneToRole drops the role already bound to a share code, then appends and
 * enables the new role, then records the new binding for the next call.
 */
package com.example.danmaku.app.utils

import android.content.Context
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 分身：我创建的分身（多马甲）与「输入分享码加载的分身」分别存储。
 */
object ClonePreferences {

    /**
     * Every key lives in this one file, and clearing without a user id acts on every key starting
     * with my_clone_, so other key families must never use that prefix.
     */
    private const val SP_NAME = "ai_clone"
    private const val KEY_LOADED_SHARE_CODE = "loaded_share_code"
    private const val KEY_LOADED_CLONE_NAME = "loaded_clone_name"
    private const val KEY_MY_CLONE_PREFIX = "my_clone_"  // my_clone_<userId> -> json

    private fun sp(context: Context) = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    /**
     * For example, userId "42" maps to the key "my_clone_42".
     */
    private fun keyForUser(userId: String) = KEY_MY_CLONE_PREFIX + userId

    private fun getCloneJson(context: Context, userId: String?): JSONObject? {
        if (userId.isNullOrBlank()) return null
        val raw = sp(context).getString(keyForUser(userId), null) ?: return null
        // Stored JSON that fails to parse is treated the same as having no clone, so the getters
        // return null instead of throwing.
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    /** 保存我创建的分身。按用户存储，支持多马甲；userId 为空时不保存。 */
    fun saveMyClone(context: Context, name: String, username: String, intro: String, shareCode: String, sex: String? = null, userId: String? = null) {
        // When userId is blank nothing is written, so hasMyClone stays false for that user.
        if (userId.isNullOrBlank()) return
        val obj = JSONObject().apply {
            put("name", name)
            put("username", username)
            put("intro", intro)
            put("shareCode", shareCode)
            // A null sex is stored as an empty string, and getMyCloneSex turns a blank value back
            // into null.
            put("sex", sex ?: "")
        }
        sp(context).edit().putString(keyForUser(userId), obj.toString()).apply()
    }

    /** 读取我的分身名称（昵称） */
    fun getMyCloneName(context: Context, userId: String?): String? = getCloneJson(context, userId)?.optString("name", null)

    /** 读取我的分身用户名 */
    fun getMyCloneUsername(context: Context, userId: String?): String? = getCloneJson(context, userId)?.optString("username", null)

    /** 读取我的分身简介 */
    fun getMyCloneIntro(context: Context, userId: String?): String? = getCloneJson(context, userId)?.optString("intro", null)

    /** 读取我的分身分享码 */
    fun getMyCloneShareCode(context: Context, userId: String?): String? = getCloneJson(context, userId)?.optString("shareCode", null)

    /** 读取我的分身性别；为空时返回 null */
    fun getMyCloneSex(context: Context, userId: String?): String? {
        val json = getCloneJson(context, userId) ?: return null
        // A blank stored sex reads back as null, so callers never see an empty string.
        return json.optString("sex", null).takeIf { !it.isNullOrBlank() }
    }

    /** 是否已有我的分身（有分享码） */
    fun hasMyClone(context: Context, currentUserId: String?): Boolean = !getMyCloneShareCode(context, currentUserId).isNullOrBlank()

    /** 清除我的分身。userId 为空时清除所有用户的分身。 */
    fun clearMyClone(context: Context, userId: String? = null) {
        if (userId.isNullOrBlank()) {
            // 清除所有用户的分身
            val raw = sp(context).all
            // A snapshot is read with all, and one editor gathers every removal so they are
            // applied together after the loop.
            val edit = sp(context).edit()
            for (key in raw.keys) {
                if (key.startsWith(KEY_MY_CLONE_PREFIX)) {
                    // A non-string value under the prefix becomes an empty string, and its parse
                    // fails. The key is still removed, but no role is touched.
                    val value = (raw[key] as? String).orEmpty()
                    val name = try {
                        JSONObject(value).optString("name", null)
                    } catch (_: Exception) {
                        null
                    }
                    edit.remove(key)
                    // 同步从角色配置中移除与关闭该分身
                    if (!name.isNullOrBlank()) {
                        RolePromptManager.removeCustomCharacter(context, name)
                        RolePromptManager.setCharacterEnabled(context, name, false)
                    }
                }
            }
            edit.apply()
        } else {
            // The name must be read before the record is removed, because role cleanup needs it
            // afterwards.
            val myName = getMyCloneName(context, userId)
            sp(context).edit().remove(keyForUser(userId)).apply()
            // 同步从角色配置中移除与关闭该分身
            if (!myName.isNullOrBlank()) {
                RolePromptManager.removeCustomCharacter(context, myName)
                RolePromptManager.setCharacterEnabled(context, myName, false)
            }
        }
    }

    /**
     * 对所有用户的分身做启用状态同步：只有当前用户的分身保持启用，其它用户的分身一律关闭。
     */
    fun applyCurrentUserCloneOnly(context: Context, currentUserId: String?) {
        if (currentUserId.isNullOrBlank()) return
        val all = sp(context).all
        for (key in all.keys) {
            if (!key.startsWith(KEY_MY_CLONE_PREFIX)) continue
            // For example, key "my_clone_42" yields userId "42", which stays enabled only if it
            // equals currentUserId. Records without a name are skipped.
            val userId = key.removePrefix(KEY_MY_CLONE_PREFIX)
            val name = getMyCloneName(context, userId) ?: continue
            RolePromptManager.setCharacterEnabled(context, name, userId == currentUserId)
        }
    }

    /** 输入分享码加载后保存，与「我的分身」分开存储 */
    fun saveLoadedByShareCode(context: Context, shareCode: String, cloneName: String?) {
        // Only one loaded clone is kept, and saving replaces the earlier pair. A null name falls
        // back to a fixed default label.
        sp(context).edit()
            .putString(KEY_LOADED_SHARE_CODE, shareCode)
            .putString(KEY_LOADED_CLONE_NAME, cloneName ?: "来自分享的分身")
            .apply()
    }

    /** 读取当前加载的分身分享码 */
    fun getLoadedShareCode(context: Context): String? = sp(context).getString(KEY_LOADED_SHARE_CODE, null)

    /** 读取当前加载的分身名称 */
    fun getLoadedCloneName(context: Context): String? = sp(context).getString(KEY_LOADED_CLONE_NAME, null)

    /** 清除已加载的分享码 */
    fun clearLoadedShareCode(context: Context) {
        sp(context).edit().remove(KEY_LOADED_SHARE_CODE).remove(KEY_LOADED_CLONE_NAME).apply()
    }

    /** 以默认名称和简介将通过分享码加载的分身添加为自定义角色 */
    fun addSharedCloneToRole(context: Context, shareCode: String) {
        if (shareCode.isBlank()) return
        // The default name embeds the share code, so different codes give different role names.
        val defaultName = "来自分享的分身($shareCode)"
        addSharedCloneToRole(
            context = context,
            name = defaultName,
            intro = "通过分享码添加的AI分身",
            avatarUrl = null,
            sex = null,
            shareCode = shareCode
        )
    }

    /** 将通过分享码加载到的分身添加为自定义角色并启用 */
    fun addSharedCloneToRole(
        context: Context,
        name: String,
        intro: String,
        avatarUrl: String?,
        sex: String?,
        shareCode: String
    ) {
        // A blank name adds nothing, and it also leaves the old binding for this share code in
        // place.
        if (name.isBlank()) return
        // 若当前分享码已经绑定了一个旧角色，先移除并关闭，避免重复
        if (shareCode.isNotBlank()) {
            // The old role is found through the binding saved by an earlier call, under a key
            // built from the trimmed share code.
            val oldName = getSharedCloneRoleName(context, shareCode)
            if (!oldName.isNullOrBlank()) {
                RolePromptManager.removeCustomCharacter(context, oldName)
                RolePromptManager.setCharacterEnabled(context, oldName, false)
            }
        }
        // label 与 name 一致；gameName 固定为「AI分身」
        val roleObj = JSONObject().apply {
            put("name", name)
            put("label", name)
            put("gameName", "AI分身")
            // A blank intro is replaced by default text in the role only, while
            // saveSharedCloneIntro below stores the intro as given, even if blank.
            put("personality", intro.ifBlank { "通过分享码添加的AI分身" })
            put("description", intro.ifBlank { "通过分享码添加的AI分身" })
            put("sex", sex ?: "")
            put("originalName", name)
            if (!avatarUrl.isNullOrBlank()) put("imageUrl", avatarUrl)
        }
        val customJson = JSONArray().put(roleObj).toString()
        RolePromptManager.appendCustom(context, customJson)
        RolePromptManager.setCharacterEnabled(context, name, true)
        // The binding is saved only for a non-blank share code. Without a code, a later call
        // cannot find and remove this role.
        if (shareCode.isNotBlank()) {
            saveSharedCloneRoleName(context, shareCode, name)
            saveSharedCloneIntro(context, shareCode, intro)
        }
    }

    /** 根据分享码获取已添加的 AI 分身角色名；未添加则返回 null */
    fun getSharedCloneRoleName(context: Context, shareCode: String): String? {
        val key = "shared_clone_role_" + shareCode.trim()
        // A blank stored role name is treated as not added.
        return sp(context).getString(key, null).takeIf { !it.isNullOrBlank() }
    }

    /** 根据分享码获取该 AI 分身的简介 */
    fun getSharedCloneIntro(context: Context, shareCode: String): String? {
        val key = "shared_clone_intro_" + shareCode.trim()
        return sp(context).getString(key, null)
    }

    /**
     * 清除指定分享码对应的已保存角色名与简介。
     */
    fun clearSharedCloneByShareCode(context: Context, shareCode: String) {
        // The code is trimmed to match the keys written by the save helpers. This clears only
        // these preferences and leaves the role configuration untouched.
        val code = shareCode.trim()
        if (code.isEmpty()) return
        val roleKey = "shared_clone_role_$code"
        val introKey = "shared_clone_intro_$code"
        sp(context).edit()
            .remove(roleKey)
            .remove(introKey)
            .apply()
    }

    private fun saveSharedCloneRoleName(context: Context, shareCode: String, roleName: String) {
        sp(context).edit().putString("shared_clone_role_" + shareCode.trim(), roleName).apply()
    }

    private fun saveSharedCloneIntro(context: Context, shareCode: String, intro: String) {
        sp(context).edit().putString("shared_clone_intro_" + shareCode.trim(), intro).apply()
    }

    /** 生成分享码：STAR-{年}-{4位} */
    fun generateShareCode(): String {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Takes the first four hex characters of a random UUID in upper case, giving codes like
        // STAR-<year>-3F9A.
        val id = UUID.randomUUID().toString().replace("-", "").take(4).uppercase(Locale.ROOT)
        return "STAR-$year-$id"
    }

    /**
     * 将当前用户的 AI 分身同步为自定义角色并启用；先移除同名角色，避免重复。
     */
    fun syncMyCloneToRole(
        context: Context,
        name: String,
        username: String,
        intro: String,
        shareCode: String,
        avatarUrl: String?,
        sex: String? = null
    ) {
        val roleObj = JSONObject().apply {
            put("name", name)
            put("label", name)
            put("gameName", "AI分身")
            put("personality", intro)
            put("description", intro)
            put("sex", sex ?: "")
            put("originalName", name)
            if (!avatarUrl.isNullOrBlank()) put("imageUrl", avatarUrl)
        }
        val customJson = JSONArray().put(roleObj).toString()
        // The role with the same name is removed before appending, so repeated syncs leave one
        // entry. Nothing is written to this file, so the caller must also call saveMyClone.
        RolePromptManager.removeCustomCharacter(context, name)
        RolePromptManager.appendCustom(context, customJson)
        RolePromptManager.setCharacterEnabled(context, name, true)
    }
}
