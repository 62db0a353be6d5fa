/*
 * Declares ten fixed enum constants, with NONE last; no behavior is attached.
 */
package app.selsalor

enum class Fix { PAIR, NOTIFICATIONS, BATTERY, EXACT_ALARMS, QUIET_ACCESS, DATE_SETTINGS, UPDATES, REOPEN, TEST_SOUND, NONE }
