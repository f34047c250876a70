/*
 * Exercises DanmakuRepository with the app's API implementation and the Robolectric application.
 * One test matches OCR text to a game and an anchor, reads danmaku at that anchor, and checks that
 * unrelated text matches nothing. The other uploads a danmaku, refreshes the local danmaku files
 * and finds the message among them.
 */
package com.example.danmaku.app.data.Repository

import com.elnonor.util.BaseApplication
import com.example.danmaku.app.data.api.DanmakuApiImpl
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.service.DanmakuService.GameName
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class DanmakuRepositoryTest {
    /**
     * The field is built for each test instance from the Robolectric application of that test.
     */
    private val repository = DanmakuRepository.getInstance(DanmakuApiImpl.getInstance(), RuntimeEnvironment.getApplication())

    @Test
    fun matchesOcrTextToItsGameAndAnchorAndUnrelatedTextToNothing() = runBlocking {
        val ocr = "派蒙：前面的区域，以后再来探索吧！\nUID 102345678"
        assertEquals(GameName.yuanshen, repository.findMatchingGameName(ocr))
        val anchor = repository.findMatchingAnchor("yuanshen", ocr)
        assertEquals("ys_001", anchor.anchorId)
        // With a limit of 2, exactly these two messages come back, in this order.
        assertEquals(
            listOf("派蒙又在催我了哈哈", "这句台词听了一万遍"),
            repository.getDanmakuAt("yuanshen", anchor.anchorId, 2).map { it.message }
        )

        val unrelated = "今天天气不错，我们去公园散步"
        assertEquals(GameName.none, repository.findMatchingGameName(unrelated))
        // An anchorId of "-1" is how findMatchingAnchor reports that no anchor matched.
        assertEquals("-1", repository.findMatchingAnchor("yuanshen", unrelated).anchorId)
    }

    @Test
    fun uploadedDanmakuComesBackWithTheServersBullets() = runBlocking {
        // Only this test needs the server: the first one works from the repository's local
        // matching alone.
        StandInServer.start(null)
        // The nanoTime suffix makes the message unique, so an older uploaded bullet cannot satisfy
        // the final check.
        val message = "录像店的新片${System.nanoTime()}"
        assertTrue(repository.uploadDanmaku(message, "zzz", "zzz_003") is Result.Success)
        // The message is looked for only after the refresh, with a limit of 50 so the new bullet
        // fits within it.
        assertTrue(repository.updateLocalDanmakuFiles() is Result.Success)
        assertTrue(repository.getDanmakuAt("zzz", "zzz_003", 50).any { it.message == message })
    }
}
