/*
 * Bridges Cordova JavaScript calls to the vehicle key SDK so an app can set up the SDK, list and
 * refresh keys, and lock or unlock a vehicle by its cidpu. `execute` sends each action to a
 * private handler. `setup` checks permissions and starts the SDK with an anonymous listener. From
 * then on, the SDK's callbacks stream status strings to the `proxyStatus` callback and send lock
 * and unlock outcomes to `proxyOperationStatus`. The `readyToSendCommand` flag lets only one
 * command run at a time: `open` and `close` clear it before sending, and the listener or a failed
 * precheck sets it again.
 */
package com.fenrimex.mib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mib extends CordovaPlugin {
  /**
   * Log tag shared by the send helpers and the permission-free logging in the listener.
   */
  static final String TAG = "MIBBtPlugin";
  private MIBManager mibManager;
  /**
   * Gate for `open` and `close`, which reject with NOT_READY while it is false; only `ready()`
   * sets it and only `notReady()` clears it.
   */
  private boolean readyToSendCommand = false;
  /**
   * Callback from the latest "setup" action; most results sent to it keep the callback open so one
   * JavaScript handler receives a stream of status messages.
   */
  private CallbackContext proxyStatus;
  /**
   * Callback of the most recent `open` or `close`, replaced on each accepted command; the listener
   * reports lock, unlock and failure results here.
   */
  private CallbackContext proxyOperationStatus;
  /**
   * Short forms keep the callback alive, so the same JavaScript handler can be called again later.
   */
  private void sendSuccess(CallbackContext context, String message) {
    sendSuccess(context, message, true);
  }
  private void sendError(CallbackContext context, String error) {
    sendError(context, error, true);
  }
  /**
   * With `keepCallback` false, Cordova drops the JavaScript callback after this result, so nothing
   * more can be sent through that context.
   */
  private void sendSuccess(CallbackContext context, String message, boolean keepCallback) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, message);
    result.setKeepCallback(keepCallback);
    Log.i(TAG, message);
    context.sendPluginResult(result);
  }
  private void sendError(CallbackContext context, String error, boolean keepCallback) {
    PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
    result.setKeepCallback(keepCallback);
    Log.e(TAG, error);
    context.sendPluginResult(result);
  }
  /**
   * Reopens the gate and announces READY on the status stream so the app knows it may send another
   * command.
   */
  private void ready() {
    readyToSendCommand = true;
    sendSuccess(proxyStatus, "READY");
  }
  private void notReady() {
    readyToSendCommand = false;
    sendSuccess(proxyStatus, "NOT_READY");
  }
  /**
   * Returns false only when permissions are missing, which also closes `proxyStatus`; otherwise it
   * returns true and setup continues asynchronously through the listener's `onInitLibEnded`.
   */
  private boolean setup(String jwt, String userId, boolean testMode) {
    mibManager = MIBManager.getInstance();
    if(!requestForAllPermissions(cordova.getActivity())) {
      sendError(proxyStatus, "MISSING_PERMISSIONS", false);
      return false;
    }
    try {
      // Test mode selects the uat environment, otherwise prod; the SDK logs at WARN level and
      // above.
      mibManager.init(new MIBListener() {
        @Override
        public void onCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {
          // The message is COMMAND_SENT_ followed by the action type's string form.
          String actionName = String.valueOf(actionType);
          sendSuccess(Mib.this.proxyStatus,"COMMAND_SENT_" + actionName);
        }

        @Override
        public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus commandStatus, MIBException error) {
          sendSuccess(Mib.this.proxyStatus,"onCommandProcessed");
          // On OK, only LOCK and UNLOCK report to the operation callback; DATA_REQUEST results are
          // only written to the log.
          if (commandStatus == MIBCommand.CommandStatus.OK) {
            switch(actionType) {
              case DATA_REQUEST:
                Log.i(TAG, "SyncData: " + mibVehicle.getMibSyncData());
                break;
              case LOCK:
                sendSuccess(Mib.this.proxyOperationStatus,"Vehicle locked");
                break;
              case UNLOCK:
                sendSuccess(Mib.this.proxyOperationStatus,"Vehicle unlocked");
                break;
              default:
            }
          } else {
            // On failure, the gate reopens before the errors are sent so the app can retry. The
            // error name goes to the operation callback as an error and to the status stream as a
            // plain success message.
            ready();
            if (error != null) {
              sendError(Mib.this.proxyOperationStatus, error.getName().toString());
              sendSuccess(Mib.this.proxyStatus,error.getName().toString());
            } else {
              sendError(Mib.this.proxyOperationStatus, "onCommandProcessed : " + commandStatus);
            }
          }
        }

        @Override
        public void onReadyToSendCommand() {
            ready();
            sendSuccess(Mib.this.proxyStatus,"onReadyToSendCommand");
          // The check avoids starting a second BLE scan each time the SDK signals readiness again.
          if (!mibManager.isBleScanStarted()) {
            try {
              mibManager.startBleScan();
            } catch (MIBException e) {
              sendError(Mib.this.proxyStatus,"startBleScan" + e);
            }
          }
        }

        @Override
        public void onError(MIBException e) {
          sendError(Mib.this.proxyStatus,"onError: " + e.toString() + " " + e.getDetail());
        }

        @Override
        public void onInitLibEnded(MIBException e) {
          // A null exception means the library started. The SDK details are reported first, and
          // then user initialization begins.
          if (e == null) {
            sendSuccess(Mib.this.proxyStatus,"MIB SDK: " + mibManager.getMibSDKVersion(), true);
            sendSuccess(Mib.this.proxyStatus,"INBLUE SDK: " + MIBManager.getInblueSDKVersion(), true);
            sendSuccess(Mib.this.proxyStatus,"Platform: " + mibManager.getPlatformId(), true);
            sendSuccess(Mib.this.proxyStatus,"Env url: " + mibManager.getEnvUrl(), true);
            sendSuccess(Mib.this.proxyStatus,"SpCode: " + mibManager.getSpCode(), true);
            sendSuccess(Mib.this.proxyStatus,"initializing user...");

            // The base URL comes from the `MIBEnv.BASE_URL_PROPERTY` system property when set, and
            // the built-in default otherwise, with /api/app_init appended.
            String urlString = System.getProperty(MIBEnv.BASE_URL_PROPERTY, "https://api-core.example") + "/api/app_init";
            Map<String, String> headers = new Hashtable<String,String>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            JSONObject body = new JSONObject();

            try {
              // The JSON body pairs keyUser with the userId argument and token with the jwt
              // argument, both from the "setup" call.
              body.put("keyUser", userId);
              body.put("token", jwt);
            } catch(Exception error) {
              sendError(Mib.this.proxyStatus,"Failed to build appInitialize request body" + error.toString());
            }

            mibManager.initializeUser(urlString, headers, body, userId, true, true, 30);
          }
          else {
            sendError(Mib.this.proxyStatus,"onInitLibEnded" + e );
          }
        }

        @Override
        public void onTAInstalling(int i) {
          // Progress is a percentage: 0 and 100 get their own messages, and a value such as 42
          // produces "TA installing: 42%".
          if(i == 0){
            sendSuccess(Mib.this.proxyStatus,"onTAInstalling: Ready for TA installation");
          }
          else if(i == 100){
            sendSuccess(Mib.this.proxyStatus,"onTAInstalling: TA installation completed");
          }
          else{
            sendSuccess(Mib.this.proxyStatus,"onTAInstalling: TA installing: " + i + "%");
          }

        }

        @Override
        public void onTAInstallationEnded(MIBTa.InstallationStatus installationStatus, MIBException e) {
          String st = String.valueOf(installationStatus);
          sendSuccess(Mib.this.proxyStatus,"onTAInstallationEnded: " + st);

        }

        @Override
        public void onTAReady() {
          sendSuccess(Mib.this.proxyStatus,"onTAReady");
        }
      }, cordova.getContext(), "MIB", "APP_ID_PLACEHOLDER", testMode ? MIBEnv.MIBEnvironment.uat : MIBEnv.MIBEnvironment.prod, MIBLog.Level.WARN, false,false);
    } catch (MIBException e) {
      // `CallbackContext.error` sends without keepCallback, so this ends the status stream, yet
      // `setup` still reports true to `execute`.
      this.proxyStatus.error(e.getName().toString());
    }
    return true;
  }
  /**
   * Rejects with NOT_READY unless the gate is open. A missing vehicle is reported as MISSING_KEY
   * and reopens the gate at once. Otherwise `unlock` is sent, and the result arrives later via
   * `onCommandProcessed`.
   */
  private boolean open(CallbackContext context, String cidpu) {
    if(!this.readyToSendCommand) {
      sendError(context,"NOT_READY");
    } else {
      notReady();
      this.proxyOperationStatus = context;
      MIBVehicle v = mibManager.getAllVehicles().lookForVehicleWithCidpu(cidpu);
      if (v == null) {
        sendError(context,"MISSING_KEY");
        ready();
      } else {
        v.unlock();
      }
    }
    return true;
  }
  /**
   * Locking also requires ignition OFF and a DETECTED fixed key. Ignition is checked first, so if
   * both fail only the IGNITION_ message is sent. For example, a DETECTED key with ignition not
   * OFF yields IGNITION_ followed by that state.
   */
  private boolean close(CallbackContext context, String cidpu) {
    if(!this.readyToSendCommand) {
      sendError(context,"NOT_READY");
    } else {
      notReady();
      this.proxyOperationStatus = context;
      MIBVehicle v = mibManager.getAllVehicles().lookForVehicleWithCidpu(cidpu);
      if (v == null) {
        sendError(context,"MISSING_KEY");
        ready();
      } else {
        MIBVehicle.IgnitionState ignitionState = v.getMibIgnitionState();
        MIBVehicle.FixedKeyState fixedKeyState = v.getMibFixedKeyState();
        if (ignitionState == MIBVehicle.IgnitionState.OFF && fixedKeyState == MIBVehicle.FixedKeyState.DETECTED) {
          v.lock();
        } else if(ignitionState != MIBVehicle.IgnitionState.OFF) {
          sendError(context,"IGNITION_" + ignitionState);
          ready();
        } else if(fixedKeyState != MIBVehicle.FixedKeyState.DETECTED) {
          sendError(context,"KEY_" + fixedKeyState);
          ready();
        }
      }
    }
    return true;
  }
  private boolean list(CallbackContext context) {
    // Uses the SDK singleton directly, and `success` sends a single final result, so each "list"
    // call needs its own callback.
    String allCarsKeys = MIBManager.getInstance().getAllVehicles().toString();
    context.success(allCarsKeys);
    return true;
  }
  private boolean refresh(CallbackContext context) {
    // Only starts the key refresh; REFRESH_KEYS acknowledges the request and keeps the callback
    // open.
    MIBManager.getInstance().refreshKeys();
    sendSuccess(context, "REFRESH_KEYS");
    return true;
  }
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    Log.i("CORDOVA ACTION: " + action, args.toString());
    switch(action) {
      case "setup":
        this.proxyStatus = callbackContext;
        if(mibManager != null && mibManager.isInitialized()) {
          sendSuccess(this.proxyStatus, "ALREADY_INIT");
          mibManager.refreshKeys();
        } else {
          return setup(args.getString(0), args.getString(1), args.getBoolean(2));
        }
        break;
      case "ready":
        // Reports SDK initialization, not the command gate, and closes the callback either way.
        if(mibManager == null || !mibManager.isInitialized()) sendError(callbackContext,"NOT_READY", false);
        else sendSuccess(callbackContext,"READY", false);
        break;
      case "open":
        return open(callbackContext, args.getString(0));
      case "close":
        return close(callbackContext, args.getString(0));
      case "list":
        return list(callbackContext);
      case "refresh":
        return refresh(callbackContext);
      default:
        return false;
    }
    return true;
  }

  /**
   * A permission counts as missing when its check result is neither granted nor equal to `req`.
   * Because `PERMISSION_GRANTED` is 0, passing 0 accepts only granted.
   */
  private void checkPermission(final String permission, final int req, final ArrayList<String> missingPermission, final Context context) {
    int permissionResult = ContextCompat.checkSelfPermission(context, permission);
    if (permissionResult != PackageManager.PERMISSION_GRANTED && permissionResult != req) {
      if (missingPermission != null) missingPermission.add(permission);
    }
  }
  private String[] checkAllPermissions(Context context) {
    ArrayList<String> missingPermissions = new ArrayList<>();
    checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 4096, missingPermissions, context);
    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, missingPermissions, context);
    checkPermission(Manifest.permission.READ_PHONE_STATE, 0, missingPermissions, context);
    // Above API 30, meaning Android 12 and later, Bluetooth scanning and connecting are separate
    // runtime permissions.
    if (Build.VERSION.SDK_INT > 30) {
      checkPermission(Manifest.permission.BLUETOOTH_SCAN, 0, missingPermissions, context);
      checkPermission(Manifest.permission.BLUETOOTH_CONNECT, 0, missingPermissions, context);
    }
    String[] result = new String[missingPermissions.size()];
    missingPermissions.toArray(result);
    return result;
  }
  /**
   * Requests any missing permissions, then checks again straight away. It returns true only if
   * that second check finds nothing missing.
   */
  private boolean requestForAllPermissions(Activity activity) {
    boolean processCompleted = true;
    String[] missingPermissions = checkAllPermissions(activity.getApplicationContext());
    if (missingPermissions.length != 0) {
      ActivityCompat.requestPermissions(activity, missingPermissions, 1);
    }
    String[] missingPermissions2 = checkAllPermissions(activity.getApplicationContext());
    if (missingPermissions2.length != 0) {
      processCompleted = false;
    }
    return processCompleted;
  }
}
