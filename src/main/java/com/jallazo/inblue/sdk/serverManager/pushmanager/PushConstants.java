/*
 * Shared string keys for intents. incomingMessageAction and pushBundleExtra are the keys the FCM
 * listener service uses to broadcast received data messages.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public final class PushConstants {
    public static final String snsRegistrationCompleteAction = "SnsRegistrationComplete";
    public static final String tokenSentToServerAction = "tokenSentToServer";

    public static final String tokenExtra = "token";
    public static final String pushBundleExtra = "pushBundle";
    public static final String incomingMessageAction = "incomingMessage";
}
