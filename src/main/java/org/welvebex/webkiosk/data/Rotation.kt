/*
 * Maps each rotation choice to the ActivityInfo constant that MainActivity assigns to
 * requestedOrientation. AUTO leaves the orientation unspecified.
 */
package org.welvebex.webkiosk.data

import android.content.pm.ActivityInfo

enum class Rotation(val orientation: Int) {
    AUTO(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
}
