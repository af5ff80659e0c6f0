// Stand-in for the Realtime Database client, which no registry here serves: an in-process store
// with only the members this app calls. It keeps each value by its path for the life of the
// process, turns an object into its properties (getters, named by @PropertyName where given) and
// back through the class's no-argument constructor, and calls each listener with the current value
// when it is added and after every change under its path.
package com.google.firebase.database

import java.lang.reflect.Method

@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseException(message: String) : RuntimeException(message)

class DatabaseError(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DataSnapshot(private val value: Any?) {
    fun <T> getValue(valueType: Class<T>): T? = fromStored(value, valueType)
}

class FirebaseDatabase private constructor() {
    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    internal fun set(path: List<String>, value: Any?) {
        val notify = synchronized(this) {
            var node = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as? MutableMap<String, Any?>
                    ?: mutableMapOf<String, Any?>().also { node[key] = it }
            }
            val stored = toStored(value)
            if (stored == null) node.remove(path.last()) else node[path.last()] = stored
            listeners.filter { (p, _) -> p.size <= path.size && path.subList(0, p.size) == p || p.size > path.size && p.subList(0, path.size) == path }
                .map { (p, l) -> l to get(p) }
        }
        notify.forEach { (l, v) -> l.onDataChange(DataSnapshot(v)) }
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        val current = synchronized(this) { listeners.add(path to listener); get(path) }
        listener.onDataChange(DataSnapshot(current))
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.removeAll { it.first == path && it.second === listener } }
    }

    private fun get(path: List<String>): Any? = path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    companion object {
        private val shared = FirebaseDatabase()
        @JvmStatic fun getInstance(): FirebaseDatabase = shared
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + segments(pathString))
    fun setValue(value: Any?) { db.set(path, value) }
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.addListener(path, it) }
    fun removeEventListener(listener: ValueEventListener) { db.removeListener(path, listener) }
}

private fun segments(path: String) = path.split("/").filter { it.isNotEmpty() }

/** Plain values are kept as they are; any other object becomes a map of its properties. */
private fun toStored(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toStored(v) }.toMutableMap()
    is List<*> -> value.map { toStored(it) }
    else -> getters(value.javaClass).mapValues { (_, getter) -> toStored(getter.invoke(value)) }.toMutableMap()
}

/** Public getters by stored name: the @PropertyName value, else the bean name (getFoo / isFoo -> foo). */
private fun getters(type: Class<*>): Map<String, Method> = type.methods
    .filter { it.parameterCount == 0 && it.declaringClass != Any::class.java && !java.lang.reflect.Modifier.isStatic(it.modifiers) }
    .filter { (it.name.startsWith("get") && it.name.length > 3) || (it.name.startsWith("is") && it.name.length > 2 && it.returnType == Boolean::class.javaPrimitiveType) }
    .associateBy { m -> m.getAnnotation(PropertyName::class.java)?.value ?: m.name.removePrefix(if (m.name.startsWith("is")) "is" else "get").replaceFirstChar { it.lowercase() } }

@Suppress("UNCHECKED_CAST")
private fun <T> fromStored(value: Any?, type: Class<T>): T? {
    if (value == null) return null
    if (value !is Map<*, *>) return convert(value, type) as T?
    val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for ((key, getter) in getters(type)) {
        if (!value.containsKey(key)) continue
        // A Kotlin property's backing field is named as the property: isFoo for isFoo(), foo for getFoo().
        val fieldName = if (getter.name.startsWith("is")) getter.name else getter.name.removePrefix("get").replaceFirstChar { it.lowercase() }
        val field = runCatching { type.getDeclaredField(fieldName) }.getOrNull() ?: continue
        field.isAccessible = true
        field.set(obj, convert(value[key], field.type))
    }
    return obj
}

private fun convert(value: Any?, type: Class<*>): Any? = when {
    value !is Number -> value
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.toInt()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.toLong()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.toDouble()
    type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> value.toFloat()
    else -> value
}
