/*
 * Decrypts a 16-byte AES status block from a scan payload into a ScanInfo. fromByteArray copies
 * the block out of the raw payload. decrypt decrypts it with the caller's key, copies the radio
 * and version fields from a partial ScanInfo, and decodes status bits from byte 4, the OEM id from
 * byte 5 and OEM-specific customer bits from byte 6 onward. Nothing changes after construction, so
 * decrypt can be called repeatedly, for example with different keys.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v3;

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

    private static final byte PROTOCOL_ID = 0x02;
    /**
     * decryptAes uses no padding, so the ciphertext length must be a multiple of this size;
     * fromByteArray ensures this by always keeping exactly 16 bytes.
     */
    private static final int BLOCK_SIZE = 16;

    // WORD4
    private static final int STATUS_INDEX = 4;
    private static final int OEM_INDEX = 5;
    private static final byte STATUS_CODE_0 = 0x00;
    private static final byte STATUS_CODE_1 = 0x01;
    private static final byte STATUS_CODE_2 = 0x02;
    private static final byte STATUS_CODE_3 = 0x03;
    private static final byte STATUS_CODE_4 = 0x04;
    private static final byte STATUS_CODE_5 = 0x05;
    private static final byte STATUS_CODE_7 = 0x07;

    //WORD5
    private static final int CUSTOMER_INDEX = 6;
    /**
     * Customer bytes start right after the OEM id byte, so the Daimler case below copies bytes 6
     * to 9.
     */
    private static final int CUSTOMER_OFFSET = CUSTOMER_INDEX;
    private static final byte OEM_CODE_0 = 0x00;
    private static final byte OEM_CODE_1 = 0x01;
    private static final byte OEM_CODE_2 = 0x02;
    private static final byte OEM_CODE_3 = 0x03;
    private static final byte OEM_CODE_4 = 0x04;
    private static final byte OEM_CODE_5 = 0x05;
    private static final byte OEM_CODE_6 = 0x06;
    private static final byte OEM_CODE_7 = 0x07;

    //WORD7
    private static final int FLAG_INDEX_7 = 7;
    private static final byte FLAG_CODE_0 = 0x00;
    //WORD6
    private static final int FLAG_INDEX_6 = 6;
    private static final byte FLAG_CODE_A_0 = 0;
    private static final byte FLAG_CODE_A_1 = 1;

    /**
     * Arrays.copyOfRange made this a separate array, so later changes to the caller's payload do
     * not affect decryption.
     */
    private byte[] encryptedStatus;

    private EncryptedStatus(byte[] encryptedStatus) {
        this.encryptedStatus = encryptedStatus;
    }

    /**
     * ECB with no padding maps one 16-byte block to one block of the same length. A key that is
     * not 16, 24 or 32 bytes makes init throw. Every checked crypto exception becomes a
     * RuntimeException that keeps only the original message.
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
     * At least 16 bytes must remain from index. With a 20-byte array, index 4 leaves 16 and
     * succeeds, while index 5 leaves 15 and throws.
     */
    public static EncryptedStatus fromByteArray(byte[] data, int index) throws IllegalArgumentException {

        if (data.length - index < BLOCK_SIZE) {
            throw new IllegalArgumentException("Encrypted status should be at least " + BLOCK_SIZE + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(data, index, index + BLOCK_SIZE));
    }

    /**
     * A wrong key does not throw here, because unpadded ECB accepts any 16-byte input and just
     * yields meaningless bits. Only the copied partialScanInfo fields are kept; everything else
     * comes from the decrypted block.
     */
    public ScanInfo decrypt(ScanInfo partialScanInfo, byte[] protectionKey) {
        byte[] clearStatus = decryptAes(encryptedStatus, protectionKey);

        ScanInfo.Builder scanInfoBuilder = new ScanInfo.Builder();
        scanInfoBuilder.setAntennaId(partialScanInfo.getAntennaId())
                .setChannelId(partialScanInfo.getChannelId())
                .setMode(partialScanInfo.getMode())
                .setVersion(partialScanInfo.getVersion())
                .setResynchro(partialScanInfo.getResynchro());
        // Bit 0 is lock, bit 1 doors ajar, bit 2 trunk lock, bit 3 trunk ajar, bit 4 ignition,
        // bits 5-6 engine and bit 7 hood. The two ajar flags are true when their bit is clear. For
        // 0x35: locked, doors ajar, trunk locked, trunk ajar, ignition on, engine (0x35 & 0x60) >>
        // 5 = 1, hood closed. The mask 0x60 removes the sign extension, so engine stays 0 to 3.
        byte status = clearStatus[STATUS_INDEX];
        scanInfoBuilder.setTrunkAjarStatus((status & 0x08) == 0)
                .setTrunkLockStatus((status & 0x04) != 0)
                .setIgnitionStatus((status & 0x10) != 0)
                .setLockStatus((status & 0x01) != 0)
                .setDoorsAjarStatus((status & 0x02) == 0)
                .setEngineStatus((byte) ((status & 0x60) >> 5))
                .setHoodAjar(((status & 0x80) != 0));
        byte oemId = clearStatus[OEM_INDEX];
        scanInfoBuilder.setOemId(oemId);
        // The OEM id comes from the block itself and is stored even if unrecognised. When
        // getFromValue yields null, no customer info is attached; a recognised OEM without a case
        // below still gets an empty CustomerInfo.
        AdvertisingInfo.OemId oem = AdvertisingInfo.OemId.getFromValue(oemId);
        if (oem != null) {
            CustomerInfo customerInfo = new CustomerInfo();
            switch (oem) {
                case MIB:
                case P2:
                    // MIB and P2 share one decoding: bit 7 goes into MIBInfo, and bits 6 and 5
                    // become the ScanInfo's two custom status flags.
                    CustomerInfo.MIBInfo mibInfo = new CustomerInfo.MIBInfo((byte) (clearStatus[CUSTOMER_OFFSET] & 0x80) != 0);
                    customerInfo.setMIBInfo(mibInfo);
                    scanInfoBuilder.setCustomStatus1((byte) (clearStatus[CUSTOMER_OFFSET] & 0x40) != 0)
                            .setCustomStatus2((byte) (clearStatus[CUSTOMER_OFFSET] & 0x20) != 0);
                    break;
                case GEELY:
                    // Arguments follow bits 0 to 7 of byte 6. The first four are true when their
                    // bit is clear, and the last four when it is set. So 0x0F gives all false and
                    // 0xF0 gives all true.
                    CustomerInfo.GeelyInfo geelyInfo = new CustomerInfo.GeelyInfo((byte) (clearStatus[CUSTOMER_OFFSET] & 0x01) == 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x02) == 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x04) == 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x08) == 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x10) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x20) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x40) != 0,
                            (byte) (clearStatus[CUSTOMER_OFFSET] & 0x80) != 0);
                    // Accessory status is the only value taken from byte 7, from bit 0.
                    geelyInfo.setAccStatus((byte) (clearStatus[7] & 0x01) != 0);
                    customerInfo.setGeelyInfo(geelyInfo);
                    break;
                case DAIMLER:
                    // Daimler receives bytes 6 to 9 raw, undecoded here.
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
