/*
 * Matches and decodes transceiver manufacturer data. getMatchingCidpu finds which listed cidpu
 * produced the advertised crypted id, and parseManufacturerData then turns the fields after it
 * into a ScanInfo. Both derive every offset from data[0] through randomLength and end. Formats 1
 * and 2 carry status bits in clear; for the others the 16-byte status block is decrypted by the v3
 * or v4 EncryptedStatus, keyed with the second half of the cidpu bytes.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.virtualkeymanager.ChallengeRandom;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.CryptedId;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the manufacturer data (company id 0x01EE) of a vehicle transceiver: the advertisement's
 * data followed by the scan response's. With R = 8 random bytes and C = 4 crypted id bytes for
 * formats 1 and 2, R = 9 and C = 7 for formats 3, 4 and 0x83, and P = 1 + R + C:
 * <pre>
 * offset  size  field
 * 0       1     format: 0x01, 0x02, 0x03, 0x04 or 0x83 (ScanInfo.VERSION_PROTOCOL_*)
 * 1       R     random, fresh for each advertisement
 * 1+R     C     crypted id: CryptedId.create(cidpu, random), AES under cidpu[0..15]
 * P       1     mode: an AdvertisingModeV1 value (format 1), ScanMode.BuilderProtocolV2 bits
 *               (format 2) or ScanMode.BuilderProtocolV3 bits (formats 3, 4, 0x83)
 * P+1     1     antenna id: 0x01 or 0x02
 * P+2     1     channel id: 0x00, 0x01 or 0x02 (channels 37, 38, 39)
 * P+3     1     OEM id (OemId)
 * P+4     1     formats 1 and 2: status in clear, bits as byte 4 of the status block below
 * P+4     16    formats 3, 4 and 0x83: status block (parser.v3 / parser.v4 EncryptedStatus),
 *               AES-128/ECB under the key cidpu[16..31]
 * </pre>
 * Formats 3, 4 and 0x83 advertise bytes 0 to 20 (the first 17 are what BleScanning's filters
 * require) and send the status block alone in the scan response; a result without the scan
 * response gives a ScanInfo with no status (see BleDevice.hasEncryptedStatus).
 */
public class AdvertisingInfo {

    private static final int SHORT_RANDOM = 8;
    private static final int STATUS_BLOCK = 16;

    /**
     * @return the cidpu of the list whose crypted id the advertisement carries, or "" if none
     * @throws IllegalArgumentException for an unknown format, a short payload or a bad cidpu
     */
    public static String getMatchingCidpu(byte[] data, ArrayList<String> cidpuList) {
        int random = randomLength(data);
        int end = end(random);
        // For format 3, random is 9 and end is 1 + 9 + 7 = 17, so 17 bytes are the minimum.
        if (data.length < end) {
            throw new IllegalArgumentException("Advertising data too short: " + data.length);
        }
        ChallengeRandom challengeRandom = new ChallengeRandom(Arrays.copyOfRange(data, 1, 1 + random));
        CryptedId advertised = new CryptedId(Arrays.copyOfRange(data, 1 + random, end));
        for (String cidpu : cidpuList) {
            // The crypted id is recomputed for each cidpu with the advertised random; the first
            // match in list order wins, and each entry costs one CryptedId.create.
            if (CryptedId.create(Cidpu.fromHex(cidpu), challengeRandom).equals(advertised)) {
                return cidpu;
            }
        }
        return "";
    }

    /**
     * @return the decoded advertisement; antenna, channel and mode are always set
     * @throws IllegalArgumentException for an unknown format, mode, antenna or channel, or a short
     *                                  payload
     */
    public static ScanInfo parseManufacturerData(byte[] data, String cidpu) {
        int random = randomLength(data);
        int p = end(random);
        // Formats 1 and 2 need P+5 bytes, from mode to status; the others need P+4, since their
        // status block may be missing. Format 1 has P = 1 + 8 + 4 = 13 and needs 18 bytes; format
        // 3 has P = 17 and needs 21.
        if (data.length < p + (random == SHORT_RANDOM ? 5 : 4)) {
            throw new IllegalArgumentException("Advertising data too short: " + data.length);
        }
        byte format = data[0];
        ScanInfo.Builder builder = new ScanInfo.Builder().setVersion(format).setAntennaId(data[p + 1])
                .setChannelId(data[p + 2]).setOemId(data[p + 3]);
        if (format == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V1) {
            // Format 1's byte must equal an AdvertisingModeV1 value or modeV1 throws; every other
            // format, 4 and 0x83 included, hands the raw byte to the V2 or V3 builder.
            builder.setMode(new ScanMode.BuilderProtocolV1().build(modeV1(data[p])));
        } else if (format == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2) {
            builder.setMode(new ScanMode.BuilderProtocolV2().build(data[p]));
        } else {
            builder.setMode(new ScanMode.BuilderProtocolV3().build(data[p]));
        }
        // Built before any status is known; for formats 1 and 2 the same builder then gets the
        // status bits and is built again.
        ScanInfo partial = builder.build();
        // A null antenna or channel after build counts as unknown and is rejected; the OEM id is
        // not checked here.
        if (partial.getAntennaId() == null || partial.getChannelId() == null) {
            throw new IllegalArgumentException("Unknown antenna or channel: " + data[p + 1] + ", " + data[p + 2]);
        }
        if (random == SHORT_RANDOM) {
            byte status = data[p + 4];
            // A set bit means locked, trunk locked or ignition on; for both ajar flags a clear bit
            // gives true. Status 0x01 gives locked, doors ajar, trunk unlocked, trunk ajar and
            // ignition off.
            return builder.setLockStatus((status & 0x01) != 0).setDoorsAjarStatus((status & 0x02) == 0)
                    .setTrunkLockStatus((status & 0x04) != 0).setTrunkAjarStatus((status & 0x08) == 0)
                    .setIgnitionStatus((status & 0x10) != 0).build();
        }
        // For format 3, a result under 17 + 4 + 16 = 37 bytes lacks the scan response and gets no
        // status.
        if (data.length < p + 4 + STATUS_BLOCK) {
            return partial;
        }
        // The key is cidpu bytes 16 to 31; in this method Cidpu.fromHex runs only when a status
        // block is present.
        byte[] key = Arrays.copyOfRange(Cidpu.fromHex(cidpu).toBytes(), STATUS_BLOCK, 2 * STATUS_BLOCK);
        // Only format 4 takes the v4 decoder, while formats 3 and 0x83 take v3; both decrypt onto
        // the partial ScanInfo.
        if (format == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4) {
            return com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4.EncryptedStatus
                    .fromByteArray(data, p + 4).decrypt(partial, key);
        }
        return com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v3.EncryptedStatus
                .fromByteArray(data, p + 4).decrypt(partial, key);
    }

    private static int randomLength(byte[] data) {
        // An empty array maps to 0, so it reaches the default branch instead of causing an index
        // error.
        switch (data.length == 0 ? 0 : data[0]) {
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V1:
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
                return SHORT_RANDOM;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4:
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE:
                return SHORT_RANDOM + 1;
            default:
                throw new IllegalArgumentException("Unknown advertising format");
        }
    }

    /**
     * @return the offset after the crypted id: a 4-byte id follows an 8-byte random, a 7-byte id
     * a 9-byte random
     */
    private static int end(int random) {
        // Random 8 gives 13, and random 9 gives 17.
        return 1 + random + (random == SHORT_RANDOM ? 4 : 7);
    }

    private static ScanMode.AdvertisingModeV1 modeV1(byte value) {
        for (ScanMode.AdvertisingModeV1 mode : ScanMode.AdvertisingModeV1.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown mode: " + value);
    }

    /**
     * The vehicle makers whose transceivers carry OEM-specific status bits.
     */
    public enum OemId {
        MIB((byte) 0x00),
        P2((byte) 0x01),
        GEELY((byte) 0x02),
        DAIMLER((byte) 0x03);

        private final byte value;

        OemId(byte value) {
            this.value = value;
        }

        /**
         * @return the OEM with that id, or null for an unknown id
         */
        public static OemId getFromValue(byte value) {
            // Linear search; any byte outside 0x00 to 0x03 gives null, which DeviceFiltering
            // rejects.
            for (OemId oem : values()) {
                if (oem.value == value) {
                    return oem;
                }
            }
            return null;
        }
    }
}
