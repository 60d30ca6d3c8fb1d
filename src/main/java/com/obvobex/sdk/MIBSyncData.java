/*
 * Immutable snapshot of battery level, energy level, mileage and position, stamped with the time
 * it was generated. It is built from an InsyncData reading, copied, restored from a Parcel, or
 * reloaded from JSON that storeToCache saved in SharedSettings under a key per transaction id.
 * Cache freshness compares the age of genDataTimeStamp with a static maximum age, and
 * isUnchangedFrom compares a new reading with a cached one. toJSON provides both the cache format
 * and toString.
 */
package com.obvobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.InsyncData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBSyncData implements Parcelable {

    /**
     * Defaults to 60 000 ms and is shared by all instances; setCacheMaxAge changes it.
     */
    private static int cacheMaxAgeMs = 60000;

    static int getCacheMaxAge() {
        return cacheMaxAgeMs;
    }

    /**
     * Looks up the key "lastSyncData-" plus the transaction id and returns null if the key is
     * missing or the JSON fails to parse; a loaded object has fromCache set to true.
     */
    static MIBSyncData loadFromCache(String transactionId) {
        String param = null, json = null;
        try {
            param = "lastSyncData-" + transactionId;
            json = SharedSettings.getString(param, false);
            if (json == null) return null;

            JSONObject jsonData = new JSONObject(json);
            return new MIBSyncData(jsonData);
        } catch (Exception e) {
            MIBLog.error("MIBSyncData", "Cannot deserialize json: " + json, e);
            return null;
        }
    }

    /**
     * Stores the toString JSON, including cacheDataAge, which the JSON constructor ignores when
     * the object is reloaded.
     */
    void storeToCache(String transactionId) {
        try {
            String json = this.toString();
            MIBLog.verbose("MIBSyncData", "Store sync data in cache: " + json);
            SharedSettings.putString("lastSyncData-" + transactionId, json, false);
        } catch (Exception e) {
            MIBLog.error("MIBSyncData", "StoreToCache: cannot add syncData", e);
        }
    }

	/**
	 * Set to true only by the JSON constructor or copied from another instance; it is not written
	 * to a Parcel, so a parcelled copy reads back false.
	 */
	private boolean fromCache = false;
	private final long genDataTimeStamp;
	private final long batteryLevel;
	private final double energyLevel;
	private final long mileage;
	private final double latitude;
	private final double longitude;

	MIBSyncData(MIBSyncData syncData) {
    MIBLog.logEnter("MIBSyncData");
		this.genDataTimeStamp = syncData.genDataTimeStamp;
		this.batteryLevel = syncData.batteryLevel;
		this.energyLevel = syncData.energyLevel;
		this.mileage = syncData.mileage;
		this.latitude = syncData.latitude;
		this.longitude = syncData.longitude;
    this.fromCache = syncData.fromCache;
	}

  MIBSyncData(InsyncData syncData) {
    MIBLog.logEnter("MIBSyncData");
    // The timestamp is the time of construction, and the energy level is taken from the reading's
    // fuel level.
    this.genDataTimeStamp = new Date().getTime();
    this.batteryLevel = syncData.getBatteryLevel();
    this.energyLevel = syncData.getFuelLevel();
    this.mileage = syncData.getTotalDistanceDriven();
    this.latitude = syncData.getLatitude();
    this.longitude = syncData.getLongitude();
  }

  /**
   * A missing or mistyped key throws a JSONException, which loadFromCache turns into null.
   */
  MIBSyncData(JSONObject jsonData) throws JSONException {
    this.batteryLevel = jsonData.getLong("batteryLevel");
    this.energyLevel = jsonData.getDouble("energyLevel");
    this.genDataTimeStamp = jsonData.getLong("genDataTimeStamp");
    this.latitude = jsonData.getDouble("latitude");
    this.longitude = jsonData.getDouble("longitude");
    this.mileage = jsonData.getLong("mileage");
    this.fromCache = true;
  }

	public static final Parcelable.Creator<MIBSyncData> CREATOR = new Parcelable.Creator<MIBSyncData>() {
    public MIBSyncData createFromParcel(Parcel source) {
      MIBLog.logEnter("MIBSyncData");
			return new MIBSyncData(source);
		}

		public MIBSyncData[] newArray(int size) {
      MIBLog.logEnter("MIBSyncData");
			return new MIBSyncData[size];
		}
	};

  @Override
  public int describeContents() {
    MIBLog.logEnter("MIBSyncData");
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    MIBLog.logEnter("MIBSyncData");
    // The write order (long, long, double, long, double, double) must match the read order in the
    // Parcel constructor.
    dest.writeLong(this.genDataTimeStamp);
    dest.writeLong(this.batteryLevel);
    dest.writeDouble(this.energyLevel);
    dest.writeLong(this.mileage);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
  }

  private MIBSyncData(Parcel source) {
    MIBLog.logEnter("MIBSyncData");
    this.genDataTimeStamp = source.readLong();
    this.batteryLevel = source.readLong();
    this.energyLevel = source.readDouble();
    this.mileage = source.readLong();
    this.latitude = source.readDouble();
    this.longitude = source.readDouble();
  }

  static void setCacheMaxAge(int cacheMaxAgeMs) {
    MIBSyncData.cacheMaxAgeMs = cacheMaxAgeMs;
  }

  /**
   * Example with a maximum age of 60 000: data generated at 100 000 and checked at 170 000 has a
   * delta of 70 000, so it is expired; a delta of exactly 60 000 is still fresh. Missing data also
   * counts as expired.
   */
  static boolean isCacheExpired(String transactionId) {
    MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(transactionId);
    if (cachedSyncData == null) {
      MIBLog.verbose("MIBSyncData", "No sync data found in cache");
      return true;
    }
    Date date = new Date();
    long currentTimestamp = date.getTime();
    long deltaTime = currentTimestamp - cachedSyncData.getGenDataTimeStamp();
    int cacheMaxAge = MIBSyncData.getCacheMaxAge();
    if (deltaTime > cacheMaxAge) {
      MIBLog.verbose("MIBSyncData",
          "Sync data found in cache are out of date. Delta time is " + deltaTime +
              " ms => more than " + cacheMaxAge + " ms");
      return true;
    }
    else {
      MIBLog.verbose("MIBSyncData",
          "Sync data found in cache aren't out of date. Delta time is " + deltaTime +
              " ms => less than " + cacheMaxAge + " ms");
      return false;
    }
  }

  /**
   * Compares mileage, longitude, latitude, energy and battery with exact equality and stops at the
   * first difference; the timestamp and fromCache are not compared.
   */
  boolean isUnchangedFrom(MIBSyncData cachedSyncData) {
    if (this.mileage != cachedSyncData.mileage) {
      MIBLog.verbose("MIBSyncData", "Mileage has changed: " +
          cachedSyncData.mileage + " / " + this.mileage);
      return false;
    }
    if (this.longitude != cachedSyncData.longitude) {
      MIBLog.verbose("MIBSyncData", "Longitude has changed: " +
          cachedSyncData.longitude + " / " + this.longitude);
      return false;
    }
    if (this.latitude != cachedSyncData.latitude) {
      MIBLog.verbose("MIBSyncData", "Latitude has changed: " +
          cachedSyncData.latitude + " / " + this.latitude);
      return false;
    }
    if (this.energyLevel != cachedSyncData.energyLevel) {
      MIBLog.verbose("MIBSyncData", "EnergyLevel has changed: " +
          cachedSyncData.energyLevel + " / " + this.energyLevel);
      return false;
    }
    if (this.batteryLevel != cachedSyncData.batteryLevel) {
      MIBLog.verbose("MIBSyncData", "BatteryLevel has changed: " +
          cachedSyncData.batteryLevel + " / " + this.batteryLevel);
      return false;
    }
    MIBLog.verbose("MIBSyncData", "Compare sync data: haven't changed");
    return true;
  }

	public long getBatteryLevel() {
		return this.batteryLevel;
	}

	public double getEnergyLevel() {
		return this.energyLevel;
	}

  public long getGenDataTimeStamp() {
    return this.genDataTimeStamp;
  }

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public long getMileage() {
    return this.mileage;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    final Date now = new Date();
    // The age is converted to minutes and rounded to one decimal: 90 000 ms gives 1.5, and 100 000
    // ms gives 1.666…, which rounds to 1.7.
    final double cacheDataAgeMs = now.getTime() - genDataTimeStamp;
    final Double cacheDataAgeMinutes = cacheDataAgeMs / (1000.0 * 60);
    try {
      json.put("genDataTimeStamp", genDataTimeStamp);
      json.put("batteryLevel", batteryLevel);
      json.put("energyLevel", energyLevel);
      json.put("mileage", mileage);
      json.put("latitude", latitude);
      json.put("longitude", longitude);
      json.put("cacheDataAge", Math.round(cacheDataAgeMinutes * 10.0) / 10.0);
    } catch (Exception e) {};
    return json;
  }

  @Override
  public String toString() {
    return this.toJSON().toString();
  }

}
