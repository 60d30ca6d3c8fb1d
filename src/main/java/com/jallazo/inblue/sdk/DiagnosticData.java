/*
 * Carries one transceiver's diagnostic counters between components: a Builder fills the counters,
 * setCidpu adds the transceiver id afterwards, and Parcelable lets the object cross Android
 * component boundaries. writeToParcel and the Parcel constructor must list the fields in the same
 * order and types, because the parcel holds no field names. toString lists only the counters, not
 * the cidpu.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The diagnostic counters a vehicle transceiver sends (v2 packets seven and eight, v4 message
 * seven), with the cidpu of that transceiver. toString() is the raw dump uploaded to the platform.
 */
public class DiagnosticData implements Parcelable {

    /**
     * Required by Parcelable; Android unmarshals through this static field, which delegates to the
     * Parcel constructor.
     */
    public static final Creator<DiagnosticData> CREATOR = new Creator<DiagnosticData>() {
        @Override
        public DiagnosticData createFromParcel(Parcel in) {
            return new DiagnosticData(in);
        }

        @Override
        public DiagnosticData[] newArray(int size) {
            return new DiagnosticData[size];
        }
    };

    /**
     * Null until setCidpu; the Builder never sets it.
     */
    private String cidpu;
    private int numberTrxReset;
    private int numberCcReset;
    private int numberSuccessfulCommands;
    private int numberFailedCommands;
    private long tCount;
    private long dateLastSync;
    private int synchronizationState;
    private int swVersionCc;
    private int swVersionRl78;
    private long timeSinceReset;

    /**
     * Private, so outside code gets instances only through Builder or the parcel.
     */
    private DiagnosticData() {
    }

    protected DiagnosticData(Parcel in) {
        // The read order must match writeToParcel exactly: a string, four ints, two longs, three
        // ints, then one long. Reordering either side shifts every later field.
        cidpu = in.readString();
        numberTrxReset = in.readInt();
        numberCcReset = in.readInt();
        numberSuccessfulCommands = in.readInt();
        numberFailedCommands = in.readInt();
        tCount = in.readLong();
        dateLastSync = in.readLong();
        synchronizationState = in.readInt();
        swVersionCc = in.readInt();
        swVersionRl78 = in.readInt();
        timeSinceReset = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null cidpu is written and read back as null by writeString and readString.
        dest.writeString(cidpu);
        dest.writeInt(numberTrxReset);
        dest.writeInt(numberCcReset);
        dest.writeInt(numberSuccessfulCommands);
        dest.writeInt(numberFailedCommands);
        dest.writeLong(tCount);
        dest.writeLong(dateLastSync);
        dest.writeInt(synchronizationState);
        dest.writeInt(swVersionCc);
        dest.writeInt(swVersionRl78);
        dest.writeLong(timeSinceReset);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * @return the cidpu of the transceiver that sent the counters
     */
    public String getCidpu() {
        return cidpu;
    }

    /**
     * Set by the access layer from the connection the counters came on.
     */
    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    @Override
    public String toString() {
        // Lists the counters in declaration order without the cidpu; callers that need the cidpu
        // read getCidpu.
        return "trxResets=" + numberTrxReset + ", ccResets=" + numberCcReset + ", successfulCommands=" + numberSuccessfulCommands
                + ", failedCommands=" + numberFailedCommands + ", tCount=" + tCount + ", dateLastSync=" + dateLastSync
                + ", synchronizationState=" + synchronizationState + ", swVersionCc=" + swVersionCc + ", swVersionRl78=" + swVersionRl78
                + ", timeSinceReset=" + timeSinceReset;
    }

    public static class Builder {
        /**
         * Each builder has one instance, and build returns it without copying, so setters called
         * after build change the object already handed out.
         */
        private final DiagnosticData data = new DiagnosticData();

        public Builder setNumberTrxReset(int number) {
            data.numberTrxReset = number;
            return this;
        }

        public Builder setNumberCcReset(int number) {
            data.numberCcReset = number;
            return this;
        }

        public Builder setNumberSuccessfulCommands(int number) {
            data.numberSuccessfulCommands = number;
            return this;
        }

        public Builder setNumberFailedCommands(int number) {
            data.numberFailedCommands = number;
            return this;
        }

        public Builder setTCount(long tCount) {
            data.tCount = tCount;
            return this;
        }

        /**
         * @param date seconds since the epoch
         */
        public Builder setDateLastSync(long date) {
            data.dateLastSync = date;
            return this;
        }

        /**
         * The state code is stored as given; no values are checked.
         */
        public Builder setSynchronizationState(int state) {
            data.synchronizationState = state;
            return this;
        }

        public Builder setSwVersionCc(int version) {
            data.swVersionCc = version;
            return this;
        }

        public Builder setSwVersionRl78(int version) {
            data.swVersionRl78 = version;
            return this;
        }

        public Builder setTimeSinceReset(long time) {
            data.timeSinceReset = time;
            return this;
        }

        public DiagnosticData build() {
            return data;
        }
    }
}
