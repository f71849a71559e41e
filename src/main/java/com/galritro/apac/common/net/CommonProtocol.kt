/*
 * Builds the registration and config requests as CommsMessages routed to the backend queue. Each
 * request carries the device id both as a header and in its JSON body.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.provider.Settings

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the requests that every app sends to the backend.
 */
class CommonProtocol(private val context: Context) {

    /**
     * Sends the package name and its versionName as the package manager reports them.
     */
    fun registrationReq() = request("registrationReq", JSONObject()
        .put("app", context.packageName)
        .put("version", context.packageManager.getPackageInfo(context.packageName, 0).versionName))

    fun configReq(scopes: Array<String>) = request("configReq", JSONObject().put("scopes", JSONArray(scopes)))

    private fun request(type: String, body: JSONObject): CommsMessage {
        // The same id goes in the header and the body. body.put also changes the JSONObject that
        // was passed in.
        val deviceId = deviceId(context)
        return CommsMessage(
            mapOf(CommsConstants.HEADER_MESSAGE_TYPE to type, "deviceId" to deviceId),
            CommsConstants.BACKEND_QUEUE,
            body.put("deviceId", deviceId).toString()
        )
    }

    companion object {
        /**
         * Returns ANDROID_ID, or "unknown" when the platform returns null, so every device gets a
         * queue name.
         */
        fun deviceId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }
}
