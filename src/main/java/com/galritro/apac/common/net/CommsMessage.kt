package com.galritro.apac.common.net

/**
 * A message to or from the backend: its type and sender travel as headers, its data as JSON text.
 */
class CommsMessage(val headers: Map<String, Any?>?, val routingKey: String?, val body: String)
