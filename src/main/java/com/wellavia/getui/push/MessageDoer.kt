/*
 * Contract for whatever handles each parsed push message the receiver gets.
 */
package com.wellavia.getui.push

interface MessageDoer {
    fun doIt(message: PushMessage)
}
