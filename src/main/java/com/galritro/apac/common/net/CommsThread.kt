/*
 * Runs the broker session loop on its own daemon thread. connect stores a ConnInfo and wakes the
 * loop through the wake semaphore. Each session opens a connection, declares the device queue and
 * hands a CommsPublisher to notify. It then blocks on wake until the connection shuts down, or
 * until connect or interrupt ends it. Deliveries arrive on the broker client's threads, where
 * config and service-state bodies are written to CommonDatabase and broadcast before
 * notify.onMessage sees them. With no ConnInfo, or after a failed or ended session, the loop waits
 * up to RETRY_SECONDS or until the next connect.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.content.Intent

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.settings.SettingsChangeHandler

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import com.rabbitmq.client.ShutdownSignalException

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import timber.log.Timber

/**
 * Keeps this device connected to the backend's broker: once [connect] names it, connects, declares
 * the device's queue, tells [notify] and consumes. Config and service-state messages are stored
 * before [notify] hears of them. When the broker goes away it tries again every few seconds.
 */
class CommsThread(private val context: Context, private val notify: CommsNotify) : Thread("CommsThread") {

    /**
     * Watches added by addConfigChangeNotify; copy-on-write because storeConfig reads it on the
     * delivery thread.
     */
    private val watches = CopyOnWriteArrayList<ConfigChangeNotify>()
    /**
     * Starts with no permits. connect and the connection's shutdown listener release it to end a
     * wait.
     */
    private val wake = Semaphore(0)
    private val db = CommonDatabase.get(context)
    private val utils = Utils(context)

    /**
     * Volatile because connect writes it on the caller's thread and the loop reads it.
     */
    @Volatile
    private var connInfo: ConnInfo? = null

    @Volatile
    private var connection: com.rabbitmq.client.Connection? = null

    /**
     * Checked by the loop and at session start, so interrupt ends the thread even in the middle of
     * connecting.
     */
    @Volatile
    private var ended = false

    init {
        // A daemon thread, so it never keeps the JVM alive by itself.
        isDaemon = true
    }

    fun addConfigChangeNotify(configChangeNotify: ConfigChangeNotify) {
        watches.add(configChangeNotify)
    }

    /** (Re)connects to the broker that [info] names. */
    fun connect(info: ConnInfo) {
        connInfo = info
        // Aborting the current connection makes its session return, so the loop picks up the new
        // info.
        connection?.abort()
        // Releasing also cuts short a retry wait, so the new broker is tried at once.
        wake.release()
    }

    /** Ends the thread when the application ends, also when the broker client swallows the interrupt. */
    override fun interrupt() {
        ended = true
        connection?.abort()
        // super.interrupt makes a blocked semaphore wait throw InterruptedException, which ends
        // run.
        super.interrupt()
    }

    override fun run() {
        try {
            while (!ended) {
                // Before the first connect there is no info, so the loop only waits.
                connInfo?.let { session(it) }
                // Waits at most RETRY_SECONDS. A leftover permit, such as one from the shutdown
                // listener, returns at once. With the broker down, a connection is tried every 3
                // s.
                wake.tryAcquire(RETRY_SECONDS, TimeUnit.SECONDS)
            }
        } catch (e: InterruptedException) {
            // Interrupted when the application ends; the session has closed its connection.
        }
    }

    private fun session(info: ConnInfo) {
        wake.drainPermits() // a wake that came before this session, such as the one that started it, doesn't end it
        val conn = try {
            // A null connFactory throws NullPointerException here, which is caught below and
            // handled like an unreachable broker.
            info.connFactory!!.newConnection()
        } catch (e: Exception) {
            Timber.w("Comms: broker not reachable: $e")
            return
        }
        // Published before the ended check, so interrupt or connect can abort this connection.
        connection = conn
        // Any shutdown, whether from the broker or from an abort, releases wake so that the
        // session stops waiting.
        conn.addShutdownListener { wake.release() }
        try {
            // interrupt may have come while connecting; the finally block still aborts this
            // connection.
            if (ended) return
            val channel = conn.createChannel()
            // Non-durable, non-exclusive and auto-delete, so the queue goes away once its last
            // consumer leaves.
            channel.queueDeclare(info.queueName, false, false, true, null)
            notify.onInit(CommsPublisher(channel, info))
            notify.onConnect(true)
            // Auto-ack counts a message as delivered once it is sent, so a message that fails
            // handling is not delivered again.
            channel.basicConsume(info.queueName, true, object : DefaultConsumer(channel) {
                override fun handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: ByteArray) {
                    // Header values become Strings through toString, because AMQP text headers
                    // arrive as LongString.
                    handle(CommsMessage(properties.headers?.mapValues { it.value?.toString() }, envelope.routingKey, String(body)))
                }
            })
            // Blocks this thread for the life of the session; consuming goes on in the client's
            // threads.
            wake.acquire()
        } catch (e: IOException) {
            Timber.w("Comms: session ended: $e")
        } catch (e: ShutdownSignalException) {
            Timber.w("Comms: session ended: $e")
        } finally {
            // Cleared before the abort, so connect and interrupt no longer reach this connection.
            connection = null
            conn.abort()
            // Called at every session end, including when setup fails after the connection opens.
            notify.onDisconnect()
        }
    }

    private fun handle(msg: CommsMessage) {
        try {
            // Other message types are only passed on to notify.
            when (msg.headers?.get(CommsConstants.HEADER_MESSAGE_TYPE)) {
                "config" -> storeConfig(JSONObject(msg.body))
                "serviceState" -> storeServiceState(JSONObject(msg.body))
            }
        } catch (e: Exception) {
            // A malformed body is logged, and notify still gets the message.
            Timber.e(e, "Comms: message not stored")
        }
        notify.onMessage(msg)
    }

    /** Stores each changed value, announces it and sends the intent of each watch on it. */
    private fun storeConfig(body: JSONObject) {
        // Values are stored under the environment that is current when the message arrives.
        val environment = utils.environment()
        val configs = body.getJSONArray("configs")
        for (i in 0 until configs.length()) {
            val config = configs.getJSONObject(i)
            val scope = config.getString("scope")
            val key = config.getString("key")
            val value = config.getString("value")
            val oldValue = db.configDao().findConfig(environment, scope, key)?.value
            // Unchanged values are skipped and nothing is broadcast for them. Example: a stored
            // "50" with an incoming "50" does nothing. An incoming "60" is stored, broadcast, and
            // fires the watches with old 50 and new 60.
            if (oldValue == value) continue

            db.configDao().insertConfig(Config(environment, scope, key, value))
            // The categories scope and key match the filters that SettingsChangeHandler and
            // BaseApplication register.
            context.sendBroadcast(Intent(SettingsChangeHandler.ACTION_SETTINGS_CHANGED).addCategory(scope).addCategory(key))
            for (watch in watches) {
                if (watch.key == key && watch.scope == scope) {
                    // Intent(watch.intent) copies the intent, so extras never pile up on the
                    // watch's own intent.
                    context.sendBroadcast(Intent(watch.intent)
                        .putExtra("config.key", key)
                        .putExtra("old.value", oldValue)
                        .putExtra("new.value", value))
                }
            }
        }
    }

    /** Stores each service's state; a service turned on asks for its config. */
    private fun storeServiceState(body: JSONObject) {
        val environment = utils.environment()
        val services = body.getJSONArray("services")
        for (i in 0 until services.length()) {
            val service = services.getJSONObject(i)
            val serviceCode = service.getString("serviceCode")
            val enabled = service.getBoolean("enabled")
            // A service with no row reads as enabled, so its first enabled message asks for
            // nothing. Only a change from off to on asks for config.
            val wasEnabled = db.isServiceEnabled(environment, serviceCode)
            // Stored and broadcast for every entry, whether it changed or not.
            db.setServiceEnabled(environment, serviceCode, enabled)
            if (enabled && !wasEnabled) notify.requestConfigOnRequestedService(serviceCode, ArrayList())
        }
    }

    companion object {
        /**
         * Seconds between connection attempts while no session runs.
         */
        const val RETRY_SECONDS = 3L
    }
}
