/*
 * Stand-ins for the hybrid-app runtime's value types (no registry serves io.dcloud.uts), with only
 * the members that the modules use.
 */
package io.dcloud.uts

/** A script array: a real list. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Int
        get() = size

    fun push(vararg items: T): Int {
        addAll(items)
        return size
    }
}

/** A script Map: a real map, in insertion order. */
open class Map<K, V> : LinkedHashMap<K, V>()

/** A script function handed to a module; the runtime implements invoke. fnJS caches the module's wrapper. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?)
}

open class UTSObject

open class UTSJSONObject

/** Marks a field that a script object must hold. */
annotation class JsonNotNull

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}
