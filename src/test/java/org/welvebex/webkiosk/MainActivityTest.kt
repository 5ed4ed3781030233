package org.welvebex.webkiosk

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.welvebex.webkiosk.data.KioskSettings
import org.welvebex.webkiosk.data.Rotation

val settings get() = KioskSettings(RuntimeEnvironment.getApplication())
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
fun waitFor(condition: () -> Boolean) { repeat(1000) { if (condition()) return; Thread.sleep(10); idle() }; fail() }
fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { getChildAt(it).webView() } }
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun showsSavedUrlInSavedRotation() {
        runBlocking { settings.setStartUrl("https://example.org/menu"); settings.setRotation(Rotation.REVERSE_LANDSCAPE) }
        val activity = startMain()
        assertEquals("https://example.org/menu", shadowOf(activity.window.decorView.webView()).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
    }

    @Test fun tapInCornerOpensSettings() {
        val activity = startMain()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, 20f, 0))
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun centreKeyOnTvOpensSettingsOnce() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = startMain()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun dimsWhenIdleAndBrightensOnInput() {
        runBlocking { settings.setIdleTimeout(60); settings.setIdleBrightness(5); settings.setActiveBrightness(80) }
        val activity = startMain()
        idle(59_000)
        assertEquals(0.8f, activity.window.attributes.screenBrightness)
        idle(1_000)
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(0.8f, activity.window.attributes.screenBrightness)
    }

    @Test fun reloadsOnlyAFailedPage() {
        runBlocking { settings.setCheckInterval(10_000) }
        val webView = startMain().window.decorView.webView()!!
        idle(10_000)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "", webView.url)
        idle(10_000)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
