/*
 * Takes each GpsData from AppGps, sorts the speed into a Status and tells its SpeedChangeListener.
 * A valid fix above the limit in force plus the offset starts an over-speed timer at that fix's
 * time. Once the timer reaches overSpeedTimeFrame, the status becomes ALARM when alarms are
 * allowed. An invalid fix, or a drop back under the limit, resets the timer. The limit setters
 * take effect only at the next fix, because nothing is recomputed until then.
 */
package com.galritro.apac.common.speed;

import com.galritro.apac.common.gps.GpsData;

/**
 * Judges each GPS fix against a speed limit plus an offset: above it is over speed, and staying
 * above it for the time frame raises the alarm. A limit below zero means no limit is set, which
 * never alerts. The limit is capped by the fixed maximum (the vehicle type's speed limit).
 */
public class SpeedController {

    public enum Status {
        UNAVAILABLE,
        UNDER_LIMIT,
        OVER_SPEED,
        ALARM
    }

    private final SpeedChangeListener listener;
    /**
     * True sends an event for every fix; false sends one only when the status changes.
     */
    private final boolean reportEveryFix;
    private final boolean alarmAfterTimeFrame;
    private final float speedLimitOffset;
    /**
     * Milliseconds, compared with the elapsed-realtime times in GpsData.
     */
    private final long overSpeedTimeFrame;
    private float speedLimit;
    private String speedLimitOrigin;
    /**
     * Integer.MAX_VALUE means no cap.
     */
    private int fixedMaxLimit = Integer.MAX_VALUE;

    private Status status = Status.UNAVAILABLE;
    private GpsData latestGpsData;
    private float speed;
    /**
     * Speed of the last valid fix rounded to whole km/h; for example, 54.5 becomes 55.
     */
    private int lastValidSetCurrentSpeed;
    /**
     * Time of the first over-speed fix in the current run; -1 when not over speed.
     */
    private long overSpeedSince = -1;

    /** The speed service's controller: every fix is reported, so the screen follows each one. */
    public SpeedController(float speedLimit, float speedLimitOffset, long overSpeedTimeFrame,
                           SpeedChangeListener listener, String origin) {
        // Reports every fix and raises the alarm.
        this(speedLimit, speedLimitOffset, overSpeedTimeFrame, listener, true, true, origin);
    }

    /**
     * @param reportEveryFix false reports only a change of status (what a warning needs).
     * @param alarmAfterTimeFrame false never raises the alarm, only over speed.
     */
    public SpeedController(float speedLimit, float speedLimitOffset, long overSpeedTimeFrame,
                           SpeedChangeListener listener, boolean reportEveryFix,
                           boolean alarmAfterTimeFrame, String origin) {
        this.speedLimit = speedLimit;
        this.speedLimitOffset = speedLimitOffset;
        this.overSpeedTimeFrame = overSpeedTimeFrame;
        this.listener = listener;
        this.reportEveryFix = reportEveryFix;
        this.alarmAfterTimeFrame = alarmAfterTimeFrame;
        this.speedLimitOrigin = origin;
    }

    /** Called by AppGps for each fix. */
    public void onGpsData(GpsData gpsData) {
        Status previous = status;
        // Kept even when the fix is invalid, so getIsValid turns false while speed keeps the last
        // valid value.
        latestGpsData = gpsData;
        if (!gpsData.isValid()) {
            status = Status.UNAVAILABLE;
            overSpeedSince = -1;
            // With reportEveryFix, every invalid fix is reported; otherwise only the first one
            // after a valid fix.
            if (reportEveryFix || previous != status) listener.onSpeedUnavailable();
            return;
        }
        speed = gpsData.getSpeed();
        lastValidSetCurrentSpeed = Math.round(speed);

        float limit = getSpeedLimit();
        // A negative limit never alerts. Example: with limit 50 and offset 5, 55.0 is under and
        // 55.1 is over.
        if (limit < 0 || speed <= limit + speedLimitOffset) {
            status = Status.UNDER_LIMIT;
            overSpeedSince = -1;
        } else {
            // Only the first over-speed fix of a run sets the start time.
            if (overSpeedSince < 0) overSpeedSince = gpsData.getTime();
            // Example: with a frame of 10000 ms and the first over-speed fix at 1000, a fix still
            // over at 11000 gives 10000 >= 10000, so the status is ALARM.
            boolean timeExceeded = gpsData.getTime() - overSpeedSince >= overSpeedTimeFrame;
            status = alarmAfterTimeFrame && timeExceeded ? Status.ALARM : Status.OVER_SPEED;
        }
        // Without reportEveryFix, staying in one status reports nothing, so OVER_SPEED followed by
        // ALARM gives two events.
        if (!reportEveryFix && previous == status) return;

        switch (status) {
            case UNDER_LIMIT:
                listener.onSpeedUnderLimit(new SpeedEvent(gpsData, SpeedEvent.EventType.UNDER_LIMIT, speedLimitOrigin));
                break;
            case OVER_SPEED:
                listener.onOverSpeed(new SpeedEvent(gpsData, SpeedEvent.EventType.OVER_SPEED, speedLimitOrigin));
                break;
            // Only ALARM reaches default, because UNAVAILABLE returned earlier.
            default:
                listener.onOverSpeedTimeExceed(new SpeedEvent(gpsData, SpeedEvent.EventType.OVER_SPEED_TIME_EXCEEDED, speedLimitOrigin));
        }
    }

    /** The limit in force: the one set, capped by the fixed maximum; below zero when none is set. */
    public float getSpeedLimit() {
        // Example: limit 80 with a fixed maximum of 60 gives 60. Limit -1 stays -1, so the cap
        // never turns "no limit" into a limit.
        return speedLimit < 0 ? speedLimit : Math.min(speedLimit, fixedMaxLimit);
    }

    public void setSpeedLimit(float speedLimit) {
        // Keeps the current origin; the new limit applies from the next fix.
        this.speedLimit = speedLimit;
    }

    public void setSpeedLimit(int speedLimit, String origin) {
        // Sets the limit together with its origin, which every later SpeedEvent carries.
        this.speedLimit = speedLimit;
        this.speedLimitOrigin = origin;
    }

    public String getSpeedLimitOrigin() {
        return speedLimitOrigin;
    }

    public float getSpeedLimitOffset() {
        return speedLimitOffset;
    }

    public long getOverSpeedTimeFrame() {
        return overSpeedTimeFrame;
    }

    public float getSpeed() {
        return speed;
    }

    public Status getStatus() {
        return status;
    }

    public GpsData getLatestGpsData() {
        return latestGpsData;
    }

    public int getFixedMaxLimit() {
        return fixedMaxLimit;
    }

    public void setFixedMaxLimit(int fixedMaxLimit) {
        // Caps getSpeedLimit from the next fix on.
        this.fixedMaxLimit = fixedMaxLimit;
    }

    public int getLastValidSetCurrentSpeed() {
        return lastValidSetCurrentSpeed;
    }

    public boolean getIsValid() {
        // False before the first fix and after an invalid one.
        return latestGpsData != null && latestGpsData.isValid();
    }
}
