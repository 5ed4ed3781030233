/*
 * Immutable snapshot of update progress; defaults describe an idle state with nothing available.
 */
package org.welvebex.webkiosk.update

data class UpdateState(
    val busy: Boolean = false,
    val message: String = "",
    val available: Boolean = false
)
