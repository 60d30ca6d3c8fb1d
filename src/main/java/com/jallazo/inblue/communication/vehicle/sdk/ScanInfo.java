/*
 * Holds one immutable snapshot of a vehicle's advertised state: protocol version, antenna,
 * channel, scan mode, lock, door, trunk, ignition, hood, engine and custom flags, OEM id and
 * customer info. Callers fill a nested Builder, often with raw bytes that the setters turn into
 * enum constants through each enum's fromByte, then call build() to copy the values into a
 * ScanInfo that offers only getters and toString. The three nested enums keep a protocol byte for
 * toByte and fromByte, but cross an Android Parcel by ordinal through their CREATOR and
 * writeToParcel.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScanInfo {

    private static final String TAG = "IBL/ScanInfo";

    /**
     * Known values for the version byte; nothing in this class compares against them, and
     * setVersion stores any byte it is given.
     */
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V1 = 0x01;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V2 = 0x02;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V3 = 0x03;
    public static final byte VERSION_PROTOCOL_STD_INBLUE_V4 = 0x04;
    /**
     * The cast makes this a negative byte (-125), so a comparison must use a byte: getVersion() ==
     * 0x83 is false, while getVersion() == VERSION_PROTOCOL_DAIMLER_INBLUE is true.
     */
    public static final byte VERSION_PROTOCOL_DAIMLER_INBLUE = (byte) 0x83;

    private final byte version;

    private final AntennaId antennaId;
    private final ChannelId channelId;
    private final ScanMode mode;
    private final short resynchro;

    private final boolean locked;
    private final boolean trunkOpened;
    private final boolean trunkLocked;
    private final boolean doorsAjar;
    private final boolean ignitionOn;
    private final boolean customStatus1Enabled;
    private final boolean customStatus2Enabled;
    private final boolean customStatus3Enabled;
    private final byte oemId;

    private final CustomerInfo customerInfo;
    private final EngineStatus engineStatus;
    private final boolean hoodAjar;

    /**
     * Copies every builder field once, so later setter calls on the same builder do not change
     * this instance; customerInfo is copied by reference, so it is the same object the builder
     * holds.
     */
    private ScanInfo(final Builder builder) {
        this.version = builder.version;
        this.antennaId = builder.antennaId;
        this.channelId = builder.channelId;
        this.mode = builder.mode;
        this.resynchro = builder.resynchro;
        this.locked = builder.locked;
        this.trunkOpened = builder.trunkOpened;
        this.trunkLocked = builder.trunkLocked;
        this.doorsAjar = builder.doorsAjar;
        this.ignitionOn = builder.ignitionOn;
        this.customStatus1Enabled = builder.customStatus1Enabled;
        this.customStatus2Enabled = builder.customStatus2Enabled;
        this.customStatus3Enabled = builder.customStatus3Enabled;
        this.oemId = builder.oemId;
        this.customerInfo = builder.customerInfo;
        this.engineStatus = builder.engineStatus;
        this.hoodAjar = builder.hoodAjar;
    }

    public AntennaId getAntennaId() {
        return antennaId;
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    public ScanMode getMode() {
        return mode;
    }

    public byte getOemId() {
        return oemId;
    }

    public short getResynchro() {
        return resynchro;
    }

    public byte getVersion() {
        return version;
    }

    /**
     * Returns the doorsAjar flag set through setDoorsAjarStatus.
     */
    public boolean isAnyDoorOpened() {
        return doorsAjar;
    }

    public boolean isCustomStatus1Enabled() {
        return customStatus1Enabled;
    }

    public boolean isCustomStatus2Enabled() {
        return customStatus2Enabled;
    }

    public boolean isCustomStatus3Enabled() {
        return customStatus3Enabled;
    }

    public boolean isHoodAjar() {
        return hoodAjar;
    }

    public boolean isIgnitionON() {
        return ignitionOn;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isTrunkLocked() {
        return trunkLocked;
    }

    public boolean isTrunkOpened() {
        return trunkOpened;
    }

    @Override
    public String toString() {
        // Produces bracketed segments such as "[Version: 1][Antenna ID: ANTENNA_1]...]"; version
        // and oemId append as signed decimals, so a version of 0x83 prints as -125.
        final StringBuilder builder = new StringBuilder();
        builder.append("[Version: ").append(version);
        // Prints "null" when the builder never set an antenna or fromByte got an
        // unknown byte, since antennaId then stays null.
        builder.append("][Antenna ID: ").append(antennaId);
        // Channel defaults to CHANNEL_37 in the builder, but setChannelId with an unknown byte
        // stores null and this line then prints "null".
        builder.append("][Channel ID: ").append(channelId);
        // Mode has no default, so a ScanInfo built without setMode prints "null" here.
        builder.append("][Mode: ").append(mode);
        builder.append("][Resynchro: ").append(resynchro);
        // Most flags print as words, but hoodAjar at the end appends the raw boolean, giving
        // "true" or "false".
        builder.append("][Lock status: ").append((locked ? "Locked" : "Unlocked"));
        builder.append("][Trunk Ajar status: ").append(trunkOpened ? "Opened" : "Closed");
        builder.append("][Trunk Lock status: ").append(trunkLocked ? "Locked" : "Unlocked");
        builder.append("][Doors Ajar status: ").append(doorsAjar ? "Opened" : "Closed");
        builder.append("][Ignition status: ").append(ignitionOn ? "ON" : "OFF");
        builder.append("][Custom1 status: ").append(customStatus1Enabled ? "ON" : "OFF");
        builder.append("][Custom2 status: ").append(customStatus2Enabled ? "ON" : "OFF");
        builder.append("][Custom3 status: ").append(customStatus3Enabled ? "ON" : "OFF");
        builder.append("][OEM ID: ").append(oemId);
        builder.append("][Customer info: ").append(customerInfo);
        builder.append("][Engine status: ").append(engineStatus);
        builder.append("][Hood ajar: ").append(hoodAjar);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Fields start at Java defaults (0, false, null) except channelId and customerInfo. Every
     * setter returns this for chaining, and build() may be called more than once, each call taking
     * a snapshot of the current values.
     */
    public static class Builder {

        private byte version;

        private AntennaId antennaId;
        /**
         * Default used when no channel setter is called; a later setChannelId can still replace it
         * with null.
         */
        private ChannelId channelId = ChannelId.CHANNEL_37;
        private ScanMode mode;
        private short resynchro;

        private boolean locked;
        private boolean trunkOpened;
        private boolean trunkLocked;
        private boolean doorsAjar;
        private boolean ignitionOn;
        private boolean customStatus1Enabled;
        private boolean customStatus2Enabled;
        private boolean customStatus3Enabled;
        private byte oemId;

        /**
         * One fresh CustomerInfo per builder, so every ScanInfo built from this builder shares
         * that same object unless setCustomerInfo replaces it.
         */
        private CustomerInfo customerInfo = new CustomerInfo();
        /**
         * Stays null until setEngineStatus is called; that setter maps any byte to a constant and
         * never yields null.
         */
        private EngineStatus engineStatus;
        private boolean hoodAjar;

        public ScanInfo build() {
            return new ScanInfo(this);
        }

        /**
         * Maps the raw byte through AntennaId.fromByte: 0x01 gives ANTENNA_1, while an unknown
         * byte such as 0x03 stores null and overwrites any antenna set before.
         */
        public Builder setAntennaId(final byte antennaId) {
            this.antennaId = AntennaId.fromByte(antennaId);
            return this;
        }

        public Builder setAntennaId(final AntennaId antennaId) {
            this.antennaId = antennaId;
            return this;
        }

        /**
         * Maps through ChannelId.fromByte: 0x02 gives CHANNEL_39, and any byte outside 0x00 to
         * 0x02 stores null in place of the CHANNEL_37 default.
         */
        public Builder setChannelId(final byte channelId) {
            this.channelId = ChannelId.fromByte(channelId);
            return this;
        }

        public Builder setChannelId(final ChannelId channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setCustomStatus1(final boolean customStatus1Enabled) {
            this.customStatus1Enabled = customStatus1Enabled;
            return this;
        }

        public Builder setCustomStatus2(final boolean customStatus2Enabled) {
            this.customStatus2Enabled = customStatus2Enabled;
            return this;
        }

        public Builder setCustomStatus3(final boolean customStatus3Enabled) {
            this.customStatus3Enabled = customStatus3Enabled;
            return this;
        }

        public Builder setCustomerInfo(final CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
            return this;
        }

        public Builder setDoorsAjarStatus(final boolean doorsAjar) {
            this.doorsAjar = doorsAjar;
            return this;
        }

        /**
         * Bytes 0, 1 and 2 give STOPPED, CRANKING and RUNNING; every other byte, such as 0x07,
         * gives UNKNOWN.
         */
        public Builder setEngineStatus(final byte engineStatus) {
            this.engineStatus = EngineStatus.fromByte(engineStatus);
            return this;
        }

        public Builder setHoodAjar(final boolean hoodAjar) {
            this.hoodAjar = hoodAjar;
            return this;
        }

        public Builder setIgnitionStatus(final boolean ignitionOn) {
            this.ignitionOn = ignitionOn;
            return this;
        }

        public Builder setLockStatus(final boolean locked) {
            this.locked = locked;
            return this;
        }

        /**
         * Stores the ScanMode as given; a null mode is kept and later prints as "null".
         */
        public Builder setMode(final ScanMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setOemId(final byte oemId) {
            this.oemId = oemId;
            return this;
        }

        public Builder setResynchro(final short resynchro) {
            this.resynchro = resynchro;
            return this;
        }

        public Builder setTrunkAjarStatus(final boolean trunkOpened) {
            this.trunkOpened = trunkOpened;
            return this;
        }

        public Builder setTrunkLockStatus(final boolean trunkLocked) {
            this.trunkLocked = trunkLocked;
            return this;
        }

        public Builder setVersion(final byte version) {
            this.version = version;
            return this;
        }
    }

    /**
     * The protocol byte and the ordinal differ here: ANTENNA_1 has ordinal 0 but byte 0x01. Use
     * toByte and fromByte for protocol data; the Parcel methods use only the ordinal.
     */
    public enum AntennaId implements Parcelable {
        ANTENNA_1((byte) 0x01),
        ANTENNA_2((byte) 0x02);

        private byte value;

        AntennaId(final byte value) {
            this.value = value;
        }

        public static final Parcelable.Creator<AntennaId> CREATOR = new Parcelable.Creator<AntennaId>() {
            public AntennaId createFromParcel(Parcel in) {
                // Reads back the ordinal written by writeToParcel; a value outside the constant
                // range yields null instead of an exception.
                return AntennaId.fromOrdinal(in.readInt());
            }

            public AntennaId[] newArray(int size) {
                return new AntennaId[size];
            }
        };

        /**
         * Bounds-checks the index before indexing values(), so for example 2 or -1 returns null.
         */
        static AntennaId fromOrdinal(int value) {
            if (value >= 0 && value < AntennaId.values().length) {
                return AntennaId.values()[value];
            } else {
                return null;
            }
        }

        public static AntennaId fromByte(final byte value) {
            switch (value) {
                case 0x01:
                    return ANTENNA_1;
                case 0x02:
                    return ANTENNA_2;
                default:
                    return null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the ordinal rather than the protocol byte, so reordering or inserting
            // constants changes how existing parcels decode.
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Unlike AntennaId, each ordinal here equals the constant's protocol byte (CHANNEL_38 is
     * ordinal 1 and byte 0x01).
     */
    public enum ChannelId implements Parcelable {
        CHANNEL_37((byte) 0x00),
        CHANNEL_38((byte) 0x01),
        CHANNEL_39((byte) 0x02);

        private byte value;

        ChannelId(final byte value) {
            this.value = value;
        }

        public static final Parcelable.Creator<ChannelId> CREATOR = new Parcelable.Creator<ChannelId>() {
            public ChannelId createFromParcel(Parcel in) {
                return ChannelId.fromOrdinal(in.readInt());
            }

            public ChannelId[] newArray(int size) {
                return new ChannelId[size];
            }
        };

        /**
         * Same bounds rule as AntennaId.fromOrdinal: any ordinal from 0 to 2 maps to a constant,
         * anything else to null.
         */
        static ChannelId fromOrdinal(int value) {
            if (value >= 0 && value < ChannelId.values().length) {
                return ChannelId.values()[value];
            } else {
                return null;
            }
        }

        /**
         * Inverse of toByte for the three constants; any other byte returns null.
         */
        public static ChannelId fromByte(final byte value) {
            switch (value) {
                case 0x00:
                    return CHANNEL_37;
                case 0x01:
                    return CHANNEL_38;
                case 0x02:
                    return CHANNEL_39;
                default:
                    return null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * UNKNOWN stores (byte) 0xFF, which is -1 as a signed byte, and has ordinal 3.
     */
    public enum EngineStatus implements Parcelable {
        STOPPED((byte) 0),
        CRANKING((byte) 1),
        RUNNING((byte) 2),
        UNKNOWN((byte) 0xFF);

        private byte value;

        EngineStatus(final byte value) {
            this.value = value;
        }

        public static final Parcelable.Creator<EngineStatus> CREATOR = new Parcelable.Creator<EngineStatus>() {
            public EngineStatus createFromParcel(Parcel in) {
                return EngineStatus.fromOrdinal(in.readInt());
            }

            public EngineStatus[] newArray(int size) {
                return new EngineStatus[size];
            }
        };

        static EngineStatus fromOrdinal(int value) {
            if (value >= 0 && value < EngineStatus.values().length) {
                return EngineStatus.values()[value];
            } else {
                return null;
            }
        }

        /**
         * The default branch catches unknown bytes and -1 alike, so fromByte(x.toByte()) returns x
         * for all four constants.
         */
        public static EngineStatus fromByte(final byte value) {
            switch (value) {
                case 0x00:
                    return STOPPED;
                case 0x01:
                    return CRANKING;
                case 0x02:
                    return RUNNING;
                default:
                    return UNKNOWN;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Ordinal-based like the other enums, so UNKNOWN travels as 3, not as its byte -1.
            dest.writeInt(this.ordinal());
        }
    }

}
