/*
 * Device helpers built on CommonDatabase and platform services: the current environment,
 * per-environment config writes, an app restart and queued text-to-speech. The environment is
 * itself a config row under Environment.ALL. setConfig writes under whatever environment() returns
 * at the time. The TextToSpeech engine is created at the first request, and text asked for before
 * it is ready waits in pendingSpeech until the engine's init callback. startServiceNow resolves a
 * service by its action within this package.
 */
package com.galritro.apac.common.device

import android.content.Context
import android.content.Intent
import android.os.Process
import android.speech.tts.TextToSpeech

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.speedassist.model.Environment

/**
 * Device helpers. Built in field initialisers, so the context is only touched at first use.
 */
class Utils(private val context: Context) {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only by the init callback; until then, requests go to pendingSpeech.
     */
    private var textToSpeechReady = false
    private val pendingSpeech = ArrayList<String>()

    /** The current environment: the COMMON "environment" setting stored for ALL, PRODUCTION when unset. */
    fun environment(): Environment {
        val config = CommonDatabase.get(context).configDao().findConfig(Environment.ALL, "COMMON", "environment")
        // A stored name that matches no Environment constant exactly makes valueOf throw
        // IllegalArgumentException.
        return config?.value?.let { Environment.valueOf(it) } ?: Environment.PRODUCTION
    }

    /** Inserts or updates the value for the current environment. */
    fun setConfig(key: String, value: String, scope: String) {
        // A value stored here is seen only while the same environment stays current.
        CommonDatabase.get(context).configDao().insertConfig(Config(environment(), scope, key, value))
    }

    /** Relaunches the app's launcher activity and ends this process. */
    fun restartApp() {
        // Throws NullPointerException when the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK drops the existing
        // task so the app starts again from its launcher.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launch)
        // Ends this process right after starting the activity, so the activity comes up in a new
        // process.
        Process.killProcess(Process.myPid())
    }

    fun isPowerConnected() = com.galritro.apac.speedassist.util.Utils.isPowerConnected(context)

    /** Speaks the text once TextToSpeech is ready. */
    fun requestTextToSpeech(text: String) {
        if (textToSpeechReady) {
            // The text doubles as the utterance id. QUEUE_ADD plays it after whatever is already
            // speaking.
            textToSpeech!!.speak(text, TextToSpeech.QUEUE_ADD, null, text)
            return
        }
        pendingSpeech.add(text)
        // Only the first request creates the engine; later requests before init only add to the
        // queue.
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(context) { status ->
                textToSpeechReady = status == TextToSpeech.SUCCESS
                // When init fails, the queued texts are dropped without being spoken.
                if (textToSpeechReady) pendingSpeech.forEach { textToSpeech!!.speak(it, TextToSpeech.QUEUE_ADD, null, it) }
                pendingSpeech.clear()
            }
        }
    }

    /**
     * Shuts the engine down and resets both fields, so the next request builds a new engine.
     */
    fun closeTextToSpeech() {
        textToSpeech?.shutdown()
        textToSpeech = null
        textToSpeechReady = false
    }
}

/** Starts, now, the service that the app's manifest declares for the intent's action. */
fun startServiceNow(context: Context, intent: Intent) {
    // Copies the intent with this package set, so only this app's services match. Throws
    // NullPointerException if none resolves.
    val service = context.packageManager.resolveService(Intent(intent).setPackage(context.packageName), 0)!!.serviceInfo
    // Starts the service by explicit class name. startForegroundService requires the service to
    // call startForeground soon after it starts.
    context.startForegroundService(Intent(intent).setClassName(service.packageName, service.name))
}
