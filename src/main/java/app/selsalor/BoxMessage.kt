package app.selsalor

import java.time.Instant

/** Un aviso de la caja con su fecha de caducidad. */
data class BoxMessage(val id: String, val kind: String, val sound: String?, val label: String?,
    val file: String?, val expiresAt: Instant)
