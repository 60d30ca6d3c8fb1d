/*
 * Tests SecureCore under Robolectric. Each test starts from a wiped state and the shared singleton
 * re-initialized, then installs under a consent with two hex TLV records. They check persistence
 * and wipe, the PIN and PUK try counters, a vehicle PIN request that renews the tsr, and the
 * challenge MAC. The vehicle's side is recomputed here with HMAC-SHA256 from the fixed master key
 * MK, CIDPU and diversifier D.
 */
package com.obvobex.secure.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obvobex.secure.sdk.SecureCore.PinStatus;
import com.obvobex.secure.sdk.SecureCore.VerifyResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives SecureCore the way TeeManager, InstallationManager and InBlueService call it; the vehicle
 * side is computed from the formats in SecureCore's header.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreTest {

    /**
     * K_vk is HMAC-SHA256(MK, CIDPU || D), the 32 bytes that close keyValue and that the vehicle
     * side of the tests derives again.
     */
    private static final byte[] MK = filled(32, 7), D = filled(16, 3), CIDPU = filled(32, 0x11);
    private static final String CIDPU_HEX = hex(CIDPU);
    /**
     * Taken once per test instance, in seconds; the key dates are relative to it, and the tsr
     * check allows 2 s of drift from it.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private Context ctx;
    private SecureCore core;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The wipe runs before initialize so that no state file from an earlier test is reloaded
        // into the singleton that getInstance shares between tests.
        SecureCore.MSRSecure_wipeOut(ctx);
        core = SecureCore.getInstance();
        core.initialize(ctx);
    }

    /** cidpu | tsr (expired: start + 600 s) | start | end | rights | D | K_vk */
    private byte[] keyValue() throws Exception {
        // 32 + 4 + 4 + 4 + 1 + 16 + 32 = 93 bytes: cidpu 0-31, tsr 32-35, start 36-39, end 40-43,
        // rights 44, D 45-60, K_vk 61-92, the offsets the tests slice by.
        return cat(CIDPU, be(now - 3000), be(now - 3600), be(now + 86400), new byte[] {(byte) 0xA0}, D, hmac(MK, CIDPU, D));
    }

    private void install() throws Exception {
        core.installTa("session", "00");
        // The counts the tests assert agree with 3 and 2 being the PIN and PUK try limits: 2 left
        // after one wrong PIN, 1 after one wrong PUK, and 3 again after unblocking with "123456".
        core.applyTaOperation("session", record(0x0101, keyValue()) + record(0x0201, cat("123456".getBytes(), new byte[] {3, 2})));
    }

    @Test
    public void installsUnderAConsentAppliesKeyRecordsAndAWipeForgetsAll() throws Exception {
        try {
            // A blank consent is refused with ERR_CONSENT and leaves nothing installed.
            core.installTa("session", " ");
            fail();
        } catch (MSRException e) {
            assertEquals(SecureCore.ERR_CONSENT, e.getCode());
        }
        assertFalse(core.isTaInstalled());
        byte[] sidpr = filled(32, 9);
        install();
        // Tag 0x0303 carries sidpr; getSidpu is expected to give the first 16 bytes of its
        // SHA-256.
        core.applyTaOperation("session", record(0x0303, sidpr));
        try {
            // An unknown tag fails the whole batch with ERR_OPERATION; the single key found after
            // the reload shows the failed batch left the stored key in place.
            core.applyTaOperation("session", record(0x0102, CIDPU) + record(0x0999, new byte[1]));
            fail();
        } catch (MSRException e) {
            assertEquals(SecureCore.ERR_OPERATION, e.getCode());
        }

        // A second initialize rebuilds state from the file, so the checks below test what was
        // persisted, not what was kept in memory.
        core.initialize(ctx); // reloads the state file
        assertTrue(core.isTaInstalled());
        List<SecureCore.VirtualKeyInfo> keys = core.readVirtualKeys("sp");
        assertEquals(1, keys.size());
        byte[] value = keyValue();
        SecureCore.VirtualKeyInfo key = keys.get(0);
        assertArrayEquals(value, cat(key.getCidpuBytes(), key.getTsrBytes(), key.getStartDateBytes(), key.getEndDateBytes(),
                new byte[] {key.getRights()}, Arrays.copyOfRange(value, 45, 93)));
        assertArrayEquals(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(sidpr), 16), core.getSidpu());

        // The wipe clears memory at once (checked before any initialize) and the persisted state
        // (checked after one).
        SecureCore.MSRSecure_wipeOut(ctx);
        assertFalse(core.isTaInstalled());
        assertTrue(core.readVirtualKeys("sp").isEmpty());
        assertNull(core.getSidpu());
        core.initialize(ctx);
        assertFalse(core.isTaInstalled());
    }

    @Test
    public void aWrongPinCountsDownAndBlocksAndThePukUnblocks() throws Exception {
        install();
        // With no PIN set, any old PIN is taken ("000000" here, "" in the next test).
        assertEquals(PinStatus.PIN_NOT_SET, core.getPinCodeStatus().status);
        assertEquals(PinStatus.NO_ERROR, core.setPinCode("000000", "111111").status);
        // Each wrong old PIN takes one try: 3 to 2, then 1, then blocked at 0, after which even
        // the right PIN "111111" is refused.
        VerifyResult result = core.setPinCode("999999", "222222");
        assertEquals(PinStatus.WRONG_PIN, result.status);
        assertEquals(2, result.remainingTries);
        core.setPinCode("999999", "222222");
        result = core.setPinCode("999999", "222222");
        assertEquals(PinStatus.PIN_BLOCKED, result.status);
        assertEquals(0, result.remainingTries);
        assertEquals(PinStatus.PIN_BLOCKED, core.setPinCode("111111", "222222").status);

        // A wrong PUK takes one of its 2 tries; the right PUK resets the PIN tries to 3 and keeps
        // the PIN "111111" in force.
        result = core.unlockPin("654321".getBytes());
        assertEquals(PinStatus.WRONG_PIN, result.status);
        assertEquals(1, core.getPukCodeStatus().remainingTries);
        assertEquals(PinStatus.NO_ERROR, core.unlockPin("123456".getBytes()).status);
        result = core.getPinCodeStatus();
        assertEquals(PinStatus.NO_ERROR, result.status);
        assertEquals(3, result.remainingTries);
        assertEquals(PinStatus.NO_ERROR, core.setPinCode("111111", "222222").status);
    }

    @Test
    public void aVehiclePinRequestThenTheRightPinRenewsTheTsr() throws Exception {
        install();
        core.setPinCode("", "111111");
        byte[] r = filled(16, 5);
        // key32 = r || the first 16 bytes of HMAC(K_vk, r || 03); the 03 must match the type byte,
        // so type 1 gives ERR_BAD_TAG and type 3 gives 0.
        byte[] key32 = cat(r, Arrays.copyOf(hmac(hmac(MK, CIDPU, D), r, new byte[] {3}), 16));
        assertEquals(SecureCore.ERR_BAD_TAG, core.providePinRequest(CIDPU_HEX, (byte) 1, key32));
        // Without an accepted vehicle request, presenting even the right PIN gives OTHER_ERROR.
        assertEquals(PinStatus.OTHER_ERROR, core.presentPinCode(CIDPU_HEX, "111111".getBytes()).status);
        assertEquals(0, core.providePinRequest(CIDPU_HEX, (byte) 3, key32));

        assertEquals(PinStatus.NO_ERROR, core.presentPinCode(CIDPU_HEX, "111111".getBytes()).status);
        byte[] tsr = core.readVirtualKeys("sp").get(0).getTsrBytes();
        // The tsr was now - 3000 at install; the right PIN sets it to now + 600, read back as an
        // unsigned 4-byte big-endian number.
        assertEquals(now + 600, Long.parseLong(hex(tsr), 16), 2);
    }

    @Test
    public void theChallengeMacVerifiesWithTheVehicleKeyAndATamperedOneDoesNot() throws Exception {
        install();
        // Bytes 0-15 of the parameters serve as the diversifier in place of D, and the whole array
        // is the data for K_s; bytes 16-28 must equal tsr, start, end and rights.
        byte[] parameters = core.getDerivationParameters(CIDPU_HEX, "sp", (byte) 4);
        byte[] challenge = filled(16, 0x42);
        byte[] mac = core.computeChallengeResponse(CIDPU_HEX, "sp", challenge, (byte) 1, (byte) 4);

        // The vehicle: K_vk from its master key and P's diversifier, then K_s and the MAC.
        assertArrayEquals(Arrays.copyOfRange(keyValue(), 32, 45), Arrays.copyOfRange(parameters, 16, 29));
        byte[] sessionKey = hmac(hmac(MK, CIDPU, Arrays.copyOf(parameters, 16)), parameters);
        // The MAC is the first 16 bytes of HMAC(K_s, challenge || 01 04), the two byte arguments
        // given to computeChallengeResponse.
        assertArrayEquals(Arrays.copyOf(hmac(sessionKey, challenge, new byte[] {1, 4}), 16), mac);
        // Flipping one bit of the challenge must give another MAC.
        challenge[0] ^= 1;
        assertFalse(Arrays.equals(Arrays.copyOf(hmac(sessionKey, challenge, new byte[] {1, 4}), 16), mac));
    }

    private static String record(int tag, byte[] value) {
        // Four hex digits of tag, four of byte length, then the value: record(0x0303, 32 bytes)
        // begins "03030020".
        return String.format("%04X%04X", tag, value.length) + hex(value);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] be(long seconds) {
        // Only the low 32 bits are kept, big-endian, so a value of 2^32 or more wraps.
        return new byte[] {(byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds};
    }

    private static byte[] filled(int length, int b) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) b);
        return bytes;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Formatter treats a Byte as unsigned 8-bit for %X, so -1 prints as FF and every byte
            // gives two digits.
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
