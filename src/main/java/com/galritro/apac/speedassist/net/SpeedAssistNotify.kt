/*
 * Handles comms lifecycle callbacks for the speed assist module. It keeps the publisher handed
 * over by onInit and uses it to send registration and config requests built by CommonProtocol.
 * onInit has to run first, because every publish goes through the nullable publisher and is
 * silently skipped while it is null. On connect, requests go out only when sendReg is true, and
 * that flag is returned unchanged. Incoming messages are only logged.
 */
package com.galritro.apac.speedassist.net

import android.content.Context

import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher

import java.util.ArrayList

import org.json.JSONException

import timber.log.Timber

class SpeedAssistNotify(context: Context) : CommsNotify {

    private var publisher: CommsPublisher? = null
    private val commonProto = CommonProtocol(context)

    override fun onInit(p: CommsPublisher) {
        publisher = p
    }


    @Throws(JSONException::class)
    override fun onConnect(sendReg: Boolean): Boolean {

        Timber.i("Comms Connected")
        if (sendReg) {
            requestRegistration()
            requestConfig()
        }

        return sendReg
    }

    override fun onDisconnect() {
        Timber.e("Comms Disconnected")
    }

    override fun onMessage(msg: CommsMessage) {

        val headers = msg.headers

        Timber.i("Recieved message: " + headers?.get("messageType").toString() + ", routing-key: " + msg.routingKey)

    }

    @Throws(JSONException::class)
    override fun requestRegistration() {

        publisher?.publish(commonProto.registrationReq())

    }

    override fun requestConfig(externalServices: ArrayList<String>) {
        // Always asks for the same two service codes, whatever list is passed in.
        publisher?.publish(commonProto.configReq(arrayOf("SPEEDASSIST", "SPEED")))
    }

    override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {

        // Config is re-requested only for this module's own service code; any other code does
        // nothing.
        if ("SPEEDASSIST" == serviceCode) {
            requestConfig(externalServices)
        }

    }
}
