/*
 * Represents the set of modes a vehicle advertises as six boolean flags, decoded by one of three
 * builders chosen by protocol variant. BuilderProtocolV1 takes an AdvertisingModeV1 and sets
 * exactly one flag; BuilderProtocolV2 and BuilderProtocolV3 read flags from bits of a single byte.
 * Each builder passes itself to its own private constructor, which copies only the flags that
 * variant knows, leaving the rest false. equals, hashCode and toString read the resulting flags.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

public class ScanMode {
    /**
     * Byte values behind the AdvertisingModeV1 constants; BIT_1 and BIT_2 are the masks
     * BuilderProtocolV2 shifts to reach the higher bits.
     */
    private static final int REMOTE_ENTRY_MODE = 0;
    private static final int PASSIVE_ENTRY_MODE = 0x01;
    private static final int PASSIVE_START_MODE = 0x02;
    private static final int PARK_AVAILABLE_MODE = 0x03;
    private static final int SYNC_TCOUNT_MODE = 0x04;
    private static final int MODE_5 = 0x05;
    private static final int BIT_1 = 0x0001;
    private static final int BIT_2 = 0x0002;

    private boolean rke = false;
    private boolean passiveEntry = false;
    private boolean passiveStart = false;
    private boolean parkAvailable = false;
    private boolean tCountSyncAsked = false;
    private boolean pairing = false;

    /**
     * Leaves pairing false, since the V1 builder has no pairing field.
     */
    private ScanMode(final BuilderProtocolV1 builder) {
        this.parkAvailable = builder.parkAvailable;
        this.rke = builder.rke;
        this.passiveEntry = builder.passiveEntry;
        this.passiveStart = builder.passiveStart;
        this.tCountSyncAsked = builder.tCountSyncAsked;
    }

    private ScanMode(final BuilderProtocolV2 builder) {
        this.parkAvailable = builder.parkAvailable;
        this.rke = builder.rke;
        this.passiveEntry = builder.passiveEntry;
        this.passiveStart = builder.passiveStart;
        this.tCountSyncAsked = builder.tCountSyncAsked;
        this.pairing = builder.pairing;
    }

    /**
     * Copies only three flags; passiveEntry, passiveStart and parkAvailable stay false for V3
     * modes.
     */
    private ScanMode(final BuilderProtocolV3 builder) {
        this.rke = builder.rke;
        this.pairing = builder.pairing;
        this.tCountSyncAsked = builder.tCountSyncAsked;
    }

    /**
     * Compares rke, passiveEntry, passiveStart, tCountSyncAsked and parkAvailable; the pairing
     * flag is not part of the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScanMode that = (ScanMode) o;

        if (rke != that.rke) {
            return false;
        }
        if (passiveEntry != that.passiveEntry) {
            return false;
        }
        if (passiveStart != that.passiveStart) {
            return false;
        }
        if (tCountSyncAsked != that.tCountSyncAsked) {
            return false;
        }
        return parkAvailable == that.parkAvailable;

    }

    /**
     * Combines the same five flags that equals compares, so objects equal under equals get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = (rke ? 1 : 0);
        result = 31 * result + (passiveEntry ? 1 : 0);
        result = 31 * result + (passiveStart ? 1 : 0);
        result = 31 * result + (parkAvailable ? 1 : 0);
        result = 31 * result + (tCountSyncAsked ? 1 : 0);
        return result;
    }

    public boolean isPairing() {
        return pairing;
    }

    public boolean isParkAvailable() {
        return parkAvailable;
    }

    public boolean isPassiveEntry() {
        return passiveEntry;
    }

    public boolean isPassiveStart() {
        return passiveStart;
    }

    public boolean isRKE() {
        return rke;
    }

    public boolean isTCountSyncAsked() {
        return tCountSyncAsked;
    }

    @Override
    public String toString() {
        // Joins a token for each set flag in a fixed order, each with a leading space: rke plus
        // pairing gives " RKE PAIR", and no flags gives "UNKNOWN".
        String mode = isRKE() ? " RKE" : "";
        mode += isPassiveStart() ? " PS" : "";
        mode += isPassiveEntry() ? " PE" : "";
        mode += isParkAvailable() ? " PARK" : "";
        mode += isTCountSyncAsked() ? " SYNC" : "";
        mode += isPairing() ? " PAIR" : "";
        return mode.equals("") ? "UNKNOWN" : mode;
    }

    public static final class BuilderProtocolV1 {

        private boolean rke;
        private boolean passiveEntry;
        private boolean passiveStart;
        private boolean parkAvailable;
        private boolean tCountSyncAsked;

        /**
         * Each branch assigns all five fields, so a reused builder keeps nothing from an earlier
         * call. A null argument throws NullPointerException at the switch.
         */
        public ScanMode build(final AdvertisingModeV1 scanMode) {

            switch (scanMode) {
                case PASSIVE_ENTRY:
                    passiveEntry = true;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case PASSIVE_START:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = true;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case PARK_AVAILABLE:
                    passiveEntry = false;
                    parkAvailable = true;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case SYNC_TCOUNT:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = true;
                    break;
                // REMOTE_ENTRY shares the default branch, so it yields rke alone.
                case REMOTE_ENTRY:
                default:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = true;
                    tCountSyncAsked = false;
            }
            return new ScanMode(this);
        }
    }

    public static final class BuilderProtocolV2 {

        private boolean rke;
        private boolean passiveEntry;
        private boolean passiveStart;
        private boolean parkAvailable;
        private boolean tCountSyncAsked;
        private boolean pairing;

        /**
         * Bit layout: 0x01 rke, 0x02 passiveEntry, 0x04 passiveStart, 0x08 parkAvailable, 0x10
         * tCountSyncAsked, 0x20 pairing. For example, data 0x05 sets rke and passiveStart.
         */
        public ScanMode build(final byte data) {
            this.rke = (data & BIT_1) != 0;
            // Shift binds tighter than &, so the mask is BIT_2 << 1 = 0x04, not (data & BIT_2) <<
            // 1.
            this.passiveStart = (data & BIT_2 << 1) != 0;
            this.passiveEntry = (data & BIT_2) != 0;
            this.parkAvailable = (data & BIT_2 << 2) != 0;
            this.tCountSyncAsked = (data & BIT_2 << 3) != 0;
            this.pairing = (data & BIT_2 << 4) != 0;
            return new ScanMode(this);
        }
    }

    public static final class BuilderProtocolV3 {
        private boolean rke;
        private boolean pairing;
        private boolean tCountSyncAsked;

        /**
         * Reads only the low three bits: 0x01 rke, 0x02 pairing, 0x04 tCountSyncAsked, so data
         * 0x06 yields pairing and sync.
         */
        public ScanMode build(final byte data) {
            this.rke = (data & 0x01) != 0;
            this.pairing = (data & 0x02) != 0;
            this.tCountSyncAsked = (data & 0x04) != 0;
            return new ScanMode(this);
        }
    }

    public enum AdvertisingModeV1 {
        REMOTE_ENTRY((byte) REMOTE_ENTRY_MODE),
        PASSIVE_ENTRY((byte) PASSIVE_ENTRY_MODE),
        PASSIVE_START((byte) PASSIVE_START_MODE),
        PARK_AVAILABLE((byte) PARK_AVAILABLE_MODE),
        SYNC_TCOUNT((byte) SYNC_TCOUNT_MODE);

        private final byte value;

        AdvertisingModeV1(byte value) {
            this.value = value;
        }

        /**
         * Checks whether an int matches a constant's byte value: contains(3) is true for
         * PARK_AVAILABLE, while contains(5) is false.
         */
        public static boolean contains(int modeValue) {

            for (AdvertisingModeV1 m : AdvertisingModeV1.values()) {
                if (m.getValue() == modeValue) {
                    return true;
                }
            }
            return false;
        }

        public byte getValue() {
            return value;
        }
    }
}
