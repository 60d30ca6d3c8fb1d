package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import android.util.SparseArray;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Arrays;

/**
 * Parses the Bluetooth LE scan data.
 */
class ScanRecordParser {
    private static final String LOG_TAG = "IBL/ScanRecord";
    /** A byte that represents the format of adv record. */
    private static final int AD_TYPE_FLAGS = 0x01;

    /**
     * A record that provides the shortened local Bluetooth name of a BT LE
     * device.
     */
    private static final int AD_TYPE_SHORT_NAME = 0x08;

    /**
     * A record that provides the complete local Bluetooth name of a BT LE
     * device.
     */
    private static final int AD_TYPE_COMPLETE_NAME = 0x09;

    /** A record that provides the transmission power level of a BT LE device. */
    private static final int AD_TYPE_TX_POWER = 0x0A;

    /**
     * A record that represents the manufacturer data specific to the device
     * manufacturer.
     */
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    // Flags of the advertising data.
    private int flags;

    // Transmission power level(in dB).
    private int txPowerLevel;

    // Local name of the Bluetooth LE device.
    private String deviceName;

    // Raw bytes of scan record.
    private byte[] rawBytes;

    // Array of bytes of manufacturer specific data. Use sparse array to allow for mulitple entries
    // with different data.
    private SparseArray<byte[]> manufacturerData;

    /**
     * Returns the flags contained in this record.
     *
     * @return int
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Retrieves the manufacturer specific data contained in this record.
     *
     * @param manufactureId int
     * @return byte[]
     */
    public byte[] getManufacturerDataById(int manufactureId) {
        if (manufacturerData == null) {
            return null;
        }
        return manufacturerData.get(manufactureId);
    }

    /**
     * Returns the advertising data of the scan record itself.
     *
     * @return byte[]
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * Returns the local name of the BLE device.
     *
     * @return String
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns all the manufacturer specific data contained in this record.
     *
     * @return SparseArray of byte[]
     */
    public SparseArray<byte[]> getManufacturerDataMap() {
        return manufacturerData;
    }

    /**
     * Returns the transmission power level of the BLE packet.
     *
     * @return int
     */
    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    /**
     * Constructor of {@code ScanRecordParser} class that takes as parameter
     * the bytes of the BLE scanning result.
     *
     * @param scanRecord byte[]
     */
        public ScanRecordParser(byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }

        int currentPos = 0;
        int manufacturerDataFlags = -1;
        String deviceName = null;
        // Builds the map of manufacturer ID to payload. When an ID appears in several AD
        // structures, their payloads are concatenated in the order they occur.
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        // 1 << 31 equals Integer.MIN_VALUE and marks that no TX power field was present.
        int txPowerLevel = 1 << 31;

        try {
            while (currentPos < scanRecord.length) {
                // Each AD structure is a length byte followed by a type byte and length-1 bytes of
                // data. A zero length marks the padding at the end of the record.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }

                int dataLength = length - 1;
                int fieldName = scanRecord[currentPos++] & 0xFF;

                if (fieldName != AD_TYPE_FLAGS) {
                    switch (fieldName) {
                        case AD_TYPE_MANUFACTURER_DATA:
                            // The company ID is little-endian in its first two data bytes. For
                            // example, bytes EE 01 give 0x01EE.
                            int manufactureId =
                                    (0xFF & scanRecord[currentPos])
                                            + ((scanRecord[currentPos + 1] & 0xFF) << 8);
                            // The payload excludes the two ID bytes, so its length is
                            // dataLength-2. For example, a length byte of 7 yields 4 payload
                            // bytes.
                            byte[] manufacturerDataBytes = copyOfRange(scanRecord, currentPos + 2, dataLength-2);
                            if (manufacturerData.get(manufactureId) == null) {
                                manufacturerData.put(manufactureId, manufacturerDataBytes);
                            } else {
                                byte[] tempData = new byte[manufacturerData.get(manufactureId).length + manufacturerDataBytes.length];
                                System.arraycopy(manufacturerData.get(manufactureId), 0, tempData, 0, manufacturerData.get(manufactureId).length);
                                System.arraycopy(manufacturerDataBytes, 0, tempData, manufacturerData.get(manufactureId).length, manufacturerDataBytes.length);
                                manufacturerData.put(manufactureId, tempData);
                            }
                            break;
                        case AD_TYPE_SHORT_NAME:
                        case AD_TYPE_COMPLETE_NAME:
                            deviceName = new String(copyOfRange(scanRecord, currentPos, dataLength));
                            break;
                        case AD_TYPE_TX_POWER:
                            // The value is kept as a signed byte, so 0xF6 reads as -10 dBm.
                            txPowerLevel = scanRecord[currentPos];
                            break;
                        default:
                    }
                } else {
                    manufacturerDataFlags = scanRecord[currentPos] & 0xFF;
                }
                currentPos += dataLength;
            }

        } catch (Exception e) {
            // As the record is invalid, ignore all the parsed results for this packet and reset
            // all fields
            LogManager.e(LOG_TAG, "unable to parse scan record: " + Arrays.toString(scanRecord));
            manufacturerData = null;
            deviceName = null;
            manufacturerDataFlags = -1;
            txPowerLevel = 1 << 31;
        }

        this.manufacturerData = manufacturerData;
        this.deviceName = deviceName;
        this.flags = manufacturerDataFlags;
        this.txPowerLevel = txPowerLevel;
        this.rawBytes = scanRecord;
    }

    /**
     * Unlike Arrays.copyOfRange, the third argument is a length, not an end index. A negative
     * length or overrun throws and is caught by the constructor.
     */
    private static byte[] copyOfRange(byte[] original, int from, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(original, from, copy, 0, length);
        return copy;
    }
}
