/*
 * Shows a speed-assist settings screen where a user edits idle time, speeding offset and delay,
 * warning limits and two toggles, all stored through Settings under "SPEEDASSIST". onCreate looks
 * up the views, sets picker ranges and narrows the warning pickers to company maxima. onResume
 * fills the views from stored values and caps the user warning values at the company values. Save
 * writes back each picker value other than -1, sends the "speedassist.driver.warning.update"
 * intent through startServiceNow and closes. onCreate must run before onResume or any click,
 * because those use the views with !!.
 */
package com.galritro.apac.speedassist.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import com.galritro.apac.common.device.startServiceNow
import com.galritro.apac.speedassist.R
import com.galritro.apac.speedassist.Settings
import com.galritro.apac.speedassist.ui.customViews.NumberPicker

class UserSettingsActivity : AppCompatActivity() {

    var btnSave: Button? = null
    var btnCancel: Button? = null
    private var toggleGPSRegain: ToggleButton? = null
    var numPickIdleTime: NumberPicker? = null
    var numPickOffsetSpeed: NumberPicker? = null
    var numPickAlertDelay: NumberPicker? = null
    var numPickOffsetSpeedWarning: NumberPicker? = null
    var numPickAlertDelayWarning: NumberPicker? = null
    var numberPickerWarningSpeedLimit: NumberPicker? = null
    private var signPostedCheck: ToggleButton? = null
    var txtIdleTime: TextView? = null
    var txtOverSpeedTimeDelay: TextView? = null
    var txtSpeedOffset: TextView? = null

    /**
     * Built with the activity itself; every read and write here passes "SPEEDASSIST" as the last
     * argument.
     */
    private val settingsProvider = Settings(this)

    /**
     * Read once in onCreate; onResume also uses it to force the company threshold.
     */
    var isCompanyManaged = false
    var driverWarningUseSignposted = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        findViewById<ImageButton>(R.id.header_btn_left)!!.setOnClickListener { close() }

        // Idle Time Interval Threshold
        numPickIdleTime = findViewById<View>(R.id.numPick_idleTime) as NumberPicker
        // Steps of 5 from 5 to 300, so the picker gives values such as 5, 10 and 15.
        numPickIdleTime!!.setRange(5, 300)
        numPickIdleTime!!.setIncrement(5)

        // SPEEDING
        // Offset: to add to speed limit to determine threshold
        numPickOffsetSpeed = findViewById<View>(R.id.numPick_offsetSpeed) as NumberPicker
        numPickOffsetSpeed!!.setRange(0, 15)

        // Alert Delay Time in seconds
        numPickAlertDelay = findViewById<View>(R.id.numPick_alertDelay) as NumberPicker
        numPickAlertDelay!!.setRange(0, 60)

        // Warning Settings - ranges are narrowed below by the Company Settings values
        // Offset: to add to speed limit to determine threshold
        numPickOffsetSpeedWarning = findViewById<View>(R.id.numPick_offsetSpeed_warning) as NumberPicker
        // This 0..15 range and the 0..60 one below only hold until onCreate replaces them with
        // company maxima a few lines later.
        numPickOffsetSpeedWarning!!.setRange(0, 15)

        // Alert Delay Time in seconds
        numPickAlertDelayWarning = findViewById<View>(R.id.numPick_alertDelay_warning) as NumberPicker
        numPickAlertDelayWarning!!.setRange(0, 60)

        // Speed Limit
        numberPickerWarningSpeedLimit = findViewById<View>(R.id.numPick_speedLimit_warning) as NumberPicker
        // The upper bound is the stored company.max.threshold, so a company value of 80 gives a
        // picker range of 0..80.
        numberPickerWarningSpeedLimit!!.setRange(0, settingsProvider.getInt("company.max.threshold", "SPEEDASSIST"))

        // update range for value pickers from Company Settings values
        numPickOffsetSpeedWarning!!.setRange(0, settingsProvider.getInt("company.max.offset", "SPEEDASSIST"))
        numPickAlertDelayWarning!!.setRange(0, settingsProvider.getInt("company.max.duration", "SPEEDASSIST"))
        isCompanyManaged = settingsProvider.getBoolean("company.managed", "SPEEDASSIST")
        driverWarningUseSignposted = settingsProvider.getBoolean("driver.warning.use.signposted", "SPEEDASSIST")

        // A company-managed device cannot change the warning speed limit, and onResume always
        // shows the company maximum there.
        numberPickerWarningSpeedLimit!!.isEnabled = !isCompanyManaged

        // Alerts
        // GPS Lost
        toggleGPSRegain = findViewById<View>(R.id.tt_af_and_sentinel_settings_btnSpokenWarn) as ToggleButton

        signPostedCheck = findViewById<View>(R.id.signPostedCheck) as ToggleButton

        // Save
        btnSave = findViewById<View>(R.id.speedassist_settings_btn_save) as Button
        btnSave!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A picker value of -1 is skipped, so that setting keeps whatever was stored
                // before.
                var value = numPickIdleTime!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("idle.time", value, "SPEEDASSIST")
                }
                value = numPickOffsetSpeed!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("speed.offset", value, "SPEEDASSIST")
                }
                value = numPickAlertDelay!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("overspeed.delta", value, "SPEEDASSIST")
                }
                // The toggle state is stored as it is, with no sentinel check.
                settingsProvider.setBoolean("alert.gps", toggleGPSRegain!!.isChecked(), "SPEEDASSIST")

                // store the new user defined warning values
                value = numPickOffsetSpeedWarning!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("user.max.offset", value, "SPEEDASSIST")
                }
                value = numPickAlertDelayWarning!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("user.max.duration", value, "SPEEDASSIST")
                }
                value = numberPickerWarningSpeedLimit!!.getCurrent()
                if (value != -1) {
                    settingsProvider.setInt("user.threshold", value, "SPEEDASSIST")
                }
                // The signposted toggle is written only when its view was found.
                signPostedCheck?.let {
                    settingsProvider.setBoolean("driver.warning.use.signposted", it.isChecked, "SPEEDASSIST")
                }

                // notify SA engine of update
                startServiceNow(this@UserSettingsActivity, Intent("speedassist.driver.warning.update"))
                // All writes and the update intent happen before closing, so they are done before
                // this screen returns.
                close()
            }
        })

        // Cancel
        btnCancel = findViewById<View>(R.id.speedassist_settings_btn_cancel) as Button
        btnCancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                close()
            }
        })
    }

    /**
     * CLEAR_TOP brings SpeedAssistActivity forward and removes any activities above it in the
     * task, and finish() ends this one; the header button, Cancel, Save and the Back key all leave
     * through here.
     */
    private fun close() {
        // return to the main activity instead of going back
        val intent = Intent(this, SpeedAssistActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Back is consumed by returning true, so the default back handling never runs, and any other
     * key goes to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs on every return to the screen, so stored values overwrite any picker edits that were
     * not saved.
     */
    override fun onResume() {
        super.onResume()

        var value = settingsProvider.getInt("idle.time", "SPEEDASSIST")
        numPickIdleTime!!.setCurrent(value)

        value = settingsProvider.getInt("speed.offset", "SPEEDASSIST")
        numPickOffsetSpeed!!.setCurrent(value)

        value = settingsProvider.getInt("overspeed.delta", "SPEEDASSIST")
        numPickAlertDelay!!.setCurrent(value)

        var boolValue = settingsProvider.getBoolean("alert.gps", "SPEEDASSIST")
        toggleGPSRegain!!.isChecked = boolValue

        // update the warning values with the user defined values, taking into consideration
        // company settings as well (We can NOT exceed values provided by company)
        value = settingsProvider.getInt("user.max.offset", "SPEEDASSIST") // user value

        var value2 = settingsProvider.getInt("company.max.offset", "SPEEDASSIST")  // company value

        // A missing (-1) or larger user value falls back to the company value: user 12 and company
        // 10 give 10, user -1 gives 10, and user 8 stays 8.
        if ((value == -1) || (value > value2)) {
            value = value2 // use company value
        }
        numPickOffsetSpeedWarning!!.setCurrent(value)

        value = settingsProvider.getInt("user.max.duration", "SPEEDASSIST") // user value

        value2 = settingsProvider.getInt("company.max.duration", "SPEEDASSIST") // company value
        // Same cap for the delay: user 45 and company 30 show 30.
        if ((value == -1) || (value > value2)) {
            value = value2 // use company value
        }
        numPickAlertDelayWarning!!.setCurrent(value)

        value2 = settingsProvider.getInt("user.threshold", "SPEEDASSIST")
        val maxValue = settingsProvider.getInt("company.max.threshold", "SPEEDASSIST")
        // Managed devices always show the company maximum; otherwise the smaller value wins, so
        // user 90 and company 80 give 80 and user 70 stays 70.
        if (isCompanyManaged || maxValue < value2) {
            value2 = maxValue
        }
        numberPickerWarningSpeedLimit!!.setCurrent(value2)

        boolValue = settingsProvider.getBoolean("driver.warning.use.signposted", "SPEEDASSIST")
        // A safe call here, unlike the other views, because the toggle is nullable and is not
        // forced.
        signPostedCheck?.isChecked = boolValue
    }
}
