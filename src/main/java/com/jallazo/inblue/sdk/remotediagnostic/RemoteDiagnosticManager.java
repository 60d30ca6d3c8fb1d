/*
 * Builds a diagnostic report from the phone and key details in an About object plus one
 * transaction's data, and posts it to the secure platform. Sending does nothing until
 * setPlatformClient supplies a client, or whenever the platform reports itself unsupported. The
 * server's reply and any failure are only logged.
 */
package com.jallazo.inblue.sdk.remotediagnostic;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public class RemoteDiagnosticManager {
    private static final String TAG = "IBL/RemoteDiagnosticManager";

    private final PublishSubject<InBlueLibError> errorSubject;
    private final String deviceId;

    /**
     * Null until setPlatformClient is called. It may be replaced later, and each send uses
     * whichever client is current at that moment.
     */
    private SecurePlatformManager platformClient;

    public RemoteDiagnosticManager(String deviceUID) {
        errorSubject = PublishSubject.create();
        deviceId = deviceUID;
    }

    public void setPlatformClient(SecurePlatformManager sec) {
        platformClient = sec;
    }

    public void sendDiagnosticData(Cidpu cidpu, String trxId, DiagnosticData diagData, About about) {
        // Both guards return silently, so callers get no error and no log when a report is
        // skipped.
        if (!SecurePlatformManager.isSupported()) {
            return;
        }

        if (platformClient == null) {
            return;
        }

        // A null diagData is sent as an empty string, but cidpu and about are read directly and
        // must be non-null.
        PlatformDiagData.TrxInfo trxInfo = new PlatformDiagData.TrxInfo(cidpu.toString(), trxId, diagData != null ? diagData.toString() : "");
        PlatformDiagData params = new PlatformDiagData(buildSmartphoneInfo(about), trxInfo, buildKeyInfoList(about));

        // A new observer per send; a failed post is logged and not surfaced to callers.
        platformClient.sendDiagData(params).subscribe(createDiagnosticObserver());
    }

    private ArrayList<PlatformDiagData.KeyInfo> buildKeyInfoList(About about) {
        ArrayList<PlatformDiagData.KeyInfo> keysList = new ArrayList<>();

        // Adds one KeyInfo per key in the key list's order; an empty key list gives an empty
        // array.
        for(About.VKey key : about.getKeyList()) {
            keysList.add(new PlatformDiagData.KeyInfo(key));
        }

        return keysList;
    }

    private PlatformDiagData.SmartphoneInfo buildSmartphoneInfo(About about) {
        // The error field of every report is fixed to "No error".
        return new PlatformDiagData.SmartphoneInfo(about, "No error");
    }

    private Observer<Boolean> createDiagnosticObserver() {
        return new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Boolean result) {
                LogManager.i(TAG, "DiagnosticData sent to server: " + result);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "DiagnosticData request fails: " + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.i(TAG, "DiagnosticData request ended");
            }
        };
    }

    public Observable<InBlueLibError> getErrorObservable() {
        return errorSubject;
    }
}
