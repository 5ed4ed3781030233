/*
 * Shows a full-screen WebView as a kiosk page. The start URL, orientation, reload interval and
 * brightness settings are read synchronously before the view is built. A WebViewClient records
 * whether the last main-frame load failed, and a repeating handler task reloads only in that case.
 * Every touch or key event passing through the activity restores active brightness and restarts an
 * idle timer that dims the window. A companion flag tracks whether the screen is resumed, so the
 * stay-on-top service can tell when to bring it back.
 */
package org.welvebex.webkiosk

import android.content.Intent
import android.content.pm.PackageManager
import android.os.*
import android.view.*
import android.webkit.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.*
import org.welvebex.webkiosk.app.StayOnTopServiceStarter
import org.welvebex.webkiosk.components.TouchKioskInputOverlay
import org.welvebex.webkiosk.components.TvKioskInputOverlay
import org.welvebex.webkiosk.data.KioskSettings
import org.welvebex.webkiosk.update.FleetAgent
import org.welvebex.webkiosk.update.PlayerUpdater

class MainActivity : ComponentActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var webView: WebView
    private var lastLoadFailed = false
    /**
     * Copied from settings once in onCreate. checkInterval is in milliseconds, idleTimeout is in
     * seconds, and both brightness values are percentages later divided by 100.
     */
    private var checkInterval = 0L; private var idleTimeout = 0L; private var idleBrightness = 0; private var activeBrightness = 0
    private val dim = Runnable { setBrightness(idleBrightness) }
    /**
     * Re-posts itself after every run, so it keeps going until onDestroy clears the handler. A
     * reload fires onPageStarted, which clears the flag until the next error.
     */
    private val check = object : Runnable {
        override fun run() {
            if (lastLoadFailed) webView.reload()
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerUpdater.init(this)
        val settings = KioskSettings(this)
        // runBlocking holds onCreate until each setting's first value is read, so the orientation
        // is applied and the URL known before the WebView exists.
        val startUrl = runBlocking {
            requestedOrientation = settings.rotation.first().orientation
            checkInterval = settings.checkInterval.first()
            idleTimeout = settings.idleTimeout.first()
            idleBrightness = settings.idleBrightness.first()
            activeBrightness = settings.activeBrightness.first()
            if (settings.kioskMode.first()) StayOnTopServiceStarter.ensureRunning(this@MainActivity)
            settings.startUrl.first()
        }
        webView = WebView(this).apply {
            this.settings.javaScriptEnabled = true
            this.settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) { lastLoadFailed = false }
                // Called for main-frame errors only.
                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) { lastLoadFailed = true }
            }
            loadUrl(startUrl)
        }
        FleetAgent.attach(webView)
        val openSettings = { startActivity(Intent(this, SettingsActivity::class.java)) }
        // Leanback marks a TV, which gets the key-driven overlay instead of the touch one; both
        // open settings through the same callback.
        val tv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        setContent {
            Box(Modifier.fillMaxSize()) {
                AndroidView({ webView }, Modifier.fillMaxSize())
                if (tv) TvKioskInputOverlay(openSettings) else TouchKioskInputOverlay(openSettings)
            }
        }
        handler.postDelayed(check, checkInterval)
        // Applies active brightness and starts the first idle countdown without waiting for any
        // input.
        onInput()
    }

    override fun onResume() { super.onResume(); resumed = true }
    override fun onPause() { resumed = false; super.onPause() }
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * Overriding dispatch sees every event before the overlays or the WebView handle it, so any
     * interaction counts as activity.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean { onInput(); return super.dispatchTouchEvent(ev) }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { onInput(); return super.dispatchKeyEvent(event) }

    private fun onInput() {
        setBrightness(activeBrightness)
        handler.removeCallbacks(dim)
        // idleTimeout is in seconds, so 60 gives 60_000 ms before dim runs. Removing the old
        // callback first keeps only one dim pending.
        handler.postDelayed(dim, idleTimeout * 1000)
    }

    private fun setBrightness(percent: Int) {
        // Reassigning window.attributes is what applies the change; 5 percent becomes 0.05f.
        window.attributes = window.attributes.apply { screenBrightness = percent / 100f }
    }

    companion object {
        /** Read by the stay-on-top service, which brings this screen back when it is not in front. */
        var resumed = false
    }
}
