/*
 * Receiver side of EventManager: declares event ids and handles matching events.
 */
package com.wellavia.lsbz.event

interface Observer {
    /** The events this observer receives. */
    fun listEvents(): IntArray

    fun onEvent(event: Int, vararg args: Any?)
}
