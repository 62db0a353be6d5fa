package app.selsalor

import android.content.Context
import android.os.Handler
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * One exchange with the server: the unsent events up, then the state down. Runs on the network
 * thread; what it hands the Engine is posted to [engineThread], where the Engine's calls stay.
 */
class Sync(private val ctx: Context, private val prefs: Prefs, private val engine: Engine,
           private val engineThread: Handler) {

    private val db = Db.get(ctx)

    fun run() {
        if (!prefs.configured) return
        try {
            val api = Api(prefs.serverUrl!!, prefs.token)
            val events = db.unsent(MAX_EVENTS)
            if (events.isNotEmpty()) {
                api.post("/box/events", JSONObject().put("events", JSONArray(events.map { it.toJson() })))
                db.markSent(events.map { it.id })
            }
            val state = api.get("/box/state")
            prefs.clockOffsetMs = Instant.parse(state.getString("now")).toEpochMilli() - System.currentTimeMillis()
            state.optJSONObject("schedule")?.toString()?.takeIf { it != prefs.scheduleJson }?.let { text ->
                // A schedule that doesn't parse throws here, and the old one stays.
                val parsed = Schedule.parse(text)
                prefs.scheduleJson = text
                engineThread.post { engine.install(parsed) }
            }
            prefs.apkAvailable = state.optString("apk_version").ifEmpty { null }
            val messages = state.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until messages.length()) {
                val m = messages.getJSONObject(i)
                val id = m.getString("id")
                if (db.hasMessage(id)) continue
                val file = m.optString("audio").ifEmpty { null }?.let { audio ->
                    val dir = File(ctx.boxStorage().filesDir, "audio").apply { mkdirs() }
                    File(dir, audio.substringAfterLast('/')).apply { writeBytes(api.download(audio)) }.path
                }
                val msg = BoxMessage(id, m.getString("kind"), m.optString("sound").ifEmpty { null },
                    m.optString("label").ifEmpty { null }, file, Instant.parse(m.getString("expires_at")))
                engineThread.post { engine.enqueue(msg) }
            }
            prefs.lastSyncOk = Instant.now()
            prefs.lastSyncError = null
        } catch (e: Exception) {
            prefs.lastSyncError = e.message ?: e.javaClass.simpleName
        }
    }

    private companion object {
        const val MAX_EVENTS = 500
    }
}
