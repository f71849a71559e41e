/*
 * Callbacks that CommsThread makes on its own thread and the broker's threads. onInit and
 * onConnect(true) come at each new session, onMessage comes for every delivery after it is stored,
 * and onDisconnect comes when the session ends.
 */
package com.galritro.apac.common.net

import java.util.ArrayList

/**
 * What an app does on the comms thread's events.
 */
interface CommsNotify {
    fun onInit(p: CommsPublisher)

    fun onConnect(sendReg: Boolean): Boolean

    fun onDisconnect()

    fun onMessage(msg: CommsMessage)

    fun requestRegistration()

    fun requestConfig(externalServices: ArrayList<String> = ArrayList())

    fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>)
}
