/*
 * Carries one judged speed reading between app components as a Parcelable, with its event type and
 * an origin label. The public constructor copies only the float speed out of the GpsData. The
 * private Parcel constructor is reached through CREATOR and must read the three fields in the same
 * order that writeToParcel writes them.
 */
package com.galritro.apac.common.speed;

import android.os.Parcel;
import android.os.Parcelable;

import com.galritro.apac.common.gps.GpsData;

/**
 * One speed reading as the controller judged it; it travels as the "speed.event" extra.
 */
public class SpeedEvent implements Parcelable {

    public enum EventType {
        OVER_SPEED,
        UNDER_LIMIT,
        OVER_SPEED_TIME_EXCEEDED,
        SPEED_UNAVAILABLE
    }

    public float speed;
    private final EventType eventType;
    private final String speedEventOrigin;

    public SpeedEvent(GpsData gpsData, EventType eventType, String speedEventOrigin) {
        this.speed = gpsData.getSpeed();
        this.eventType = eventType;
        this.speedEventOrigin = speedEventOrigin;
    }

    private SpeedEvent(Parcel in) {
        speed = in.readFloat();
        // The type travels as its constant name, so reordering the enum keeps old parcels
        // readable. An unknown name makes valueOf throw IllegalArgumentException.
        eventType = EventType.valueOf(in.readString());
        speedEventOrigin = in.readString();
    }

    public float getSpeed() {
        return speed;
    }

    public String getSpeedEventOrigin() {
        return speedEventOrigin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(speed);
        // Writes name() and not ordinal(), which is what lets the reading side resolve the type by
        // valueOf.
        dest.writeString(eventType.name());
        dest.writeString(speedEventOrigin);
    }

    public static final Creator<SpeedEvent> CREATOR = new Creator<SpeedEvent>() {
        @Override
        public SpeedEvent createFromParcel(Parcel in) {
            return new SpeedEvent(in);
        }

        @Override
        public SpeedEvent[] newArray(int size) {
            return new SpeedEvent[size];
        }
    };
}
