/*
 * Robolectric tests drive MainActivity, SettingsActivity and StayOnTopService against real
 * KioskSettings storage. They advance the main looper's clock to fire delayed handler tasks.
 * Helpers find the WebView in the decor view and reach the settings screen's Compose semantics
 * tree to type text and click buttons. Each test writes its settings before starting an activity,
 * because the activities read them only in onCreate.
 */
package org.welvebex.webkiosk

import android.content.ComponentName
import android.content.pm.*
import android.os.Looper
import android.provider.Settings
import android.view.*
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.welvebex.webkiosk.app.StayOnTopService
import org.welvebex.webkiosk.data.*
import org.welvebex.webkiosk.update.PlayerUpdater

val app get() = RuntimeEnvironment.getApplication()
val settings get() = KioskSettings(app)
/**
 * Advances the paused main looper by millis, running every task that falls due in that span.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
/**
 * Polls up to 1000 times, sleeping 10 ms and running due looper tasks each time, so background
 * work that posts to the main thread can finish. It fails after about ten seconds.
 */
fun waitFor(condition: () -> Boolean) { repeat(1000) { if (condition()) return; Thread.sleep(10); idle() }; fail() }
/**
 * Depth-first search that returns the first WebView in the view tree, or null.
 */
fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { getChildAt(it).webView() } }
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @Test fun showsSavedUrlInSavedRotation() {
        runBlocking { settings.setStartUrl("https://example.org/menu"); settings.setRotation(Rotation.REVERSE_LANDSCAPE) }
        val activity = startMain()
        assertEquals("https://example.org/menu", shadowOf(activity.window.decorView.webView()).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
    }

    @Test fun tapInCornerOpensSettings() {
        val activity = startMain()
        // The test expects a down and an up at (20, 20) to open settings.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, 20f, 0))
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun centreKeyOnTvOpensSettingsOnce() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = startMain()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A second null shows the key press opened settings once, not on both down and up.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun dimsWhenIdleAndBrightensOnInput() {
        runBlocking { settings.setIdleTimeout(60); settings.setIdleBrightness(5); settings.setActiveBrightness(80) }
        val window = startMain().window
        // The dim runs 60_000 ms after the onInput call in onCreate, so brightness is still 0.8 at
        // 59 s and 0.05 one second later.
        idle(59_000)
        assertEquals(0.8f, window.attributes.screenBrightness)
        idle(1_000)
        assertEquals(0.05f, window.attributes.screenBrightness)
        // The window callback is the activity, so this passes through dispatchKeyEvent and
        // onInput.
        window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(0.8f, window.attributes.screenBrightness)
    }

    @Test fun reloadsOnlyAFailedPage() {
        runBlocking { settings.setCheckInterval(10_000) }
        val webView = startMain().window.decorView.webView()!!
        // The first check at 10 s finds no failure. After the simulated error, the check at 20 s
        // reloads exactly once.
        idle(10_000)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "", webView.url)
        idle(10_000)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    // Built on first use in a test, so stored values written before that appear in the form.
    private val screen by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
    // The content view's first child hosts the Compose root. The unmerged tree is searched for the
    // first node whose text contains the given string.
    private fun node(text: String) = ((screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest)
        .semanticsOwner.getAllSemanticsNodes(true).firstOrNull { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> text in t.text } }
    private fun enter(label: Int, text: String) = node(screen.getString(label))!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    // Idling first lets recomposition apply entered text, so the click's lambda sees the parsed
    // values.
    private fun save() { idle(); node(screen.getString(R.string.button_save))!!.config[SemanticsActions.OnClick].action!!() }

    @Test fun saveStoresSettingsAndStartsKioskAndLauncherMode() {
        runBlocking { settings.setKioskMode(true); settings.setLauncherMode(true) }
        enter(R.string.settings_check_interval_label, "45")
        save()
        // saveSettings runs on the lifecycle scope, so the test polls until the screen finishes.
        waitFor { screen.isFinishing }
        // "45" entered as seconds is stored as 45_000 ms.
        assertEquals(45_000L, runBlocking { settings.checkInterval.first() })
        val home = ComponentName(app, "org.welvebex.webkiosk.KioskHomeActivity")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        assertEquals(StayOnTopService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)
    }

    @Test fun emptyIntervalShowsItsErrorAndTheSaveError() {
        enter(R.string.settings_check_interval_label, "")
        save()
        // Matches the save error by its literal text, and waits because saving runs
        // asynchronously.
        waitFor { node("Не удалось сохранить") != null }
        assertNotNull(node(screen.getString(R.string.settings_check_interval_empty)))
        assertFalse(screen.isFinishing)
    }

    @Test fun serviceBringsKioskBackUnlessRecoveryPausedAndStopsWhenKioskModeOff() {
        runBlocking { settings.setKioskMode(true) }
        // Pausing clears MainActivity.resumed, so the service's first check relaunches it.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val service = Robolectric.buildService(StayOnTopService::class.java).create().get()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        PlayerUpdater.pauseRecovery()
        // The check three seconds later starts nothing while recovery is paused.
        idle(3_000)
        assertNull(shadowOf(app).nextStartedActivity)
        PlayerUpdater.resumeRecovery()
        runBlocking { settings.setKioskMode(false) }
        // With kiosk mode off, the next check stops the service.
        idle(3_000)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
