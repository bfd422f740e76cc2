package hx.infrastructure.collection

/**
 * Four values of unrelated types, read as v1 to v4; like [Pair] and [Triple], but with four.
 */
data class Tuple4<out A, out B, out C, out D>(val v1: A, val v2: B, val v3: C, val v4: D)
