/*
 * Robolectric tests run SplashActivity against a MockWebServer version endpoint and check each
 * outcome: the version label, a non-cancelable update dialog when the served versionCode is
 * higher, and MainActivity starting after a delay when up to date or on any failure.
 * splashAnswered sets the activity's versionUrl before setup() and records main-looper clock times
 * around the request. It then waits until the answer has queued a task on the paused main looper.
 * The other helpers advance that looper to exact uptimes to check the timing.
 */
package com.example.itbgac

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val mainLooper = shadowOf(Looper.getMainLooper())
    // The main looper's clock when the splash asked the server, and once its answer had reached the looper.
    private var asked = 0L
    private var answered = 0L

    /**
     * Only versionCode varies; the name, URL and message stay fixed, so version(2) yields the
     * dialog titled with "2.0" and version(1) counts as up to date.
     */
    private fun version(code: Int) = MockResponse().setBody(
        """{"versionCode":$code,"versionName":"2.0","updateUrl":"https://updates.example/app.apk","updateMessage":"แก้ไขแล้ว"}"""
    )

    /** Starts the splash against a MockWebServer that then gives [response] (null: refuses the connection), and waits for its answer to reach the main looper. */
    private fun splashAnswered(response: MockResponse?): SplashActivity = MockWebServer().use { server ->
        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        // Set on the not-yet-created activity, so the request made during setup() goes to this
        // server.
        controller.get().versionUrl = server.url("/version.json").toString()
        // Shutting the server down first makes the connection fail, which is the null case.
        if (response == null) server.shutdown()
        asked = SystemClock.uptimeMillis()
        val activity = controller.setup().get()
        response?.let(server::enqueue) // the server waits for it, so the answer comes once the splash is up
        val end = System.currentTimeMillis() + 10_000
        // The answer arrives off the main thread, so this polls in real time for up to 10 s until
        // a task appears on the paused looper; nextScheduledTaskTime is zero while nothing is
        // queued.
        while (mainLooper.nextScheduledTaskTime.isZero && System.currentTimeMillis() < end) Thread.sleep(10)
        answered = SystemClock.uptimeMillis()
        activity
    }

    /**
     * idleFor takes a relative duration, so the target uptime is turned into the remaining
     * milliseconds from now.
     */
    private fun idleTo(uptime: Long) = mainLooper.idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()))

    private fun updateDialog(): AlertDialog {
        mainLooper.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun assertMainStarted(activity: SplashActivity): Intent {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(activity.isFinishing)
        return started
    }

    /** MainActivity starts 1500 ms after the answer, and not before. */
    private fun assertMainStartedAfterTheDelay(activity: SplashActivity): Intent {
        // Because answered is never before asked, asked + 1499 comes before the deadline whether
        // the 1500 ms counts from the request or from the answer. Example: asked 100 and answered
        // 130 give a check at 1599 with nothing started, then a run to 1630.
        idleTo(asked + 1499)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        idleTo(answered + 1500)
        return assertMainStarted(activity)
    }

    @Test
    fun splashShowsInstalledVersionName() {
        val activity = splashAnswered(version(1))
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.version_text)!!.text.toString())
    }

    @Test
    fun higherVersionShowsUpdateDialogWhoseUpdateButtonOpensUpdateUrl() {
        val activity = splashAnswered(version(2))
        val dialog = updateDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("พบเวอร์ชันใหม่ (2.0)", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("เวอร์ชันปัจจุบันของคุณ: 1.0\n\nแก้ไขแล้ว", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val update = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("อัพเดท", update.text.toString())
        update.performClick()
        mainLooper.idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/app.apk", opened.dataString)
        // Choosing update opens only the update URL and finishes the splash; MainActivity is not
        // started.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun laterButtonStartsMainActivityAtOnce() {
        val activity = splashAnswered(version(2))
        val later = updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("ภายหลัง", later.text.toString())
        later.performClick()
        mainLooper.idle()
        assertMainStarted(activity)
    }

    @Test
    fun upToDateGoesToMainActivityAfterTheDelay() {
        val activity = splashAnswered(version(1))
        val started = assertMainStartedAfterTheDelay(activity)
        assertNull(ShadowDialog.getLatestDialog())
        // Launching MainActivity from the recorded intent checks that it really reaches RESUMED.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
    }

    @Test
    fun everyFailureGoesToMainActivityAfterTheDelay() {
        // The four failures are HTTP 500 with a higher-version body, an empty body, a non-JSON
        // body and a refused connection (null). None of them may show the dialog, and each must
        // still reach MainActivity after the delay.
        for (response in listOf(version(2).setResponseCode(500), MockResponse().setBody(""), MockResponse().setBody("not json"), null)) {
            assertMainStartedAfterTheDelay(splashAnswered(response))
        }
    }
}
