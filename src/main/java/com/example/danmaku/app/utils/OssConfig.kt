/*
 * Builds CDN URLs for character media from OSS_BASE_URL and a three-digit folder number per
 * character, and holds fixed network settings. CharacterVideos and CharacterImages share one
 * index-to-folder mapping: indices 0 to 2 use named constants for folders 001 to 003, 3 to 11 add
 * 1, 12 to 26 add 19, and any other index falls back to folder 001. Each character folder supplies
 * four videos and one image.
 */
package com.example.danmaku.app.utils

/**
 * OSS配置管理类
 * 统一管理OSS相关的配置信息
 */
object OssConfig {
    
    // OSS基础配置
    const val OSS_BUCKET = "bucket-digital-human"
    /**
     * Every media URL below is this base plus a path, so changing it moves all characters' videos
     * and images together; OSS_BUCKET is not part of any of them.
     */
    const val OSS_BASE_URL = "https://cdn.assets.example"
    
    /**
     * 角色视频配置
     * 统一管理所有角色的视频文件路径
     */
    object CharacterVideos {
        // 灵菜视频配置
        const val LINGCAI_VIDEO_1 = "$OSS_BASE_URL/trans/fanfan-starter/frames/003/oragin.mp4"
        const val LINGCAI_VIDEO_2 = "$OSS_BASE_URL/trans/fanfan-starter/frames/003/mirror_l.mp4"
        const val LINGCAI_VIDEO_3 = "$OSS_BASE_URL/trans/fanfan-starter/frames/003/mirror_r.mp4"
        const val LINGCAI_VIDEO_4 = "$OSS_BASE_URL/trans/fanfan-starter/frames/003/oragin_speak.mp4"
        
        // 黎隐视频配置
        const val LIYIN_VIDEO_1 = "$OSS_BASE_URL/trans/fanfan-starter/frames/001/oragin.mp4"
        const val LIYIN_VIDEO_2 = "$OSS_BASE_URL/trans/fanfan-starter/frames/001/mirror_l.mp4"
        const val LIYIN_VIDEO_3 = "$OSS_BASE_URL/trans/fanfan-starter/frames/001/mirror_r.mp4"
        const val LIYIN_VIDEO_4 = "$OSS_BASE_URL/trans/fanfan-starter/frames/001/oragin_speak.mp4"
        
        // 千雉视频配置
        const val QIANZHI_VIDEO_1 = "$OSS_BASE_URL/trans/fanfan-starter/frames/002/oragin.mp4"
        const val QIANZHI_VIDEO_2 = "$OSS_BASE_URL/trans/fanfan-starter/frames/002/mirror_l.mp4"
        const val QIANZHI_VIDEO_3 = "$OSS_BASE_URL/trans/fanfan-starter/frames/002/mirror_r.mp4"
        const val QIANZHI_VIDEO_4 = "$OSS_BASE_URL/trans/fanfan-starter/frames/002/oragin_speak.mp4"
        
        /**
         * 获取角色对应的视频URL列表
         * @param characterIndex 角色索引 0-黎隐, 1-千雉, 2-灵菜, 3-11及12-26按编号映射
         * @return 视频URL列表
         */
        fun getCharacterVideoUrls(characterIndex: Int): List<String> {
            // Every branch returns four URLs in the same order (oragin, mirror_l, mirror_r,
            // oragin_speak), so a list position means the same clip for every character. The named
            // cases 0, 1 and 2 point at folders 001, 002 and 003, the same folders index + 1 would
            // give.
            return when (characterIndex) {
                2 -> listOf( // 灵菜
                    LINGCAI_VIDEO_1,
                    LINGCAI_VIDEO_2,
                    LINGCAI_VIDEO_3,
                    LINGCAI_VIDEO_4
                )
                0 -> listOf( // 黎隐
                    LIYIN_VIDEO_1,
                    LIYIN_VIDEO_2,
                    LIYIN_VIDEO_3,
                    LIYIN_VIDEO_4
                )
                1 -> listOf( // 千雉
                    QIANZHI_VIDEO_1,
                    QIANZHI_VIDEO_2,
                    QIANZHI_VIDEO_3,
                    QIANZHI_VIDEO_4
                )
                in 3..11 -> { // 对应004-012
                    // index + 1 padded to three digits: 3 gives 004 and 11 gives 012.
                    val number = (characterIndex + 1).toString().padStart(3, '0')
                    listOf(
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/mirror_l.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/mirror_r.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin_speak.mp4"
                    )
                }
                in 12..26 -> { // 对应031-045
                    // The offset of 19 means no index reaches folders 013 to 030: 12 gives 031 and
                    // 26 gives 045.
                    val number = (characterIndex + 19).toString().padStart(3, '0')
                    listOf(
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/mirror_l.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/mirror_r.mp4",
                        "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin_speak.mp4"
                    )
                }
                else -> listOf( // 默认使用黎隐
                    LIYIN_VIDEO_1,
                    LIYIN_VIDEO_2,
                    LIYIN_VIDEO_3,
                    LIYIN_VIDEO_4
                )
            }
        }
        
        /**
         * 获取指定索引的视频URL
         * @param characterIndex 角色索引
         * @param videoIndex 视频索引（0-3）
         * @return 视频URL
         */
        fun getCharacterVideoUrl(characterIndex: Int, videoIndex: Int): String {
            val videoUrls = getCharacterVideoUrls(characterIndex)
            // Only an index past the end is caught, so 4 or more returns the first URL, while a
            // negative videoIndex reaches the list access and throws IndexOutOfBoundsException. An
            // unknown characterIndex has already fallen back to folder 001 inside
            // getCharacterVideoUrls.
            return if (videoIndex < videoUrls.size) {
                videoUrls[videoIndex]
            } else {
                videoUrls[0] // 默认返回第一个视频
            }
        }
    }
    
    /**
     * 角色图片配置
     * 统一管理所有角色的图片文件路径
     */
    object CharacterImages {
        // 角色图片配置
        const val LINGCAI = "$OSS_BASE_URL/trans/fanfan-starter/frames/003/oragin.png"
        const val LIYIN = "$OSS_BASE_URL/trans/fanfan-starter/frames/001/oragin.png"
        const val QIANZHI = "$OSS_BASE_URL/trans/fanfan-starter/frames/002/oragin.png"
        
        /**
         * 获取角色对应的图片URL
         * @param characterIndex 角色索引 0-黎隐, 1-千雉, 2-灵菜, 3-11及12-26按编号映射
         * @return 图片URL
         */
        fun getCharacterImageUrl(characterIndex: Int): String {
            // Same mapping as getCharacterVideoUrls, giving the single oragin.png in the folder;
            // the two must change together when characters are added, or a character's image and
            // videos would come from different folders.
            return when (characterIndex) {
                2 -> LINGCAI
                0 -> LIYIN
                1 -> QIANZHI
                in 3..11 -> { // 对应004-012
                    val number = (characterIndex + 1).toString().padStart(3, '0')
                    "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin.png"
                }
                in 12..26 -> { // 对应031-045
                    // Example: index 20 gives 39, padded to 039.
                    val number = (characterIndex + 19).toString().padStart(3, '0')
                    "$OSS_BASE_URL/trans/fanfan-starter/frames/$number/oragin.png"
                }
                else -> LIYIN
            }
        }
    }
    
    /**
     * 网络请求相关配置
     */
    object NetworkConfig {
        /**
         * The timeouts are bare Ints with no unit stated here; only RETRY_DELAY_MS names its unit.
         */
        const val CONNECT_TIMEOUT = 30 // 连接超时
        const val READ_TIMEOUT = 60 // 读取超时
        const val WRITE_TIMEOUT = 60 // 写入超时
        
        // 重试配置
        const val MAX_RETRY_COUNT = 3 // 最大重试次数
        const val RETRY_DELAY_MS = 1000 // 重试延迟（毫秒）
    }
}
