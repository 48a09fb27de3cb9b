// Stand-in for the uni-app UTS runtime (not served by any registry): the JavaScript-like types that
// compiled UTS code uses.
package io.dcloud.uts

/** A JavaScript array. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** An object literal; its keys and values in the order given. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(entries) }

/** Base of the typed objects that UTS classes compile to. */
open class UTSObject

/** A JavaScript function handed to UTS code. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

/** Marks a field that JSON never leaves null. */
@Target(AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** A JavaScript Map, built from [key, value] pairs; numeric keys compare by value. */
class Map<K, V>(entries: UTSArray<out UTSArray<*>>) {
    private val entries = ArrayList<Pair<K, V>>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries.forEach { this.entries.add(Pair(it[0] as K, it[1] as V)) }
    }

    operator fun get(key: K): V? = entries.firstOrNull { sameValue(it.first, key) }?.second
}

private fun sameValue(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) numberEquals(a, b) else a == b

class Date {
    companion object {
        /** Milliseconds since the epoch. */
        fun now(): Number = System.currentTimeMillis()
    }
}
