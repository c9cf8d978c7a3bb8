/*
 * Covers what follows an audio pick. The app copies the file to the cache dir, opens
 * banzouFragment, writes a noise-reduced WAV into the public Music folder, and can play or
 * download it. Reduction here is the HAENoiseReductionFile stub, a noise gate. A synthetic file of
 * quiet noise followed by a loud tone lets the tests measure that the noise dropped while the tone
 * stayed. Every test grants storage and starts the app first, and stops the pay server afterwards.
 */
package com.gallabex.muban.page1

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.gallabex.jiangzao.AppUnderTest
import com.gallabex.jiangzao.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class BanzouFragmentTest {
    private val app = AppUnderTest()
    /**
     * Samples per second; noisyTone writes 2 * rate samples, one second of noise and one second of
     * tone.
     */
    private val rate = 8000
    private val music get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun setUp() {
        app.grantStorage()
        app.start()
    }

    @After
    fun tearDown() = app.stop()

    // One second of quiet noise, then one second of a loud tone over the same noise, as a 16-bit mono WAV.
    private fun noisyTone(): File {
        // A fixed seed, so every run writes identical samples.
        val random = Random(1)
        val samples = ShortArray(2 * rate) { i ->
            val noise = random.nextGaussian() * 300
            // Noise has standard deviation 300, and from sample index rate onward a 440 Hz sine of
            // amplitude 8000 is added. The RMS is about 300 in the first second and about
            // sqrt(8000²/2 + 300²) ≈ 5665 in the second.
            val tone = if (i >= rate) 8000 * sin(2 * Math.PI * 440 * i / rate) else 0.0
            (noise + tone).toInt().toShort()
        }
        // A 44-byte header: the RIFF size is 36 plus the data bytes, followed by a 16-byte fmt
        // chunk (PCM format 1, one channel, rate, byte rate rate*2, block align 2, 16 bits) and
        // the data chunk.
        val wav = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { wav.putShort(it) }
        return File.createTempFile("noisy", ".wav").apply { writeBytes(wav.array()) }
    }

    private fun rms(wav: File, from: Int, to: Int): Double {
        val data = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Reads samples [from, to) as 16-bit values after a 44-byte header, which is the layout
        // both noisyTone and the stub write.
        return sqrt((from until to).sumOf { val s = data.getShort(44 + 2 * it).toDouble(); s * s } / (to - from))
    }

    // Hands the picked file to the app; the main looper has not yet run what that posts.
    private fun choose(uri: Uri) {
        app.click(R.id.yourButton)
        // The result must be delivered against the request the fragment actually started, so that
        // the fragment receives RESULT_OK and the uri.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun pick(uri: Uri) {
        choose(uri)
        app.idle()
    }

    /**
     * Text has no RIFF/WAVE header, so the stub ends reduction through onFail instead of
     * onSuccess.
     */
    private fun notAudio() = Uri.fromFile(File.createTempFile("text", ".txt").apply { writeText("not audio") })

    private fun view(id: Int): View = app.activity.findViewById(id)

    private fun pickAndReduce(): File {
        pick(Uri.fromFile(noisyTone()))
        // The hidden progress layout is taken as the end of the background reduction; single()
        // requires Music to hold exactly one file.
        app.waitFor { view(R.id.progressLayout).visibility == View.GONE }
        return music.listFiles()!!.single()
    }

    @Test
    fun pickedAudioOpensBanzouWithItsCopy() {
        val source = noisyTone()
        // A path that does not exist must give the toast and leave navigation on home.
        pick(Uri.fromFile(File(source.path + ".missing")))
        assertEquals("未能获取音频文件", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.navigation_home, app.destination)

        pick(Uri.fromFile(source))
        assertEquals(R.id.banzouFragment, app.destination)
        val args = app.fragment.requireArguments()
        val copy = File(args.getString("url")!!)
        assertEquals(app.app.cacheDir, copy.parentFile)
        // The fragment's url argument must be a byte-for-byte copy placed directly in cacheDir.
        assertArrayEquals(source.readBytes(), copy.readBytes())
        assertEquals(1.0f, args.getFloat("speed"))
        assertEquals(0.0f, args.getFloat("pitch"))
    }

    @Test
    fun reductionWritesQuieterNoiseToMusic() {
        val output = pickAndReduce()
        assertTrue(output.name.matches(Regex("output_audio_\\d+\\.wav")))
        assertEquals("降噪成功，请播放或下载", ShadowToast.getTextOfLatestToast())
        assertEquals("正在降噪：100%", (view(R.id.progressText) as TextView).text.toString())
        val input = File(app.fragment.requireArguments().getString("url")!!)
        // The stub's threshold is twice the tenth-percentile window level, about 2 × 300 = 600.
        // Noise windows (~300) are scaled by 0.1 to about 30, well under half. Tone windows
        // (~5665) are left as they are, so they keep over 90%.
        assertTrue(rms(output, 0, rate) < rms(input, 0, rate) / 2)
        assertTrue(rms(output, rate, 2 * rate) > rms(input, rate, 2 * rate) * 0.9)
    }

    @Test
    fun playToggles() {
        val output = pickAndReduce()
        // The shadow player needs media info for this exact source, here a 2000 ms duration and no
        // preparation delay, before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        val play = view(R.id.btnPlay) as Button
        app.click(R.id.btnPlay)
        assertEquals("暂停", play.text)
        app.click(R.id.btnPlay)
        assertEquals("播放", play.text)
    }

    @Test
    fun downloadCopiesIntoDownloads() {
        val output = pickAndReduce()
        app.click(R.id.btnDownload)
        // The download is expected to keep the output's file name inside Downloads.
        assertArrayEquals(output.readBytes(), File(downloads, output.name).readBytes())
        assertEquals("音频已下载到下载文件夹", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inputThatIsNotAudioFailsAndLeavesNothingToPlay() {
        pick(notAudio())
        app.waitFor { view(R.id.progressLayout).visibility == View.GONE }
        // The stub fails with a numeric code, which is expected after this fixed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Noise reduction failed with code: "))
        app.click(R.id.btnPlay)
        // After a failed reduction there is no output, so both play and download report that the
        // file is not ready.
        assertEquals("音频文件未准备好", ShadowToast.getTextOfLatestToast())
        app.click(R.id.btnDownload)
        assertEquals("音频文件未准备好", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failureAfterLeavingTheScreenDoesNotCrash() {
        choose(notAudio())
        // Runs main-looper tasks one at a time, only until the banzou screen's progress layout
        // exists, so the failure that arrives later is still queued.
        while (app.activity.findViewById<View>(R.id.progressLayout) == null) shadowOf(Looper.getMainLooper()).runOneTask()
        val progress = view(R.id.progressLayout)
        Thread.sleep(300) // the failure is queued for the main thread, then the user goes back
        // Going back before that queued failure is handled is the case under test;
        // executePendingTransactions completes the pop at once.
        app.navHost.navController.popBackStack()
        app.navHost.childFragmentManager.executePendingTransactions()
        // The held view is still expected to be hidden when the failure is delivered, with the app
        // left on home.
        app.waitFor { progress.visibility == View.GONE }
        assertEquals(R.id.navigation_home, app.destination)
    }
}
