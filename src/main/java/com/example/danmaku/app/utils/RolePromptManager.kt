/*
 * Stores and assembles AI character data for danmaku roles, keyed everywhere by character name.
 * User-added characters live as one JSON array string in the "ai_characters" SharedPreferences
 * file, next to string sets of enabled and favorite names and JSON strings for group renames,
 * custom groups, custom avatar paths and expanded groups. Built-in characters come from
 * character.json (cached in memory) and six fixed asset files, which are read fresh on each call.
 * getStyleSamples and getCharacterMap merge these sources, and the enabled set decides what
 * getStyleSamples returns. Enabling a character resolves its avatar through getCharacterAvatarUrl
 * and downloads network images into ImageCache on an IO coroutine.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Singleton with no constructor state: everything except the cached default JSON is persisted in
 * SharedPreferences, so every method that reads or writes data needs a Context.
 */
object RolePromptManager {
    /**
     * All keys below share this one preferences file; KEY_ENABLED_CHARACTERS and
     * KEY_FAVORITE_CHARACTERS hold string sets, while every other key holds a JSON string.
     */
    private const val SP_NAME = "ai_characters"
    private const val KEY_JSON = "json_array"
    private const val KEY_ENABLED_CHARACTERS = "enabled_characters"
    private const val KEY_FAVORITE_CHARACTERS = "favorite_characters"
    private const val KEY_GROUP_NAME_MAPPING = "group_name_mapping"
    private const val KEY_CUSTOM_GROUPS = "custom_groups"
    private const val KEY_CUSTOM_AVATARS = "custom_avatars"
    private const val KEY_EXPANDED_GROUPS = "expanded_groups"
    /**
     * Relative to the assets root and opened through context.assets, not as a file on disk.
     */
    private const val CHARACTER_JSON_FILE = "raw/character.json"

    /**
     * Checks only for null or blank, so a stored "[]" still counts as having custom data even
     * though it holds no characters.
     */
    fun hasCustom(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_JSON, null)
        return !json.isNullOrBlank()
    }

    /**
     * Returns the raw stored string with no parsing, or null when nothing was saved; callers must
     * skip blank and "[]" themselves before building a JSONArray, because a blank string makes
     * JSONArray throw.
     */
    fun getCustom(context: Context): String? {
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            prefs.getString(KEY_JSON, null)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "read custom failed", e)
            null
        }
    }

    fun saveCustom(context: Context, json: String) {
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getCustom right after this in the same process already sees the new
            // array.
            prefs.edit().putString(KEY_JSON, json).apply()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "save custom failed", e)
        }
    }

    /**
     * Merges by trimmed name: existing entries keep their place and are never replaced, and new
     * entries are appended in input order only if their name is unused. For example, existing [A,
     * B] plus new [B, C, C] gives [A, B, C]. If newJson is not a valid array, the exception is
     * logged and nothing is saved.
     */
    fun appendCustom(context: Context, newJson: String) {
        try {
            val existing = getCustom(context)
            // A blank string would make JSONArray throw, so both blank and the literal "[]" start
            // from a fresh empty array.
            val arr = if (!existing.isNullOrBlank() && existing != "[]") {
                JSONArray(existing)
            } else {
                JSONArray()
            }
            
            val existingNames = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                // Existing entries with a blank name stay in arr but reserve no name, so a new
                // entry cannot collide with them.
                val name = obj?.optString("name")?.trim()
                if (!name.isNullOrEmpty()) existingNames.add(name)
            }
            
            val newArr = JSONArray(newJson)
            for (i in 0 until newArr.length()) {
                // Elements of newJson that are not objects are skipped silently.
                val obj = newArr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                // Adding the name right after putting the object also removes duplicates inside
                // newJson itself; the object is stored as given, with its untrimmed name.
                if (name.isNotEmpty() && !existingNames.contains(name)) {
                    arr.put(obj)
                    existingNames.add(name)
                }
            }
            
            saveCustom(context, arr.toString())
        } catch (e: Exception) {
            Log.e("RolePromptManager", "append custom failed", e)
        }
    }

    /**
     * Rebuilds the array, keeping an entry only if neither its trimmed name nor its trimmed
     * originalName equals characterName. Non-object elements and entries with an empty name are
     * also dropped on the way. For example, [{name:"A"}, {name:"B", originalName:"A"}, {name:""}]
     * with "A" leaves [].
     */
    fun removeCustomCharacter(context: Context, characterName: String) {
        try {
            val existing = getCustom(context)
            if (existing.isNullOrBlank() || existing == "[]") {
                return
            }
            
            val arr = JSONArray(existing)
            val newArr = JSONArray()
            
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                val originalName = obj.optString("originalName", "").trim()
                // characterName itself is not trimmed, so a name passed with surrounding spaces
                // matches nothing.
                if (name != characterName && originalName != characterName) {
                    if (name.isNotEmpty()) {
                        newArr.put(obj)
                    }
                }
            }
            
            // The rebuilt array is written back even when nothing matched, so a call with an
            // unknown name still removes blank-named entries.
            saveCustom(context, newArr.toString())
            Log.d("RolePromptManager", "删除角色: $characterName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除角色失败", e)
        }
    }

    /**
     * Keeps stored order and skips blank names. A saved blank string makes JSONArray throw, which
     * the catch turns into an empty list, the same result as when nothing is saved.
     */
    fun getCustomNames(context: Context): List<String> {
        return try {
            val json = getCustom(context) ?: return emptyList()
            val arr = JSONArray(json)
            val names = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                val name = obj?.optString("name")?.trim()
                if (!name.isNullOrEmpty()) names.add(name)
            }
            names
        } catch (e: Exception) {
            Log.e("RolePromptManager", "parse custom names failed", e)
            emptyList()
        }
    }

    @Volatile
    private var cachedDefaultCharactersJson: String? = null

    /**
     * Reads the asset once and then serves the cached text. On failure it returns "[]" without
     * caching, so the next call tries the asset again.
     */
    private fun loadDefaultCharactersFromFile(context: Context): String {
        // 优先使用缓存
        cachedDefaultCharactersJson?.let { return it }
        
        return try {
            // use closes the reader even if readText throws.
            val json = context.assets.open(CHARACTER_JSON_FILE).bufferedReader().use { it.readText() }
            cachedDefaultCharactersJson = json
            android.util.Log.d("RolePromptManager", "从 character.json 文件加载默认角色成功")
            json
        } catch (e: Exception) {
            android.util.Log.e("RolePromptManager", "从 character.json 文件加载默认角色失败", e)
            "[]"
        }
    }

    /**
     * Single entry point for the default characters, so getStyleSamples and getCharacterMap both
     * share the cached copy.
     */
    private fun getDefaultCharactersJson(context: Context): String {
        return loadDefaultCharactersFromFile(context)
    }

    /**
     * Builds one array of enabled characters in source order: character.json, then the six asset
     * files, then custom entries. Names are not de-duplicated, so a name present in two sources
     * and enabled appears twice. Each candidate calls isCharacterEnabled, which reads preferences
     * again. The method returns "[]" when nothing is enabled or when an error escapes the inner
     * handling.
     */
    fun getStyleSamples(context: Context): String {
        return try {
            // 合并默认角色和自定义角色
            val result = JSONArray()
            
            // 1. 添加默认角色（过滤掉被禁用的）
            val defaultChars = getDefaultCharactersJson(context)
            // loadDefaultCharactersFromFile returns "[]" on read failure, and that value skips
            // this block instead of failing.
            if (defaultChars.isNotEmpty() && defaultChars != "[]") {
                val defaultArr = JSONArray(defaultChars)
                for (i in 0 until defaultArr.length()) {
                    val obj = defaultArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    // The name is not trimmed here, so it must match the enabled-set entry
                    // exactly, spaces included.
                    if (name.isNotEmpty() && isCharacterEnabled(context, name)) {
                        result.put(obj)
                    }
                }
            }
            
            // 2. 加载所有弹幕广场角色（只加载启用的角色）
            val danmakuCharacterFiles = listOf(
                "raw/huoyinrenzhe.json",
                "raw/guimie.json",
                "raw/crayon.json",
                "raw/onepiece.json",
                "raw/guduyaogun.json",
                "raw/fulilian.json"
            )
            // This six-file list is repeated in getCharacterMap and getCharacterAvatarUrl; all
            // three copies must stay the same for lookups to agree.
            for (fileName in danmakuCharacterFiles) {
                // Each file has its own try, so a missing or malformed file is logged and skipped
                // while the other files still load.
                try {
                    // These asset files are not cached and are read from assets on every call.
                    val danmakuJson = context.assets.open(fileName).bufferedReader().use { it.readText() }
                    val danmakuArr = JSONArray(danmakuJson)
                    for (i in 0 until danmakuArr.length()) {
                        val obj = danmakuArr.optJSONObject(i) ?: continue
                        val name = obj.optString("name", "")
                        if (name.isNotEmpty() && isCharacterEnabled(context, name)) {
                            result.put(obj)
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RolePromptManager", "加载弹幕广场角色失败: $fileName", e)
                }
            }
            
            // 3. 添加自定义角色（只添加启用的）
            val customJson = getCustom(context)
            // A malformed custom array throws into the outer catch, and the whole call then
            // returns "[]", including the built-in characters already collected.
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val customArr = JSONArray(customJson)
                for (i in 0 until customArr.length()) {
                    val obj = customArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    if (name.isNotEmpty() && isCharacterEnabled(context, name)) {
                        result.put(obj)
                    }
                }
            }
            
            // 如果没有启用的角色，返回空数组
            if (result.length() == 0) {
                android.util.Log.w("RolePromptManager", "没有启用的角色")
                "[]"
            } else {
                // The returned string is the merged array serialized, with each object as it
                // appeared in its source.
                android.util.Log.d("RolePromptManager", "已加载 ${result.length()} 个启用的角色")
                result.toString()
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getStyleSamples failed", e)
            "[]"
        }
    }

    // 获取角色 -> personality 的映射
    fun getCharacterMap(context: Context): Map<String, String> {
        // Maps name to personality for built-in characters only; custom characters and the enabled
        // set are not consulted. Sources are read in the same order as getStyleSamples, so a name
        // repeated later overwrites the earlier personality. A missing personality maps to "".
        return try {
            val map = mutableMapOf<String, String>()
            
            // 1. 加载默认角色
            val defaultChars = getDefaultCharactersJson(context)
            if (defaultChars.isNotEmpty() && defaultChars != "[]") {
                val defaultArr = JSONArray(defaultChars)
                for (i in 0 until defaultArr.length()) {
                    val obj = defaultArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    val personality = obj.optString("personality", "")
                    if (name.isNotEmpty()) {
                        // Because mutableMapOf keeps insertion order, keys iterate with
                        // character.json names first, followed by the asset-file names.
                        map[name] = personality
                    }
                }
            }
            
            // 2. 加载所有弹幕广场角色
            val danmakuCharacterFiles = listOf(
                "raw/huoyinrenzhe.json",
                "raw/guimie.json",
                "raw/crayon.json",
                "raw/onepiece.json",
                "raw/guduyaogun.json",
                "raw/fulilian.json"
            )
            // A failure in one asset file is logged and skips only that file; the map keeps
            // whatever was gathered so far.
            for (fileName in danmakuCharacterFiles) {
                try {
                    val danmakuJson = context.assets.open(fileName).bufferedReader().use { it.readText() }
                    val danmakuArr = JSONArray(danmakuJson)
                    for (i in 0 until danmakuArr.length()) {
                        val obj = danmakuArr.optJSONObject(i) ?: continue
                        val name = obj.optString("name", "")
                        val personality = obj.optString("personality", "")
                        if (name.isNotEmpty()) {
                            map[name] = personality
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RolePromptManager", "加载弹幕广场角色Map失败: $fileName", e)
                }
            }
            
            map
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getCharacterMap failed", e)
            emptyMap()
        }
    }

    fun saveCustomCharacter(characterId: String, description: String) {
        Log.d("RolePromptManager", "Save custom character: $characterId -> $description")
    }

    fun deleteCharacter(characterId: String) {
        Log.d("RolePromptManager", "Delete character: $characterId")
    }
    
    // 设置角色启用状态
    fun setCharacterEnabled(context: Context, characterId: String, enabled: Boolean) {
        // Enables or disables a character by name in the stored string set, and starts an avatar
        // preload when enabling.
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // The returned set is copied before editing, because SharedPreferences does not allow
            // the instance from getStringSet to be modified.
            val enabledSet = prefs.getStringSet(KEY_ENABLED_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            
            if (enabled) {
                // The preload below runs before the set is written, but it never reads the enabled
                // set, so the order does not affect the result.
                enabledSet.add(characterId)
                // 启用角色时，立即预加载头像
                preloadCharacterAvatar(context, characterId)
            } else {
                enabledSet.remove(characterId)
            }
            
            // Writing a new set instance through putStringSet is what gets the change recorded.
            prefs.edit().putStringSet(KEY_ENABLED_CHARACTERS, enabledSet).apply()
            Log.d("RolePromptManager", "Set character $characterId enabled: $enabled")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setCharacterEnabled failed", e)
        }
    }
    
    // 预加载角色头像到缓存
    private fun preloadCharacterAvatar(context: Context, characterId: String) {
        // The URL is looked up synchronously on the caller's thread, and that lookup may read
        // several asset files. An empty URL only logs a warning. A path starting with "/" is only
        // checked for existence. Any other value is downloaded on a new IO-dispatcher scope, and
        // the call returns without waiting for the download.
        try {
            // 获取角色的头像URL
            val avatarUrl = getCharacterAvatarUrl(context, characterId)
            if (avatarUrl.isEmpty()) {
                Log.w("RolePromptManager", "预加载角色头像: 角色 $characterId 没有头像URL")
                return
            }
            
            // 如果是本地文件路径，检查文件是否存在
            if (avatarUrl.startsWith("/")) {
                val file = File(avatarUrl)
                if (file.exists()) {
                    Log.d("RolePromptManager", "预加载角色头像: 本地文件存在 $characterId -> $avatarUrl")
                } else {
                    Log.w("RolePromptManager", "预加载角色头像: 本地文件不存在 $characterId -> $avatarUrl")
                }
                return
            }
            
            // 在协程中预加载网络头像到缓存
            CoroutineScope(Dispatchers.IO).launch {
                // Exceptions thrown inside the launched block are not caught by the outer try, so
                // this inner catch keeps download errors logged. A null bitmap is logged and
                // nothing is cached.
                try {
                    Log.d("RolePromptManager", "开始预加载网络头像: $characterId -> $avatarUrl")
                    val bitmap = ImageLoader.downloadImage(avatarUrl)
                    if (bitmap != null) {
                        ImageCache.saveImage(avatarUrl, bitmap)
                        Log.d("RolePromptManager", "✅ 预加载角色头像成功: $characterId -> $avatarUrl")
                    } else {
                        Log.w("RolePromptManager", "⚠️ 预加载角色头像失败（下载返回null）: $characterId -> $avatarUrl")
                    }
                } catch (e: Exception) {
                    Log.e("RolePromptManager", "❌ 预加载角色头像异常: $characterId -> $avatarUrl", e)
                }
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "预加载角色头像失败: $characterId", e)
        }
    }
    
    // 批量预加载所有启用角色的头像
    fun preloadAllEnabledAvatars(context: Context) {
        // Iterates the raw stored enabled set, including names that no longer exist in any source;
        // those resolve to an empty URL and only log a warning. Each network avatar starts its own
        // coroutine.
        try {
            val enabledCharacters = getEnabledCharacters(context)
            Log.d("RolePromptManager", "开始批量预加载头像，共 ${enabledCharacters.size} 个角色")
            for (characterId in enabledCharacters) {
                preloadCharacterAvatar(context, characterId)
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "批量预加载头像失败", e)
        }
    }
    
    // 检查角色是否启用
    fun isCharacterEnabled(context: Context, characterId: String): Boolean {
        // If no enabled set was ever saved, every character counts as disabled. Matching is an
        // exact, case-sensitive string compare.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val enabledSet = prefs.getStringSet(KEY_ENABLED_CHARACTERS, null) ?: return false
            enabledSet.contains(characterId)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterEnabled failed", e)
            false
        }
    }
    
    // 检查角色是否属于"默认分组"：内置角色一律属于，自定义角色需 gameName 为"默认分组"
    fun isCharacterInDefaultGroup(context: Context, characterId: String): Boolean {
        // A name counts as default-group if getCharacterMap contains it, which means reading all
        // built-in sources. Otherwise a custom entry must have the same trimmed name and a trimmed
        // gameName equal to the literal "默认分组". For example, a custom {name:"X", gameName:""}
        // returns false.
        return try {
            // 内置角色（默认角色和弹幕广场角色）
            val characterMap = getCharacterMap(context)
            // Built-ins are checked first, so a custom entry that shares a built-in name counts as
            // default-group whatever its gameName is.
            if (characterMap.containsKey(characterId)) {
                return true
            }
            // 自定义列表中分组为"默认分组"的角色
            val customJson = getCustom(context)
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val customArr = JSONArray(customJson)
                for (i in 0 until customArr.length()) {
                    val obj = customArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "").trim()
                    val gameName = obj.optString("gameName", "").trim()
                    if (name == characterId && gameName == "默认分组") {
                        return true
                    }
                }
            }
            false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterInDefaultGroup failed", e)
            false
        }
    }
    
    // 获取所有已启用的角色ID列表
    fun getEnabledCharacters(context: Context): Set<String> {
        // Returns the preferences' own set instance, so callers must not modify it; an absent set
        // gives an empty set.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            prefs.getStringSet(KEY_ENABLED_CHARACTERS, null) ?: emptySet()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharacters failed", e)
            emptySet()
        }
    }
    
    // 设置角色是否为常用标记
    fun setCharacterFavorite(context: Context, characterId: String, isFavorite: Boolean) {
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // Copied for the same reason as in setCharacterEnabled: the set returned by
            // getStringSet must not be edited in place.
            val favoriteSet = prefs.getStringSet(KEY_FAVORITE_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            
            if (isFavorite) {
                favoriteSet.add(characterId)
            } else {
                favoriteSet.remove(characterId)
            }
            
            prefs.edit().putStringSet(KEY_FAVORITE_CHARACTERS, favoriteSet).apply()
            Log.d("RolePromptManager", "Set character $characterId favorite: $isFavorite")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setCharacterFavorite failed", e)
        }
    }
    
    // 检查角色是否为常用标记
    fun isCharacterFavorite(context: Context, characterId: String): Boolean {
        // An absent favorites set means no character is a favorite.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val favoriteSet = prefs.getStringSet(KEY_FAVORITE_CHARACTERS, null)
            favoriteSet?.contains(characterId) ?: false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterFavorite failed", e)
            false
        }
    }
    
    // 获取所有启用的角色ID列表
    fun getEnabledCharactersList(context: Context): List<String> {
        // Unlike getEnabledCharacters, this list keeps only enabled names that exist in a current
        // source. Built-in names come first in map order, then custom names in stored order. A
        // name that is both built-in and custom appears twice.
        return try {
            val result = mutableListOf<String>()
            
            // 检查默认角色和弹幕广场角色
            val characterMap = getCharacterMap(context)
            characterMap.keys.forEach { characterId ->
                if (isCharacterEnabled(context, characterId)) {
                    result.add(characterId)
                }
            }
            
            // 检查自定义角色
            val customNames = getCustomNames(context)
            customNames.forEach { characterId ->
                if (isCharacterEnabled(context, characterId)) {
                    result.add(characterId)
                }
            }
            
            Log.d("RolePromptManager", "已启用的角色列表: ${result.joinToString(", ")}")
            result
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharactersList failed", e)
            emptyList()
        }
    }
    
    // 保存分组名称映射（用于持久化分组名称修改）
    // 格式：{"原始分组名": "新分组名"}
    fun saveGroupNameMapping(context: Context, originalName: String, newName: String) {
        // Keys are always original group names, and put overwrites the old value. For example,
        // save("A","B") then save("A","C") stores {"A":"C"}; renaming "B" again needs the original
        // "A" as the key.
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // The elvis fallback only covers a null value; stored text that is not valid JSON
            // throws, and the catch logs it without saving.
            val mappingJson = prefs.getString(KEY_GROUP_NAME_MAPPING, "{}") ?: "{}"
            val mappingObj = JSONObject(mappingJson)
            mappingObj.put(originalName, newName)
            prefs.edit().putString(KEY_GROUP_NAME_MAPPING, mappingObj.toString()).apply()
            Log.d("RolePromptManager", "保存分组名称映射: $originalName -> $newName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存分组名称映射失败", e)
        }
    }
    
    // 获取分组名称映射（原始分组名 -> 新分组名）
    fun getGroupNameMapping(context: Context): Map<String, String> {
        // Entries whose new name is empty are dropped, so they behave as if no rename existed.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val mappingJson = prefs.getString(KEY_GROUP_NAME_MAPPING, "{}") ?: "{}"
            val mappingObj = JSONObject(mappingJson)
            val mapping = mutableMapOf<String, String>()
            mappingObj.keys().forEach { originalName ->
                val newName = mappingObj.optString(originalName, "")
                if (newName.isNotEmpty()) {
                    mapping[originalName] = newName
                }
            }
            Log.d("RolePromptManager", "读取分组名称映射: $mapping")
            mapping
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取分组名称映射失败", e)
            emptyMap()
        }
    }
    
    // 根据原始分组名获取显示分组名（如果有修改则返回新名称，否则返回原始名称）
    fun getGroupDisplayName(context: Context, originalName: String): String {
        // Re-reads and parses the mapping on every call; an unmapped name comes back unchanged.
        val mapping = getGroupNameMapping(context)
        return mapping[originalName] ?: originalName
    }
    
    // 根据显示分组名获取原始分组名
    fun getOriginalGroupName(context: Context, displayName: String): String {
        // Reverse lookup over the mapping. If two original names map to the same display name, the
        // first one in the JSON key iteration order wins. When nothing matches, the display name
        // is returned as the original.
        val mapping = getGroupNameMapping(context)
        // 反向查找：找到新分组名对应的原始分组名
        mapping.forEach { (originalName, newName) ->
            if (newName == displayName) {
                return originalName
            }
        }
        return displayName
    }
    
    // 删除分组名称映射
    fun removeGroupNameMapping(context: Context, originalName: String) {
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val mappingJson = prefs.getString(KEY_GROUP_NAME_MAPPING, "{}") ?: "{}"
            val mappingObj = JSONObject(mappingJson)
            // Removing a key that is not present does nothing to the object, but the mapping is
            // still written back.
            mappingObj.remove(originalName)
            prefs.edit().putString(KEY_GROUP_NAME_MAPPING, mappingObj.toString()).apply()
            Log.d("RolePromptManager", "删除分组名称映射: $originalName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除分组名称映射失败", e)
        }
    }
    
    // 保存自定义分组列表
    fun saveCustomGroup(context: Context, groupName: String) {
        // Appends the group name unless an equal string is already stored; any exception during
        // parsing or reading is logged and nothing is saved.
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = prefs.getString(KEY_CUSTOM_GROUPS, "[]") ?: "[]"
            val groupsArray = JSONArray(groupsJson)
            
            // 检查是否已存在
            for (i in 0 until groupsArray.length()) {
                // The comparison is exact and case-sensitive, and the early return skips the write
                // completely.
                if (groupsArray.getString(i) == groupName) {
                    return // 已存在，不需要重复添加
                }
            }
            
            groupsArray.put(groupName)
            prefs.edit().putString(KEY_CUSTOM_GROUPS, groupsArray.toString()).apply()
            Log.d("RolePromptManager", "保存自定义分组: $groupName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存自定义分组失败", e)
        }
    }
    
    // 获取自定义分组列表
    fun getCustomGroups(context: Context): List<String> {
        // Empty entries are filtered out, and the stored order is kept.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = prefs.getString(KEY_CUSTOM_GROUPS, "[]") ?: "[]"
            val groupsArray = JSONArray(groupsJson)
            val groups = mutableListOf<String>()
            for (i in 0 until groupsArray.length()) {
                val groupName = groupsArray.optString(i, "")
                if (groupName.isNotEmpty()) {
                    groups.add(groupName)
                }
            }
            Log.d("RolePromptManager", "读取自定义分组: $groups")
            groups
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取自定义分组失败", e)
            emptyList()
        }
    }
    
    // 删除自定义分组
    fun removeCustomGroup(context: Context, groupName: String) {
        // Rebuilds the list without every entry equal to groupName, dropping empty entries at the
        // same time.
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = prefs.getString(KEY_CUSTOM_GROUPS, "[]") ?: "[]"
            val groupsArray = JSONArray(groupsJson)
            val newArray = JSONArray()
            
            for (i in 0 until groupsArray.length()) {
                val name = groupsArray.optString(i, "")
                if (name != groupName && name.isNotEmpty()) {
                    newArray.put(name)
                }
            }
            
            prefs.edit().putString(KEY_CUSTOM_GROUPS, newArray.toString()).apply()
            Log.d("RolePromptManager", "删除自定义分组: $groupName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除自定义分组失败", e)
        }
    }
    
    // 保存自定义头像路径（角色名称 -> 头像文件路径）
    fun saveCustomAvatar(context: Context, characterId: String, avatarPath: String) {
        // Overwrites any earlier path for this name. getCharacterAvatarUrl checks this map first,
        // so the stored path overrides imageUrl from every JSON source.
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val avatarsJson = prefs.getString(KEY_CUSTOM_AVATARS, "{}") ?: "{}"
            val avatarsObj = JSONObject(avatarsJson)
            avatarsObj.put(characterId, avatarPath)
            prefs.edit().putString(KEY_CUSTOM_AVATARS, avatarsObj.toString()).apply()
            Log.d("RolePromptManager", "保存自定义头像: $characterId -> $avatarPath")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存自定义头像失败", e)
        }
    }
    
    // 获取自定义头像路径
    fun getCustomAvatar(context: Context, characterId: String): String? {
        // A missing key or an empty stored path both return null.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val avatarsJson = prefs.getString(KEY_CUSTOM_AVATARS, "{}") ?: "{}"
            val avatarsObj = JSONObject(avatarsJson)
            val path = avatarsObj.optString(characterId, "")
            if (path.isNotEmpty()) path else null
        } catch (e: Exception) {
            Log.e("RolePromptManager", "获取自定义头像失败", e)
            null
        }
    }
    
    // 保存展开的分组列表
    fun saveExpandedGroups(context: Context, expandedGroups: Set<String>) {
        // Replaces the whole stored list, so the caller must pass the complete set of groups; an
        // empty set stores "[]".
        try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // The array order follows the iteration order of the given set.
            val groupsArray = org.json.JSONArray()
            expandedGroups.forEach { groupName ->
                groupsArray.put(groupName)
            }
            prefs.edit().putString(KEY_EXPANDED_GROUPS, groupsArray.toString()).apply()
            Log.d("RolePromptManager", "保存展开分组: $expandedGroups")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存展开分组失败", e)
        }
    }
    
    // 获取展开的分组列表
    fun getExpandedGroups(context: Context): Set<String> {
        // Returns a new mutable set each time, with empty names filtered out.
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = prefs.getString(KEY_EXPANDED_GROUPS, "[]") ?: "[]"
            val groupsArray = org.json.JSONArray(groupsJson)
            val groups = mutableSetOf<String>()
            for (i in 0 until groupsArray.length()) {
                val groupName = groupsArray.optString(i, "")
                if (groupName.isNotEmpty()) {
                    groups.add(groupName)
                }
            }
            Log.d("RolePromptManager", "读取展开分组: $groups")
            groups
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取展开分组失败", e)
            emptySet()
        }
    }
    
    // 根据角色名称获取头像URL（依次查找自定义头像、自定义角色、默认角色和弹幕广场角色）
    fun getCharacterAvatarUrl(context: Context, characterName: String): String {
        // Resolves the avatar by priority, and the first non-empty value wins: custom avatar path,
        // then the custom array, then character.json, then the six asset files in list order. A
        // name match with an empty imageUrl does not stop the search. For example, a custom entry
        // with no imageUrl falls through to a built-in entry of the same name. The method returns
        // "" when nothing is found or an error escapes.
        try {
            if (characterName.isEmpty()) {
                Log.w("RolePromptManager", "角色名为空，无法获取头像URL")
                return ""
            }
            
            Log.d("RolePromptManager", "开始查找角色头像: $characterName")
            
            // 优先检查自定义头像路径
            val customAvatar = getCustomAvatar(context, characterName)
            // getCustomAvatar only rejects empty paths, so a path made of whitespace is still
            // skipped here.
            if (!customAvatar.isNullOrBlank()) {
                Log.d("RolePromptManager", "✅ 找到自定义头像路径: $characterName -> $customAvatar")
                return customAvatar
            }
            
            // 检查自定义角色列表（从JSON中查找）
            val customJson = getCustom(context)
            // A malformed custom array throws into the outer catch and returns "" without
            // searching the built-in sources.
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val customArr = JSONArray(customJson)
                for (i in 0 until customArr.length()) {
                    val obj = customArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "").trim()
                    if (name == characterName) {
                        val imageUrl = obj.optString("imageUrl", "")
                        if (imageUrl.isNotEmpty()) {
                            Log.d("RolePromptManager", "✅ 找到自定义角色头像URL: $characterName -> $imageUrl")
                            return imageUrl
                        }
                    }
                }
            }
            
            // 从默认角色文件加载
            val characterJson = try {
                // character.json is read straight from assets on every call, not through
                // cachedDefaultCharactersJson, so clearDefaultCharactersCache has no effect on
                // this lookup.
                context.assets.open(CHARACTER_JSON_FILE).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.e("RolePromptManager", "读取默认角色文件失败", e)
                "[]"
            }
            
            if (characterJson.isNotEmpty() && characterJson != "[]") {
                val characterArr = JSONArray(characterJson)
                for (i in 0 until characterArr.length()) {
                    val obj = characterArr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "").trim()
                    if (name == characterName) {
                        val imageUrl = obj.optString("imageUrl", "")
                        if (imageUrl.isNotEmpty()) {
                            Log.d("RolePromptManager", "✅ 找到默认角色头像URL: $characterName -> $imageUrl")
                            return imageUrl
                        }
                    }
                }
            }
            
            // 从弹幕广场角色文件中查找
            val danmakuCharacterFiles = listOf(
                "raw/huoyinrenzhe.json",
                "raw/guimie.json",
                "raw/crayon.json",
                "raw/onepiece.json",
                "raw/guduyaogun.json",
                "raw/fulilian.json"
            )
            // Each file is handled separately, so an unreadable file is logged and the search
            // moves on to the next one.
            for (fileName in danmakuCharacterFiles) {
                try {
                    val danmakuJson = context.assets.open(fileName).bufferedReader().use { it.readText() }
                    val danmakuArr = JSONArray(danmakuJson)
                    for (i in 0 until danmakuArr.length()) {
                        val obj = danmakuArr.optJSONObject(i) ?: continue
                        val name = obj.optString("name", "").trim()
                        if (name == characterName) {
                            val imageUrl = obj.optString("imageUrl", "")
                            if (imageUrl.isNotEmpty()) {
                                Log.d("RolePromptManager", "✅ 找到弹幕广场角色头像URL: $characterName -> $imageUrl (来自: $fileName)")
                                return imageUrl
                            } else {
                                Log.w("RolePromptManager", "⚠️ 找到角色但imageUrl为空: $characterName (来自: $fileName)")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("RolePromptManager", "查找弹幕广场角色头像失败: $fileName", e)
                }
            }
            
            Log.w("RolePromptManager", "❌ 未找到角色头像: $characterName")
            return ""
        } catch (e: Exception) {
            Log.e("RolePromptManager", "❌ 获取角色头像失败: $characterName", e)
            return ""
        }
    }
    
    /**
     * The next getStyleSamples or getCharacterMap call reads character.json from assets again and
     * caches the new text.
     */
    fun clearDefaultCharactersCache() {
        cachedDefaultCharactersJson = null
        Log.d("RolePromptManager", "已清除默认角色缓存")
    }
}
