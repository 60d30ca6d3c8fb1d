/*
 * A lazily created singleton. Its checks append ErrorEntry objects to one list, findError later
 * searches that list, and clear empties it. The instance methods synchronize on the registry, so
 * checks and lookups from different threads do not interleave. Checks never deduplicate: running
 * one twice adds two entries, and findError returns the first.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Process-wide list of the faults found by its checks (an attached debugger, an app signed with a
 * certificate not declared to the MIB team), read to explain an InBlue init that never ends.
 */
class ErrorRegistry {

    /**
     * SHA-256 (upper-case hex) of the signing certificates declared to the MIB team. None is
     * declared for this build.
     */
    private static final Set<String> DECLARED_SIGNATURES = Collections.emptySet();

    private static ErrorRegistry instance;
    private final List<ErrorEntry> entries = new ArrayList<>();

    static synchronized ErrorRegistry getInstance() {
        if (instance == null) {
            instance = new ErrorRegistry();
        }
        return instance;
    }

    synchronized void checkDebugger() {
        // Only the state at call time is recorded; a debugger attached later is not noticed until
        // this check runs again.
        if (Debug.isDebuggerConnected()) {
            entries.add(new ErrorEntry(MIBError.Name.DEBUGGER_DETECTED));
        }
    }

    /**
     * Records WRONG_APP_SIGNATURE unless one of the app's signing certificates is declared.
     */
    synchronized void checkSignature() {
        Context context = MIBManager.getInstance().getContext();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // A null signature array is treated as empty. digest resets the MessageDigest after
            // each call, so one instance serves every certificate.
            for (Signature signature : signatures != null ? signatures : new Signature[0]) {
                if (DECLARED_SIGNATURES.contains(Utils.byteArrayToHexString(sha256.digest(signature.toByteArray())))) {
                    // Any declared match returns before the entry is added.
                    return;
                }
            }
        } catch (Exception e) {
            MIBLog.error("ErrorRegistry", "Cannot read the app signature", e);
        }
        // Reached when no certificate matched or reading failed. While DECLARED_SIGNATURES is
        // empty, every call ends here.
        entries.add(new ErrorEntry(MIBError.Name.WRONG_APP_SIGNATURE));
    }

    /**
     * The first entry with that name, or null.
     */
    synchronized ErrorEntry findError(MIBError.Name name) {
        for (ErrorEntry entry : entries) {
            if (entry.getErrorName() == name) {
                return entry;
            }
        }
        return null;
    }

    synchronized void clear() {
        entries.clear();
    }
}
