/*
 * Collects diagnostic data for the platform in three parts, phone details, TRX details and a list
 * of key details, shaped for Gson serialization. The phone and key parts copy values out of About
 * and About.VKey at construction, so they do not follow later changes to those sources. The TRX
 * part takes raw strings from the caller.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

import com.google.gson.annotations.SerializedName;
import com.jallazo.inblue.sdk.About;

import java.util.ArrayList;

public class PlatformDiagData {

    /**
     * Gson writes these three fields under the plural JSON keys given here rather than the field
     * names. The nested classes carry no such annotations, so under Gson's default naming their
     * JSON keys are the field names as declared.
     */
    @SerializedName("smartphoneInfos")
    SmartphoneInfo smartphoneInfo;
    @SerializedName("trxInfos")
    TrxInfo trxInfo;
    @SerializedName("keysInfos")
    ArrayList<KeyInfo> keysInfo;

    public PlatformDiagData(SmartphoneInfo smartphoneInfo, TrxInfo trxInfo, ArrayList<KeyInfo> keysInfo) {
        this.smartphoneInfo = smartphoneInfo;
        this.trxInfo = trxInfo;
        // The list is kept by reference and not copied, so later changes to the caller's list show
        // up in this object.
        this.keysInfo = keysInfo;
    }

    public ArrayList<KeyInfo> getKeysInfo() {
        return keysInfo;
    }

    /**
     * The getter is named getSmartphone, while the field and JSON key use smartphoneInfo and
     * smartphoneInfos.
     */
    public SmartphoneInfo getSmartphone() {
        return smartphoneInfo;
    }

    public TrxInfo getTrxInfo() {
        return trxInfo;
    }

    public static class SmartphoneInfo {
        String sdkVersion;
        String taVersion;
        String platformEnvironment;
        String spCode;
        String os;
        String model;
        String name;
        String tokenNotification;
        String bluetoothStatus;
        String connectivityStatus;
        String lastError;
        String googleServicesVersion;

        /**
         * Reads three sub-objects of about once and copies each value across. about and each
         * sub-object are dereferenced directly, so a null among them throws NullPointerException
         * here. lastError is the only value the caller supplies.
         */
        public SmartphoneInfo(About about, String lastError) {
            About.ApplicationInfo applicationInfo = about.getApplicationInfo();
            About.SmartphoneInfo smartphoneInfo = about.getSmartphoneInfo();
            About.Environment env = about.getEnvironment();

            this.sdkVersion = about.getVersion();
            this.taVersion = about.getTaVersion();
            this.platformEnvironment = env.getPlatform();
            this.spCode = env.getSpCode();
            this.os = smartphoneInfo.getOsVersion();
            this.model = smartphoneInfo.getDeviceModel();
            this.name = smartphoneInfo.getDeviceName();
            this.tokenNotification = applicationInfo.getTokenNotification();
            this.bluetoothStatus = smartphoneInfo.getBluetoothStatus();
            this.connectivityStatus = smartphoneInfo.getConnectivityStatus();
            this.lastError = lastError;
            this.googleServicesVersion = smartphoneInfo.getGoogleServicesVersion();
        }

        public String getBluetoothStatus() {
            return bluetoothStatus;
        }

        public String getConnectivityStatus() {
            return connectivityStatus;
        }

        public String getGoogleServicesVersion() {
            return googleServicesVersion;
        }

        public String getLastError() {
            return lastError;
        }

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }

        public String getOs() {
            return os;
        }

        public String getPlatformEnvironment() {
            return platformEnvironment;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public String getSpCode() {
            return spCode;
        }

        public String getTaVersion() {
            return taVersion;
        }

        public String getTokenNotification() {
            return tokenNotification;
        }
    }

    /**
     * Holds three caller-supplied strings as given; nothing here derives or checks them.
     */
    public static class TrxInfo {
        String cidpu;
        String bleVersion;
        String rawData;

        public TrxInfo(String cidpu, String bleVersion, String rawData) {
            this.cidpu = cidpu;
            this.bleVersion = bleVersion;
            this.rawData = rawData;
        }

        public String getBleVersion() {
            return bleVersion;
        }

        public String getCidpu() {
            return cidpu;
        }

        public String getRawData() {
            return rawData;
        }
    }

    public static class KeyInfo {
        String cidpu;
        String calibration;
        String bleCommunication;
        String onStartPosition;
        String startDate;
        String endDate;
        String tsr;
        String rights;

        /**
         * Copies eight values from the key, with some renames: getCalibrationStatus fills
         * calibration and getCommunicationStatus fills bleCommunication.
         */
        public KeyInfo(About.VKey key) {
            this.cidpu = key.getCidpu();
            this.calibration = key.getCalibrationStatus();
            this.bleCommunication = key.getCommunicationStatus();
            // isOnStartPosition returns a String here, so the position is kept as text rather than
            // as a boolean.
            this.onStartPosition = key.isOnStartPosition();
            this.startDate = key.getStartDate();
            this.endDate = key.getEndDate();
            this.tsr = key.getTsr();
            this.rights = key.getRights();
        }

        public String getBleCommunication() {
            return bleCommunication;
        }

        public String getCalibration() {
            return calibration;
        }

        public String getCidpu() {
            return cidpu;
        }

        public String getEndDate() {
            return endDate;
        }

        /**
         * Returns the text copied from isOnStartPosition, not a boolean.
         */
        public String getOnStartPosition() {
            return onStartPosition;
        }

        public String getRights() {
            return rights;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getTsr() {
            return tsr;
        }
    }
}
