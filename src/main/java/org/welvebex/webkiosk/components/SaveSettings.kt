/*
 * Saves the kiosk form in two phases. First it writes each value to KioskSettings, reads each one
 * back to confirm it, switches the home activity component on or off, starts the stay-on-top
 * service in kiosk mode, and finishes the activity. Any failure in this phase puts a message in
 * saveError, clears saving and stops. After a successful save, it opens at most one system screen:
 * the overlay permission screen if needed, otherwise home settings.
 */
package org.welvebex.webkiosk.components

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.first
import org.welvebex.webkiosk.MainActivity
import org.welvebex.webkiosk.app.StayOnTopServiceStarter
import org.welvebex.webkiosk.data.KioskSettings
import org.welvebex.webkiosk.data.Rotation

internal suspend fun saveSettings(
        settings: KioskSettings,
        checkIntervalSeconds: Long?,
        idleTimeoutSeconds: Long?,
        idleBrightnessValue: Int?,
        activeBrightnessValue: Int?,
        context: Context,
        kioskUrl: MutableState<String>,
        kioskMode: MutableState<Boolean>,
        launcherMode: MutableState<Boolean>,
        rotation: MutableState<Rotation>,
        savedLauncherMode: MutableState<Boolean>,
        saveError: MutableState<String?>,
        saving: MutableState<Boolean>,
) {
	var needOverlayPermission = false
	var openHomeSettings = false
	try {
		// A null seconds value throws NullPointerException here, which is reported as a save
		// error. The interval is stored in milliseconds, so 30 becomes 30000.
		settings.setCheckInterval(checkIntervalSeconds!! * 1000)
		settings.setStartUrl(kioskUrl.value)
		settings.setKioskMode(kioskMode.value)
		settings.setLauncherMode(launcherMode.value)
		settings.setRotation(rotation.value)
		settings.setIdleTimeout(idleTimeoutSeconds!!)
		settings.setIdleBrightness(idleBrightnessValue!!)
		settings.setActiveBrightness(activeBrightnessValue!!)

		// Each check reads the first value from the flow. A mismatch throws IllegalStateException,
		// which lands in saveError.
		check(settings.checkInterval.first() == checkIntervalSeconds * 1000)
		check(settings.startUrl.first() == kioskUrl.value)
		check(settings.kioskMode.first() == kioskMode.value)
		check(settings.launcherMode.first() == launcherMode.value)
		check(settings.rotation.first() == rotation.value)
		check(settings.idleTimeout.first() == idleTimeoutSeconds)
		check(settings.idleBrightness.first() == idleBrightnessValue)
		check(settings.activeBrightness.first() == activeBrightnessValue)

		// If the context is not a ComponentActivity, the cast throws and the save is reported as
		// failed.
		val activity = context as ComponentActivity
		val className = MainActivity::class.java.name
		// Derives the home activity from MainActivity's package, e.g.
		// org.welvebex.webkiosk.KioskHomeActivity.
		val homeComponentName = "${className.substringBeforeLast('.')}.KioskHomeActivity"
		// DONT_KILL_APP keeps the process alive while the component state changes.
		activity.packageManager.setComponentEnabledSetting(
			ComponentName(context, homeComponentName),
			if (launcherMode.value) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP,
		)
		if (kioskMode.value) {
			StayOnTopServiceStarter.ensureRunning(context)
		}
		// True only when launcher mode is newly turned on, for example saved false and now true.
		openHomeSettings =
			launcherMode.value && !savedLauncherMode.value
		needOverlayPermission =
			kioskMode.value &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				!Settings.canDrawOverlays(context)
		activity.finish()
	} catch (exception: Exception) {
		saveError.value =
			"Не удалось сохранить настройки: ${exception.message ?: "ошибка записи"}"
		saving.value = false
		return
	}

	// The overlay request takes priority, and the return skips home settings even when both are
	// needed.
	if (needOverlayPermission) {
		try {
			context.startActivity(
				Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:${context.packageName}"),
				)
			)
		} catch (_: Exception) {
			// Настройки сохранены.
		}
		return
	}

	if (openHomeSettings) {
		try {
			context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
		} catch (_: Exception) {
			// Настройки приложения сохранены; Android мог не предоставить экран home settings.
		}
	}
}
