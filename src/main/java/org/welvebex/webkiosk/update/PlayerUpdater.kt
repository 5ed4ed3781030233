/*
 * Handles one remote update at a time. remoteUpdate checks the command against the installed
 * version and the install permission, then downloads the release on an IO coroutine. The download
 * is verified by SHA-256 and committed through a PackageInstaller session. The session result
 * returns as a broadcast to the receiver registered in init, which maps the status onto the
 * report. The report holds the command id, stage and message; it is replaced whole on each step
 * and handed out only as a copy. init must run before any other member, since they all use its
 * application context.
 */
package org.welvebex.webkiosk.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.*
import android.content.pm.PackageInstaller.*
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.*
import org.json.JSONObject
import org.welvebex.webkiosk.R

/** Installs the releases that the fleet sends and tells the stay-on-top service when to hold back. */
object PlayerUpdater {
    private const val ACTION = "org.welvebex.webkiosk.INSTALL_RESULT"
    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed install from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var report = JSONObject()
    var fleetManaged = false
        private set
    @Volatile var recoveryPaused = false
        private set

    fun init(context: Context) {
        // A repeated call with the same application context returns here, so the receiver is
        // registered only once.
        if (::app.isInitialized && app == context.applicationContext) return
        app = context.applicationContext
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onInstallResult(intent)
        }, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    var automatic: Boolean
        get() = app.getSharedPreferences("updater", Context.MODE_PRIVATE).getBoolean("automatic", true)
        set(value) = app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putBoolean("automatic", value).apply()

    /**
     * Below Android O there is no per-app install permission to check. A device-owner app may
     * install even without that permission.
     */
    fun canInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || app.packageManager.canRequestPackageInstalls() ||
        (app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isDeviceOwnerApp(app.packageName)

    fun setFleetManaged(managed: Boolean) { fleetManaged = managed }
    fun pauseRecovery() { recoveryPaused = true }
    fun resumeRecovery() { recoveryPaused = false }

    /**
     * Round-trips through a string, so callers get a copy and cannot change the shared report.
     */
    @Synchronized fun commandReport() = JSONObject(report.toString())

    /**
     * Without an explicit commandId, the current report's id is reused, so a report carrying one
     * must already exist; remoteUpdate always sets one first.
     */
    @Synchronized private fun report(stage: String, message: Int?, commandId: String = report.getString("commandId")) {
        report = JSONObject().put("commandId", commandId).put("updateStage", stage).put("updateMessage", message?.let(app::getString))
    }

    @Synchronized fun remoteUpdate(commandId: String, release: JSONObject) {
        // A repeated command id is ignored, so resending a command never restarts its update.
        if (report.optString("commandId") == commandId) return
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        @Suppress("DEPRECATION")
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // Equal or older releases are reported as current; for example, versionCode 1 against
        // installed 1 stops here.
        if (release.getLong("versionCode") <= installed) return report("current", R.string.update_latest, commandId)
        if (!canInstall()) return report("failed", R.string.update_permission_unavailable, commandId)
        report("downloading", R.string.update_downloading, commandId)
        scope.launch { install(release) }
    }

    private fun install(release: JSONObject) {
        val apk = File(app.cacheDir, "update.apk")
        var failure = R.string.update_error
        try {
            val connection = URL(release.getString("url")).openConnection()
            // An unknown content length is -1 and so passes this check.
            if (connection.contentLengthLong > app.cacheDir.usableSpace) return report("failed", R.string.update_no_space)
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(connection.getInputStream(), digest).use { input -> apk.outputStream().use { input.copyTo(it) } }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The comparison ignores case, so upper-case hex in the release matches the lower-case
            // hex built above.
            if (!sha256.equals(release.getString("sha256"), ignoreCase = true)) return report("failed", R.string.update_error)
            // From here on, a thrown exception is reported as an install failure rather than a
            // download error.
            failure = R.string.update_install_failed
            val installer = app.packageManager.packageInstaller
            val id = installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, apk.length()).use { apk.inputStream().copyTo(it); session.fsync(it) }
                report("installing", R.string.update_installing)
                // The intent must be mutable from Android S on so the installer can add its status
                // extras. Using the session id as request code keeps each session's PendingIntent
                // apart.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                session.commit(PendingIntent.getBroadcast(app, id, Intent(ACTION).setPackage(app.packageName), flags).intentSender)
            }
        } catch (e: Exception) {
            report("failed", failure)
        }
    }

    private fun onInstallResult(intent: Intent) {
        // A result with no status counts as STATUS_FAILURE and falls to the else branch.
        when (intent.getIntExtra(EXTRA_STATUS, STATUS_FAILURE)) {
            STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The application context has no task, so NEW_TASK is needed. The installer's own
                // intent travels along as "confirmation".
                app.startActivity(Intent(app, UpdateConfirmationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("confirmation", confirmation))
                report("confirmation", R.string.update_android_confirmation)
            }
            STATUS_SUCCESS -> report("installed", null)
            STATUS_FAILURE_CONFLICT -> report("failed", R.string.update_wrong_signer)
            STATUS_FAILURE_STORAGE -> report("failed", R.string.update_no_space)
            STATUS_FAILURE_INCOMPATIBLE -> report("failed", R.string.update_unsupported)
            else -> report("failed", R.string.update_install_failed)
        }
    }
}
