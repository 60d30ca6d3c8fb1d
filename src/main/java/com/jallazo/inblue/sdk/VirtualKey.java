/*
 * Declares read-only accessors only: an identity, a validity window and one boolean per permitted
 * action, so callers can check a right without knowing how the key is stored.
 */
package com.jallazo.inblue.sdk;

import java.util.Date;

/**
 * A virtual key held by the TA: the vehicle's cidpu (hex), its validity dates and its rights.
 */
public interface VirtualKey {

    String getCidpu();

    Date getEndDate();

    Date getStartDate();

    Date getTsr();

    boolean isAuthorizedForRemoteDiagnostic();

    boolean isAuthorizedToStart();

    boolean isAuthorizedToUnlockDriverDoor();

    boolean isAuthorizedToUnlockOtherDoors();

    boolean isAuthorizedToUnlockTrunk();
}
