/*
 * A weekly window from start to end on the listed days.
 */
package app.selsalor

import java.time.DayOfWeek
import java.time.LocalTime

data class Shift(val start: LocalTime, val end: LocalTime, val days: Set<DayOfWeek>)
