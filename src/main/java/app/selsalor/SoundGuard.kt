package app.selsalor

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build

/**
 * Keeps the device quiet apart from media playback: Do Not Disturb in priority mode with only
 * media let through, and the system and alarm streams at their minimum.
 */
class SoundGuard(ctx: Context) {

    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private val audio = ctx.getSystemService(AudioManager::class.java)

    fun hasAccess(): Boolean = nm.isNotificationPolicyAccessGranted

    /** Whether the quiet state described above is fully in force. */
    fun isQuiet(): Boolean {
        if (!hasAccess()) return false
        if (nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY) return false
        val categories = nm.notificationPolicy.priorityCategories
        if ((categories and BLOCKED) != 0) return false                 // some other category is let through
        if ((categories and ALLOWED) != ALLOWED) return false           // media is not let through
        return QUIET_STREAMS.all { audio.getStreamVolume(it) <= audio.getStreamMinVolume(it) }
    }

    /** Puts the quiet state in force unless it already is. Returns whether it changed anything. */
    fun enforce(): Boolean {
        // Without policy access, changing the policy or filter throws, so nothing is attempted.
        if (!hasAccess() || isQuiet()) return false
        // The policy is set before the filter, so priority mode lets only media through from the
        // moment it turns on.
        nm.notificationPolicy = NotificationManager.Policy(ALLOWED, 0, 0)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        QUIET_STREAMS.forEach {
            // Each stream is tried on its own. A failure is swallowed, and enforce still returns
            // true.
            runCatching { audio.setStreamVolume(it, audio.getStreamMinVolume(it), 0) }
        }
        return true
    }

    private companion object {
        const val ALLOWED = NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA
        val QUIET_STREAMS = listOf(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM)
        // every priority category except media
        val BLOCKED = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS else 0) or 0xBF
    }
}
