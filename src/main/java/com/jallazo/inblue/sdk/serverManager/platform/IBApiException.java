package com.jallazo.inblue.sdk.serverManager.platform;

import java.util.Locale;

/**
 * <p>
 *   Error message provided by Inblue platform servers
 * </p>
 */
public class IBApiException extends Exception {
    private int mHttpCode;
    private String mApiCode;
    private String mApiMessage;
    private String mApiErrorDate;



    /**
     * IBApiException
     * <p>
     *     Constructor
     * </p>
     * @param httpCode http response code
     * @param apiCode api code
     * @param message message
     * @param apiMessage api message
     */
    public IBApiException(int httpCode, String apiCode, String message, String apiMessage) {
        // The error date stays null when this constructor is used, so getApiErrorDate returns
        // null.
        super(message);
        mHttpCode = httpCode;
        mApiCode = apiCode;
        mApiMessage = apiMessage;
    }


    /**
     * Get Api code
     * @return Api code
     */
    public String getApiCode() {
        return mApiCode;
    }
    /**
     * Get Api error date
     * @return Api error date
     */
    public String getApiErrorDate() {
        return mApiErrorDate;
    }
    /**
     * Get Api message
     * @return Api message
     */
    public String getApiMessage() {
        return mApiMessage;
    }
    /**
     * Get http code
     * @return http code
     */
    public int getHttpCode() {
        return mHttpCode;
    }



    @Override
    /**
     * Get string representation
     * @return string representation
     */
    public String toString() {
        // Locale.ENGLISH keeps the %d formatting of the HTTP code independent of the device
        // locale. The error date is not included.
        return String.format(Locale.ENGLISH,"http code: %d // api code: %s // api message: %s", getHttpCode(), getApiCode(), getApiMessage());
    }



    /**
     * IBApiException
     * <p>
     *     Constructor
     * </p>
     * @param httpCode http response code
     * @param apiCode api code
     * @param apiMessage api message
     * @param errorDate error date
     **/
    public IBApiException(int httpCode, String apiCode, String apiMessage, String errorDate, Throwable e) {
        // The four-argument constructor passes apiMessage as the exception message and errorDate
        // into the apiMessage slot; the assignments below overwrite the fields so getApiMessage
        // returns apiMessage and getApiErrorDate returns errorDate. The Throwable argument is not
        // passed to super, so it is not recorded as the cause.
        this(httpCode, apiCode, apiMessage, errorDate);
        mHttpCode = httpCode;
        mApiCode = apiCode;
        mApiMessage = apiMessage;
        mApiErrorDate = errorDate;
    }
}
