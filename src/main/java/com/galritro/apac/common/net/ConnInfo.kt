/*
 * Bundles a RabbitMQ connection factory with exchange and queue names, a slug and two
 * zero-initialised counters.
 */
package com.galritro.apac.common.net

import com.rabbitmq.client.ConnectionFactory

data class ConnInfo(var connFactory: ConnectionFactory? = null,
                    var exchange: String? = null,
                    var queueName: String? = null,
                    var slug: String? = "",
                    var count: Int = 0,
                    var bindingCount: Int = 0)
