/*
 * Holds one immutable log entry and renders it as a single text line for the log file. The
 * constructor flattens the message onto one line, and toString joins the timestamp, the one-letter
 * level code, the tag and the message; for INFO, tag "Net" and message "up" it gives "<timestamp>
 * /I/Net/ up".
 */
package com.jallazo.inblue.utils.sdk.LogManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LogFormat class
 *
 */
public class LogFormat {

    public final static String levelErrorCode = "E";
    public final static String levelDebugCode = "D";
    public final static String levelWarningCode = "W";
    public final static String levelInfoCode = "I";
    public final static String levelVerboseCode = "V";

    /**
     * date of the log
     */
    public final Date timeStamp;

    /**
     * level of the log ({@link LogManager.Level})
     */
    public final LogManager.Level level;

    /**
     * tag of the log
     */
    public final String tag;

    /**
     * message of the log
     */
    public final String message;

    /**
     * A null message makes replaceAll throw, and that surfaces as IllegalArgumentException.
     * timeStamp, level and tag are stored exactly as given.
     */
    public LogFormat(Date timeStamp, LogManager.Level level, String tag, String message) throws IllegalArgumentException {
        try {
            this.timeStamp = timeStamp;
            this.level = level;
            this.tag = tag;
            // Both patterns are regular expressions. Carriage returns and the platform line
            // separator become spaces, so each entry stays on one line in the file.
            this.message = message.replaceAll("\\r", " ").replaceAll(System.lineSeparator(), " ");
        } catch (Exception e) {
            throw new IllegalArgumentException("Error during Log formatting, please verify your arguments");
        }
    }



    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public LogManager.Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // A new formatter is built on every call, since a SimpleDateFormat instance must not be
        // shared across threads without locking.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        return String.format("%s /%s/%s/ %s",
                format.format(getTimeStamp()),
                LogManager.levelToString(getLevel()), getTag(), getMessage());
    }

}
