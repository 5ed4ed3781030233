/*
 * Builds a settings form that loads every kiosk setting once and keeps the values in Compose
 * state. The numeric fields are validated on each recomposition. Numbers are edited as text, and
 * the check interval is shown in seconds while it is stored in milliseconds. Save passes the
 * parsed values, with null where a field is invalid, together with the state holders to
 * saveSettings on the lifecycle scope. The button stays disabled while saving is true. The
 * automatic-update switch writes through to PlayerUpdater at once rather than waiting for Save.
 */
package org.welvebex.webkiosk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.*
import org.welvebex.webkiosk.components.saveSettings
import org.welvebex.webkiosk.data.KioskSettings
import org.welvebex.webkiosk.data.Rotation
import org.welvebex.webkiosk.update.PlayerUpdater

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before PlayerUpdater.automatic is read, since that getter uses the application
        // context stored here.
        PlayerUpdater.init(this)
        val settings = KioskSettings(this)
        // Blocks for the first value of each flow, so the form opens with the stored values.
        fun <T> state(flow: Flow<T>) = mutableStateOf(runBlocking { flow.first() })
        val kioskUrl = state(settings.startUrl); val kioskMode = state(settings.kioskMode); val launcherMode = state(settings.launcherMode)
        // Integer division: 30_000 ms shows as "30", and 1_500 ms would show as "1".
        val rotation = state(settings.rotation); val checkInterval = state(settings.checkInterval.map { "${it / 1000}" })
        val idleTimeout = state(settings.idleTimeout.map { "$it" }); val idleBrightness = state(settings.idleBrightness.map { "$it" })
        val activeBrightness = state(settings.activeBrightness.map { "$it" })
        // savedLauncherMode keeps the launcher value as loaded, apart from the toggle's live
        // value, and is handed to saveSettings with the rest.
        val savedLauncherMode = mutableStateOf(launcherMode.value); val saveError = mutableStateOf<String?>(null); val saving = mutableStateOf(false)
        setContent { MaterialTheme { Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)
            Field(kioskUrl, R.string.settings_kiosk_url_label, null, R.string.settings_kiosk_url_placeholder)
            Toggle(kioskMode, R.string.settings_kiosk_mode_label, R.string.settings_kiosk_mode_desc)
            Toggle(launcherMode, R.string.settings_launcher_mode_label, R.string.settings_launcher_mode_desc)
            val automatic = remember { mutableStateOf(PlayerUpdater.automatic) }
            Toggle(automatic, R.string.update_automatic, R.string.update_automatic_description) { PlayerUpdater.automatic = it }
            if (PlayerUpdater.fleetManaged) Text(stringResource(R.string.update_fleet_managed))
            Text(stringResource(R.string.settings_rotation_label))
            Row { Rotation.entries.forEach { FilterChip(rotation.value == it, { rotation.value = it }, { Text(it.name) }) } }
            // Must parse and be positive: "0" or "abc" give null and the invalid message, while ""
            // gives the empty message instead.
            val interval = checkInterval.value.toLongOrNull()?.takeIf { it > 0 }
            Field(checkInterval, R.string.settings_check_interval_label, when {
                checkInterval.value.isEmpty() -> R.string.settings_check_interval_empty
                interval == null -> R.string.settings_check_interval_invalid
                else -> null
            }, R.string.settings_check_interval_placeholder, R.string.settings_check_interval_supporting)
            val timeout = idleTimeout.value.toLongOrNull()
            // The timeout only has to parse as a Long; no range is checked here.
            Field(idleTimeout, R.string.settings_idle_timeout_label, R.string.settings_invalid.takeIf { timeout == null }, null, R.string.settings_idle_timeout_desc)
            // Brightness must be a whole number from 0 to 100 inclusive, so "101" shows the
            // invalid message and passes null to saveSettings.
            val idle = idleBrightness.value.toIntOrNull()?.takeIf { it in 0..100 }
            Field(idleBrightness, R.string.settings_idle_brightness_label, R.string.settings_invalid.takeIf { idle == null }, null, R.string.settings_idle_brightness_desc)
            val active = activeBrightness.value.toIntOrNull()?.takeIf { it in 0..100 }
            Field(activeBrightness, R.string.settings_active_brightness_label, R.string.settings_invalid.takeIf { active == null }, null, R.string.settings_active_brightness_desc)
            // Filled by saveSettings; while it is null, the line is not drawn.
            saveError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row {
                Button({
                    saving.value = true
                    lifecycleScope.launch {
                        saveSettings(settings, interval, timeout, idle, active, this@SettingsActivity, kioskUrl, kioskMode,
                            launcherMode, rotation, savedLauncherMode, saveError, saving)
                    }
                }, enabled = !saving.value) { Text(stringResource(R.string.button_save)) }
                TextButton({ finish() }) { Text(stringResource(R.string.button_cancel)) }
            }
        } } }
    }
}

/**
 * An error message takes the supporting-text slot and marks the field as an error; without one,
 * the supporting text is shown if given.
 */
@Composable
private fun Field(state: MutableState<String>, label: Int, error: Int?, placeholder: Int? = null, supporting: Int? = null) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), singleLine = true, isError = error != null,
        label = { Text(stringResource(label)) }, placeholder = placeholder?.let { { Text(stringResource(it)) } },
        supportingText = (error ?: supporting)?.let { { Text(stringResource(it)) } })

/**
 * Updates the state before calling onChange, so a callback such as the updater switch stores the
 * same value the switch shows.
 */
@Composable
private fun Toggle(state: MutableState<Boolean>, label: Int, description: Int, onChange: (Boolean) -> Unit = {}) = Row {
    Column(Modifier.weight(1f)) { Text(stringResource(label)); Text(stringResource(description), style = MaterialTheme.typography.bodySmall) }
    Switch(state.value, { state.value = it; onChange(it) })
}
