/*
 * Holds one box event and builds its JSON with snake_case keys. Instants are written in ISO-8601
 * form by toString.
 */
package app.selsalor

import java.time.Instant
import org.json.JSONObject

/** Un evento de la caja; toJson no incluye el campo sent. */
data class BoxEvent(
    val id: String,
    val type: String,
    val scheduledAt: Instant?,
    val startedAt: Instant?,
    val delayMs: Long?,
    val reason: String?,
    val createdAt: Instant,
    val sent: Boolean,
    val messageId: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type)
        // Null optional fields are left out entirely rather than written as JSON null, so a
        // missing key means the value is absent.
        scheduledAt?.let { put("scheduled_at", it.toString()) }
        startedAt?.let { put("started_at", it.toString()) }
        delayMs?.let { put("delay_ms", it) }
        reason?.let { put("reason", it) }
        put("created_at", createdAt.toString())
        messageId?.let { put("message_id", it) }
    }
}
