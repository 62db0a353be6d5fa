package app.selsalor

import java.time.LocalTime

/** Hora de cambio de un día; puede ser null. */
data class DayChange(val time: LocalTime?)
