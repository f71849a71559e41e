/*
 * Names shared by the comms code: the header CommsThread reads to choose how to store a message,
 * and the backend's routing key.
 */
package com.galritro.apac.common.net

object CommsConstants {
    const val HEADER_MESSAGE_TYPE = "messageType"
    const val BACKEND_QUEUE = "backend"

    enum class ApiResponseCodes {
        SUCCESS,
        FAILURE
    }
}
