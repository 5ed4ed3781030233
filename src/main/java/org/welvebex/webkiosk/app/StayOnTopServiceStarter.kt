/*
 * Starts StayOnTopService through ContextCompat, which uses startForegroundService on platforms
 * that require it.
 */
package org.welvebex.webkiosk.app

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object StayOnTopServiceStarter {
    fun ensureRunning(context: Context) =
        ContextCompat.startForegroundService(context, Intent(context, StayOnTopService::class.java))
}
