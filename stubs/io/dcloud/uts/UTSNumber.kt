// Stand-in for the uni-app UTS runtime (not served by any registry): JavaScript number and string
// semantics for Kotlin's Number and String, as compiled UTS code calls them.
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** Whole numbers stay whole (Int while they fit), others add as doubles. */
operator fun Number.plus(other: Number): Number {
    if (!isWhole() || !other.isWhole()) return toDouble() + other.toDouble()
    val sum = toLong() + other.toLong()
    return if (sum in Int.MIN_VALUE..Int.MAX_VALUE) sum.toInt() else sum
}

operator fun Number.inc(): Number = this + 1

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** The number in the given radix; whole values print without a fraction, as in JavaScript. */
fun Number.toString(radix: Number): String {
    val value = toDouble()
    return if (value == Math.rint(value) && !value.isInfinite()) java.lang.Long.toString(toLong(), radix.toInt()) else value.toString()
}

fun String.indexOf(searchString: String): Number = (this as CharSequence).indexOf(searchString)

fun String.lastIndexOf(searchString: String): Number = (this as CharSequence).lastIndexOf(searchString)

/** From start to the end; start is clamped to the string, as in JavaScript. */
fun String.substring(start: Number): String = subSequence(start.toInt().coerceIn(0, length), length).toString()

fun String.toLowerCase(): String = lowercase()
