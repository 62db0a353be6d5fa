package app.selsalor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The alarm that Engine arms (an intent with no action) ticks the service; a boot or an update
 * of the app starts it again, is recorded for the next report, and reopens the panel.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return BoxService.start(ctx, BoxService.ALARM)
        val result = try {
            BoxService.start(ctx, action)
            "iniciado"
        } catch (e: Exception) {
            // Android may refuse a foreground start from the background.
            e.message ?: e.javaClass.simpleName
        }
        Diagnostics(ctx).recordBroadcast(action, result)
        // Allowed from the background with the overlay permission (setup's "Abrir sozinha").
        runCatching {
            ctx.startActivity(Intent(ctx, PanelActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
