/*
 * Runs as a foreground service that reruns a check every three seconds on the main thread. Each
 * check rereads kiosk mode from settings. It relaunches MainActivity when that activity is not
 * resumed and the updater has not paused recovery. The first time it finds kiosk mode off, it
 * stops itself without rescheduling.
 */
package org.welvebex.webkiosk.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.core.app.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.welvebex.webkiosk.MainActivity
import org.welvebex.webkiosk.R
import org.welvebex.webkiosk.data.KioskSettings
import org.welvebex.webkiosk.update.PlayerUpdater

/** Brings MainActivity back to the front every few seconds while kiosk mode is on. */
class StayOnTopService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            // Reads the stored flag on every run, so turning kiosk mode off in settings ends the
            // service within one period.
            if (!runBlocking { KioskSettings(this@StayOnTopService).kioskMode.first() }) return stopSelf()
            if (!MainActivity.resumed && !PlayerUpdater.recoveryPaused) {
                // A service has no task of its own, so NEW_TASK is required. REORDER_TO_FRONT
                // moves an existing instance forward instead of stacking a new one.
                startActivity(Intent(this@StayOnTopService, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
            handler.postDelayed(this, 3_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("kiosk", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build())
        val notification = NotificationCompat.Builder(this, "kiosk").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.stay_on_top_service_justification)).build()
        // startForeground has to follow startForegroundService promptly, so it runs in onCreate
        // before the first check is posted.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        handler.post(check)
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
