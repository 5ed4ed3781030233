/*
 * Launches the Intent passed in the "confirmation" extra for a result, then finishes once it
 * returns or fails to start. Recovery in PlayerUpdater is paused on creation and resumed on each
 * exit path.
 */
package org.welvebex.webkiosk.update

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class UpdateConfirmationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerUpdater.pauseRecovery()
        // After recreation, the earlier confirmation is still pending, so it is not launched
        // again; its result still reaches onActivityResult.
        if (savedInstanceState != null) return
        val confirmation: Intent? = intent.getParcelableExtra("confirmation")
        if (confirmation == null) {
            PlayerUpdater.resumeRecovery()
            finish()
        } else {
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(confirmation, CONFIRMATION_REQUEST)
            } catch (_: Exception) {
                PlayerUpdater.resumeRecovery()
                finish()
            }
        }
    }

    @Deprecated("Used for the system package installer result on Android 5.1+")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Recovery resumes whatever the result code, whether the user confirmed or cancelled.
        PlayerUpdater.resumeRecovery()
        finish()
    }

    private companion object {
        const val CONFIRMATION_REQUEST = 1
    }
}
