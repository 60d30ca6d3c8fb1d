/*
 * Gathers diagnostic details about the SDK, its environment, the phone, the host application and
 * the vehicle keys, and renders them as a plain-text report through toString. The public
 * constructor sets the fixed values. The update methods fill in the rest later: platform version,
 * Bluetooth, connectivity and Google services status, notification token, SDK state and the key
 * list. The outer object and every nested holder implement Parcelable so a snapshot can move
 * between Android components. Each parcel constructor reads its fields in exactly the order its
 * writeToParcel writes them. All values are stored as strings, so building the report is pure
 * concatenation.
 */
package com.jallazo.inblue.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class About implements Parcelable {
    /**
     * Parcelable needs this to rebuild an About from a parcel and to allocate arrays of it.
     */
    public static final Creator<About> CREATOR = new Creator<About>() {
        @Override
        public About createFromParcel(Parcel in) {
            return new About(in);
        }

        @Override
        public About[] newArray(int size) {
            return new About[size];
        }
    };

    private String version;
    private String taVersion;
    private Environment environment;
    private SmartphoneInfo smartphoneInfo;
    private ApplicationInfo applicationInfo;
    /**
     * Starts empty, is replaced as a whole by updateKey, and is parcelled as a typed list that the
     * parcel constructor rebuilds through VKey.CREATOR.
     */
    private ArrayList<VKey> keyList;


    /**
     * Reads two strings, then three nested parcelables, then the typed key list, matching
     * writeToParcel. Changing one order without the other shifts every later field.
     */
    protected About(Parcel in) {
        version = in.readString();
        taVersion = in.readString();
        environment = in.readParcelable(Environment.class.getClassLoader());
        smartphoneInfo = in.readParcelable(SmartphoneInfo.class.getClassLoader());
        applicationInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
        keyList = in.createTypedArrayList(VKey.CREATOR);
    }

    /**
     * The SDK version always comes from the build constant, never from the caller. Bluetooth,
     * connectivity, Google services, token and SDK state start as empty strings, and the platform
     * version as "Unknown", until the update methods run.
     */
    public About(String taVersion, String platform, String spCode, String appInstallationId, String deviceId)
    {
        this.version = BuildConfig.VERSION_NAME;
        this.taVersion = taVersion;

        environment = new Environment(platform, spCode);
        // The device name in the report is the Bluetooth adapter's name, read once here and never
        // refreshed.
        BluetoothAdapter bApt = BluetoothAdapter.getDefaultAdapter();
        smartphoneInfo = new SmartphoneInfo(Build.VERSION.RELEASE, bApt.getName(), Build.MODEL, deviceId);
        applicationInfo = new ApplicationInfo(appInstallationId, "", "");
        keyList = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ArrayList<VKey> getKeyList() {
        return keyList;
    }

    public SmartphoneInfo getSmartphoneInfo() {
        return smartphoneInfo;
    }

    public String getTaVersion() {
        return taVersion;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Sections are separated by blank lines, and unset fields print as empty text after their
     * label. An empty key list prints only the header; "No key" appears only when keyList is null.
     */
    @Override
    public String toString() {
        String about = "";
        about += "VERSION\n";
        about += "SDK version: " + version + "\n";
        about += "TA version: " + taVersion + "\n";
        about += "\n\n";
        about += "ENVIRONMENT\n";
        about += "Platform: " + environment.getPlatform() + "\n";
        about += "Platform version: " + environment.getPlatformVersion() + "\n";
        about += "SpCode: " + environment.getSpCode() + "\n";
        about += "\n\n";
        about += "SMARTPHONE\n";
        about += "DeviceId: " + smartphoneInfo.getDeviceId() + "\n";
        about += "OS version: " + smartphoneInfo.getOsVersion() + "\n";
        about += "name: " + smartphoneInfo.getDeviceName() + "\n";
        about += "model: " + smartphoneInfo.getDeviceModel() + "\n";
        about += "Bluetooth status: " + smartphoneInfo.getBluetoothStatus() + "\n";
        about += "Connectivity status: " + smartphoneInfo.getConnectivityStatus() + "\n";
        about += "Google Services Version: " + smartphoneInfo.getGoogleServicesVersion() + "\n";
        about += "\n\n";
        about += "APPLICATION\n";
        about += "AppInstallationId: " + applicationInfo.getAppInstallationId() + "\n";
        about += "TokenNotification: " + applicationInfo.getTokenNotification() + "\n";
        about += "sdkState: " + applicationInfo.getSdkState() + "\n";
        about += "\n\n";
        about += "Key list: \n";
        if(keyList != null)
        {
            for(VKey key : keyList)
            {
                // Each key block opens with its cidpu. The TSR line shows the date, followed by
                // either the remaining time or "TSR expired" in parentheses.
                about += key.getCidpu() + ": \n";
                about += "Calibration: " + key.getCalibrationStatus() + "\n";
                about += "Communication: " + key.getCommunicationStatus() + "\n";
                about += "OnStartPosition: " + key.isOnStartPosition() + "\n";

                about += "Start date: " + key.getStartDate() + " \n";
                about += "End date: " + key.getEndDate() + " \n";
                about += "TSR: " + key.getTsr() + " (" + key.getTsrLeft() + ") \n";
                about += "rights: " + key.getRights() + "\n";
            }
        }
        else
        {
            about += "No key \n";
        }
        return about;
    }

    /**
     * Writes the nested object's private fields directly, which Java permits within one top-level
     * class. ApplicationInfo has no setters, so this is the only way these two values change.
     */
    public void updateApplicationInfo(String tokenNotification, String sdkState)
    {
        applicationInfo.tokenNotification = tokenNotification;
        applicationInfo.sdkState = sdkState;
    }

    /**
     * A null argument keeps the current list. Any other list, even an empty one, replaces it with
     * a new list holding one VKey per entry, built from the entry's virtual key and its
     * calibration, communication and start-position values turned into strings.
     */
    public void updateKey(List<VehicleView> keyNodes)
    {
        if(keyNodes != null)
        {
            keyList = new ArrayList<>();
            for(Vehicle key : keyNodes)
            {
                VKey vKey = new VKey(key.getVirtualKey(), key.getCalibrationStatus().toString(),key.getCommunicationStatus().toString(), Boolean.toString(key.isOnStartPosition()) );
                keyList.add(vKey);
            }
        }
    }

    /**
     * Replaces the initial "Unknown" value shown in the report.
     */
    public void updatePlatformInfo(String platformVersion)
    {
        environment.setPlatformVersion(platformVersion);
    }

    /**
     * Everything is stored as text: booleans become "true" or "false", and a services version of
     * 21 becomes "21".
     */
    public void updateSmartphoneInfo(boolean isBluetoothEnabled, boolean isConnectivityEnabled, int version)
    {
        smartphoneInfo.bluetoothStatus =  Boolean.toString(isBluetoothEnabled);
        smartphoneInfo.connectivityStatus = Boolean.toString(isConnectivityEnabled);
        smartphoneInfo.googleServicesVersion = Integer.toString(version);
    }

    /**
     * Must write in the parcel constructor's order; flags are passed unchanged to the nested
     * parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(taVersion);
        dest.writeParcelable(environment, flags);
        dest.writeParcelable(smartphoneInfo, flags);
        dest.writeParcelable(applicationInfo, flags);
        dest.writeTypedList(getKeyList());
    }

    /**
     * Only the platform version can change after construction; platform and spCode are fixed.
     */
    public static class Environment implements Parcelable {
        public static final Creator<Environment> CREATOR = new Creator<Environment>() {
            @Override
            public Environment createFromParcel(Parcel in) {
                return new Environment(in);
            }

            @Override
            public Environment[] newArray(int size) {
                return new Environment[size];
            }
        };

        private String platform;
        private String spCode;
        private String platformVersion;

        /**
         * Field order here must stay identical to writeToParcel below.
         */
        protected Environment(Parcel in) {
            platform = in.readString();
            spCode = in.readString();
            platformVersion = in.readString();
        }

        public Environment(String platform, String spCode)
        {
            this.platform = platform;
            this.spCode = spCode;
            this.platformVersion = "Unknown";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getPlatform() {
            return platform;
        }

        public String getPlatformVersion() {
            return platformVersion;
        }

        public String getSpCode() {
            return spCode;
        }

        public void setPlatformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(platform);
            dest.writeString(spCode);
            dest.writeString(platformVersion);
        }
    }

    /**
     * Device id, OS release, name and model are fixed at construction. Bluetooth, connectivity and
     * Google services status are overwritten directly by About.updateSmartphoneInfo.
     */
    public static class SmartphoneInfo implements Parcelable {
        public static final Creator<SmartphoneInfo> CREATOR = new Creator<SmartphoneInfo>() {
            @Override
            public SmartphoneInfo createFromParcel(Parcel in) {
                return new SmartphoneInfo(in);
            }

            @Override
            public SmartphoneInfo[] newArray(int size) {
                return new SmartphoneInfo[size];
            }
        };

        private String deviceId;
        private String osVersion;
        private String deviceName;
        private String deviceModel;
        private String bluetoothStatus;
        private String connectivityStatus;
        private String googleServicesVersion;


        /**
         * Reads seven strings starting with deviceId, as writeToParcel writes them.
         */
        protected SmartphoneInfo(Parcel in) {
            deviceId = in.readString();
            osVersion = in.readString();
            deviceName = in.readString();
            deviceModel = in.readString();
            bluetoothStatus = in.readString();
            connectivityStatus = in.readString();
            googleServicesVersion = in.readString();
        }

        /**
         * Argument order puts deviceId last, unlike the field and parcel order, so callers must
         * not swap positions.
         */
        public SmartphoneInfo(String osVersion, String deviceName, String deviceModel, String deviceId)
        {
            this.osVersion = osVersion;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceId = deviceId;
            this.bluetoothStatus = "";
            this.connectivityStatus = "";
            this.googleServicesVersion = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getBluetoothStatus() {
            return bluetoothStatus;
        }

        public String getConnectivityStatus() {
            return connectivityStatus;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getGoogleServicesVersion() {
            return googleServicesVersion;
        }

        public String getOsVersion() {
            return osVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceId);
            dest.writeString(osVersion);
            dest.writeString(deviceName);
            dest.writeString(deviceModel);
            dest.writeString(bluetoothStatus);
            dest.writeString(connectivityStatus);
            dest.writeString(googleServicesVersion);
        }
    }

    /**
     * The installation id is fixed, while token and SDK state are overwritten through
     * About.updateApplicationInfo.
     */
    public static class ApplicationInfo implements Parcelable {
        public static final Creator<ApplicationInfo> CREATOR = new Creator<ApplicationInfo>() {
            @Override
            public ApplicationInfo createFromParcel(Parcel in) {
                return new ApplicationInfo(in);
            }

            @Override
            public ApplicationInfo[] newArray(int size) {
                return new ApplicationInfo[size];
            }
        };

        private String appInstallationId;
        private String tokenNotification;
        private String sdkState;


        protected ApplicationInfo(Parcel in) {
            appInstallationId = in.readString();
            tokenNotification = in.readString();
            sdkState = in.readString();
        }

        public ApplicationInfo(String appInstallationId, String tokenNotification, String sdkState)
        {
            this.appInstallationId = appInstallationId;
            this.tokenNotification = tokenNotification;
            this.sdkState = sdkState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getAppInstallationId() {
            return appInstallationId;
        }

        public String getSdkState() {
            return sdkState;
        }

        public String getTokenNotification() {
            return tokenNotification;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(appInstallationId);
            dest.writeString(tokenNotification);
            dest.writeString(sdkState);
        }
    }

    /**
     * Text-only snapshot of one virtual key. Dates, statuses, remaining time and rights are
     * computed once at construction, so the report shows values as of that moment.
     */
    public static class VKey implements Parcelable {
        public static final Creator<VKey> CREATOR = new Creator<VKey>() {
            @Override
            public VKey createFromParcel(Parcel in) {
                return new VKey(in);
            }

            @Override
            public VKey[] newArray(int size) {
                return new VKey[size];
            }
        };

        private String cidpu;
        private String calibrationStatus;
        private String communicationStatus;
        private String onStartPosition;
        private String startDate;
        private String endDate;
        private String tsr;
        private String tsrLeft;
        private String rights;

        /**
         * Reads the nine strings in the order writeToParcel writes them.
         */
        protected VKey(Parcel in) {
            cidpu = in.readString();
            calibrationStatus = in.readString();
            communicationStatus = in.readString();
            onStartPosition = in.readString();
            startDate = in.readString();
            endDate = in.readString();
            tsr = in.readString();
            tsrLeft = in.readString();
            rights = in.readString();
        }

        /**
         * Dates are formatted as yyyy-MM-dd HH:mm:ss using SimpleDateFormat's default time zone.
         */
        public VKey(VirtualKey virtualKey, String calibrationStatus, String communicationStatus, String onStartPosition)
        {
            this.cidpu = virtualKey.getCidpu();
            this.calibrationStatus = calibrationStatus;
            this.communicationStatus = communicationStatus;
            this.onStartPosition = onStartPosition;
            this.startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getStartDate());
            this.endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getEndDate());
            Date currentDate = new Date();

            // The TSR date is compared with the current time once. Zero or a negative difference
            // means "TSR expired"; otherwise the remaining milliseconds are formatted, e.g.
            // 90,061,000 ms ahead gives "1 day(s) 1:1:1".
            long difference = virtualKey.getTsr().getTime() - currentDate.getTime();
            if (difference <= 0) {
                this.tsr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getTsr());
                this.tsrLeft = "TSR expired";
            }
            else {
                this.tsr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(virtualKey.getTsr());
                this.tsrLeft = formatRemainingTime(difference);
            }
            this.rights = buildRightsList(virtualKey.isAuthorizedToStart(), virtualKey.isAuthorizedToUnlockDriverDoor(),
                                            virtualKey.isAuthorizedToUnlockOtherDoors(), virtualKey.isAuthorizedToUnlockTrunk(),
                                            virtualKey.isAuthorizedForRemoteDiagnostic());
        }

        /**
         * The input is first truncated to whole seconds. Each unit then subtracts the larger unit
         * already counted. For 90,061,000 ms: 90,061 s gives 1 day, 25 - 24 = 1 hour, 1,501 -
         * 1,500 = 1 minute and 90,061 - 90,060 = 1 second. The fields have no zero padding.
         */
        private String formatRemainingTime(long millis)
        {
            long milliSec = millis / 1000;
            int days = (int) TimeUnit.SECONDS.toDays(milliSec);
            long hours = TimeUnit.SECONDS.toHours(milliSec) - (days * 24);
            long minutes = TimeUnit.SECONDS.toMinutes(milliSec) - (TimeUnit.SECONDS.toHours(milliSec) * 60);
            long seconds = TimeUnit.SECONDS.toSeconds(milliSec) - (TimeUnit.SECONDS.toMinutes(milliSec) * 60);
            return Integer.toString(days) + " day(s) " + Long.toString(hours) + ":"+Long.toString(minutes) + ":" + Long.toString(seconds);
        }

        /**
         * Labels are added in a fixed order (start, driver door, other doors, trunk, remote
         * diagnostic) and joined with commas and no spaces. For example, start plus trunk gives
         * "START_STOP,UNLOCK_TRUNK", and no rights gives an empty string.
         */
        private String buildRightsList( boolean isStarted, boolean isDriverDoorUnlocked, boolean isOtherDoorUnlocked,
                                        boolean isTrunkUnlocked, boolean isRemoteDiagnosticActivated)
        {
            String rights = "";
            ArrayList<String> rightList = new ArrayList<>();

            if(isStarted) rightList.add("START_STOP");
            if(isDriverDoorUnlocked) rightList.add("UNLOCK_DRIVER_DOOR");
            if(isOtherDoorUnlocked) rightList.add("UNLOCK_OTHERS_DOORS");
            if(isTrunkUnlocked) rightList.add("UNLOCK_TRUNK");
            if(isRemoteDiagnosticActivated) rightList.add("REMOTE_DIAG");

            rights = TextUtils.join(",", rightList);
            return rightList.size() > 0 ? rights :"";
        }
        @Override
        public int describeContents() {
            return 0;
        }

        public String getCalibrationStatus() {
            return calibrationStatus;
        }

        public String getCidpu() {
            return cidpu;
        }

        public String getCommunicationStatus() {
            return communicationStatus;
        }

        public String getEndDate() {
            return endDate;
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

        public String getTsrLeft() {
            return tsrLeft;
        }

        public String isOnStartPosition() {
            return onStartPosition;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cidpu);
            dest.writeString(calibrationStatus);
            dest.writeString(communicationStatus);
            dest.writeString(onStartPosition);
            dest.writeString(startDate);
            dest.writeString(endDate);
            dest.writeString(tsr);
            dest.writeString(tsrLeft);
            dest.writeString(rights);
        }
    }

}
