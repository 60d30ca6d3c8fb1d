package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Body of the unsigned validation sync request; nothing builds one yet.
 */
public class ValidationSyncRequestData {
}
