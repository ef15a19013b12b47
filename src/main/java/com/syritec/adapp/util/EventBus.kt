/*
 * A process-wide listener registry keyed by event name, with all access guarded by one lock.
 */
package com.syritec.adapp.util

/** 应用内事件：监听者按事件名登记，按同一个 lambda 实例注销；emit 在调用线程上同步通知。 */
object EventBus {
    private val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()

    fun on(event: String, listener: (Any?) -> Unit) {
        synchronized(listeners) { listeners.getOrPut(event) { mutableListOf() }.add(listener) }
    }

    fun off(event: String, listener: (Any?) -> Unit) {
        synchronized(listeners) { listeners[event]?.removeAll { it === listener } }
    }

    fun emit(event: String, data: Any? = null) {
        // The listeners are copied under the lock and run outside it, so a listener may call on or
        // off while emit is running.
        synchronized(listeners) { listeners[event]?.toList().orEmpty() }.forEach { it(data) }
    }
}
