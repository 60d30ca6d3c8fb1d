/*
 * Callback contract for reporting state, errors, PIN requests, pairing events, init results,
 * vehicle list updates and key loading status. CallbackSerialExecutor calls these methods on its
 * single worker thread and catches any exception they throw.
 */
package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent;

import java.util.List;

public interface ServiceListener {

    void onState(TrustedAppState state);

    void onError(InBlueLibError exception);

    void onPinCodeRequested(VehicleView vehicleView);

    void onPairing(PairingEvent event);

    void onInit(Throwable initError);

    void onUpdate(List<VehicleView> vehicleViews);

    void onKeyLoading(InBlueLib.KeyStatus status);

}
