/*
 * Map from property to value. As a Hashtable it takes no null key or value, and only code in this
 * package constructs one.
 */
package com.obvobex.sdk;

import java.util.Hashtable;

/**
 * The changed properties of a vehicle, with their new values, given to
 * {@link MIBListener#onVehicleUpdated}.
 */
public class MIBVehiclePropertyTable extends Hashtable<MIBVehicle.Property, Object> {

    MIBVehiclePropertyTable() {
    }
}
