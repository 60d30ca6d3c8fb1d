/*
 * Implements ICapabilities by always returning null, the no-limit answer, instead of an object
 * with every ability true.
 */
package com.jallazo.inblue.utils.sdk.api;

/**
 * The SDK's capabilities source. No phone model is known to lack a capability, so it reports no
 * limit and every Utils.isAbleTo* check is true.
 */
public class InBlueCapabilities implements ICapabilities {

    @Override
    public Capabilities getDeviceCapabilities() {
        return null;
    }
}
