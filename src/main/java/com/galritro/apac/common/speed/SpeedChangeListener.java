/*
 * Receives SpeedController's judgements: a status for each valid fix, or for every fix when the
 * controller reports each one, and onSpeedUnavailable when a fix is invalid.
 */
package com.galritro.apac.common.speed;

/**
 * What a SpeedController reports. Declared in Java so that Java (SpeedEvent) and Kotlin
 * (SpeedEvent?) implementations both compile.
 */
public interface SpeedChangeListener {
    void onOverSpeed(SpeedEvent event);

    void onSpeedUnderLimit(SpeedEvent event);

    void onOverSpeedTimeExceed(SpeedEvent event);

    void onSpeedUnavailable();
}
