/*
 * Keeps two byte arrays as a Parcelable value, copying them on the way in and on the way out so
 * the stored words never change after construction. The CREATOR rebuilds an instance by reading
 * the arrays back in the order writeToParcel wrote them.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The two 2-byte words of a transceiver's information message (v4 message six): the software
 * versions of its two controllers. Empty until the transceiver has been asked.
 */
public class TrxInfo implements Parcelable {

    public static final Creator<TrxInfo> CREATOR = new Creator<TrxInfo>() {
        @Override
        public TrxInfo createFromParcel(Parcel in) {
            // Reads the first word, then the second, matching the write order in writeToParcel.
            return new TrxInfo(in.createByteArray(), in.createByteArray());
        }

        @Override
        public TrxInfo[] newArray(int size) {
            return new TrxInfo[size];
        }
    };

    private final byte[] firstWord;
    private final byte[] secondWord;

    public TrxInfo() {
        this(new byte[0], new byte[0]);
    }

    /**
     * Both arrays must be non-null, since their length is read to copy them.
     */
    public TrxInfo(byte[] firstWord, byte[] secondWord) {
        this.firstWord = Arrays.copyOf(firstWord, firstWord.length);
        this.secondWord = Arrays.copyOf(secondWord, secondWord.length);
    }

    public byte[] getFirstWord() {
        // Returns a copy, so callers cannot alter the stored word.
        return Arrays.copyOf(firstWord, firstWord.length);
    }

    public byte[] getSecondWord() {
        return Arrays.copyOf(secondWord, secondWord.length);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(firstWord);
        dest.writeByteArray(secondWord);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
