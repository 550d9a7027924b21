// Stand-in for React Native's bridge, the host program that loads this module: the real one is native
// underneath and can't run on the JVM. Only the members that this project calls are here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface ReadableMap {
    fun getString(name: String): String?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

/** A plain map that keeps its keys in the order they were put. */
class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun getString(name: String): String? = values[name] as String?

    override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values.mapValues { plain(it.value) })

    private fun plain(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap()
        is List<*> -> value.map(::plain)
        else -> value
    }

    companion object {
        @JvmStatic
        fun of(vararg keysAndValues: Any?): JavaOnlyMap = JavaOnlyMap().apply {
            for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
        }
    }
}

object Arguments {
    /**
     * Gives a JavaOnlyMap here, where React Native's Arguments.createMap gives a native-backed
     * WritableNativeMap.
     */
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(throwable: Throwable)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
        private set

    /**
     * Only stores the activity, where React Native's onHostResume also marks the host resumed and
     * notifies lifecycle listeners.
     */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule
