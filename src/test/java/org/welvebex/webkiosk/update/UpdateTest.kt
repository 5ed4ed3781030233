/*
 * Robolectric tests of PlayerUpdater's command handling and of the fleet heartbeat. Releases are
 * files in the cache directory reached through file URIs, and progress is read through the copied
 * command report. The heartbeat test starts a local fleet server in a separate Java process. It
 * calls the agent's private heartbeat by reflection and drives pairing, an update command and
 * unpairing through the server's admin requests.
 */
package org.welvebex.webkiosk.update

import android.app.Activity
import android.content.*
import android.content.pm.PackageInstaller
import android.os.Build
import android.webkit.CookieManager
import java.io.File
import java.net.URL
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.*
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.welvebex.webkiosk.*

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val report get() = PlayerUpdater.commandReport()
    // Writes a small file as the download and points a versionCode 2 release at it.
    private fun release(sha256: String = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04") =
        JSONObject().put("versionCode", 2).put("url", File(app.cacheDir, "r.apk").apply { writeText("apk") }.toURI()).put("sha256", sha256)
    private fun message(id: Int) = assertEquals(app.getString(id), report.getString("updateMessage"))

    @Test fun refusesCurrentVersionMissingPermissionAndWrongChecksum() {
        // Starting MainActivity runs PlayerUpdater.init, which every updater member needs.
        startMain()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // versionCode 1 is not newer than the installed version, so the update is reported current
        // without a download.
        PlayerUpdater.remoteUpdate("c2", release().put("versionCode", 1))
        assertEquals("current", report.getString("updateStage"))
        PlayerUpdater.remoteUpdate("c3", release())
        message(R.string.update_permission_unavailable)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Passes the version and permission checks, so the failure comes from the checksum after
        // an asynchronous download; hence the wait.
        PlayerUpdater.remoteUpdate("c4", release("00"))
        waitFor { report.optString("updateStage") == "failed" }
        // Uses the same command id, so remoteUpdate returns at once and the checksum error stays
        // in the report.
        PlayerUpdater.remoteUpdate("c4", release())
        message(R.string.update_error)
    }

    @Test fun mapsInstallResultsAndAsksForConfirmation() {
        startMain()
        // Puts c5 into the report first, because the install receiver's report calls reuse the
        // current command id.
        PlayerUpdater.remoteUpdate("c5", release().put("versionCode", 1))
        for ((status, id) in listOf(PackageInstaller.STATUS_FAILURE_CONFLICT to R.string.update_wrong_signer,
                PackageInstaller.STATUS_FAILURE_STORAGE to R.string.update_no_space, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to R.string.update_unsupported,
                PackageInstaller.STATUS_FAILURE_ABORTED to R.string.update_install_failed, PackageInstaller.STATUS_PENDING_USER_ACTION to R.string.update_android_confirmation)) {
            app.sendBroadcast(Intent("org.welvebex.webkiosk.INSTALL_RESULT").setPackage(app.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
            // Idling delivers the broadcast to the receiver registered in init.
            idle()
            message(id)
        }
        // Only the pending-user-action status starts an activity, carrying the installer's intent
        // as "confirmation".
        val started = shadowOf(app).nextStartedActivity
        assertEquals(UpdateConfirmationActivity::class.java.name, started.component?.className)
        assertEquals("confirm", started.getParcelableExtra<Intent>("confirmation")?.action)
    }

    @Test fun confirmationPausesRecoveryUntilItsResult() {
        // The test expects recovery to be paused while the confirmation is open. Once the result
        // arrives, recovery resumes and the activity finishes. Opening the activity without a
        // confirmation leaves recovery unpaused.
        val activity = Robolectric.buildActivity(UpdateConfirmationActivity::class.java, Intent().putExtra("confirmation", Intent("confirm"))).setup().get()
        assertTrue(PlayerUpdater.recoveryPaused)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertFalse(PlayerUpdater.recoveryPaused)
        assertTrue(activity.isFinishing)
        Robolectric.buildActivity(UpdateConfirmationActivity::class.java).setup()
        assertFalse(PlayerUpdater.recoveryPaused)
    }

    private fun admin(method: String, path: String) =
        (URL("https://signage-host.example$path").openConnection() as HttpsURLConnection).run { requestMethod = method; inputStream.use { String(it.readBytes()) } }
    private fun device() = JSONArray(admin("GET", "/devices")).getJSONObject(0)
    // Runs one heartbeat round now instead of on the agent's timer.
    private fun round() {
        val heartbeat = FleetAgent::class.java.getDeclaredMethod("heartbeat", Context::class.java, Continuation::class.java).apply { isAccessible = true }
        // suspendCoroutineUninterceptedOrReturn hands the raw continuation to the reflective call.
        // That call returns either the result or the suspension marker, so both completions end
        // the async.
        val round = CoroutineScope(Dispatchers.IO).async { suspendCoroutineUninterceptedOrReturn<Any?> { heartbeat.invoke(FleetAgent, app, it) } }
        // Polling also runs main-looper tasks, in case the round waits on work posted there.
        waitFor { round.isCompleted }
        runBlocking { round.await() }
    }

    @Test fun heartbeatPairsAndUpdatesThroughTheFleetStandIn() {
        val releases = Files.createTempDirectory("releases").toFile().apply { File(this, "kiosk.apk").writeText("apk") }
        // Runs the server's source file directly with the current JDK, serving the releases
        // directory.
        val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/fleet/FleetServer.java", "$releases").inheritIO().start()
        try {
            (FleetAgent::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(FleetAgent) as CoroutineScope).cancel()
            val webView = startMain().window.decorView.webView()!!
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // The server process needs time to start, so requests are retried until one succeeds.
            waitFor { runCatching { admin("GET", "/devices") }.isSuccess }
            round()
            // The first round registers the device and reports the model.
            assertEquals(Build.MODEL, device().getJSONObject("report").getString("model"))
            admin("POST", "/activate?code=${device().getString("code")}&slug=lobby")
            admin("POST", "/command?id=${device().getString("id")}&file=kiosk.apk&versionCode=2")
            round()
            // After activation, the round loads the slug's page and starts the commanded update.
            assertEquals("https://signage-host.example/s/lobby", shadowOf(webView).lastLoadedUrl)
            // Robolectric finishes a committed session at once, with an intent that carries no status.
            waitFor { report.optString("updateMessage") == app.getString(R.string.update_install_failed) }
            // Exactly one installer session exists after the update attempt.
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
            admin("POST", "/unpair?id=${device().getString("id")}")
            round()
            // After unpairing, the round reports the command id back and returns to the default
            // start URL.
            assertEquals(report.getString("commandId"), device().getJSONObject("report").getString("commandId"))
            assertEquals("https://signage-host.example/player", shadowOf(webView).lastLoadedUrl)
            CookieManager.getInstance().setCookie("https://signage-host.example", "lm_player=unknown")
            round()
            // The next round removes the cookie value set just above.
            assertFalse("unknown" in CookieManager.getInstance().getCookie("https://signage-host.example"))
        } finally {
            server.destroy()
        }
    }
}
