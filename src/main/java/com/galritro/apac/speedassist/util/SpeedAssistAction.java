/*
 * Holds the action names and extra keys for speed assist as static string constants with no state,
 * so callers read the fields directly and never need an instance.
 */
package com.galritro.apac.speedassist.util;

public class SpeedAssistAction {

  public static final String PACKAGE = "com.galritro.apac.speedassist"; //NON-NLS

  /**
   * Ends with a dot, so ACTION_INIT_CONTROLLER becomes
   * "com.galritro.apac.speedassist.action.init.controller".
   */
  public static final String ACTION_PREFIX = PACKAGE + ".action.";           //NON-NLS

  /**
   * Only the two init actions and the activator action are built on ACTION_PREFIX; the activator
   * one keeps an upper-case suffix, giving "com.galritro.apac.speedassist.action.ACTIVATOR_START".
   */
  public static final String ACTION_INIT_CONTROLLER = ACTION_PREFIX + "init.controller"; //NON-NLS

  public static final String ACTION_INIT_FINISHED = ACTION_PREFIX + "init.finished"; //NON-NLS

  public static final String ACTION_START_ACTIVATOR = ACTION_PREFIX + "ACTIVATOR_START"; //NON-NLS

  /**
   * The speed actions from here on are bare dotted strings without ACTION_PREFIX, so they do not
   * carry the package namespace.
   */
  public static final String ACTION_OVER_SPEED = "over.speed";

  public static final String ACTION_UNDER_SPEED = "under.speed";

  public static final String ACTION_OVER_SPEED_TIME_EXCEEDED = "over.speed.time.exceeded";

  public static final String ACTION_SPEED_UNAVAILABLE = "speed.unavailable";

  public static final String EXTRA_SPEED_LIMIT = "speed.limit";

  /**
   * Same text as the speed offset key in SettingsConstants.
   */
  public static final String EXTRA_SPEED_OFFSET = "speed.offset";

  public static final String EXTRA_SPEED_EVENT = "speed.event";

  public static final String EXTRA_OVER_TIME_FRAME = "over.time.frame";

  public static final String EXTRA_ORIGIN = "origin";

  public static final String EXTRA_INIT_ONLY = "init.only";

  /**
   * the user preference option to toggle whether the speed assist controller should always be running
   */
  public static final String START_SPEED_ASSIST_EXTRA = "start.speedassist.extra";
}
