/*
 * Three enum constants, OK, WARN and BAD; their ordinals and comparisons follow this declared
 * order.
 */
package app.selsalor

enum class Level { OK, WARN, BAD }
