package app.selsalor

import java.time.Instant

/** A signal together with the absolute instant it is due. */
data class Occurrence(val at: Instant, val signal: Signal)
