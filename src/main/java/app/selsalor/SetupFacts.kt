/*
 * Immutable snapshot filled by Setup.read. batteryLevel and signalVolume are null when unknown,
 * and canInstall and canReopen default to true.
 */
package app.selsalor

data class SetupFacts(
    val paired: Boolean,
    val notificationsEnabled: Boolean,
    val batteryExempt: Boolean,
    val exactAlarms: Boolean,
    val charging: Boolean,
    val batteryLevel: Int?,
    val quietAccess: Boolean,
    val quietOn: Boolean,
    val simPresent: Boolean,
    val autoTime: Boolean,
    val signalVolume: Int?,
    val soundConfirmed: Boolean,
    val canInstall: Boolean = true,
    val canReopen: Boolean = true,
)
