package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.ArrayList;

/**
 * The Vehicle definition for Inblue
 *
 */

public interface Vehicle extends Parcelable {

    /**
     * Get the CIDPU.
     *
     * @return CIDPU
     */
    String getCidpu();

    /**
     * Calibration States definition for InBlue
     *
     */
    enum CalibrationStatus {
        /**
         * Decoded by ordinal through get(), so the order of constants is part of the encoding.
         */
        NOT_DONE,
        DONE,
        IN_PROGRESS,
        NOT_POSSIBLE,
        UNKNOWN;


        /**
         * Get the CalibrationStatus from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero
         *                 </big>
         * @return the CalibrationStatus or <code>null</code> if not found
         */
        public static CalibrationStatus get(int position) {
            CalibrationStatus[] result = CalibrationStatus.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    /**
     * Return the calibration status for the vehicle.
     * {@link CalibrationStatus}
     *
     * @return The calibration status for the vehicle.
     */
    CalibrationStatus getCalibrationStatus();

    /**
     * Communication Status definition
     */
    enum CommunicationStatus {
        /**
         * Decoded by ordinal; inserting a constant shifts every value after it.
         */
        NOT_IN_RANGE,
        IN_RANGE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        UNAVAILABLE;

        /**
         * Get the CommunicationStatus from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero
         *                 </big>
         * @return the CommunicationStatus or <code>null</code> if not found
         */
        public static CommunicationStatus get(int position) {
            CommunicationStatus[] result = CommunicationStatus.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    /**
     * get the CommunicationStatus
     *
     * @return the CommunicationStatus
     */
    CommunicationStatus getCommunicationStatus();

    /**
     * Get the Protocol Version.
     *
     * @return the Protocol Version
     */
    String getCommunicationProtocolVersion();

    /**
     * get the DiagnosticData
     *
     * @return the DiagnosticData
     */
    DiagnosticData getDiagnosticData();

    /**
     * get the doors status: OPEN when any door is open
     *
     * @return the DoorsStatus
     */
    DoorsStatus getDoorsStatus();


    /**
     * Doors and Trunk Status Definition
     */
    enum DoorsStatus {
        /**
         * Decoded by ordinal; get(3) returns null.
         */
        OPEN,
        CLOSED,
        UNKNOWN;

        /**
         * Get the DoorsStatus from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero</big>
         * @return the DoorsStatus or <code>null</code> if not found
         */
        public static DoorsStatus get(int position) {
            DoorsStatus[] result = DoorsStatus.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    enum EngineStatus implements Parcelable {
        /**
         * Two codes exist: the byte value for the device protocol and the ordinal for parcels.
         * UNKNOWN is 0xFF but ordinal 3.
         */
        STOPPED((byte) 0x00),
        CRANKING((byte) 0x01),
        RUNNING((byte) 0x02),
        UNKNOWN((byte) 0xFF);

        public static final Creator<EngineStatus> CREATOR = new Creator<EngineStatus>() {
            public EngineStatus createFromParcel(Parcel source) {
                // Parcels carry the ordinal, so EngineStatus.get is used, not fromByte. An
                // out-of-range int yields null.
                return EngineStatus.get(source.readInt());
            }

            public EngineStatus[] newArray(int size) {
                return new EngineStatus[size];
            }
        };
        private byte value;

        EngineStatus(byte value) {
            this.value = value;
        }

        /**
         * Get the EngineStatus from byte value
         *
         * @param value the EngineStatus value
         * @return the EngineStatus, {@link #UNKNOWN} if not found
         */
        public static EngineStatus fromByte(byte value) {
            switch (value) {
                case 0x00:
                    return EngineStatus.STOPPED;
                case 0x01:
                    return EngineStatus.CRANKING;
                case 0x02:
                    return EngineStatus.RUNNING;
                default:
                    return EngineStatus.UNKNOWN;
            }
        }

        /**
         * Get the EngineStatus from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero
         *                 </big>
         * @return the EngineStatus or <code>null</code> if not found
         */
        public static EngineStatus get(int position) {
            EngineStatus[] result = EngineStatus.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            // Returns a signed byte, so UNKNOWN reads as -1 when widened to int.
            return this.value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Get the {@link EngineStatus} state
     *
     * @return the {@link EngineStatus} state
     */
    EngineStatus getEngineStatus();

    /**
     * Get the {@link LockStatus} front left door lock status
     *
     * @return the {@link LockStatus} front left door lock status
     */
    LockStatus getFrontLeftDoorLock();

    /**
     * Get the {@link DoorsStatus} front left door status
     *
     * @return the {@link DoorsStatus} front left door status
     */
    DoorsStatus getFrontLeftDoorStatus();

    /**
     * Get the {@link LockStatus} front right door lock status
     *
     * @return the {@link LockStatus} front right door lock status
     */
    LockStatus getFrontRightDoorLock();

    /**
     * Get the {@link DoorsStatus} front right door status
     *
     * @return the {@link DoorsStatus} front right door status
     */
    DoorsStatus getFrontRightDoorStatus();

    /**
     * Ignition state definition
     */
    enum IgnitionState {
        /**
         * Decoded by ordinal; get() returns null when out of range.
         */
        IGN_ON,
        IGN_OFF,
        UNKNOWN;

        /**
         * Get the IgnitionState from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero</big>
         * @return the IgnitionState or <code>null</code> if not found
         */
        public static IgnitionState get(int position) {
            IgnitionState[] result = IgnitionState.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    /**
     * Get the {@link IgnitionState}
     *
     * @return the {@link IgnitionState}
     */
    IgnitionState getIgnitionState();

    /**
     * Get the {@link InsyncData}
     *
     * @return the {@link InsyncData}
     */
    InsyncData getInsyncData();

    /**
     * Get the {@link CommandInfo} last command information
     *
     * @return the {@link CommandInfo} last command information
     */
    CommandInfo getLastCommandInfo();

    /**
     * Lock Status definition
     */
    enum LockStatus {
        /**
         * Decoded by ordinal; reordering changes the meaning of stored positions.
         */
        LOCKED,
        UNLOCKED,
        UNKNOWN;

        /**
         * Get the LockStatus from Ordinal position
         *
         * @param position the position of the element in the enum, starting at <big>zero</big>
         * @return the LockStatus or <code>null</code> if not found
         */
        public static LockStatus get(int position) {
            LockStatus[] result = LockStatus.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    /**
     * get the LockStatus
     *
     * @return the LockStatus
     */
    LockStatus getLockStatus();

    /**
     * Get the current mode of operation of the vehicle.
     *
     * @return The current mode of operation of the vehicle.
     */
    String getMode();

    /**
     * Pairing state definition
     */
    enum PairState {
        /**
         * Decoded by ordinal; PAIRED is 0.
         */
        PAIRED,
        NOT_PAIRED,
        UNKNOWN;

        /**
         * Returns null for a position outside 0 to 2.
         */
        public static PairState get(int position) {
            PairState[] result = PairState.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    /**
     * get the PairState
     *
     * @return the PairState
     */
    PairState getPairState();

    InBlueLibError getPreAuthenticatedErrorStatus();

    /**
     * Get the {@link LockStatus} rear left door lock status
     *
     * @return the {@link LockStatus} rear left door lock status
     */
    LockStatus getRearLeftDoorLock();

    /**
     * Get the {@link DoorsStatus} rear left door status
     *
     * @return the {@link DoorsStatus} rear left door status
     */
    DoorsStatus getRearLeftDoorStatus();

    /**
     * Get the {@link LockStatus} rear right door lock status
     *
     * @return the {@link LockStatus} rear right door lock status
     */
    LockStatus getRearRightDoorLock();

    /**
     * Get the {@link DoorsStatus} rear right door status
     *
     * @return the {@link DoorsStatus} rear right door status
     */
    DoorsStatus getRearRightDoorStatus();

    /**
     * Get the rssi of antenna 1.
     *
     * @return The rssi of antenna 1.
     */
    @Deprecated
    float getRssiAntennaOne();

    /**
     * Get the rssi of antenna 2.
     *
     * @return The rssi of antenna 2.
     */
    @Deprecated
    float getRssiAntennaTwo();

    /**
     * Get the list of paired smartphones.
     *
     * @return The list of the paired smartphones.
     */
    ArrayList<byte[]> getSpPairedList();

    /**
     * Get the {@link DoorsStatus} trunk door status
     *
     * @return the {@link DoorsStatus} trunk door status
     */
    DoorsStatus getTrunkAjarStatus();

    /**
     * Get the {@link LockStatus} trunk door lock status
     *
     * @return the {@link LockStatus} trunk door lock status
     */
    LockStatus getTrunkLockStatus();


    /**
     * Decoded by ordinal through get(), so the sequence of constants is part of the encoding.
     */
    enum TrxSynchronizationState {
        NOT_SYNCHRONIZING,
        TRX_ASK_FOR_SYNCHRONIZATION,
        REQUESTING_TA_FIFO_FOR_UPDATE,
        WAIT_FOR_TA_FIFO_ANSWER,
        TA_FIFO_UPDATE_DONE,
        TA_FIFO_UPDATE_FAILED,
        REQUESTING_TRX_FOR_SYNC_DATA,
        WAIT_FOR_SYNC_DATA_FROM_TRX,
        SENDING_TRX_SYNC_DATA_TO_SERVER,
        WAIT_FOR_SERVER_ANSWER,
        TIME_INFO_RECEIVED,
        READY_TO_SEND_TIME_INFO_TO_TRX,
        SENDING_TIME_INFO_TO_TRX,
        WAIT_FOR_ACK_FROM_TRX,
        SYNCHRONIZATION_DONE,
        SYNCHRONIZATION_ERROR,
        SYNCHRONIZATION_INFO;

        /**
         * get the element from TrxSynchronizationState from position or null if position is out of range
         *
         * @param position the position
         * @return the TrxSynchronizationState or null if element not found
         */
        public static TrxSynchronizationState get(int position) {
            TrxSynchronizationState[] result = TrxSynchronizationState.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }

    InBlueLib.IBException getTrxLastSynchronizationError();

    TrxSynchronizationState getTrxSynchronizationState();

    /**
     * get the TrxInfo
     *
     * @return the TrxInfo
     */
    TrxInfo getTrxInfo();

    /**
     * To get the current virtual key
     *
     * @return a virtual key
     */
    VirtualKey getVirtualKey();

    /**
     * Whether the vehicle is around.
     *
     * @return true or false
     */
    boolean isAround();

    /**
     * Get the custom status 1.
     *
     * @return true or false.
     */
    boolean isCustomStatus1Enabled();

    /**
     * Get the custom status 2.
     *
     * @return true or false.
     */
    boolean isCustomStatus2Enabled();

    /**
     * Get the custom status 3.
     *
     * @return true or false.
     */
    boolean isCustomStatus3Enabled();

    /**
     * get the hood status as a {@link DoorsStatus}
     *
     * @return the hood status
     */
    DoorsStatus isHoodOpened();

    /**
     * Is Key Fixed to vehicle.
     *
     * @return true if the key is fixed to the vehicle, false otherwise
     */
    boolean isKeyFixed();

    /**
     * Whether the key is on start position.
     *
     * @return true if key is on start position or not
     */
    boolean isOnStartPosition();

    /**
     * Whether the pin code is requested.
     *
     * @return true if the pin code is requested, false otherwise.
     */
    boolean isPinCodeRequested();

    /**
     * Get the welcome done status
     *
     * @return true if welcome is done or false if not
     */
    boolean isWelcomeDone();

    /**
     * Contains command information :
     * - if a response has been received
     * - from command sent to the response received
     *
     */
    class CommandInfo implements Parcelable {
        /**
         * Rebuilds the object through the Parcel constructor, which must read fields in the order
         * writeToParcel writes them.
         */
        public static final Creator<CommandInfo> CREATOR = new Creator<CommandInfo>() {
            @Override
            public CommandInfo createFromParcel(Parcel source) {
                return new CommandInfo(source);
            }

            @Override
            public CommandInfo[] newArray(int size) {
                return new CommandInfo[size];
            }
        };
        private boolean responded;
        private float responseTime;
        private long timestampEnd;
        private long timestampStart;

        /**
         * Required for parcelable. Use {@linkplain CommandInfo#CommandInfo(boolean, float, long, long)} instead
         */
        protected CommandInfo(Parcel in) {
            // A boolean is written as int 1 or 0, and any non-zero value reads back as true.
            this.responded = in.readInt() != 0;
            this.responseTime = in.readFloat();
            // The start timestamp comes before the end one, both here and in writeToParcel.
            // Swapping either side without the other would exchange the two values.
            this.timestampStart = in.readLong();
            this.timestampEnd = in.readLong();
        }

        /**
         * @param responded   indicates if a response has been received
         * @param responseTime the time taken to respond
         * @param start       the moment when the command was sent
         * @param end         the moment when the response was received
         */
        public CommandInfo(boolean responded, float responseTime, long start, long end) {
            this.responded = responded;
            this.responseTime = responseTime;
            this.timestampStart = start;
            this.timestampEnd = end;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }

            final CommandInfo bean = (CommandInfo) obj;
            // The float is compared with ==, so NaN response times never compare equal, while 0.0
            // and -0.0 do.
            return this.responded == bean.isResponded()
                    && this.responseTime == bean.getResponseTime()
                    && this.timestampStart == bean.getTimestampStart()
                    && this.timestampEnd == bean.getTimestampEnd();
        }

        /**
         * get the time taken to respond
         *
         * @return the time taken to respond
         */
        public float getResponseTime() {
            return this.responseTime;
        }

        /**
         * get the moment when the response was received
         *
         * @return timestamp
         */
        public long getTimestampEnd() {
            return this.timestampEnd;
        }

        /**
         * get the moment when the command was sent
         *
         * @return timestamp
         */
        public long getTimestampStart() {
            return this.timestampStart;
        }

        /**
         * get if a response has been received
         *
         * @return a boolean value true if a response has been received else false
         */
        public boolean isResponded() {
            return this.responded;
        }

        @Override
        public String toString() {
            StringBuilder stringBody = new StringBuilder();
            stringBody.append("responded= ").append(this.responded);
            stringBody.append(", responseTime= ").append(this.responseTime);
            stringBody.append(", start= ").append(this.timestampStart);
            stringBody.append(", end= ").append(this.timestampEnd);

            return stringBody.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.responded ? 1 : 0);
            dest.writeFloat(this.responseTime);
            dest.writeLong(this.timestampStart);
            dest.writeLong(this.timestampEnd);
        }
    }

    enum InBlueLibVehicleModel {
        /**
         * Decoded by ordinal through get(); NL_3A is 0.
         */
        NL_3A, NL_3B, NL_5;

        public static InBlueLibVehicleModel get(int position) {
            InBlueLibVehicleModel[] result = InBlueLibVehicleModel.values();
            if (position >= 0 && position < result.length) {
                return result[position];
            }
            return null;
        }
    }
}
