/*
 * Represents one virtual key's metadata (a Cidpu, three dates and a permission byte), built from
 * raw bytes or restored from an Android Parcel. Dates arrive as 4-byte big-endian second counts
 * and become Date objects, and permissions are tested bit by bit against the five flag constants.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.VirtualKey;

import java.lang.reflect.Array;
import java.util.Date;

//VirtualKey de la sdk
public class KeyMetaData implements Parcelable, VirtualKey {

    /**
     * The flags use the top five bits; a permission byte of 0xA0 grants start and driver-door
     * unlock only.
     */
    public static final byte START_FLAG = (byte) 0b10000000;
    public static final byte UNLOCK_TRUNK_FLAG = (byte) 0b01000000;
    public static final byte UNLOCK_DRIVER_DOOR_FLAG = (byte) 0b00100000;
    public static final byte UNLOCK_OTHER_DOORS_FLAG = (byte) 0b00010000;
    public static final byte REMOTE_DIAGNOSTIC_FLAG = (byte) 0b00001000;


    public static final Parcelable.Creator<KeyMetaData> CREATOR = new Parcelable.Creator<KeyMetaData>() {
        @Override
        public KeyMetaData createFromParcel(Parcel in) {
            return new KeyMetaData(in);
        }

        @Override
        public KeyMetaData[] newArray(int size) {
            return new KeyMetaData[size];
        }
    };

    private Cidpu cidpu;
    private Date tsr;
    private Date startDate;
    private Date endDate;
    private Byte permissions;

    protected KeyMetaData(Parcel in) {
        // Reads in the order writeToParcel writes: hex Cidpu, tsr, start date, end date,
        // permissions; fromHex rejects any value that is not 32 bytes.
        cidpu = Cidpu.fromHex(in.readString());
        tsr = (Date) in.readSerializable();
        startDate = (Date) in.readSerializable();
        endDate = (Date) in.readSerializable();
        permissions = (Byte) in.readSerializable();
    }

    public KeyMetaData(byte[] cidpu, byte[] tsr, byte[] startDate, byte[] endDate, byte permissions) {
        // The package constructor pads or truncates to 32 bytes instead of rejecting other
        // lengths.
        this.cidpu = new Cidpu(cidpu);
        this.tsr = toDate(tsr);
        this.startDate = toDate(startDate);
        this.endDate = toDate(endDate);
        this.permissions = permissions;
    }

    private Date toDate(byte[] b) {
        // Array.getInt widens each byte with sign extension, so the 0xFF mask restores its
        // unsigned value; bytes 00 00 01 00 give 256 seconds, and fewer than four bytes throw
        // ArrayIndexOutOfBoundsException.
        long flatDate = ((Array.getInt(b, 0) & 0xFFL) << 24) + ((Array.getInt(b, 1) & 0xFFL) << 16) + ((Array.getInt(b, 2) & 0xFFL) << 8) + ((Array.getInt(b, 3) & 0xFFL));
        // Converts seconds to milliseconds, so 256 becomes 256000 ms after the epoch.
        flatDate = flatDate * 1000;
        Date date = new Date(flatDate);
        return date;
    }

    public Byte getPermissions() {
        return permissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getCidpu() {
        return cidpu.toString();
    }

    @Override
    public Date getEndDate() {
        // Returns a clone, so callers cannot change the stored date.
        return (Date) endDate.clone();
    }

    @Override
    public Date getStartDate() {
        return (Date) startDate.clone();
    }

    @Override
    public Date getTsr() {
        return (Date) tsr.clone();
    }

    @Override
    public boolean isAuthorizedForRemoteDiagnostic() {
        // Both operands widen with sign extension, so the 0x80 start flag still matches itself; a
        // null permissions value throws NullPointerException on unboxing.
        return (permissions & REMOTE_DIAGNOSTIC_FLAG) == REMOTE_DIAGNOSTIC_FLAG;
    }

    @Override
    public boolean isAuthorizedToStart() {
        return (permissions & START_FLAG) == START_FLAG;
    }

    @Override
    public boolean isAuthorizedToUnlockDriverDoor() {
        return (permissions & UNLOCK_DRIVER_DOOR_FLAG) == UNLOCK_DRIVER_DOOR_FLAG;
    }

    @Override
    public boolean isAuthorizedToUnlockOtherDoors() {
        return (permissions & UNLOCK_OTHER_DOORS_FLAG) == UNLOCK_OTHER_DOORS_FLAG;
    }

    @Override
    public boolean isAuthorizedToUnlockTrunk() {
        return (permissions & UNLOCK_TRUNK_FLAG) == UNLOCK_TRUNK_FLAG;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cidpu.toString());
        out.writeSerializable(tsr);
        out.writeSerializable(startDate);
        out.writeSerializable(endDate);
        out.writeSerializable(permissions);
    }
}
