/*
 * These tests check that ScanRecordParser walks a raw advertisement as a sequence of
 * length-type-value entries. For one manufacturer id, data split over several entries is joined in
 * order. A record whose length byte runs past its end gives no manufacturer data, and a missing
 * flags entry is reported as -1.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    @Test
    public void readsTheTransceiverManufacturerDataOutOfAnAdvertisement() {
        byte[] record = {
                0x02, 0x01, 0x06,                               // flags
                0x07, (byte) 0xFF, (byte) 0xEE, 0x01, 4, 1, 2, 3, // manufacturer 0x01EE
                0x04, (byte) 0xFF, (byte) 0xEE, 0x01, 9,           // more of the same manufacturer
                0x02, 0x0A, (byte) 0xF6,                         // TX power -10 dBm
                0x00};
        ScanRecordParser parser = new ScanRecordParser(record);

        // The payloads after the two id bytes of both 0xFF entries are concatenated: {4, 1, 2, 3}
        // from the first and {9} from the second give {4, 1, 2, 3, 9}.
        assertArrayEquals(new byte[] {4, 1, 2, 3, 9}, parser.getManufacturerDataById(0x01EE));
        assertEquals(0x06, parser.getFlags());
        // The single signed byte of the TX power entry is returned as -10, not 246.
        assertEquals(-10, parser.getTxPowerLevel());
    }

    @Test
    public void aTruncatedRecordGivesNoManufacturerData() {
        // The length byte announces 7 bytes but only 4 follow, so the entry is incomplete.
        ScanRecordParser parser = new ScanRecordParser(new byte[] {0x07, (byte) 0xFF, (byte) 0xEE, 0x01, 4});

        assertNull(parser.getManufacturerDataById(0x01EE));
        // The record has no flags entry, so getFlags falls back to -1.
        assertEquals(-1, parser.getFlags());
    }
}
