/*
 * Runs a foreground service that ties a SpeedController to the app's GPS callbacks and turns its
 * speed events into broadcasts, widget updates and sounds. An init intent replaces the controller.
 * Two receivers then feed it limits: a geofence limit takes precedence over signposted ones while
 * it is active. Limit state lives in companion fields shared across the process, so receivers and
 * other components read and write the same values. The media players created in onCreate are used
 * by every speed callback.
 */
package com.galritro.apac.speedassist.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import android.widget.Toast

import com.galritro.apac.common.service.BaseService
import com.galritro.apac.common.settings.SettingsChangeHandler
import com.galritro.apac.common.speed.SpeedChangeListener
import com.galritro.apac.common.speed.SpeedController
import com.galritro.apac.common.speed.SpeedEvent
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.speedassist.App
import com.galritro.apac.speedassist.R
import com.galritro.apac.speedassist.Settings
import com.galritro.apac.speedassist.notirfication.SpeedAssistNotification
import com.galritro.apac.speedassist.util.Utils

import java.io.IOException

import timber.log.Timber

/**
 * Each controller built in onStartCommand gets this service as its listener, so the speed
 * callbacks below come from the current controller.
 */
class SpeedAssistService: BaseService(), SpeedChangeListener {

    private val settingsProvider = Settings(this)
    /**
     * True while the siren alert runs. startAlert uses it to show the toast and set the volume
     * only on the first call of a run, and stopAlert clears it.
     */
    var alerting: Boolean = false

    lateinit var alertPlayer: MediaPlayer
    lateinit var regainGPSPlayer: MediaPlayer

    /**
     * Set when speed becomes unavailable. The next over, under or time-exceeded event plays the
     * regain sound once and clears it.
     */
    var gpsLost: Boolean = false

    /**
     * Rebuilt by readSpeedAssistSettings; stays null until the parsed setting yields a non-null
     * array.
     */
    var appsStaysOn: ArrayList<String>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)

        val action = intent?.action
        Timber.v(" Starting with intent :" + intent)

        // Only the init action rebuilds the controller; any other start intent only runs the base
        // class handling.
        if ("com.galritro.apac.speedassist.action.init.controller" == action) {

            // Unregister the old controller first so GPS updates do not reach two controllers.
            if (userSpeedController != null) {
                (application as App).appGPS.unRegisterCallback(userSpeedController!!)
            }

            // The non-null assertion holds because the action matched, which needs a non-null
            // intent; any missing numeric extra arrives as -1.
            userSpeedController = SpeedController(intent!!.getFloatExtra("speed.limit", -1f),
                    intent.getFloatExtra("speed.offset", -1f),
                    intent.getLongExtra("over.time.frame", -1L),
                    this,
                    intent.getStringExtra("origin")
            )

            (application as App).appGPS.registerCallback(userSpeedController!!)

            // Announces that the new controller is registered with GPS.
            sendBroadcast(Intent("com.galritro.apac.speedassist.action.init.finished"))
        }

        // If the service is recreated with a null intent, controller setup is skipped until
        // another init intent arrives.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    /**
     * Writes the limit to both companion fields. A missing extra gives -1, which
     * processGeofenceSpeed treats as leaving the geofence.
     */
    private val geofenceSpeedLimitReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Retrieve speed limit

            val speedLimit = intent.getIntExtra("extra.geofence.speed.limit", -1)
            Timber.i("Received GEOFENCE SPEED LIMIT OVERRIDE -> $speedLimit")

            geofenceSpeedLimit = speedLimit
            externalSpeedLimit = speedLimit

            processGeofenceSpeed()
        }
    }

    /**
     * Example: the controller is at 80 from SIGNPOSTED and a geofence sends 30. The 80 and
     * SIGNPOSTED are saved, the flag goes on, and the controller is set to 30 with origin
     * GEOFENCE. A later -1 clears the flag, restores 80 and SIGNPOSTED, broadcasts outside, then
     * re-applies the controller's own limit.
     */
    private fun processGeofenceSpeed() {

        // If an external speed is assigned, let it override the controller's limit.
        // Drop the override, restoring the limit it replaced, once the external speed is turned off.

        if (externalSpeedLimit > 0 && userSpeedController != null) {

            // Save only on entering, so a second geofence limit while inside does not overwrite
            // the saved value with a geofence one.
            if (!overrideExternalSpeed) {
                limitBeforeGeofence = userSpeedController!!.speedLimit.toInt()
                originBeforeGeofence = userSpeedController!!.speedLimitOrigin
            }
            overrideExternalSpeed = true
            userOverridden = false

            sendBroadcast(Intent("action.geofence.inside"))
        }
        else if (overrideExternalSpeed) {

            overrideExternalSpeed = false
            // Restores only if something was saved; nothing is saved when the geofence limit
            // arrived with no controller.
            limitBeforeGeofence?.let { userSpeedController?.setSpeedLimit(it, originBeforeGeofence) }
            limitBeforeGeofence = null

            sendBroadcast(Intent("action.geofence.outside"))
        }

        // Without a controller, only the flags and broadcasts above change.
        if (userSpeedController == null) return

        val limit = if (overrideExternalSpeed) externalSpeedLimit else userSpeedController!!.speedLimit.toInt()

        // In automatic mode the threshold follows whichever limit is in force.
        if (automatic_mode) {
            speedLimitThreshold = limit
        }

        val limitOrigin = if (overrideExternalSpeed) "GEOFENCE" else userSpeedController!!.speedLimitOrigin

        // When no geofence is active, this re-sets the controller to its own current limit and
        // origin.
        userSpeedController!!.setSpeedLimit(limit, limitOrigin)
    }

    override fun onCreate() {

        super.onCreate()

        // Notification ID for Speed Assist.
        startForeground(SpeedAssistNotification.NOTIFICATION_SA_NOTIFY, SpeedAssistNotification.getNotificationForService(this))

        // Setting up alert sound.
        try {

            // Looping keeps the siren sounding until stopAlert pauses it.
            alertPlayer = MediaPlayer.create(this, R.raw.siren)
            alertPlayer.isLooping = true
            alertPlayer.prepareAsync()

        } catch (e: IllegalStateException) {
            Timber.e(e)
        } catch (e: IOException) {
            Timber.e(e)
        }

        // Setting up GPS regain sound.
        try {

            // Plays once per start; playGPSRegainSound skips a start while it is still playing.
            regainGPSPlayer = MediaPlayer.create(this, R.raw.regain_speed)
            regainGPSPlayer.isLooping = false
            regainGPSPlayer.prepareAsync()

        } catch (e: IllegalStateException) {
            Timber.e(e)
        } catch (e: IOException) {
            Timber.e(e)
        }

        // Until this is set, sendWidgetBroadcast sends nothing.
        widgetEnabled = true

        Timber.d("Creating Speed Assist activation service.")

        // Runs once now and again whenever any of the three watched settings changes.
        readSpeedAssistSettings()

        val booleanChangeListener = object : SettingsChangeHandler.BooleanSettingsChangeListener {
            override fun onSettingsChanged(oldValue: Boolean, newValue: Boolean) {

                Timber.d("a settings has just been changed...")
                readSpeedAssistSettings()
            }
        }

        val stringChangeListener = object : SettingsChangeHandler.StringSettingsChangeListener {
            override fun onSettingsChanged(oldValue: String, newValue: String) {

                Timber.d("a settings has just been changed...")
                readSpeedAssistSettings()
            }
        }

        SettingsChangeHandler.registerBooleanChangeListener("never_start", this, booleanChangeListener, "SPEEDASSIST")
        SettingsChangeHandler.registerStringChangeListener("demo.samples", this, stringChangeListener, "SPEEDASSIST")
        SettingsChangeHandler.registerStringChangeListener("apps.prioritised", this, stringChangeListener,  "SPEEDASSIST")

        // Both receivers are unregistered in onDestroy.
        registerReceiver(geofenceSpeedLimitReceiver, IntentFilter("action.geofence.speed.limit"))
        registerReceiver(signPostedSpeedLimitReceiver, IntentFilter("com.galritro.apac.smartnav3d.action.speed_limit"))

        initFinished = true
    }

    override fun onDestroy() {
        unregisterReceiver(geofenceSpeedLimitReceiver)
        unregisterReceiver(signPostedSpeedLimitReceiver)
        (application as App).appGPS.unRegisterCallback(userSpeedController)
        alertPlayer.release()
        regainGPSPlayer.release()
        super.onDestroy()
    }


    /**
     * Listens for signposted speed limits broadcast by the navigation app.
     */
    private val signPostedSpeedLimitReceiver  = object: BroadcastReceiver() {

        // Counts consecutive broadcasts without a signposted limit while automatic mode is on.
        private var failureCounter:Int = 0
        // Set only when misses switch automatic mode off, so the next real limit can switch it
        // back on.
        private var forceManualMode = false

        override fun onReceive(context: Context, intent: Intent) {

            // Retrieve speed limit; 1030 means no signposted limit is available
            val speedLimitInKPH =  intent.getIntExtra("com.galritro.apac.smartnav3d.extra.current_limit", 1030)

            // Automatic mode comes back only if misses turned it off, not if other code cleared
            // automatic_mode.
            if (forceManualMode && !automatic_mode && speedLimitInKPH != 1030) {

                //Manual mode is forced. and automatic mode values start to come.
                //lets turn automatic mode on and reset forced manual mode

                forceManualMode = false
                failureCounter = 0
                automatic_mode= true
                sendBroadcast(Intent("action.speed.limit.automatic.mode"))
            }

            if (automatic_mode){

                //If in automatic mode... set speed limit to the value read from intent.
                //override whatever might set... in case the manual mode is chosen to override.

                //handling speed control algorithm.
                if(!forceManualMode) {
                    // A real limit ends the run of misses.
                    if (speedLimitInKPH != 1030) failureCounter = 0
                    //lets make sure we have enough failures, to acknowledge there is no possible value available
                    if (speedLimitInKPH == 1030 && failureCounter < 5) {
                        // Example: misses one to five raise the counter to 5 and return. The sixth
                        // miss finds it at 5 and falls through to the switch below.
                        failureCounter++
                        return
                    }

                    //if we have 5 failures, lets switch to Manual mode.
                    if (failureCounter >= 5) {

                        // The switch resets the counter and broadcasts manual mode without setting
                        // any limit.
                        failureCounter = 0
                        automatic_mode = false
                        forceManualMode = true
                        sendBroadcast(Intent("action.speed.limit.manual.mode"))

                        return
                    }
                }

                // An active geofence limit wins, but the signposted value is still rebroadcast
                // below.
                if (!overrideExternalSpeed){
                    userSpeedController!!.setSpeedLimit(speedLimitInKPH, "SIGNPOSTED")
                }

                //lets notify other component of the speed limit.
                sendBroadcast(Intent("action.speed.limit.2").apply { putExtra("com.galritro.apac.smartnav3d.extra.current_limit", speedLimitInKPH)})
            }


        }
    }


    /**
     * Splits the comma-separated setting into a fresh list and skips blank entries. defaultApps is
     * passed to Utils.getStringArray as the fallback. If that call returns null, the previous list
     * is kept.
     */
    private fun readSpeedAssistSettings() {

        val defaultApps = arrayOf("com.galritro.Map", "com.galritro.Map3D", "com.galritro.apac.smartnav3d")
        val appsAllowed = settingsProvider.getString("apps.prioritised", "SPEEDASSIST")
        val apps = Utils.getStringArray(appsAllowed, ",", defaultApps)

        if (apps != null) {

            appsStaysOn = ArrayList()

            for (app in apps) {

                if (Utils.isBlank(app)) continue

                appsStaysOn!!.add(app)

            }

            Timber.d("Prioritised apps :$appsStaysOn")
        }
    }


    /**
     * Only onOverSpeedTimeExceed starts the siren, so both the over and under callbacks stop it.
     */
    override fun onOverSpeed(ose: SpeedEvent?) {

        // A null event sends nothing, while the other callbacks broadcast their event as it is.
        if (ose == null) return

        val intent = Intent("over.speed").apply { putExtra("speed.event", ose) }

        sendBroadcast(intent)

        sendWidgetBroadcast()

        stopAlert()
        playGPSRegainSound()
    }

    override fun onSpeedUnderLimit(ose: SpeedEvent?) {

        val intent = Intent("under.speed").apply { putExtra("speed.event", ose) }

        sendBroadcast(intent)
        sendWidgetBroadcast()

        stopAlert()
        playGPSRegainSound()
    }

    override fun onOverSpeedTimeExceed(ose: SpeedEvent?) {


        val intent = Intent("over.speed.time.exceeded").apply{ putExtra("speed.event", ose) }
        sendBroadcast(intent)
        // The red widget colour is chosen only on this path.
        sendWidgetBroadcast(alerting = true)

        startAlert()
        playGPSRegainSound()
    }

    override fun onSpeedUnavailable() {
        // The widget shows an empty speed and gray background, and gpsLost arms the regain sound
        // for the next speed event.
        sendBroadcast(Intent("speed.unavailable"))

        sendWidgetBroadcast(unavailable = true)

        stopAlert()
        gpsLost = true
    }

    val signposted_speed_chime_duration: Long = 1000

    private fun playGPSRegainSound() {

        // The regain sound plays only after a loss; without one nothing happens.
        if (!gpsLost) return

        val playAudio = settingsProvider.getBoolean("alert.gps", "SPEEDASSIST")

        /*
        * Lets check if there is a need to play the GPS regain sound.
        * */

        if (playAudio) {
            if (!regainGPSPlayer.isPlaying) {
                regainGPSPlayer.start()
            }
        }

        // Cleared even when the setting turns the sound off, so one loss gives at most one chime.
        gpsLost = false

    }

    /**
     * Example: speed 0, limit 49.6, empty origin and alerting gives "0", "50", FIXED and red. An
     * unavailable call gives an empty speed and gray, since gray is checked before red.
     */
    private fun sendWidgetBroadcast(unavailable: Boolean = false, alerting: Boolean = false) {

        if (!widgetEnabled) return

        val updateBroadcast = Intent("sa.widget.update")

        if (unavailable)

            updateBroadcast.putExtra("sa.speed", "")
        else {

            // Outside the unavailable case, this expects a controller with a known speed.
            val speed = userSpeedController!!.speed!!


            if (speed > 0) {
                updateBroadcast.putExtra("sa.speed", speed.toString())
            }
            else{
                updateBroadcast.putExtra("sa.speed", "0")
            }

        }

        val speedLimit = userSpeedController!!.speedLimit

        var speedLimitString: String

        if (speedLimit > 0) {

            // Rounds to a whole number, so a fractional limit shows without decimals.
            speedLimitString = String.format("%.0f", speedLimit)

        } else {

            speedLimitString = "--"

        }

        updateBroadcast.putExtra("sa.limit", speedLimitString)
        var limitOrigin = userSpeedController!!.speedLimitOrigin

        if (limitOrigin!!.isNotEmpty()) {

            limitOrigin = userSpeedController?.speedLimitOrigin
        } else {

            // An empty origin is shown as FIXED.
            limitOrigin = "FIXED"
        }


        updateBroadcast.putExtra("sa.source", limitOrigin)

        var background = "sa.color.green"
        if (unavailable)
            background = "sa.color.gray"
        else if (alerting)
            background = "sa.color.red"

        updateBroadcast.putExtra("sa.color", background)

        sendBroadcast(updateBroadcast)

    }

    /**
     * Pausing keeps the looping player ready, so startAlert can resume it with start.
     */
    private fun stopAlert() {

        alerting = false

        if (alertPlayer.isPlaying) {
            alertPlayer.pause()
        }
    }

    /**
     * Example: ring volume 5 of 7 with a music maximum of 15 sets music to 15*5/7 = 10 in integer
     * math.
     */
    private fun startAlert() {

        if (!alerting) {

            showToast(this, "SPEED ALERT!", Toast.LENGTH_LONG)

            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager


            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * audio.getStreamVolume(AudioManager.STREAM_RING) / audio.getStreamMaxVolume(AudioManager.STREAM_RING),
                    0)

        }
        // Start is tried on every call, so a paused siren resumes even when alerting is already
        // true.
        if (!alertPlayer.isPlaying)
            alertPlayer.start()

        alerting = true

    }

    /**
     * Process-wide state read and written by this service, its receivers and other components
     * alike.
     */
    companion object {

        /**
         * Volatile, so a write from one thread is seen by reads on others.
         */
        @Volatile
        @JvmField
        var alternativeLimitSelected: Boolean = false

        @JvmField
        var automatic_mode = false
        @JvmField
        var userOverridden = true
        @JvmField
        var userUncheckedSignPosted = false

        @JvmField
        var turnSignPostedBackOn = true

        @JvmField
        var initFinished: Boolean = false
        @JvmField
        var overrideExternalSpeed: Boolean = false
        @JvmField
        var userSpeedController: SpeedController? = null
        @JvmField
        var geofenceSpeedLimit: Int = -1
        /**
         * Stays at Int.MAX_VALUE until processGeofenceSpeed copies a limit in automatic mode.
         */
        @JvmField
        var speedLimitThreshold: Int = Int.MAX_VALUE
        /**
         * Only a positive value counts as an active geofence limit; -1 and other values of 0 or
         * below mean none.
         */
        @JvmField
        var externalSpeedLimit: Int = -1
        /**
         * The limit and origin saved on entering a geofence, restored and cleared on leaving it.
         */
        private var limitBeforeGeofence: Int? = null
        private var originBeforeGeofence: String? = null

        var widgetEnabled: Boolean = false
    }
}
