/*
 * Decrypts the same 16-byte AES status block as the v3 parser, but into a shorter layout: status
 * bits sit at byte 4 and customer bits start at byte 5. The block carries no OEM id, so decrypt
 * takes it from the partial ScanInfo, which must therefore already hold it. fromByteArray extracts
 * and copies the block, and decrypt only reads it.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedStatus {



    private static final int BLOCK_SIZE = 16;

    // WORD4
    private static final int STATUS_INDEX = 4;
    private static final byte STATUS_CODE_0 = 0x00;
    private static final byte STATUS_CODE_1 = 0x01;
    private static final byte STATUS_CODE_2 = 0x02;
    private static final byte STATUS_CODE_3 = 0x03;
    private static final byte STATUS_CODE_4 = 0x04;

    //WORD5
    private static final int CUSTOMER_INDEX = 5;
    /**
     * Customer bits start where the v3 layout keeps its OEM id; Daimler reads bytes 5 to 8 from
     * here.
     */
    private static final int CUSTOMER_OFFSET = CUSTOMER_INDEX;
    private static final int CUSTOMER_LENGTH = 4+1;
    private static final byte OEM_CODE_0 = 0x00;
    private static final byte OEM_CODE_1 = 0x01;
    private static final byte OEM_CODE_2 = 0x02;
    private static final byte OEM_CODE_3 = 0x03;

    private static final byte FLAG_CODE_0 = 0x00;
    private static final byte FLAG_CODE_1 = 0x01;
    private static final byte FLAG_CODE_2 = 0x02;

    private byte[] encryptedStatus;

    private EncryptedStatus(byte[] encryptedStatus) {
        this.encryptedStatus = encryptedStatus;
    }

    /**
     * Uses AES/ECB without padding, so one 16-byte block goes in and one comes out. A key that is
     * not 16, 24 or 32 bytes, or any other checked crypto exception, surfaces as a
     * RuntimeException holding only the message.
     */
    private byte[] decryptAes(byte[] encrypted, byte[] key) {
        byte[] array = null;
        try {
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            array = cipher.doFinal(encrypted);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
        return array;
    }

    /**
     * At least 16 bytes must remain from index, and exactly 16 are copied; for a 16-byte array
     * only index 0 is accepted.
     */
    public static EncryptedStatus fromByteArray(byte[] data, int index) throws IllegalArgumentException {

        if (data.length - index < BLOCK_SIZE) {
            throw new IllegalArgumentException("Encrypted status should be at least " + BLOCK_SIZE + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(data, index, index + BLOCK_SIZE));
    }

    /**
     * The OEM id is copied here along with the radio fields, because this block has no OEM byte.
     */
    public ScanInfo decrypt(ScanInfo partialScanInfo, byte[] protectionKey) {
        byte[] clearStatus = decryptAes(encryptedStatus, protectionKey);

        ScanInfo.Builder scanInfoBuilder = new ScanInfo.Builder();
        scanInfoBuilder.setAntennaId(partialScanInfo.getAntennaId())
                .setChannelId(partialScanInfo.getChannelId())
                .setMode(partialScanInfo.getMode())
                .setVersion(partialScanInfo.getVersion())
                .setResynchro(partialScanInfo.getResynchro())
                .setOemId(partialScanInfo.getOemId());
        // Bits 0 to 4 carry the same meanings and inversions as in the v3 layout. For example,
        // 0x0B gives locked, doors closed, trunk unlocked, trunk closed and ignition off.
        byte status = clearStatus[STATUS_INDEX];
        scanInfoBuilder.setTrunkAjarStatus((status & 0x08) == 0)
                .setTrunkLockStatus((status & 0x04) != 0)
                .setIgnitionStatus((status & 0x10) != 0)
                .setLockStatus((status & 0x01) != 0)
                .setDoorsAjarStatus((status & 0x02) == 0)
                .setEngineStatus((byte) ((status & 0x00) ))
                .setHoodAjar((false));


        // The OEM choice depends on partialScanInfo. A null result attaches no customer info,
        // while a recognised OEM without a case gets an empty CustomerInfo.
        AdvertisingInfo.OemId oem = AdvertisingInfo.OemId.getFromValue(partialScanInfo.getOemId());
        if (oem != null) {
            CustomerInfo customerInfo = new CustomerInfo();
            switch (oem) {
                case MIB:
                case P2:
                    // Bit 7 of byte 5 feeds MIBInfo, and bits 6 and 5 become the two custom status
                    // flags.
                    CustomerInfo.MIBInfo mibInfo = new CustomerInfo.MIBInfo((byte) (clearStatus[CUSTOMER_OFFSET] & 0x80) != 0);
                    customerInfo.setMIBInfo(mibInfo);
                    scanInfoBuilder.setCustomStatus1((byte) (clearStatus[CUSTOMER_OFFSET] & 0x40) != 0)
                            .setCustomStatus2((byte) (clearStatus[CUSTOMER_OFFSET] & 0x20) != 0);
                    break;
                case GEELY:
                    // Only the high nibble of byte 5 is used, bit 7 down to bit 4, with no
                    // inversion, and the last four arguments are fixed false. So 0xA0 gives true,
                    // false, true, false, then four false.
                    CustomerInfo.GeelyInfo geelyInfo = new CustomerInfo.GeelyInfo(
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x80) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x40) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x20) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x10) != 0,
                            false,false,false,false);

                    customerInfo.setGeelyInfo(geelyInfo);
                    break;
                case DAIMLER:
                    // Daimler gets a copy of raw bytes 5 to 8.
                    CustomerInfo.DaimlerInfo daimlerInfo =
                            new CustomerInfo.DaimlerInfo(Arrays.copyOfRange(clearStatus, CUSTOMER_OFFSET, CUSTOMER_OFFSET + 4));
                    customerInfo.setDaimlerInfo(daimlerInfo);


                    break;
            }
            scanInfoBuilder.setCustomerInfo(customerInfo);
        }
        return scanInfoBuilder.build();
    }

}
