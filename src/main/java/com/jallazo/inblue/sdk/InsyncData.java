/*
 * Holds one vehicle status snapshot and moves it across Android components as a Parcelable. The
 * Builder fills a single private instance field by field, and build hands that instance out;
 * nothing is validated or converted on the way. The parcel packs the eleven boolean flags into one
 * array, followed by the byte, floats, int, long and floats in declaration order, and the Parcel
 * constructor must read them back in that exact order.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The status frame a vehicle sends after a command (v2 packets seven and eight, v3 message five,
 * v4 message four): lock, ignition, engine, fuel and battery levels, openings, tyre pressures,
 * distances and position. A level, pressure or distance the vehicle does not give reads -1.
 */
public class InsyncData implements Parcelable {

    /**
     * Static CREATOR required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<InsyncData> CREATOR = new Creator<InsyncData>() {
        @Override
        public InsyncData createFromParcel(Parcel in) {
            return new InsyncData(in);
        }

        @Override
        public InsyncData[] newArray(int size) {
            return new InsyncData[size];
        }
    };

    /**
     * The eleven booleans are packed into one array in declaration order, so adding a flag means
     * changing both the array literal and the indices read back.
     */
    private boolean lockStatus;
    private boolean ignitionStatus;
    private boolean engineRunning;
    private boolean serviceStatus;
    private boolean frontLeftDoorState;
    private boolean frontRightDoorState;
    private boolean rearLeftDoorState;
    private boolean rearRightDoorState;
    private boolean trunkState;
    private boolean hoodState;
    private boolean rearWindowState;
    /**
     * A signed byte ranges from -128 to 127, so a level above 127 passed in as a byte comes back
     * negative.
     */
    private byte batteryLevel;
    private float fuelLevel;
    private float tireFrontLeftPressure;
    private float tireFrontRightPressure;
    private float tireRearRightPressure;
    private float tireRearLeftPressure;
    /**
     * An int, while totalDistanceDriven is a long; each is written with its matching Parcel type.
     */
    private int distanceToNextMaintenanceService;
    private long totalDistanceDriven;
    /**
     * Single-precision floats hold about seven significant digits.
     */
    private float latitude;
    private float longitude;

    /**
     * Private: instances come only from Builder or the parcel.
     */
    private InsyncData() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the booleans come as one array.
     */
    protected InsyncData(Parcel in) {
        // The eleven fixed indices assume the array came from this class's writeToParcel, in the
        // same flag order.
        boolean[] flags = in.createBooleanArray();
        lockStatus = flags[0];
        ignitionStatus = flags[1];
        engineRunning = flags[2];
        serviceStatus = flags[3];
        frontLeftDoorState = flags[4];
        frontRightDoorState = flags[5];
        rearLeftDoorState = flags[6];
        rearRightDoorState = flags[7];
        trunkState = flags[8];
        hoodState = flags[9];
        rearWindowState = flags[10];
        // Then come the scalars in the order writeToParcel uses: a byte, five floats, an int, a
        // long and two floats.
        batteryLevel = in.readByte();
        fuelLevel = in.readFloat();
        tireFrontLeftPressure = in.readFloat();
        tireFrontRightPressure = in.readFloat();
        tireRearRightPressure = in.readFloat();
        tireRearLeftPressure = in.readFloat();
        distanceToNextMaintenanceService = in.readInt();
        totalDistanceDriven = in.readLong();
        latitude = in.readFloat();
        longitude = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Indices 0 to 10 of this array must match the flags indices read in the Parcel
        // constructor.
        dest.writeBooleanArray(new boolean[]{lockStatus, ignitionStatus, engineRunning, serviceStatus, frontLeftDoorState,
                frontRightDoorState, rearLeftDoorState, rearRightDoorState, trunkState, hoodState, rearWindowState});
        // The scalars follow the array, and their order is the contract with the Parcel
        // constructor.
        dest.writeByte(batteryLevel);
        dest.writeFloat(fuelLevel);
        dest.writeFloat(tireFrontLeftPressure);
        dest.writeFloat(tireFrontRightPressure);
        dest.writeFloat(tireRearRightPressure);
        dest.writeFloat(tireRearLeftPressure);
        dest.writeInt(distanceToNextMaintenanceService);
        dest.writeLong(totalDistanceDriven);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
    }

    @Override
    public int describeContents() {
        // No file descriptors inside, so 0.
        return 0;
    }

    public boolean getLockStatus() {
        return lockStatus;
    }

    public boolean getIgnitionStatus() {
        return ignitionStatus;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    /**
     * @return true when the vehicle asks for a service
     */
    public boolean getServiceStatus() {
        return serviceStatus;
    }

    /**
     * The opening states below are true when open.
     */
    public boolean getFrontLeftDoorState() {
        return frontLeftDoorState;
    }

    public boolean getFrontRightDoorState() {
        return frontRightDoorState;
    }

    public boolean getRearLeftDoorState() {
        return rearLeftDoorState;
    }

    public boolean getRearRightDoorState() {
        return rearRightDoorState;
    }

    public boolean getTrunkState() {
        return trunkState;
    }

    public boolean getHoodState() {
        return hoodState;
    }

    public boolean getRearWindowState() {
        return rearWindowState;
    }

    /**
     * Returns the signed byte as stored; masking with 0xFF gives 0 to 255.
     */
    public byte getBatteryLevel() {
        return batteryLevel;
    }

    public float getFuelLevel() {
        return fuelLevel;
    }

    public float getTireFrontLeftPressure() {
        return tireFrontLeftPressure;
    }

    public float getTireFrontRightPressure() {
        return tireFrontRightPressure;
    }

    public float getTireRearRightPressure() {
        return tireRearRightPressure;
    }

    public float getTireRearLeftPressure() {
        return tireRearLeftPressure;
    }

    public int getDistanceToNextMaintenanceService() {
        return distanceToNextMaintenanceService;
    }

    public long getTotalDistanceDriven() {
        return totalDistanceDriven;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * Fills one InsyncData; each setter returns the builder for chaining.
     */
    public static class Builder {
        /**
         * build returns this very object, so one Builder yields one instance; setters called after
         * build modify data already returned, and a second build returns the same object.
         */
        private final InsyncData data = new InsyncData();

        /**
         * Each setter writes its field directly; fields never set keep the Java defaults of false,
         * 0 or 0.0.
         */
        public Builder setLockStatus(boolean locked) {
            data.lockStatus = locked;
            return this;
        }

        public Builder setIgnitionStatus(boolean ignitionOn) {
            data.ignitionStatus = ignitionOn;
            return this;
        }

        public Builder setEngineRunning(boolean running) {
            data.engineRunning = running;
            return this;
        }

        public Builder setServiceStatus(boolean serviceRequired) {
            data.serviceStatus = serviceRequired;
            return this;
        }

        public Builder setFrontLeftDoorState(boolean open) {
            data.frontLeftDoorState = open;
            return this;
        }

        public Builder setFrontRightDoorState(boolean open) {
            data.frontRightDoorState = open;
            return this;
        }

        public Builder setRearLeftDoorState(boolean open) {
            data.rearLeftDoorState = open;
            return this;
        }

        public Builder setRearRightDoorState(boolean open) {
            data.rearRightDoorState = open;
            return this;
        }

        public Builder setTrunkState(boolean open) {
            data.trunkState = open;
            return this;
        }

        public Builder setHoodState(boolean open) {
            data.hoodState = open;
            return this;
        }

        public Builder setRearWindowState(boolean open) {
            data.rearWindowState = open;
            return this;
        }

        /**
         * Takes a byte, so a caller holding an int must cast, which keeps only the low eight bits.
         */
        public Builder setBatteryLevel(byte level) {
            data.batteryLevel = level;
            return this;
        }

        /**
         * Stored as given, with no range check on the level.
         */
        public Builder setFuelLevel(float level) {
            data.fuelLevel = level;
            return this;
        }

        /**
         * Pressures are stored without conversion, in whatever unit the caller decoded.
         */
        public Builder setTireFrontLeftPressure(float pressure) {
            data.tireFrontLeftPressure = pressure;
            return this;
        }

        public Builder setTireFrontRightPressure(float pressure) {
            data.tireFrontRightPressure = pressure;
            return this;
        }

        public Builder setTireRearRightPressure(float pressure) {
            data.tireRearRightPressure = pressure;
            return this;
        }

        public Builder setTireRearLeftPressure(float pressure) {
            data.tireRearLeftPressure = pressure;
            return this;
        }

        /**
         * No range or sign check, so -1 passes through unchanged.
         */
        public Builder setDistanceToNextMaintenanceService(int distance) {
            data.distanceToNextMaintenanceService = distance;
            return this;
        }

        public Builder setTotalDistanceDriven(long distance) {
            data.totalDistanceDriven = distance;
            return this;
        }

        /**
         * Latitude and longitude are stored as floats with no check that they lie within ±90 and
         * ±180.
         */
        public Builder setLatitude(float latitude) {
            data.latitude = latitude;
            return this;
        }

        public Builder setLongitude(float longitude) {
            data.longitude = longitude;
            return this;
        }

        public InsyncData build() {
            return data;
        }
    }
}
