/*
 * Stateless helpers that check whether a package is installed and whether a charger is attached,
 * read SharedPreferences values with a fallback default, split delimited strings and parse floats.
 * Each method stands alone and shares no state with the others.
 */
package com.galritro.apac.speedassist.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.BatteryManager

object Utils {
   @JvmStatic
   fun isApplicationInstalled(context: Context, appName: String): Boolean {
      return try {
         // The call throws NameNotFoundException for a package that is not installed, which turns
         // into false.
         context.createPackageContext(appName, 0)
         true
      } catch (e: PackageManager.NameNotFoundException) {
         false
      }
   }

   @JvmStatic
   fun isPowerConnected(ctx: Context): Boolean {
      val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
      // A null receiver on the sticky battery broadcast returns the last battery intent without
      // subscribing.
      val batteryStatus = ctx.registerReceiver(null, ifilter)!!
      val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
      // Only AC or USB count, so a missing extra (-1) gives false.
      return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
   }

   @JvmStatic
   fun getInt(pref: SharedPreferences, key: String, dflt: Int): Int {
      return try {
         pref.getInt(key, dflt)
      } catch (e: Exception) {
         // A value stored under key with another type makes getInt throw ClassCastException, which
         // lands here.
         dflt
      }
   }

   @JvmStatic
   fun getBoolean(pref: SharedPreferences, key: String, dflt: Boolean): Boolean {
      return try {
         pref.getBoolean(key, dflt)
      } catch (e: Exception) {
         dflt
      }
   }

   @JvmStatic
   fun getStringArray(
      prefs: SharedPreferences,
      key: String,
      delimit: String,
      dflt: Array<String>
   ): Array<String>? {
      return getStringArray(prefs.getString(key, null), delimit, dflt)
   }

   @JvmStatic
   fun getStringArray(v: String?, delimit: String, dflt: Array<String>?): Array<String>? {
      // delimit is a regular expression; "a,b,," split on "," gives [a, b].
      return if (v != null) {
         // Trailing empty entries are dropped
         v.split(delimit.toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
      } else {
         dflt
      }
   }

   @JvmStatic
   fun getFloat(pref: SharedPreferences, key: String, dflt: Float): Float {
      return try {
         pref.getFloat(key, dflt)
      } catch (e: Exception) {
         dflt
      }
   }

   @JvmStatic
   fun getFloat(value: String, dflt: Float): Float {
      return try {
         value.toFloat()
      } catch (e: NumberFormatException) {
         dflt
      }
   }

   @JvmStatic
   fun isBlank(v: String?): Boolean {
      return if (v != null) {
         // Characters at or below space are trimmed, so "\t\n " counts as blank.
         v.trim { it <= ' ' } == ""
      } else {
         true
      }
   }
}
