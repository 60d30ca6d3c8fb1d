package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the table of known Vehicles.
 */
public class MIBVehicleTable extends Hashtable<String, MIBVehicle> {

    MIBVehicleTable(){};

    private String vehicleKey(final MIBVehicle vehicle) {
        MIBLog.logEnter("MIBVehicleTable");
        return vehicle.getIdKey();
    }

    List<String> getKeys() {
        return new ArrayList<>(this.keySet());
    }

    /**
     * Returns a new list, so callers may iterate over it while the table changes.
     */
    public List<MIBVehicle> getValues() { return new ArrayList<>(this.values());
    }

    /**
     * Gets vehicles which are at proximity.
     *
     * @return Vehicles which are at proximity.
     */
    public MIBVehicleTable getVehiclesAtProximity() {
        MIBLog.logEnter("MIBVehicleTable");

        MIBLog.info("MIBVehicleTable","Call method getVehiclesAtProximity");
        List<MIBVehicle> tmpCars = getValues();
        MIBVehicleTable ret = new MIBVehicleTable();

        for (int i=0; i < tmpCars.size(); i++) {
            MIBVehicle carTmp = tmpCars.get(i);
            if (carTmp.getProximityState() == MIBVehicle.ProximityState.YES) {
                ret.put(carTmp);
            }
        }

        return ret;
    }

    /**
     * Looks for vehicle which has the specified CIDPU.
     *
     * @param cidpu Transceiver ID of the vehicle.
     * @return Vehicle which has the specified CIDPU, or null if no vehicle was found.
     */
    public MIBVehicle lookForVehicleWithCidpu(final String cidpu) {
        MIBLog.logEnter("MIBVehicleTable");

        MIBLog.info("MIBVehicleTable","Call method lookForVehicleWithCidpu: cidpu=" + cidpu);
        // Matching ignores case. A null cidpu throws NullPointerException here.
        String mycidpu = cidpu.toUpperCase();
        List<MIBVehicle> tmpCars = getValues();
        for (int i=0; i < tmpCars.size(); i++) {
            MIBVehicle carTmp = tmpCars.get(i);
            if (carTmp.getMibKey().getTransceiverID().toUpperCase().equals(mycidpu)) {
                return carTmp;
            }
        }

        return null;
    }

    public String put(final MIBVehicle vehicle) {
        MIBLog.logEnter("MIBVehicleTable");

        // Entries are keyed by the vehicle's table key, so putting a vehicle with the same table
        // key replaces the earlier entry.
        final String vkey = vehicleKey(vehicle);
        super.put(vkey, vehicle);
        return vkey;
    }


    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        Set<String> keys = keySet();
        for (String key : keys) {
            try {
                // Entries whose toJSON call throws are left out instead of failing the whole
                // object.
                jo.put(key, this.get(key).toJSON());
            } catch (Exception ignore) { }
        }
        return jo;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Each vehicle is copied with new MIBVehicle, unlike copy(), which puts the same vehicle
     * objects into the new table.
     */
    MIBVehicleTable(final MIBVehicleTable vt){
        MIBLog.logEnter("MIBVehicleTable");
        for (MIBVehicle ref : vt.getValues()) {
            this.put(new MIBVehicle(ref));
        }
    }


    /**
     * Returns a copy of the table.
     *
     * @return
     *          A copy of the MIBVehicleTable.
     */
    MIBVehicleTable copy() {
        List<MIBVehicle> tmpCars;
        // Not while MIBVehicle.updateVehicles empties and refills the table.
        synchronized (MIBVehicle.class) {
            tmpCars = getValues();
        }
        MIBVehicleTable ret = new MIBVehicleTable();

        for (MIBVehicle ref : tmpCars) {
            ret.put(ref);
        }

        return ret;
    }
}
