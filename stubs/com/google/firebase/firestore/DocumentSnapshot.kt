// Stand-in for Cloud Firestore's DocumentSnapshot and its mapping annotations (com.google.firebase:firebase-firestore),
// which no registry here serves: toObject fills a class through its no-argument constructor (a Kotlin class whose
// parameters all have defaults has one), so fields the document lacks keep their defaults and extra ones are skipped.
package com.google.firebase.firestore

import java.lang.reflect.Modifier

@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

/** Marks a field Firestore fills with the server's time; the stand-in stores every timestamp when written. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    /** How a timestamp still pending on the server reads; the stand-in has none pending. */
    enum class ServerTimestampBehavior { ESTIMATE }

    fun exists(): Boolean = data != null

    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? {
        val fields = data ?: return null
        val target = valueType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in valueType.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || !fields.containsKey(field.name)) continue
            val value = fields[field.name]
            field.isAccessible = true
            field.set(target, when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number?)?.toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number?)?.toLong()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number?)?.toDouble()
                else -> value
            })
        }
        return target
    }
}
