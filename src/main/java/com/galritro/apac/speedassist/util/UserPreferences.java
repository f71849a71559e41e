/*
 * Names one private shared-preferences file and three keys stored in it.
 */
package com.galritro.apac.speedassist.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

  static final String PREFERENCES_FILE = "SpeedAssistUserPrefs";

  /**
   * automatic speed limit override offset
   */
  public static final String AUTO_SPEED_LIMIT = "AUTOMATIC_SPEED_LIMIT";

  public static final String GPS_REGAIN_ALERT = "GPS_REGAIN_ALERT";

  public static final String LAST_SET_SPEED = "LAST_SET_SPEED";

  /**
   * Each call opens the SpeedAssistUserPrefs file in MODE_PRIVATE, so only this app reads and
   * writes these keys.
   */
  public static SharedPreferences getUserPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }
}
