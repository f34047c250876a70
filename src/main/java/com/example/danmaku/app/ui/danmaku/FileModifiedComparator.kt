/*
 * Sorts files by last-modified time, older files first, by comparing the two timestamps.
 */
package com.example.danmaku.app.ui.danmaku

import java.io.File

// 按文件最后修改时间升序排序
class FileModifiedComparator<T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.lastModified(), o2.lastModified())
    }
}
