/*
 * A named sound scheduled at a time on chosen weekdays, with a repeat value.
 */
package app.selsalor

import java.time.DayOfWeek
import java.time.LocalTime

data class Signal(
    val id: String,
    val time: LocalTime,
    val days: Set<DayOfWeek>,
    val sound: String,
    val repeat: Int,
    val label: String,
)
