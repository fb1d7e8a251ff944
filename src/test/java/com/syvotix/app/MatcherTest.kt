package com.syvotix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.syvotix.app.models.ScanArea
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatcherTest {
    
    // 340x800: every default area lies inside but sign_in's, which ends at y=803.
    private fun picture(color: (Int) -> Int) = Bitmap.createBitmap(IntArray(340 * 800, color), 340, 800, Bitmap.Config.ARGB_8888)
    
    private val screen = picture { Color.BLACK + it }
    private lateinit var service: ServiceController<MatcherService>
    
    private fun log() = ShadowLog.getLogsForTag("Matcher").map { it.msg }
    
    private fun send(extras: String) {
        broadcast(extras)
        runFor(Duration.ofSeconds(1))
    }
    
    @Before
    fun start() {
        ShadowScreen.picture = screen
        service = connectService()
    }
    
    @After
    fun stop() {
        service.destroy()
    }
    
    @Test
    fun serviceStartSetsDefaultAreasThenReady() {
        assertEquals("EVENT|AREA|UPPER|309|109|22|22", log().first())
        assertEquals("EVENT|READY", log().last())
        assertEquals(ScanArea(252, 305, 20, 20), AreaConfig.getArea("rewarded"))
    }
    
    @Test
    fun startMatchesEveryFrameUntilStop() {
        send("--es cmd SAVE_TEMPLATE --es slot upper-8")
        send("--es cmd START")
        send("--es cmd START")
        // One loop at 333 ms gives 7 frames in 2 s; a second loop would double them.
        assertEquals(7, log().count { it == "EVENT|MATCH|upper-8|1.00" })
        send("--es cmd STOP")
        send("--es cmd GET_STATUS")
        assertEquals(7, log().count { it == "EVENT|MATCH|upper-8|1.00" })
    }
    
    @Test
    fun saveTemplateWritesTheAreaAndMatchesItAtOnce() {
        send("--es cmd SAVE_TEMPLATE --es slot lower-9")
        val saved = BitmapFactory.decodeFile(log().last().substringAfter("EVENT|TEMPLATESAVED|lower-9|"))
        assertEquals(screen.getPixel(309, 273), saved.getPixel(0, 0))
        assertEquals(screen.getPixel(330, 294), saved.getPixel(21, 21))
        send("--es cmd SAVE_TEMPLATE --es slot sign_in")
        assertEquals("EVENT|ERROR|invalid_area", log().last())
        send("--es cmd SAVE_TEMPLATE --es slot upper")
        assertEquals("EVENT|ERROR|no_area", log().last())
        send("--es cmd START")
        assertTrue("EVENT|MATCH|lower-9|1.00" in log())
    }
    
    @Test
    fun reloadTemplatesTakesTheFileOnDisk() {
        send("--es cmd SAVE_TEMPLATE --es slot upper-8")
        val blue = Bitmap.createBitmap(22, 22, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        savePng(blue, File(RuntimeEnvironment.getApplication().getExternalFilesDir("templates"), "upper-8.png"))
        ShadowScreen.picture = picture { Color.BLUE }
        send("--es cmd RELOAD_TEMPLATES")
        send("--es cmd START")
        assertTrue("EVENT|MATCH|upper-8|1.00" in log())
    }
    
    @Test
    fun setAreasSetsUpperThenLowerAndKeepsAnInvalidOne() {
        send("--es cmd SET_AREAS --ei upperX 1 --ei upperY 2 --ei upperWidth 3 --ei upperHeight 4 " +
            "--ei lowerX 5 --ei lowerY 6 --ei lowerWidth 7 --ei lowerHeight 8")
        assertEquals(ScanArea(1, 2, 3, 4), AreaConfig.getArea("upper-9"))
        assertEquals("EVENT|AREA|LOWER|5|6|7|8", log().last())
        send("--es cmd SET_AREAS --ei upperX 9 --ei upperY 9 --ei upperWidth 9 --ei upperHeight 9")
        assertEquals("EVENT|ERROR|invalid_area", log().last())
        assertEquals(ScanArea(5, 6, 7, 8), AreaConfig.getArea("lower-8"))
    }
    
    @Test
    fun setThresholdLetsAScoreEqualToItPass() {
        send("--es cmd SAVE_TEMPLATE --es slot upper-8")
        // The left 11 of the area's 22 columns turn blue: a score of 0.5.
        ShadowScreen.picture = picture { if (it % 340 < 320) Color.BLUE else screen.getPixel(it % 340, it / 340) }
        send("--es cmd START")
        assertTrue(log().none { it.startsWith("EVENT|MATCH") })
        send("--es cmd SET_THRESHOLD --ef threshold 0.5")
        assertTrue("EVENT|THRESHOLD|0.5" in log())
        assertTrue("EVENT|MATCH|upper-8|0.50" in log())
    }
    
    @Test
    fun setTemplateAreaReplacesOneSlotAndAnotherSizeScoresZero() {
        send("--es cmd SAVE_TEMPLATE --es slot upper-8")
        send("--es cmd SAVE_TEMPLATE --es slot upper-9")
        send("--es cmd SET_TEMPLATE_AREA --es template upper-8 --ei x 309 --ei y 109 --ei width 21 --ei height 21")
        assertEquals("EVENT|AREA|UPPER-8|309|109|21|21", log().last())
        assertEquals(ScanArea(309, 109, 22, 22), AreaConfig.getArea("upper-9"))
        send("--es cmd SET_TEMPLATE_AREA --es template upper --ei x 1 --ei y 1 --ei width 1 --ei height 1")
        assertEquals("EVENT|ERROR|unknown_template", log().last())
        send("--es cmd START")
        assertTrue("EVENT|MATCH|upper-9|1.00" in log())
        assertTrue("EVENT|MATCH|upper-8|1.00" !in log())
    }
    
    @Test
    fun getStatusTellsRunningTemplatesAndAreas() {
        send("--es cmd SAVE_TEMPLATE --es slot upper-8")
        send("--es cmd START")
        send("--es cmd GET_STATUS")
        assertTrue("INFO|STATUS|running=true|templates=1|areas=true" in log())
    }
    
    @Test
    fun debugCaptureSavesTheWholeFrame() {
        send("--es cmd DEBUG_CAPTURE")
        val saved = BitmapFactory.decodeFile(log().last().substringAfter("EVENT|DEBUGSAVED|"))
        assertEquals(340, saved.width)
        assertEquals(screen.getPixel(339, 799), saved.getPixel(339, 799))
        ShadowScreen.picture = null
        send("--es cmd DEBUG_CAPTURE")
        assertEquals("EVENT|ERROR|capture_failed", log().last())
    }
    
    @Test
    fun engineCountsPixelsWithinToleranceAndSkipsAreasOutsideTheFrame() {
        val repository = TemplateRepository(RuntimeEnvironment.getApplication())
        val grey = Bitmap.createBitmap(22, 22, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 100, 100)) }
        repository.saveTemplate("upper-8", grey)
        repository.saveTemplate("sign_in", Bitmap.createBitmap(grey, 0, 0, 20, 20))
        val engine = MatcherEngine(repository)
        // Channel deltas 40, 20 and 20 average 26, under the tolerance of 30; 30, 30 and 30 do not.
        assertEquals(listOf("upper-8"), engine.matchFrame(picture { Color.rgb(140, 120, 120) }).map { it.templateKey })
        assertEquals(emptyList<Any>(), engine.matchFrame(picture { Color.rgb(130, 130, 130) }))
        // upper-8 matched just now, so a perfect frame is held back by the cooldown.
        engine.setCooldown(60_000)
        assertEquals(emptyList<Any>(), engine.matchFrame(picture { Color.rgb(100, 100, 100) }))
    }
    
    @Test
    fun receiverDropsWhatItCannotServe() {
        ShadowLog.clear()
        send("--es slot upper-8")
        assertEquals(emptyList<String>(), log())
        send("--es cmd SAVE_TEMPLATE")
        assertEquals(listOf("INFO|Command received: SAVE_TEMPLATE"), log())
        service.destroy()
        send("--es cmd GET_STATUS")
        assertEquals("EVENT|ERROR|noservice", log().last())
    }
    
}
