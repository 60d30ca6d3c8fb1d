/*
 * SecureCore: the trusted application (TA) that holds the phone's virtual keys, PIN, PUK and
 * secrets, written in software (no secure element or TEE is available). This block is the one
 * place where its formats are written down: the vehicle transceiver (TRX) stand-in and the
 * platform replacement implement the other side from it alone.
 *
 * Conventions. Plain javax.crypto: HMAC-SHA256 ("HmacSHA256"), SHA-256, AES-128. Integers are
 * big-endian. Dates are 4-byte unsigned seconds since the Unix epoch.
 * HMAC(k, m) = HMAC-SHA256 with key k over m; H16(x) = the first 16 bytes of x.
 * cidpu = the 32 bytes of the virtual key's CIDPU (SecureCore receives it as 64 upper-case hex
 * chars; lower case is accepted too).
 *
 * 1. Vehicle key material
 *    Each TRX holds its own 32-byte master key MK and its cidpu. The platform, which issues the
 *    virtual keys for that vehicle, knows MK too. For a virtual key it picks a random 16-byte
 *    diversifier D and computes the virtual-key secret
 *        K_vk = HMAC(MK, cidpu || D)                                  (32 bytes)
 *    and sends K_vk to the TA inside a TA operation (2). The phone never sees MK.
 *
 * 2. TA operation (TaOperation.getData(): the dgiMessage String from the platform;
 *    applyTaOperation(sessionId, dgiMessage))
 *    The dgiMessage is the upper- or lower-case hex of a sequence of DGI records:
 *        tag (2 bytes) | length (2 bytes) | value (length bytes)
 *    applyTaOperation applies every record of the message in order; a message that is not hex, an
 *    unknown tag or a bad length fails the whole operation with an MSRException (nothing
 *    applied). An empty message applies nothing. Tags:
 *    0x0101 VIRTUAL_KEY, 93 bytes: cidpu(32) | tsr(4) | start(4) | end(4) | rights(1) | D(16) |
 *           K_vk(32). Adds the key, or replaces the key with the same cidpu. rights: 0x80 start,
 *           0x40 trunk, 0x20 driver door, 0x10 other doors, 0x08 remote diagnostic.
 *    0x0102 DELETE_VIRTUAL_KEY, 32 bytes: cidpu (an unknown cidpu is ignored).
 *    0x0201 PIN_PUK_INIT, 8 bytes: PUK (6 ASCII digits) | PIN tries (1) | PUK tries (1). The PIN
 *           is then "not set"; both counters start at their maximum.
 *    0x0301 ACCESS_ID: UTF-8 text, the credential id of signed platform requests (getAccessId()).
 *    0x0302 SIGNING_SECRET, 32 bytes: the request-signing secret S.
 *    0x0303 IDENTITY, 32 bytes: the private identity Sidpr. getSidpu() = Sidpu = H16(SHA-256(Sidpr)).
 *    The TA holds at most MAX_KEYS (16, getMaxNumberOfKeys()) keys: an operation that would leave more
 *    fails as a whole. Replacing or deleting a key drops its derivation parameters and its
 *    pending PIN request.
 *
 * 3. Derivation parameters (getDerivationParameters(cidpuHex, applicationId, nonce)), 32 bytes, sent to the TRX
 *        P = D(16) | tsr(4) | start(4) | end(4) | rights(1) | nonce(1) | 0x00 0x00
 *    The communication layer passes the advertised protocol version (ScanInfo.getVersion()) as
 *    nonce. The TA remembers the last P exported per cidpu (in memory): it keys the challenge
 *    response (4).
 *
 * 4. Challenge response (computeChallengeResponse(cidpuHex, applicationId, challenge, command, nonce)), 16 bytes
 *        K_s = HMAC(K_vk, P)     session key, P = the last derivation parameters exported for that cidpu
 *        MAC = H16(HMAC(K_s, challenge || command(1) || nonce(1)))
 *    nonce: again the advertised protocol version. The TRX, given P (Message 1 / packets 1+2),
 *    recomputes K_vk = HMAC(MK, cidpu || P[0..15]), K_s and the MAC, and compares it with the one
 *    received (Message 3 / packet 4). It then checks from P: now >= start, now <= end,
 *    now <= tsr (else it asks for the PIN: TSR expired) and that the rights allow the command.
 *
 * 5. Vehicle PIN request (providePinRequest(cidpuHex, deviceCode, key32)), TRX -> phone
 *        key32 = R(16) | H16(HMAC(K_vk, R || deviceCode(1)))     R: 16 random bytes of the TRX
 *    deviceCode: 3 for an advertisement version 4, else 1. The TA returns 0 and keeps the request
 *    pending for that cidpu (in memory) when the tag verifies, else ERR_UNKNOWN_KEY or
 *    ERR_BAD_TAG. A correct PIN then presented for that cidpu (presentPinCode) ends the
 *    request and renews the key's TSR:
 *        new tsr = min(end, now + (tsr - start))
 *    so the next derivation parameters carry the new TSR. A PIN presented with no pending
 *    request gives OTHER_ERROR; a wrong one keeps the request pending.
 *
 * 6. Time synchronisation
 *    The TRX sends a 16-byte sync secret Q (a random of its own).
 *    getSyncRequest(cidpuHex, applicationId, Q) gives the platform sync request, 64 bytes:
 *        cidpu(32) | Q(16) | H16(HMAC(K_vk, Q))
 *    The platform checks the tag with K_vk (it knows MK and D) and answers the sync data, 32 bytes:
 *        time(4, now in seconds) | 0x00 * 12 | H16(HMAC(MK, Q || time))
 *    which the phone hands to the TRX unchanged; the TRX checks the tag and sets its clock.
 *
 * 7. Signing platform requests (signStringForPlatformRequest(stringToSign)), 32 bytes
 *        stringToSign = "INBLUE-HMAC-SHA256\n" + X-Inblue-Date + "\n" + scope + "\n" + hex(sha256(canonicalRequest))
 *        dateStamp    = the first 8 characters of line 2 (yyyyMMdd)
 *        K_date       = HMAC(S, UTF-8(dateStamp))
 *        signature    = HMAC(K_date, UTF-8(stringToSign))
 *
 * 8. PIN and PUK (6 characters, compared as bytes). Each counter counts down on a wrong code and
 *    blocks at 0; a right code sets it back to its maximum. Before PIN_PUK_INIT every PIN/PUK call
 *    gives OTHER_ERROR with 0 tries. VerifyResult.remainingTries is the PIN counter, or the PUK
 *    counter for unlockPin and getPukCodeStatus; its status (PinStatus, ordered as
 *    CommandResult.CommandErrorCode) is NO_ERROR, WRONG_PIN (wrong code, tries left), PIN_BLOCKED
 *    (counter at 0; for the PUK calls: the PUK is blocked), OTHER_ERROR or PIN_NOT_SET.
 *    setPinCode(current, new) sets the first PIN (current ignored) or changes it after checking the
 *    current one; a new PIN that is not 6 characters gives OTHER_ERROR. unlockPin(puk)
 *    unblocks the PIN (PIN counter back to its maximum; the PIN is kept).
 *
 * 9. Installation. installTa(sessionId, consent) installs the TA under the platform's consent, an
 *    opaque string stored as is (the unsupported-platform placeholder "00" included); a null or
 *    blank consent is refused. A new consent replaces the old one and keeps the rest.
 *    isTaInstalled() = a consent is stored.
 *
 * 10. Identity: getTaVersion() TA version "1.0.0"; getTaId() TA id "inblue-vk-ta";
 *    getServiceId() service id "inblue-vk"; getTeeIdentifier() TEE identifier "soft-tee"; getTeeVersion()
 *    TEE version "1.0"; getTeeVendor() TEE vendor "software"; getMaxNumberOfKeys() max number of keys 16;
 *    getTeeId() TEE id = hex of 16 random bytes drawn when the state is created;
 *    getDeviceFingerprint() device fingerprint = hex(SHA-256(TEE id bytes)). Hex here is upper case.
 *
 * 11. MSRException codes (never negative, never 0: 0 is the success deployment code, -1 means
 *    "nothing to acknowledge"): 1 ERR_CONSENT, 2 ERR_NOT_INSTALLED (applyTaOperation before installTa),
 *    3 ERR_OPERATION (malformed TA operation or too many keys), 4 ERR_UNKNOWN_KEY,
 *    5 ERR_BAD_TAG (providePinRequest's return only), 6 ERR_NOT_SET (secret, access id or
 *    derivation parameters missing), 7 ERR_STORAGE (state file not written).
 *
 * 12. State: one file <filesDir>/tee/ta.dat (written to ta.dat.tmp, then renamed), written with
 *    DataOutputStream after each change and reloaded by initialize (a missing file is a new, empty
 *    TA). Byte strings are int length (-1 for none) | bytes, in this order: TEE id, consent,
 *    access id, S, Sidpr, PUK, PIN; then int PIN max, PIN tries, PUK max, PUK tries; then int key
 *    count and each VIRTUAL_KEY record value (93 bytes). MSRSecure_wipeOut deletes the files of
 *    <filesDir>/tee and forgets the state in memory.
 */
package com.obvobex.secure.sdk;

import android.content.Context;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Software TA, a thread-safe singleton: every public method is synchronized, since calls come
 * from TeeManager's TA thread and from caller threads. Formats and rules: the block above.
 */
public class SecureCore {

    private static final String logTag = "IBL/SecureCore";
    /**
     * Codes carried by MSRException; providePinRequest returns ERR_UNKNOWN_KEY and ERR_BAD_TAG as
     * plain ints instead, with 0 for success.
     */
    public static final int ERR_CONSENT = 1;
    public static final int ERR_NOT_INSTALLED = 2;
    public static final int ERR_OPERATION = 3;
    public static final int ERR_UNKNOWN_KEY = 4;
    public static final int ERR_BAD_TAG = 5;
    public static final int ERR_NOT_SET = 6;
    public static final int ERR_STORAGE = 7;
    /**
     * applyTaOperation refuses any other tag, and its second pass relies on these six being the
     * only ones left.
     */
    private static final int TAG_VIRTUAL_KEY = 0x0101;
    private static final int TAG_DELETE_VIRTUAL_KEY = 0x0102;
    private static final int TAG_PIN_PUK_INIT = 0x0201;
    private static final int TAG_ACCESS_ID = 0x0301;
    private static final int TAG_SIGNING_SECRET = 0x0302;
    private static final int TAG_IDENTITY = 0x0303;
    /** VIRTUAL_KEY record value length, and the offsets of tsr, rights, D and K_vk in it. */
    private static final int RECORD_LENGTH = 93, TSR = 32, RIGHTS = 44, DIVERSIFIER = 45, KVK = 61;
    private static final int MAX_KEYS = 16;
    /**
     * Length of both the PIN and the PUK; a PIN_PUK_INIT value holds the PUK in its first 6 bytes.
     */
    private static final int PIN_LENGTH = 6;
    /**
     * Everything the TA keeps on disk is in this folder, which MSRSecure_wipeOut empties, the temp
     * file of save included.
     */
    private static final String TEE_DIR = "tee";
    private static final String STATE_FILE = "ta.dat";

    private static SecureCore instance;

    /**
     * Null until initialize; save throws ERR_STORAGE while it is null.
     */
    private File stateFile;
    /**
     * Null means not set. puk == null also marks that no PIN_PUK_INIT was ever applied, which
     * every PIN/PUK call tests first.
     */
    private byte[] teeId, consent, accessId, signingSecret, sidpr, puk, pin;
    /**
     * Example after PIN_PUK_INIT with 3 PIN tries: two wrong PINs leave pinTries 1 (WRONG_PIN) and
     * a third leaves 0 (PIN_BLOCKED). A right PIN before that sets it back to pinMax.
     */
    private int pinMax, pinTries, pukMax, pukTries;
    /** VIRTUAL_KEY record values by upper-case cidpu hex, in the order they came in. */
    private final Map<String, byte[]> keys = new LinkedHashMap<>();
    /**
     * Memory only: after a restart, or once the key is replaced or deleted,
     * computeChallengeResponse throws ERR_NOT_SET for that cidpu until getDerivationParameters
     * runs again.
     */
    private final Map<String, byte[]> lastParameters = new HashMap<>();
    /**
     * Also memory only: a pending PIN request does not survive a restart, so providePinRequest
     * must verify a new one.
     */
    private final Set<String> pinRequests = new HashSet<>();

    /** Status of a PIN/PUK call; the order is that of CommandResult.CommandErrorCode. */
    public enum PinStatus {
        /**
         * Reordering or inserting constants breaks the match with CommandResult.CommandErrorCode.
         */
        NO_ERROR, WRONG_PIN, PIN_BLOCKED, OTHER_ERROR, PIN_NOT_SET
    }

    public static class VerifyResult {
        public final int remainingTries;
        public final PinStatus status;

        VerifyResult(int remainingTries, PinStatus status) {
            this.remainingTries = remainingTries;
            this.status = status;
        }
    }

    /**
     * A virtual key as listed by readVirtualKeys: cidpu, tsr, start, end and rights (its secret
     * stays in the TA).
     */
    public static class VirtualKeyInfo {
        /**
         * Only the first 45 bytes, up to the rights, are copied. D and K_vk therefore never leave
         * the TA through this object, and a later TSR renewal does not change a list already
         * returned.
         */
        private final byte[] info;

        VirtualKeyInfo(byte[] record) {
            info = Arrays.copyOf(record, DIVERSIFIER);
        }

        /**
         * Each getter returns a new array. tsr, start and end are 4-byte big-endian fields at
         * offsets 32, 36 and 40, and rights is the byte at 44.
         */
        public byte[] getCidpuBytes() {
            return Arrays.copyOfRange(info, 0, TSR);
        }

        public byte[] getTsrBytes() {
            return Arrays.copyOfRange(info, TSR, TSR + 4);
        }

        public byte[] getStartDateBytes() {
            return Arrays.copyOfRange(info, TSR + 4, TSR + 8);
        }

        public byte[] getEndDateBytes() {
            return Arrays.copyOfRange(info, TSR + 8, RIGHTS);
        }

        public byte getRights() {
            return info[RIGHTS];
        }
    }

    /**
     * reset draws a random TEE id; initialize replaces it with the saved one when a state file
     * exists.
     */
    private SecureCore() {
        reset();
    }

    public static synchronized SecureCore getInstance() {
        if (instance == null) {
            instance = new SecureCore();
        }
        return instance;
    }

    /**
     * Deletes the files of <filesDir>/tee and forgets the state in memory.
     */
    public static void MSRSecure_wipeOut(Context ctx) {
        SecureCore core = getInstance();
        // The same lock as the synchronized methods, so no call runs between deleting the files
        // and resetting memory.
        synchronized (core) {
            // listFiles gives null when the folder is absent; only files directly inside are
            // deleted, and a failed delete is not reported.
            File[] files = new File(ctx.getFilesDir(), TEE_DIR).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            // reset draws a new TEE id, so the device fingerprint changes. stateFile is kept, so
            // the next save writes ta.dat again in the emptied folder.
            core.reset();
            LogManager.d(logTag, "TA wiped out");
        }
    }

    /**
     * Opens the state under <filesDir>/tee: reloads it, or creates a new one when it is missing
     * (first start, or the folder was cleared).
     */
    public synchronized void initialize(Context ctx) throws Exception {
        File dir = new File(ctx.getFilesDir(), TEE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        stateFile = new File(dir, STATE_FILE);
        // Clears memory first, so a reload never mixes with what was held before, and gives a new
        // TA its random TEE id.
        reset();
        if (!stateFile.exists()) {
            // Saved at once so that the new TEE id stays the same across restarts.
            save();
            return;
        }
        // Reads in exactly the order save writes; a short or damaged file makes readInt or
        // readFully throw out of initialize.
        try (DataInputStream in = new DataInputStream(new FileInputStream(stateFile))) {
            teeId = read(in);
            consent = read(in);
            accessId = read(in);
            signingSecret = read(in);
            sidpr = read(in);
            puk = read(in);
            pin = read(in);
            pinMax = in.readInt();
            pinTries = in.readInt();
            pukMax = in.readInt();
            pukTries = in.readInt();
            // The key count is the last int; each record follows as 93 raw bytes with no length of
            // its own.
            for (int n = in.readInt(); n > 0; n--) {
                byte[] record = new byte[RECORD_LENGTH];
                in.readFully(record);
                // The map key is rebuilt from the record's cidpu with the same hex helper
                // applyTaOperation uses, so lookups after a reload match.
                keys.put(Utils.byteArrayToHexString(Arrays.copyOf(record, TSR)), record);
            }
        }
    }

    public synchronized boolean isTaInstalled() {
        return consent != null;
    }

    public synchronized void installTa(String sessionId, String consent) throws MSRException {
        // Example: null, "" and "   " are refused with ERR_CONSENT; "00" is accepted as it is.
        if (consent == null || consent.trim().isEmpty()) {
            throw new MSRException(ERR_CONSENT, "Consent refused: empty");
        }
        // Only the consent changes; keys, PIN/PUK and secrets from an earlier install stay.
        this.consent = consent.getBytes(StandardCharsets.UTF_8);
        save();
        LogManager.d(logTag, "TA installed, platform session " + sessionId);
    }

    /**
     * Applies one TA operation: checks every record first, then applies them in order.
     */
    public synchronized void applyTaOperation(String sessionId, String dgiMessage) throws MSRException {
        if (consent == null) {
            throw new MSRException(ERR_NOT_INSTALLED, "TA not installed");
        }
        byte[] message = unhex(dgiMessage);
        List<byte[]> records = new ArrayList<>();
        // The key set as it will be after the message, updated record by record in pass 1, so that
        // MAX_KEYS is checked before anything changes.
        Set<String> cidpus = new HashSet<>(keys.keySet());
        // Pass 1 only checks and collects the records. Memory is untouched until every record has
        // passed, which is what lets one bad record fail the whole operation.
        for (int i = 0; i < message.length; ) {
            // With fewer than 4 bytes left, tag and length read as 0. No tag expects length 0 here
            // (expected is -1), so trailing bytes fail the check.
            int tag = message.length - i < 4 ? 0 : u16(message, i);
            int length = message.length - i < 4 ? 0 : u16(message, i + 2);
            // ACCESS_ID takes whatever length the record states, 0 included, and an unknown tag
            // gets -1, which no u16 length equals. Example: 0102 0020 followed by 32 bytes is one
            // 36-byte DELETE record, while 0102 0021 fails.
            int expected = tag == TAG_VIRTUAL_KEY ? RECORD_LENGTH
                    : tag == TAG_DELETE_VIRTUAL_KEY || tag == TAG_SIGNING_SECRET || tag == TAG_IDENTITY ? 32
                    : tag == TAG_PIN_PUK_INIT ? 8 : tag == TAG_ACCESS_ID ? length : -1;
            // The second test refuses a record whose stated length runs past the end of the
            // message.
            if (expected != length || i + 4 + length > message.length) {
                throw new MSRException(ERR_OPERATION, "Bad TA operation record at byte " + i);
            }
            byte[] record = Arrays.copyOfRange(message, i, i + 4 + length);
            records.add(record);
            if (tag == TAG_VIRTUAL_KEY) {
                cidpus.add(Utils.byteArrayToHexString(Arrays.copyOfRange(record, 4, 4 + TSR)));
            } else if (tag == TAG_DELETE_VIRTUAL_KEY) {
                cidpus.remove(Utils.byteArrayToHexString(Arrays.copyOfRange(record, 4, 4 + TSR)));
            }
            i += 4 + length;
        }
        // Example: with 15 keys stored, a message adding 2 new cidpus and deleting 1 leaves 16 and
        // passes. Adding 2 without a delete gives 17, and nothing is applied. Replacing a stored
        // cidpu does not raise the count.
        if (cidpus.size() > MAX_KEYS) {
            throw new MSRException(ERR_OPERATION, "More than " + MAX_KEYS + " virtual keys");
        }
        // Pass 2 applies the records in message order, so a later record for the same cidpu or
        // secret wins.
        for (byte[] record : records) {
            byte[] value = Arrays.copyOfRange(record, 4, record.length);
            switch (u16(record, 0)) {
                case TAG_VIRTUAL_KEY:
                case TAG_DELETE_VIRTUAL_KEY:
                    // Both tags first drop the key together with its exported parameters and
                    // pending PIN request. A DELETE value is 32 bytes, so only a 93-byte
                    // VIRTUAL_KEY value is put back.
                    String cidpu = Utils.byteArrayToHexString(Arrays.copyOf(value, TSR));
                    keys.remove(cidpu);
                    lastParameters.remove(cidpu);
                    pinRequests.remove(cidpu);
                    // Removing before putting moves a replaced key to the end of the LinkedHashMap
                    // order.
                    if (value.length == RECORD_LENGTH) {
                        keys.put(cidpu, value);
                    }
                    break;
                case TAG_PIN_PUK_INIT:
                    // Example: the 6 PUK characters followed by bytes 3 and 10 give pinMax =
                    // pinTries = 3 and pukMax = pukTries = 10; & 0xFF reads each count as 0..255.
                    puk = Arrays.copyOf(value, PIN_LENGTH);
                    pinMax = pinTries = value[6] & 0xFF;
                    pukMax = pukTries = value[7] & 0xFF;
                    // The PIN goes back to not set; pending PIN requests are kept.
                    pin = null;
                    break;
                case TAG_ACCESS_ID:
                    accessId = value;
                    break;
                case TAG_SIGNING_SECRET:
                    signingSecret = value;
                    break;
                default: // TAG_IDENTITY, the last tag left after the checks above
                    sidpr = value;
            }
        }
        save();
        LogManager.d(logTag, records.size() + " TA operation record(s) applied");
    }

    /**
     * applicationId is not read; the keys come in map order, each as a copy without D and K_vk.
     */
    public synchronized ArrayList<VirtualKeyInfo> readVirtualKeys(String applicationId) {
        ArrayList<VirtualKeyInfo> list = new ArrayList<>();
        for (byte[] record : keys.values()) {
            list.add(new VirtualKeyInfo(record));
        }
        return list;
    }

    /** setPinCode: sets the first PIN, or changes it after checking the current one. */
    public synchronized VerifyResult setPinCode(String currentPin, String newPin) throws MSRException {
        // Example: before PIN_PUK_INIT, or with newPin null or "12345", the answer is OTHER_ERROR
        // with the counter unchanged and no try used.
        if (puk == null || newPin == null || newPin.length() != PIN_LENGTH) {
            return new VerifyResult(pinTries, PinStatus.OTHER_ERROR);
        }
        // With a PIN set, the current one goes through checkPin, which uses up a try when it is
        // wrong.
        if (pin != null) {
            VerifyResult result = checkPin(currentPin == null ? null : currentPin.getBytes());
            if (result.status != PinStatus.NO_ERROR) {
                return result;
            }
        }
        pin = newPin.getBytes();
        pinTries = pinMax;
        save();
        return new VerifyResult(pinTries, PinStatus.NO_ERROR);
    }

    /** presentPinCode: the PIN for the pending PIN request of that vehicle. */
    public synchronized VerifyResult presentPinCode(String cidpuHex, byte[] pinCode) throws MSRException {
        String cidpu = cidpuHex.toUpperCase(Locale.ROOT);
        // Without a pending request the PIN is not checked, so no try is used.
        if (!pinRequests.contains(cidpu)) {
            return new VerifyResult(pinTries, PinStatus.OTHER_ERROR);
        }
        VerifyResult result = checkPin(pinCode);
        if (result.status == PinStatus.NO_ERROR) {
            pinRequests.remove(cidpu);
            // Present, since replacing or deleting a key also drops its pending request.
            byte[] record = keys.get(cidpu);
            long tsr = u32(record, TSR), start = u32(record, TSR + 4), end = u32(record, TSR + 8);
            // Example: start 1000, tsr 1600, end 5000 and now 4700 give now + (1600 - 1000) =
            // 5300, capped at end, so the new tsr is 5000. u32 reads these values unsigned into
            // longs.
            long renewed = Math.min(end, System.currentTimeMillis() / 1000 + tsr - start);
            // Writes the renewed tsr big-endian into the stored record in place; the next
            // getDerivationParameters copies it into P.
            for (int i = 0; i < 4; i++) {
                record[TSR + i] = (byte) (renewed >> (24 - 8 * i));
            }
            // Saved only on success; checkPin has already saved a lost try.
            save();
        }
        return result;
    }

    /** providePinRequest: 0 when the vehicle's PIN request verifies, else an error code. */
    public synchronized int providePinRequest(String cidpuHex, byte deviceCode, byte[] keyBytes) throws MSRException {
        String cidpu = cidpuHex.toUpperCase(Locale.ROOT);
        // An unknown key is returned as ERR_UNKNOWN_KEY, not thrown as key() would throw it.
        byte[] record = keys.get(cidpu);
        if (record == null) {
            return ERR_UNKNOWN_KEY;
        }
        // Recomputes the tag from R (keyBytes 0..15) and deviceCode with this key's K_vk, then
        // compares it with keyBytes 16..31.
        byte[] tag = h16(hmac(kvk(record), Arrays.copyOf(keyBytes, 16), new byte[] {deviceCode}));
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(keyBytes, 16, 32))) {
            return ERR_BAD_TAG;
        }
        // A set: verifying again while a request is pending still leaves a single request.
        pinRequests.add(cidpu);
        return 0;
    }

    /** unlockPin: unblocks the PIN with the PUK. */
    public synchronized VerifyResult unlockPin(byte[] pukCode) throws MSRException {
        if (puk == null) {
            return new VerifyResult(0, PinStatus.OTHER_ERROR);
        }
        // PUK blocked: nothing is compared and no counter changes.
        if (pukTries == 0) {
            return new VerifyResult(0, PinStatus.PIN_BLOCKED);
        }
        // Example with 2 PUK tries left: a wrong PUK leaves 1 (WRONG_PIN) and the next wrong one 0
        // (PIN_BLOCKED); each lost try is saved at once.
        if (!MessageDigest.isEqual(puk, pukCode)) {
            pukTries--;
            save();
            return new VerifyResult(pukTries, pukTries == 0 ? PinStatus.PIN_BLOCKED : PinStatus.WRONG_PIN);
        }
        // A right PUK restores both counters; the PIN itself, or its not-set state, stays.
        pukTries = pukMax;
        pinTries = pinMax;
        save();
        return new VerifyResult(pukTries, PinStatus.NO_ERROR);
    }

    /** getPinCodeStatus */
    public synchronized VerifyResult getPinCodeStatus() {
        if (puk == null) {
            return new VerifyResult(0, PinStatus.OTHER_ERROR);
        }
        // PIN_NOT_SET wins over a zero counter, and the counter is reported either way.
        return new VerifyResult(pinTries, pin == null ? PinStatus.PIN_NOT_SET
                : pinTries == 0 ? PinStatus.PIN_BLOCKED : PinStatus.NO_ERROR);
    }

    /** getPukCodeStatus */
    public synchronized VerifyResult getPukCodeStatus() {
        if (puk == null) {
            return new VerifyResult(0, PinStatus.OTHER_ERROR);
        }
        return new VerifyResult(pukTries, pukTries == 0 ? PinStatus.PIN_BLOCKED : PinStatus.NO_ERROR);
    }

    /** Derivation parameters P of a key (block above, 3). */
    public synchronized byte[] getDerivationParameters(String cidpuHex, String applicationId, byte nonce) throws MSRException {
        byte[] record = key(cidpuHex);
        // D is record bytes 45..60 and tsr through rights are bytes 32..44. P is therefore 16 + 13
        // + 3 = 32 bytes, with the nonce at 29 and zeros at 30 and 31.
        byte[] parameters = concat(Arrays.copyOfRange(record, DIVERSIFIER, KVK),
                Arrays.copyOfRange(record, TSR, DIVERSIFIER), new byte[] {nonce, 0, 0});
        // Each export replaces this cidpu's previous P, so the challenge response follows the
        // latest one. A clone is returned, so the stored P cannot be changed from outside.
        lastParameters.put(cidpuHex.toUpperCase(Locale.ROOT), parameters);
        return parameters.clone();
    }

    /** Challenge response MAC (block above, 4). */
    public synchronized byte[] computeChallengeResponse(String cidpuHex, String applicationId, byte[] challenge, byte command, byte nonce) throws MSRException {
        byte[] record = key(cidpuHex);
        // The stored P is used, not a P passed in, so the response fails until P has been exported
        // for this key.
        byte[] parameters = lastParameters.get(cidpuHex.toUpperCase(Locale.ROOT));
        if (parameters == null) {
            throw new MSRException(ERR_NOT_SET, "No derivation parameters exported for " + cidpuHex);
        }
        // The inner HMAC gives K_s. The outer one covers the challenge, the command and the nonce
        // argument, which need not equal the nonce held in P.
        return h16(hmac(hmac(kvk(record), parameters), challenge, new byte[] {command, nonce}));
    }

    /** Platform sync request from the TRX's sync secret (block above, 6). */
    public synchronized byte[] getSyncRequest(String cidpuHex, String applicationId, byte[] syncSecret) throws MSRException {
        byte[] record = key(cidpuHex);
        // Q is taken as given, without a length check; a 16-byte Q gives 32 + 16 + 16 = 64 bytes.
        return concat(Arrays.copyOf(record, TSR), syncSecret, h16(hmac(kvk(record), syncSecret)));
    }

    /** Signature of a platform request's string to sign (block above, 7). */
    public synchronized byte[] signStringForPlatformRequest(String stringToSign) throws MSRException {
        if (signingSecret == null) {
            throw new MSRException(ERR_NOT_SET, "Signing secret not set");
        }
        // Needs at least two lines and a second line of at least 8 characters; otherwise split or
        // substring throws a runtime exception rather than MSRException.
        String dateStamp = stringToSign.split("\n")[1].substring(0, 8);
        // The day key K_date comes first and then keys the HMAC over the full string; all 32 bytes
        // are returned.
        return hmac(hmac(signingSecret, dateStamp.getBytes(StandardCharsets.UTF_8)),
                stringToSign.getBytes(StandardCharsets.UTF_8));
    }

    /** Sidpu, or null while no identity is set. */
    public synchronized byte[] getSidpu() throws GeneralSecurityException {
        // Recomputed on each call: SHA-256 gives 32 bytes and only the first 16 are kept.
        return sidpr == null ? null : h16(MessageDigest.getInstance("SHA-256").digest(sidpr));
    }

    /** Access id: the credential id of signed platform requests. */
    public synchronized String getAccessId() throws MSRException {
        if (accessId == null) {
            throw new MSRException(ERR_NOT_SET, "Access id not set");
        }
        return new String(accessId, StandardCharsets.UTF_8);
    }

    /**
     * These fixed getters read no state, so they are not synchronized.
     */
    public String getTaVersion() {
        return "1.0.0";
    }

    public String getTaId() {
        return "inblue-vk-ta";
    }

    public String getServiceId() {
        return "inblue-vk";
    }

    public String getTeeIdentifier() {
        return "soft-tee";
    }

    public String getTeeVersion() {
        return "1.0";
    }

    public String getTeeVendor() {
        return "software";
    }

    public int getMaxNumberOfKeys() {
        return MAX_KEYS;
    }

    /**
     * appCtx is not read; 16 bytes give 32 hex characters.
     */
    public synchronized String getTeeId(Context appCtx) {
        return Utils.byteArrayToHexString(teeId);
    }

    public synchronized String getDeviceFingerprint() throws GeneralSecurityException {
        // Depends only on the TEE id, so it changes with it: on first start and after a wipe-out.
        return Utils.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(teeId));
    }

    /**
     * Callers already hold the lock; the order of the tests decides which status wins.
     */
    private VerifyResult checkPin(byte[] code) throws MSRException {
        if (puk == null) {
            return new VerifyResult(0, PinStatus.OTHER_ERROR);
        }
        if (pin == null) {
            return new VerifyResult(pinTries, PinStatus.PIN_NOT_SET);
        }
        if (pinTries == 0) {
            return new VerifyResult(0, PinStatus.PIN_BLOCKED);
        }
        // A code of another length never matches. The lost try is saved at once, so a restart does
        // not give it back.
        if (!MessageDigest.isEqual(pin, code)) {
            pinTries--;
            save();
            return new VerifyResult(pinTries, pinTries == 0 ? PinStatus.PIN_BLOCKED : PinStatus.WRONG_PIN);
        }
        // Restored in memory only; setPinCode and presentPinCode save it afterwards.
        pinTries = pinMax;
        return new VerifyResult(pinTries, PinStatus.NO_ERROR);
    }

    /**
     * stateFile is left as it is, so the next save writes this empty state over the file.
     */
    private void reset() {
        teeId = new byte[16];
        new SecureRandom().nextBytes(teeId);
        consent = accessId = signingSecret = sidpr = puk = pin = null;
        pinMax = pinTries = pukMax = pukTries = 0;
        keys.clear();
        lastParameters.clear();
        pinRequests.clear();
    }

    private void save() throws MSRException {
        if (stateFile == null) {
            throw new MSRException(ERR_STORAGE, "TA not initialized");
        }
        // Writes a temp file, then renames it over ta.dat, so a write error leaves the previous
        // ta.dat as it was.
        File tmp = new File(stateFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            // Must match initialize's reads field by field; changing the order on one side alone
            // makes every saved state unreadable.
            for (byte[] b : new byte[][] {teeId, consent, accessId, signingSecret, sidpr, puk, pin}) {
                // null becomes length -1 with no bytes, so read returns null again, while an empty
                // array stays empty.
                out.writeInt(b == null ? -1 : b.length);
                out.write(b == null ? new byte[0] : b);
            }
            // Example: a fresh TA (a 16-byte TEE id, everything else null, no keys) writes 4 + 16
            // + 6 × 4 + 5 × 4 = 64 bytes.
            for (int n : new int[] {pinMax, pinTries, pukMax, pukTries, keys.size()}) {
                out.writeInt(n);
            }
            for (byte[] record : keys.values()) {
                out.write(record);
            }
        } catch (IOException e) {
            throw new MSRException(ERR_STORAGE, "Cannot write the TA state: " + e.getMessage());
        }
        if (!tmp.renameTo(stateFile)) {
            throw new MSRException(ERR_STORAGE, "Cannot replace the TA state");
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length reads as null, -1 being the one save writes.
        if (length < 0) {
            return null;
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    /**
     * Every cidpu argument is upper-cased here, and an unknown one throws ERR_UNKNOWN_KEY.
     */
    private byte[] key(String cidpuHex) throws MSRException {
        byte[] record = keys.get(cidpuHex.toUpperCase(Locale.ROOT));
        if (record == null) {
            throw new MSRException(ERR_UNKNOWN_KEY, "Unknown virtual key " + cidpuHex);
        }
        return record;
    }

    private static byte[] kvk(byte[] record) {
        return Arrays.copyOfRange(record, KVK, RECORD_LENGTH);
    }

    /**
     * Feeding the parts one by one gives the same HMAC as feeding their concatenation, so callers
     * pass pieces without joining them. A missing HmacSHA256 becomes an IllegalStateException.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] h16(byte[] b) {
        return Arrays.copyOf(b, 16);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Example: bytes 01 02 read as 258; & 0xFF keeps bytes above 0x7F positive.
     */
    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /**
     * Widened to long so that values from 2^31 up stay positive: FF FF FF FF gives 4294967295.
     */
    private static long u32(byte[] b, int i) {
        return (long) u16(b, i) << 16 | u16(b, i + 2);
    }

    /**
     * Only an IllegalArgumentException from the helper is turned into ERR_OPERATION.
     */
    private static byte[] unhex(String s) throws MSRException {
        try {
            return Utils.hexStringToByteArray(s);
        } catch (IllegalArgumentException e) {
            throw new MSRException(ERR_OPERATION, "TA operation is not hex");
        }
    }
}
