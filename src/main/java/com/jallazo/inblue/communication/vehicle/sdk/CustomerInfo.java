package com.jallazo.inblue.communication.vehicle.sdk;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Contains information about the specific customer of the received TRX
 * The information in this class is not common for all customers!
 * (Since it's related to communication with customer specific applications in device).
 */
public class CustomerInfo {
    /**
     * Each customer-specific block is optional: a field stays null until its setter is called, and
     * every getter returns that null unchanged.
     */
    private DaimlerInfo daimlerInfo;
    private MIBInfo mibInfo;
    private GeelyInfo geelyInfo;

    /**
     * @return Contains information about the specific customer of the received TRX.
     * The information inside DaimlerInfo is not common for all customers!
     * (Since it's related to communication with customer specific applications in device).
     */
    public DaimlerInfo getDaimlerInfo() {
        return this.daimlerInfo;
    }

    /**
     * @return Contains information about the specific customer of the received TRX.
     * The information inside GeelyInfo is not common for all customers!
     * (Since it's related to communication with customer specific applications in device).
     */
    public GeelyInfo getGeelyInfo() {
        return this.geelyInfo;
    }

    /**
     * @return Contains information about the specific customer (MIB) of the received TRX.
     * The information inside MIBInfo is not common for all customers!
     * (Since it's related to communication with customer specific applications in device).
     */
    public MIBInfo getMIBInfo() {
        return this.mibInfo;
    }

    /**
     * Sets info containing info relevant for the specific customer of an adv
     * The information is not common for all customers!
     * @param daimlerInfo customer specific info
     */
    public void setDaimlerInfo(DaimlerInfo daimlerInfo) {
        this.daimlerInfo = daimlerInfo;
    }

    /**
     * Sets info containing info relevant for the specific customer of an adv
     * The information is not common for all customers!
     * @param geelyInfo customer specific info
     */
    public void setGeelyInfo(GeelyInfo geelyInfo) {
        this.geelyInfo = geelyInfo;
    }

    /**
     * Sets info containing info relevant for the MIB customer of an adv
     * The information is not common for all customers!
     * @param mibInfo customer specific info
     */
    public void setMIBInfo(MIBInfo mibInfo) {
        this.mibInfo = mibInfo;
    }

    /**
     * Printing a block that was never set shows "null", because string concatenation accepts null
     * references.
     */
    @Override
    public String toString() {
        return "Daimler info: " + daimlerInfo + ", MIB info: " + mibInfo + ", Geely info: " + geelyInfo;
    }

    /**
     * The array is stored and returned by reference, so a caller that changes it afterwards also
     * changes what this object holds.
     */
    public static class DaimlerInfo {
        private byte[] rndPairingArray;

        public DaimlerInfo(byte[] rndPairingArray) {
            this.rndPairingArray = rndPairingArray;
        }

        /**
         * @return Random pairing array
         */
        public byte[] getRndPairingArray() {
            return this.rndPairingArray;
        }

        @Override
        public String toString() {
            // The pairing array is written out as hex, so this string exposes its full contents.
            return "Rnd pairing array: " + Utils.getHexString(rndPairingArray);
        }
    }

    public static class MIBInfo {
        private boolean isKeyFixed;

        public MIBInfo(boolean isKeyFixed) {
            this.isKeyFixed = isKeyFixed;
        }

        /**
         * @return true if key is fixed
         */
        public boolean isKeyFixed() {
            return this.isKeyFixed;
        }

        @Override
        public String toString() {
            return "Is key fixed: " + isKeyFixed;
        }
    }

    /**
     * The eight door flags are fixed at construction. Only the ACC status can be changed later,
     * through setAccStatus.
     */
    public static class GeelyInfo {

        private boolean frontLeftDoorOpened;

        private boolean frontRightDoorOpened;

        private boolean rearLeftDoorOpened;

        private boolean rearRightDoorOpened;

        private boolean frontLeftDoorLocked;

        private boolean frontRightDoorLocked;

        private boolean rearLeftDoorLocked;

        private boolean rearRightDoorLocked;

        /**
         * This field is not a constructor parameter, so isAccOn returns false until setAccStatus
         * is called.
         */
        private boolean accStatus;

        public GeelyInfo(boolean frontLeftDoorOpened, boolean frontRightDoorOpened, boolean rearLeftDoorOpened,
                         boolean rearRightDoorOpened, boolean frontLeftDoorLocked, boolean frontRightDoorLocked,
                         boolean rearLeftDoorLocked, boolean rearRightDoorLocked) {
            this.frontLeftDoorOpened = frontLeftDoorOpened;
            this.frontRightDoorOpened = frontRightDoorOpened;
            this.rearLeftDoorOpened = rearLeftDoorOpened;
            this.rearRightDoorOpened = rearRightDoorOpened;
            this.frontLeftDoorLocked = frontLeftDoorLocked;
            this.frontRightDoorLocked = frontRightDoorLocked;
            this.rearLeftDoorLocked = rearLeftDoorLocked;
            this.rearRightDoorLocked = rearRightDoorLocked;
        }

        /**
         * @return true if ACC is on
         */
        public boolean isAccOn() {
            return this.accStatus;
        }

        /**
         * @return true if front left door is locked
         */
        public boolean isFrontLeftDoorLocked() {
            return this.frontLeftDoorLocked;
        }

        /**
         * @return true if front left door is opened
         */
        public boolean isFrontLeftDoorOpened() {
            return this.frontLeftDoorOpened;
        }

        /**
         * @return true if front right door is locked
         */
        public boolean isFrontRightDoorLocked() {
            return this.frontRightDoorLocked;
        }

        /**
         * @return true if front right door is opened
         */
        public boolean isFrontRightDoorOpened() {
            return this.frontRightDoorOpened;
        }

        /**
         * @return true if rear left door is locked
         */
        public boolean isRearLeftDoorLocked() {
            return this.rearLeftDoorLocked;
        }

        /**
         * @return true if rear left door is opened
         */
        public boolean isRearLeftDoorOpened() {
            return this.rearLeftDoorOpened;
        }

        /**
         * @return true if rear right door is locked
         */
        public boolean isRearRightDoorLocked() {
            return this.rearRightDoorLocked;
        }

        /**
         * @return true if rear right door is opened
         */
        public boolean isRearRightDoorOpened() {
            return this.rearRightDoorOpened;
        }

        /**
         * This is the only mutator on GeelyInfo. It exists because ACC status is not passed to the
         * constructor.
         */
        public void setAccStatus(boolean accStatus) {
            this.accStatus = accStatus;
        }

        @Override
        public String toString() {
            return "Front left door opened: " + frontLeftDoorOpened + ", Front right door opened: " + frontRightDoorOpened +
                    ", Rear left door opened: " + rearLeftDoorOpened + ", Rear right door opened: " + rearRightDoorOpened +
                    ", Front left door locked: " + frontLeftDoorLocked + ", Front right door locked: " + frontRightDoorLocked +
                    ", Rear left door locked: " + rearLeftDoorLocked + ", Rear right door locked: " + rearRightDoorLocked +
                    ", Acc Status: " + accStatus;
        }
    }
}
