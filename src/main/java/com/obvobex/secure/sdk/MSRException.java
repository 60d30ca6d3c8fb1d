package com.obvobex.secure.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSR Exception : As an exception it must contain a message and at least an error code
 */
public class MSRException extends Exception {

  private String message;
  int code;

  /**
   * Constructor inflating from json error message : { code : int, message: String }
   */
  public MSRException(String jsonErrorMessage) {
    // A string that is not JSON, or lacks "message" or an int "code", lands in the catch below
    // instead of throwing to the caller.
    try {
      JSONObject jsonObject = new JSONObject(jsonErrorMessage);
      this.message = jsonObject.getString("message");
      this.code = jsonObject.getInt("code");

    } catch (JSONException e) {
      this.message = "Cannot parse json error message: " + jsonErrorMessage;
      // -1 marks a parse failure, so callers can tell it from a code sent by the server.
      this.code = -1;

      Log.e("MSRException", "Fails to parse json error message", e);
    }

  }

  /**
   * Constructor from a message and a code
   */
  public MSRException(final int code, final String message) {
    this.message = message;
    this.code = code;
  }

  /**
   * Read message
   */
  @Override
  public String getMessage() {
    return message;
  }

  /**
   * Read Code
   */
  public int getCode() {
    return code;
  }
}
