// Stand-in for the Firebase Cloud Messaging client (firebase-messaging's FirebaseMessaging): it
// hands out this app instance's registration token and, through deliver, carries a server's push
// to the app's messaging service as FCM would. Only the members the project calls, plus deliver.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {

    /**
     * getInstance works here without any FirebaseApp; the library takes the instance of the
     * default FirebaseApp and throws IllegalStateException when none is initialized.
     */
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The registration token of this app instance, made on the first request and kept for the
     * life of the process. Without a network connection the FCM servers cannot be asked and the
     * task fails with SERVICE_NOT_AVAILABLE. The task is already complete; its listeners run on
     * the main thread.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        } else {
            source.setResult(token());
        }
        return source.getTask();
    }

    private static synchronized String token() {
        // A random UUID of 32 hex digits made within the process, where FCM's token comes from its
        // servers and outlives the process.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    /**
     * Sends a data message to the app registered under token: on the main thread the app's service
     * with the com.google.firebase.MESSAGING_EVENT filter is created, gets onMessageReceived and is
     * destroyed. Callable from any thread.
     *
     * @return false, and nothing is delivered, when no app instance holds that token
     */
    public static boolean deliver(String token, Map<String, String> data) {
        synchronized (FirebaseMessaging.class) {
            if (token == null || !token.equals(FirebaseMessaging.token)) return false;
        }
        final RemoteMessage message = new RemoteMessage(RemoteMessage.SENDER, data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context app = RuntimeEnvironment.getApplication();
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
                    ServiceController<? extends Service> controller;
                    try {
                        controller = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    ((FirebaseMessagingService) controller.create().get()).onMessageReceived(message);
                    controller.destroy();
                }
            }
        });
        return true;
    }
}
