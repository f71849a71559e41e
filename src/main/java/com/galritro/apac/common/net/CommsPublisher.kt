/*
 * Wraps the channel of one session; each new session from CommsThread brings a new publisher
 * through CommsNotify.onInit.
 */
package com.galritro.apac.common.net

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel

/**
 * Publishes to the backend's queue, naming this device's queue as the one to reply to.
 */
class CommsPublisher(private val channel: Channel, private val connInfo: ConnInfo) {

    /**
     * Serialises publishes, so callers on different threads never use the channel at the same
     * time.
     */
    @Synchronized
    fun publish(msg: CommsMessage) {
        val properties = AMQP.BasicProperties.Builder()
            .headers(msg.headers)
            .replyTo(connInfo.queueName)
            .contentType("application/json")
            .build()
        // With the empty exchange that BaseApplication sets, the routing key names the target
        // queue, here the backend's.
        channel.basicPublish(connInfo.exchange, msg.routingKey, properties, msg.body.toByteArray())
    }
}
