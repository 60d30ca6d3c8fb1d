/*
 * Copies every getter of an InternalVehicle into one Object array, then answers each Vehicle
 * getter by casting a fixed slot of that array back to its type. Equality, hashing and parceling
 * all work on that same array. So the constructor's order, the getters' indices and the parcel
 * layout must stay in step: a new property is appended to the constructor list and read by a
 * getter at the next index.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the application sees of a vehicle: the values of an InternalVehicle's getters, taken once
 * when the view is built, so that a view never changes after it has been handed out. Two views are
 * equal when all their values are.
 */
public class VehicleView implements Vehicle {

    /**
     * Reads back the array that writeToParcel wrote with writeArray. This class's loader lets
     * Parcelable and custom values be rebuilt, and the view is wrapped without any
     * InternalVehicle.
     */
    public static final Creator<VehicleView> CREATOR = new Creator<VehicleView>() {
        @Override
        public VehicleView createFromParcel(Parcel in) {
            return new VehicleView(in.readArray(VehicleView.class.getClassLoader()));
        }

        @Override
        public VehicleView[] newArray(int size) {
            return new VehicleView[size];
        }
    };

    /**
     * The getters' values, in the order of the getters below.
     */
    private final Object[] values;

    /**
     * Forty values, indices 0 to 39. The float and boolean results are autoboxed into Float and
     * Boolean, which the getters unbox again.
     */
    public VehicleView(InternalVehicle v) {
        this(new Object[]{v.getCidpu(), v.getCalibrationStatus(), v.getCommunicationStatus(), v.getCommunicationProtocolVersion(),
                v.getDiagnosticData(), v.getDoorsStatus(), v.getEngineStatus(), v.getFrontLeftDoorLock(),
                v.getFrontLeftDoorStatus(), v.getFrontRightDoorLock(), v.getFrontRightDoorStatus(), v.getIgnitionState(),
                v.getInsyncData(), v.getLastCommandInfo(), v.getLockStatus(), v.getMode(),
                v.getPairState(), v.getPreAuthenticatedErrorStatus(), v.getRearLeftDoorLock(), v.getRearLeftDoorStatus(),
                v.getRearRightDoorLock(), v.getRearRightDoorStatus(), v.getRssiAntennaOne(), v.getRssiAntennaTwo(),
                v.getSpPairedList(), v.getTrunkAjarStatus(), v.getTrunkLockStatus(), v.getTrxLastSynchronizationError(),
                v.getTrxSynchronizationState(), v.getTrxInfo(), v.getVirtualKey(), v.isAround(),
                v.isCustomStatus1Enabled(), v.isCustomStatus2Enabled(), v.isCustomStatus3Enabled(), v.isHoodOpened(),
                v.isKeyFixed(), v.isOnStartPosition(), v.isPinCodeRequested(), v.isWelcomeDone()});
    }

    /**
     * Keeps the array as given, not a copy; both callers pass a freshly built array.
     */
    private VehicleView(Object[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object o) {
        // Compares slot by slot with each value's own equals. Strings, boxed numbers, booleans and
        // enums compare by content, while values without their own equals, such as TrxInfo,
        // compare by identity.
        return o instanceof VehicleView && Arrays.equals(values, ((VehicleView) o).values);
    }

    @Override
    public int hashCode() {
        // Uses the same slots as equals, so equal views hash alike.
        return Arrays.hashCode(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings, numbers, enums, the paired list and the Parcelable values all go through
     * Parcel.writeValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the slots in index order, which is the order createFromParcel reads them back.
        dest.writeArray(values);
    }

    @Override
    public String getCidpu() {
        // Slot 0, the first value taken by the constructor.
        return (String) values[0];
    }

    @Override
    public CalibrationStatus getCalibrationStatus() {
        return (CalibrationStatus) values[1];
    }

    @Override
    public CommunicationStatus getCommunicationStatus() {
        return (CommunicationStatus) values[2];
    }

    @Override
    public String getCommunicationProtocolVersion() {
        return (String) values[3];
    }

    @Override
    public DiagnosticData getDiagnosticData() {
        return (DiagnosticData) values[4];
    }

    @Override
    public DoorsStatus getDoorsStatus() {
        return (DoorsStatus) values[5];
    }

    @Override
    public EngineStatus getEngineStatus() {
        return (EngineStatus) values[6];
    }

    @Override
    public LockStatus getFrontLeftDoorLock() {
        return (LockStatus) values[7];
    }

    @Override
    public DoorsStatus getFrontLeftDoorStatus() {
        return (DoorsStatus) values[8];
    }

    @Override
    public LockStatus getFrontRightDoorLock() {
        return (LockStatus) values[9];
    }

    @Override
    public DoorsStatus getFrontRightDoorStatus() {
        return (DoorsStatus) values[10];
    }

    @Override
    public IgnitionState getIgnitionState() {
        return (IgnitionState) values[11];
    }

    @Override
    public InsyncData getInsyncData() {
        return (InsyncData) values[12];
    }

    @Override
    public CommandInfo getLastCommandInfo() {
        return (CommandInfo) values[13];
    }

    @Override
    public LockStatus getLockStatus() {
        return (LockStatus) values[14];
    }

    @Override
    public String getMode() {
        return (String) values[15];
    }

    @Override
    public PairState getPairState() {
        return (PairState) values[16];
    }

    @Override
    public InBlueLibError getPreAuthenticatedErrorStatus() {
        return (InBlueLibError) values[17];
    }

    @Override
    public LockStatus getRearLeftDoorLock() {
        return (LockStatus) values[18];
    }

    @Override
    public DoorsStatus getRearLeftDoorStatus() {
        return (DoorsStatus) values[19];
    }

    @Override
    public LockStatus getRearRightDoorLock() {
        return (LockStatus) values[20];
    }

    @Override
    public DoorsStatus getRearRightDoorStatus() {
        return (DoorsStatus) values[21];
    }

    @Override
    public float getRssiAntennaOne() {
        // Unboxes slot 22, which always holds a Float because the constructor boxed a float result
        // there.
        return (Float) values[22];
    }

    @Override
    public float getRssiAntennaTwo() {
        return (Float) values[23];
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<byte[]> getSpPairedList() {
        // The cast is unchecked because the array erases the element type. The view keeps the list
        // reference it was given, without copying it.
        return (ArrayList<byte[]>) values[24];
    }

    @Override
    public DoorsStatus getTrunkAjarStatus() {
        return (DoorsStatus) values[25];
    }

    @Override
    public LockStatus getTrunkLockStatus() {
        return (LockStatus) values[26];
    }

    @Override
    public InBlueLib.IBException getTrxLastSynchronizationError() {
        return (InBlueLib.IBException) values[27];
    }

    @Override
    public TrxSynchronizationState getTrxSynchronizationState() {
        return (TrxSynchronizationState) values[28];
    }

    @Override
    public TrxInfo getTrxInfo() {
        // Slot 29 holds the TrxInfo instance taken at construction; its words are copied on each
        // read.
        return (TrxInfo) values[29];
    }

    @Override
    public VirtualKey getVirtualKey() {
        return (VirtualKey) values[30];
    }

    @Override
    public boolean isAround() {
        // Slots 31 to 34 and 36 to 39 hold autoboxed primitives, so unboxing them never meets
        // null.
        return (Boolean) values[31];
    }

    @Override
    public boolean isCustomStatus1Enabled() {
        return (Boolean) values[32];
    }

    @Override
    public boolean isCustomStatus2Enabled() {
        return (Boolean) values[33];
    }

    @Override
    public boolean isCustomStatus3Enabled() {
        return (Boolean) values[34];
    }

    @Override
    public DoorsStatus isHoodOpened() {
        // Despite the "is" prefix, this returns the DoorsStatus in slot 35, not a boolean.
        return (DoorsStatus) values[35];
    }

    @Override
    public boolean isKeyFixed() {
        return (Boolean) values[36];
    }

    @Override
    public boolean isOnStartPosition() {
        return (Boolean) values[37];
    }

    @Override
    public boolean isPinCodeRequested() {
        return (Boolean) values[38];
    }

    @Override
    public boolean isWelcomeDone() {
        // Slot 39, the last slot; a new property would take index 40.
        return (Boolean) values[39];
    }
}
