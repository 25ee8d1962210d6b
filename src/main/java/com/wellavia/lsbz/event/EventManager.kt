/*
 * Process-wide event bus. post defers delivery to the main looper, where each registered observer
 * gets the event only if its listEvents contains it. The copy-on-write list lets observers
 * register or unregister during delivery, and addIfAbsent ignores a repeated registration.
 */
package com.wellavia.lsbz.event

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object EventManager {
    private val observers = CopyOnWriteArrayList<Observer>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun register(observer: Observer) {
        observers.addIfAbsent(observer)
    }

    fun unregister(observer: Observer) {
        observers.remove(observer)
    }

    /** Hands the event to every observer that lists it, on the main thread. */
    fun post(event: Int, vararg args: Any?) {
        mainHandler.post {
            for (observer in observers) {
                if (observer.listEvents().contains(event)) {
                    observer.onEvent(event, *args)
                }
            }
        }
    }
}
