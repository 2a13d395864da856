// Stand-in for the uni-app UTS runtime (io.dcloud.uts) that the host app provides: only the members
// that the plugin calls. The host (the example, or a test) hands in the activity and context.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object UTSAndroid {
    var activity: Activity? = null
    var context: Context? = null

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = context
}

/** A JS function that receives a result. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

annotation class JsonNotNull

open class UTSObject

/** A JS object: its entries, and the fields that a subclass declares. */
open class UTSJSONObject {
    private val entries = LinkedHashMap<String, Any?>()

    private fun fields() = generateSequence<Class<*>>(javaClass) { it.superclass }
        .takeWhile { it != UTSJSONObject::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !it.isSynthetic }
        .onEach { it.isAccessible = true }

    operator fun get(key: String): Any? =
        if (entries.containsKey(key)) entries[key] else fields().firstOrNull { it.name == key }?.get(this)

    operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    override fun toString(): String {
        val json = JSONObject()
        (fields().map { it.name } + entries.keys).distinct().forEach { json.put(it, toJson(get(it))) }
        return json.toString()
    }
}

private fun toJson(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is UTSJSONObject -> JSONObject(value.toString())
    is List<*> -> JSONArray(value.map { toJson(it) })
    else -> value
}

class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun push(item: E): Number {
        add(item)
        return size
    }

    fun includes(item: E): Boolean = contains(item)

    fun splice(start: Number, deleteCount: Number): UTSArray<E> {
        val part = subList(start.toInt(), minOf(size, start.toInt() + deleteCount.toInt()))
        val removed = UTSArray<E>().also { it.addAll(part) }
        part.clear()
        return removed
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { o -> pairs.forEach { o[it.first] = it.second } }

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object JSON {
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { o -> value.keys().forEach { o[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until value.length()) a.push(fromJson(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }
}
