/*
 * Runs one background loop that waits 5 s, then posts a JSON device report to the signage server
 * about once a minute and acts on the reply. Each heartbeat makes sure an lm_player session cookie
 * exists, registering through /player if needed. It then combines hardware and network facts, the
 * playback state read from the attached WebView, and PlayerUpdater's command report into one body.
 * The reply sets whether PlayerUpdater treats the device as fleet-managed, which page the WebView
 * shows, and whether an update command goes to PlayerUpdater.remoteUpdate. CookieManager and
 * WebView calls switch to the main thread, and network work runs on the IO scope.
 */
package org.welvebex.webkiosk.update

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Периодически отправляет серверу сведения об устройстве и выполняет полученные команды.
 * Пока /player/heartbeat отвечает 401, сессионная кука сбрасывается.
 */
object FleetAgent {
    private const val BASE = "https://signage-host.example"
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Dispatchers.IO runs the
     * blocking connection calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set on the first start call, so later attach or start calls do not launch a second loop.
     */
    private var started = false
    /**
     * Held weakly so the agent does not keep a destroyed WebView alive. If the reference is
     * cleared, the page-reading and navigation steps are skipped.
     */
    private var view: WeakReference<WebView?> = WeakReference(null)

    /**
     * Replaces the tracked WebView on every call, but the loop starts only once because start
     * returns early after the first call.
     */
    fun attach(webView: WebView) { view = WeakReference(webView); start(webView.context.applicationContext) }

    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext
        scope.launch {
            delay(5_000)
            while (isActive) {
                // CancellationException is rethrown so that cancelling the scope stops the loop.
                // Any other failure is only logged, and the next round still runs.
                try { heartbeat(app) } catch (e: CancellationException) { throw e }
                catch (e: Exception) { Log.w("FleetAgent", "Heartbeat: ${e.message ?: e.javaClass.simpleName}") }
                // 60 s plus 0–5000 ms of jitter, so rounds are 60 to 65 s apart.
                delay(60_000L + (0..5_000).random())
            }
        }
    }

    private suspend fun heartbeat(app: Context) {
        // An empty string when no cookie exists, so the contains checks below fail.
        var cookie = withContext(Dispatchers.Main) { CookieManager.getInstance().getCookie(BASE) ?: "" }
        // без сессионной куки сначала регистрируемся на /player
        if (!cookie.contains("lm_player=")) {
            val register = connection("/player")
            try {
                // Reading responseCode sends the request. Only the Set-Cookie header is used, and
                // flush persists it.
                register.responseCode
                register.getHeaderField("Set-Cookie")?.let {
                    withContext(Dispatchers.Main) { CookieManager.getInstance().setCookie(BASE, it); CookieManager.getInstance().flush() }
                }
            } finally { register.disconnect() }
            cookie = withContext(Dispatchers.Main) { CookieManager.getInstance().getCookie(BASE) ?: "" }
        }
        // If registration produced no session cookie, this round ends without posting.
        if (!cookie.contains("lm_player=")) return

        val body = deviceInfo(app)
        // состояние воспроизведения со страницы, ждём не дольше 3 с
        val rendererJson = withTimeoutOrNull(3_000) {
            withContext(Dispatchers.Main) {
                suspendCancellableCoroutine<String> { cont ->
                    val wv = view.get()
                    // Anywhere except the server's own pages, "null" is resumed, so the parsing
                    // below adds nothing.
                    if (wv != null && Uri.parse(wv.url)?.host == "signage-host.example") {
                        wv.evaluateJavascript(
                            "(function(){var v=document.querySelector('#slides video'),i=document.querySelector('#slides img');return JSON.stringify({playbackState:v?(v.error?'error':v.paused?'paused':v.readyState<3?'buffering':'playing'):i?'photo':'waiting',videoTime:v?v.currentTime:0,videoReadyState:v?v.readyState:0})})()"
                        ) { if (cont.isActive) cont.resume(it) }
                    } else { cont.resume("null") }
                }
            }
        }
        try {
            // evaluateJavascript hands back the script's value JSON-encoded, so the stringified
            // object arrives as a string literal. The tokener unwraps it to a String, which is
            // then parsed as an object. A "null" result or a timeout yields JSONObject.NULL and
            // skips the merge.
            val r = JSONTokener(rendererJson ?: "null").nextValue()
            if (r is String) {
                val j = JSONObject(r)
                // opt returns null for a missing key, and put with null removes the key, so absent
                // fields are left out of the body.
                listOf("playbackState", "videoTime", "videoReadyState").forEach { body.put(it, j.opt(it)) }
            }
        } catch (e: Exception) {}
        PlayerUpdater.commandReport().let { j -> listOf("commandId", "updateStage", "updateMessage").forEach { body.put(it, j.opt(it)) } }
        val post = connection("/player/heartbeat")
        try {
            post.requestMethod = "POST"
            post.setRequestProperty("Cookie", cookie)
            post.setRequestProperty("X-LiveMenu-Agent", "1")
            post.setRequestProperty("Content-Type", "application/json")
            post.doOutput = true
            post.outputStream.use { it.write(body.toString().toByteArray()) }
            // After the cookie is cleared, the next round finds no lm_player cookie and registers
            // through /player again.
            if (post.responseCode == 401) {
                withContext(Dispatchers.Main) { CookieManager.getInstance().setCookie(BASE, "lm_player=; Path=/; Max-Age=0; Secure; HttpOnly") }
                return
            }
            require(post.responseCode == 200) { "HTTP ${post.responseCode}" }
            val response = post.inputStream.use { input ->
                val out = ByteArrayOutputStream(); val buffer = ByteArray(4096); var read: Int; var total = 0
                // Reads in 4 KB chunks and fails through require once the total would pass 32,768
                // bytes. With full reads, a 40 KB reply throws on its ninth chunk, and the loop in
                // start logs the failure.
                while (input.read(buffer).also { read = it } >= 0) { require(total + read <= 32_768); out.write(buffer, 0, read); total += read }
                JSONObject(String(out.toByteArray()))
            }
            // Any state other than "paired", including a missing one, counts as unpaired.
            val paired = response.optString("state") == "paired"
            PlayerUpdater.setFleetManaged(paired)
            app.getSharedPreferences("fleet", Context.MODE_PRIVATE)
                .edit().putString("deviceId", response.optString("id")).putString("pairCode", response.optString("code")).apply()
            withContext(Dispatchers.Main) {
                val webView = view.get()
                if (webView != null && Uri.parse(webView.url)?.host == "signage-host.example") {
                    val prefs = app.getSharedPreferences("fleet", Context.MODE_PRIVATE)
                    if (paired) {
                        val target = "$BASE/s/${Uri.encode(response.getString("slug"))}"
                        // pairedId remembers the last paired id. A changed id reloads the page
                        // even when the URL already matches, while an unchanged id leaves the page
                        // alone.
                        val wasFreshPair = prefs.getString("pairedId", "") != response.getString("id")
                        prefs.edit().putString("pairedId", response.getString("id")).apply()
                        // The query string is ignored in the comparison, so target?x=1 counts as
                        // already loaded.
                        if (webView.url?.substringBefore('?') != target) webView.loadUrl(target)
                        else if (wasFreshPair) webView.reload()
                    } else {
                        // Leaving the paired state sends the view back to /player once. Otherwise
                        // a /s/ page gets an overlay showing the pair code. The overlay is created
                        // once by its id and only updated afterwards, and JSONObject.quote turns
                        // the code into a valid JS string literal.
                        val wasPaired = prefs.contains("pairedId")
                        prefs.edit().remove("pairedId").apply()
                        if (wasPaired) webView.loadUrl("$BASE/player")
                        else if (webView.url?.contains("/s/") == true) webView.evaluateJavascript("(function(){var e=document.getElementById('lm-fleet-pair');if(!e){e=document.createElement('div');e.id='lm-fleet-pair';e.style.cssText='position:fixed;bottom:12px;right:12px;z-index:99999;background:#171713;color:#fff;padding:12px 18px;font:18px sans-serif;border-radius:8px';document.body.appendChild(e)}e.textContent='Подключите ТВ: signage-host.example/activate · код '+${JSONObject.quote(response.optString("code"))}})()", null)
                    }
                }
            }
            // Update commands run only while paired, and other command types are ignored.
            response.optJSONObject("command")?.takeIf { paired && it.optString("type") == "update" }?.let {
                PlayerUpdater.remoteUpdate(it.getString("id"), it.getJSONObject("release"))
            }
        } finally { post.disconnect() }
    }

    /**
     * Builds a fresh snapshot on each call. Version checks choose the newer API when it exists:
     * for example, longVersionCode from API 28, otherwise versionCode widened to Long.
     */
    private fun deviceInfo(context: Context): JSONObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val statFs = StatFs(context.filesDir.absolutePath)
        val display = context.resources.displayMetrics
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When several transports are reported, Ethernet wins over Wi-Fi, and Wi-Fi over cellular.
        // No capabilities for the active network means "offline". Below API 23 the legacy
        // NetworkInfo type name is used.
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            if (capabilities == null) "offline" else when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
                else -> "other"
            }
        } else if (connectivity.activeNetworkInfo?.isConnected == true) connectivity.activeNetworkInfo?.typeName ?: "other"
        else "offline"
        // The WebView package query needs API 26; on older releases both WebView fields become
        // empty strings.
        val webview = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER); put("model", Build.MODEL); put("brand", Build.BRAND)
            put("androidVersion", Build.VERSION.RELEASE); put("apiLevel", Build.VERSION.SDK_INT)
            put("securityPatch", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Build.VERSION.SECURITY_PATCH else "")
            put("appVersion", info.versionName); put("appVersionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong())
            put("webviewVersion", webview?.versionName ?: ""); put("webviewPackage", webview?.packageName ?: "")
            put("abi", Build.SUPPORTED_ABIS.joinToString(", ")); put("networkType", network)
            put("memoryAvailBytes", memory.availMem); put("memoryTotalBytes", memory.totalMem)
            put("storageFreeBytes", statFs.availableBytes); put("storageTotalBytes", statFs.totalBytes)
            // Seconds since boot, including time spent in deep sleep.
            put("uptimeSeconds", android.os.SystemClock.elapsedRealtime() / 1000)
            put("screenWidth", display.widthPixels); put("screenHeight", display.heightPixels)
            put("densityDpi", display.densityDpi); put("timeZone", TimeZone.getDefault().id)
            put("autoUpdate", PlayerUpdater.automatic); put("canInstall", PlayerUpdater.canInstall())
            put("deviceOwner", (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isDeviceOwnerApp(context.packageName))
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply to the heartbeat fails the 200 requirement.
     * Caches are bypassed so that each round reaches the server.
     */
    private fun connection(path: String) = (URL("$BASE$path").openConnection() as HttpsURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        instanceFollowRedirects = false
        useCaches = false
    }
}
