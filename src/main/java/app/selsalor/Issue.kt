/*
 * An immutable value holding a key, a Level and two strings, compared field by field.
 */
package app.selsalor

data class Issue(val key: String, val level: Level, val title: String, val action: String)
