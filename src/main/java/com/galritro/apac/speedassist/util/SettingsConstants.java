package com.galritro.apac.speedassist.util;

/**
 * Setting keys and section names kept as constants; changing a value stops lookups from finding
 * settings saved under the old string.
 */
public interface SettingsConstants {

    String GLOBAL_VEHICLE_TYPE = "VehicleTypeSettings";

    /**
     * Template for a vehicle type with no values: numeric fields hold -1, strings are empty and
     * axleGroupWeights is an empty array. The pieces join into one JSON object, so every field
     * except the last needs its trailing comma.
     */
    String DEFAULT_VEHICLETYPE_JSON = "{" +
            "\"category\"   : \"\", " +
            "\"name\"       : \"\", " +
            "\"abbr\"       : \"\", " +
            "\"id\"         : -1, " +
            "\"tmc\"        : -1, " +
            "\"axles\"      : \"\", " +
            "\"speedLimit\" : -1, " +
            "\"totalMass\"  : -1 , " +
            "\"axleGroupWeights\" : []" +
            "}";

    String SPEED = "SPEED";
    String COMMON = "COMMON";
    String SMARTNAV = "SMARTNAV";
    String SMARTNAV3D = "SMARTNAV3D";
    String MESSAGING = "MESSAGING";
    String SPEEDASSIST = "SPEEDASSIST";

    /**
     * Has the same form as SpeedAssistAction.PACKAGE and differs only in the last segment.
     */
    String MAP_APP = "com.galritro.apac.smartnav3d";

    /**
     * steady stop time before speed reading will be fired as empty
     */
    String SPEEDASSIST_IDLE_TIME = "idle.time";

    /**
     * delta between overspeed start time and present time to decide if a speed alert shall be raised
     * when speed >= limit + user.offset
     */
    String SPEEDASSIST_OVER_SPEED_TIME_FRAME = "overspeed.delta";

    /**
     * speed limit override offset for speeding alerts
     */
    String SPEEDASSIST_SPEED_LIMIT_OFFSET = "speed.offset";

    /**
     * a list of apps in order of priority (can be shown over driven speedasist's alerts), the more left apps have a higher priority
     */
    String SPEEDASSIST_PRIORITISED_APPS = "apps.prioritised";

    /**
     * Unlike most keys here, this one and never_start use underscores rather than dots; a stored
     * setting is found only by its exact literal.
     */
    String SPEEDASSIST_ACTIVATE_SPEED_ASSIST = "activate_speed_assist";

    String SPEEDASSIST_DEMO_SPEED_SAMPLE = "demo.samples";

    String SPEEDASSIST_PREDEFINED_SPEEDS = "speed.predefined";

    String SPEEDASSIST_NEVER_START = "never_start";

    String SPEEDEVENT_IGNORE_POWER = "speedevent.ignore.power";

    String SPEEDASSIST_GPS_REGAIN_ALERT = "alert.gps";

    String SPEEDASSIST_DISABLE_SIGNPOSTED = "signposted.disable";

    /**
     * driver warnings enabled
     */
    String SPEEDASSIST_DRIVER_WARNING_ENABLED = "driver.warning.enabled";

    /**
     * show/hide driver warnings when in signposted area
     */
    String SPEEDASSIST_DRIVER_WARNING_USE_SIGNPOSTED = "driver.warning.use.signposted";

    /**
     * User's speed offset for Driver warnings
     */
    String SPEEDASSIST_DRIVER_WARNING_USER_OFFSET = "user.max.offset";

    /**
     * Duration for user speed negative acceleration from user.speed to user.speed - user.threshold
     */
    String SPEEDASSIST_DRIVER_WARNING_USER_THRESHOLD = "user.threshold";

    /**
     * maximum duration the user speed to deccelerate then fire the warning
     */
    String SPEEDASSIST_DRIVER_WARNING_USER_DUR = "user.max.duration";

    /**
     * the user speed can be managed by company (with company.max.offset and company.max.duration) or user current speed (with speed.offset)
     */
    String SPEEDASSIST_DRIVER_WARNING_COMPANY_MANAGED = "company.managed";

    /**
     * Company's speed offset for Driver warnings
     */
    String SPEEDASSIST_DRIVER_WARNING_COMPANY_OFFSET = "company.max.offset";

    /**
     * maximum duration the company speed to deccelerate then fire the warning
     */
    String SPEEDASSIST_DRIVER_WARNING_COMPANY_DUR = "company.max.duration";

    /**
     * Duration for company speed negative acceleration from company.speed to company.speed - company.threshold
     */
    String SPEEDASSIST_DRIVER_WARNING_COMPANY_THRESHOLD = "company.max.threshold";


    /**
     * This key mixes a dot and an underscore, so spell it exactly.
     */
    String SPEEDASSIST_SIGNPOSTED_SPEED_CHIME_DURATION = "signposted.speed_chime_duration";
}
