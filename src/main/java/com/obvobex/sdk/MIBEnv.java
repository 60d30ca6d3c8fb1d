/*
 * Process-wide singleton holding the environment settings that requests read. setEnvironmentData
 * fills it by mapping the chosen environment to a platform and a default backend URL, with no
 * client credentials. init fills it by applying a get-env answer, taken from the settings cache or
 * from the backend. Both paths set configured to false first and to true only once every field is
 * set. baseUrl indexes BASE_URLS by enum ordinal, so the array order must follow MIBEnvironment.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The environment the SDK works in: the service provider code and app push name, the InBlue
 * platform (platform id, an InBlueLib.Environment name), the MIB backend URL and the client
 * credentials of its requests. Set from spCode and appPushName, or from the MIB backend's get-env
 * answer to the app token, which is kept in the settings until clearStoredData.
 */
public class MIBEnv {

    public enum MIBEnvironment {
        qa,
        uat,
        prod,
        /**
         * The app push name tells the platform: it holds '_PROD_' or '_STAGE_'.
         */
        undefined
    }

    /**
     * System property that overrides the MIB backend URL of every environment (e.g. a local
     * backend).
     */
    public static final String BASE_URL_PROPERTY = "mib.backend.url";
    /**
     * Ordered as qa, uat, prod, undefined; undefined shares the prod URL.
     */
    private static final String[] BASE_URLS = {"https://qa.api.mib.invalid", "https://uat.api.mib.invalid",
            "https://api.mib.invalid", "https://api.mib.invalid"};
    private static final String TAG = "MIBEnv";

    private static MIBEnv instance;

    private MIBEnvironment environment;
    private String spCode;
    private String appPushName;
    private InBlueLib.Environment platform;
    private String envUrl;
    private String clientId;
    private String clientSecret;
    /**
     * True only after a full setEnvironmentData or apply, and false during and after a failed
     * attempt.
     */
    private boolean configured;

    static synchronized MIBEnv getInstance() {
        if (instance == null) {
            instance = new MIBEnv();
        }
        return instance;
    }

    /**
     * The spCode path: the platform follows the environment, the backend URL too.
     */
    void setEnvironmentData(String spCode, String appPushName, MIBEnvironment env) throws MIBException {
        // Cleared first, so a throw further down leaves the object reported as unconfigured, with
        // its earlier fields untouched.
        configured = false;
        InBlueLib.Environment platform;
        switch (env) {
            case qa:
                platform = InBlueLib.Environment.VALIDATION_TEAM;
                break;
            case uat:
                platform = InBlueLib.Environment.STAGE;
                break;
            case prod:
                platform = InBlueLib.Environment.PROD;
                break;
            default:
                // Locale.ROOT keeps the upper-casing independent of the device language. _PROD_ is
                // tested first, so a name holding both markers gives PROD; e.g.
                // myapp_stage_android gives STAGE.
                String name = appPushName.toUpperCase(Locale.ROOT);
                if (name.contains("_PROD_")) {
                    platform = InBlueLib.Environment.PROD;
                } else if (name.contains("_STAGE_")) {
                    platform = InBlueLib.Environment.STAGE;
                } else {
                    throw new MIBException(MIBError.Name.CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT);
                }
        }
        // Fields are assigned only once the platform is known, and the credentials are cleared
        // because this path has none.
        environment = env;
        this.spCode = spCode;
        this.appPushName = appPushName;
        this.platform = platform;
        envUrl = baseUrl(env);
        clientId = null;
        clientSecret = null;
        configured = true;
    }

    /**
     * The app token path: the stored get-env answer for this token and environment, else the
     * backend's (GET <base URL>/api/get-env with the token as bearer), then onSuccess; a failed
     * request or an incomplete answer goes to onError.
     */
    void init(Context context, String appToken, MIBEnvironment env, final InitCallback onSuccess,
              final MIBRunnableWithParam<MIBException> onError) throws MIBException {
        // environment is set before any lookup, so it is already current while the backend request
        // is pending.
        configured = false;
        environment = env;
        // The key joins environment and token, e.g. MIB_ENV_DATA-uat-<token>, so each pair has its
        // own stored answer.
        final String key = storeKey(appToken, env);
        String stored = SharedSettings.getString(key, true);
        if (stored != null) {
            boolean applied = false;
            try {
                apply(new JSONObject(stored));
                applied = true;
            } catch (JSONException | MIBException e) {
                // apply may have overwritten some fields before failing; a complete backend answer
                // then sets them all again.
                MIBLog.warn(TAG, "Stored environment unreadable, ask the backend again: " + e);
            }
            if (applied) {
                // A MIBException from onSuccess here propagates out of init, whereas on the
                // backend path it reaches onError.
                onSuccess.run();
                return;
            }
        }
        MIBRequestGet request = new MIBRequestGet(context, baseUrl(env) + "/api/get-env") {
            @Override
            protected void onResponse(JSONObject answer) {
                try {
                    apply(answer);
                    // Stored only after apply succeeds, so only a complete answer is cached. It is
                    // stored before onSuccess runs, so it stays cached even if onSuccess fails.
                    SharedSettings.putString(key, answer.toString(), true);
                    onSuccess.run();
                } catch (MIBException e) {
                    onError.run(e);
                }
            }

            @Override
            protected void onErrorResponse(MIBException error) {
                onError.run(error);
            }
        };
        // The token goes in a bearer header; the request uses the base URL, never a previously
        // stored envUrl.
        request.headers.put("Authorization", "Bearer " + appToken);
        request.launch();
    }

    private void apply(JSONObject answer) throws MIBException {
        // An empty object gets its own error before any field check.
        if (answer.length() == 0) {
            throw new MIBException(MIBError.Name.EMPTY_GETENV_ANSWER);
        }
        String platformId = field(answer, "platformId", MIBError.Name.PLATFORM_ID_EMPTY);
        InBlueLib.Environment platform;
        try {
            // valueOf is case-sensitive: "STAGE" matches, while "stage" gives PLATFORM_ID_UNKNOWN
            // with the bad id attached.
            platform = InBlueLib.Environment.valueOf(platformId);
        } catch (IllegalArgumentException e) {
            throw new MIBException(MIBError.Name.PLATFORM_ID_UNKNOWN, platformId);
        }
        // Fields are assigned one by one, so a missing later field throws after earlier ones have
        // changed; configured then stays false.
        spCode = field(answer, "spCode", MIBError.Name.SPCODE_EMPTY);
        appPushName = field(answer, "appPushName", MIBError.Name.APP_PUSH_NAME_EMPTY);
        clientId = field(answer, "clientId", MIBError.Name.CLIENT_ID_EMPTY);
        clientSecret = field(answer, "clientSecret", MIBError.Name.CLIENT_SECRET_EMPTY);
        envUrl = field(answer, "envUrl", MIBError.Name.ENV_URL_EMPTY);
        this.platform = platform;
        configured = true;
    }

    private static String field(JSONObject answer, String name, MIBError.Name ifEmpty) throws MIBException {
        // optString gives an empty string for a missing name, so missing and empty fields raise
        // the same named error.
        String value = answer.optString(name);
        if (value.isEmpty()) {
            throw new MIBException(ifEmpty);
        }
        return value;
    }

    private static String baseUrl(MIBEnvironment env) {
        // When the system property is set, it replaces every environment's URL; otherwise the
        // ordinal picks the entry, e.g. uat (1) gives the second.
        return System.getProperty(BASE_URL_PROPERTY, BASE_URLS[env.ordinal()]);
    }

    private static String storeKey(String appToken, MIBEnvironment env) {
        return "MIB_ENV_DATA-" + env + "-" + appToken;
    }

    /**
     * Forgets the stored get-env answer of this token and environment.
     */
    void clearStoredData(String appToken, MIBEnvironment env) {
        SharedSettings.remove(storeKey(appToken, env), true);
    }

    boolean isConfigured() {
        return configured;
    }

    InBlueLib.Environment getInblueEnvironment() throws MIBException {
        // Null until a configuration succeeds; reported as PLATFORM_ID_UNKNOWN rather than
        // returned.
        if (platform == null) {
            throw new MIBException(MIBError.Name.PLATFORM_ID_UNKNOWN);
        }
        return platform;
    }

    MIBEnvironment getEnvironment() {
        return environment;
    }

    String getSpCode() {
        return spCode;
    }

    String getAppPushName() {
        return appPushName;
    }

    String getPlatformId() {
        // Returns null instead of throwing when no platform is set.
        return platform == null ? null : platform.name();
    }

    String getEnvUrl() {
        return envUrl;
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }
}
