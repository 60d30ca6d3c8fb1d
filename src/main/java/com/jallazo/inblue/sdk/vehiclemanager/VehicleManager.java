/*
 * Keeps the vehicles known from stored virtual keys and drives BLE access commands and a
 * per-vehicle time-synchronization state machine for them. Vehicles live in vehiclesByCidpu, which
 * is rebuilt from the key store's metadata list whenever the store reports ready or a refresh is
 * asked for; each new vehicle gets its state, pin and command-info streams bound. Events from the
 * comLib listener (connection, scan, device status, errors) and from the AccessManager streams
 * update per-vehicle state and end in notifyVehicleListChanged, which publishes VehicleView
 * snapshots only when they differ from the last one. Time synchronization runs through
 * advanceSyncState: TA FIFO poll, TRX secret over BLE, server sync request, then time info sent on
 * a fresh connection and a wait for the TRX ack, with a timer on each wait. start() must run
 * before anything publishes, since it creates vehiclesSubject and keyStatusSubject and subscribes
 * all streams.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.content.Context;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleScanning;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLib.IBException;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessEventMonitor;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandInfoManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.KeyObservable;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingKeys;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingManager;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyTransaction;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.TrxSyncSecret;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState.*;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.NETWORK_TIME_OUT;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.UNKNOWN_TRX_SYNCHRO_STATE;

public final class VehicleManager implements VehicleAccessController, KeyObservable {

	static final String TAG = "IBL/VehicleManager";
	private static final int MAX_RETRIES = 3;
	private static final int DEFAULT_TIMEOUT_MS = 5000;
	/**
	 * Read only by releaseSyncAfterDelay, in seconds, so synchronizing stays true for 10 s after
	 * SYNCHRONIZATION_DONE.
	 */
	private static final long SYNC_RELEASE_DELAY_SECONDS = 10;
	/**
	 * One timer length used by startAckTimeout for both waits on the TRX: the sync secret and the
	 * ack of the time info.
	 */
	private static final int WAIT_ACK_TIMEOUT_MS = 10_000;

	/**
	 * Built in the constructor and shared with AccessManager and PairingManager, so all three act
	 * on the same BLE links and listener set.
	 */
	private final InBlueComLib comLib;
	private final AccessManager accessCommands;

	/**
	 * Keyed by the cidpu string; getVehicleByKey looks up with Cidpu.toString(), so a lookup only
	 * hits when that string form matches the stored key.
	 */
	private final ConcurrentHashMap<String, InternalVehicle> vehiclesByCidpu;

	private final VirtualKeyGateway keyStore;
	private final InstallationManager installationManager;
	private final PairingManager pairingManager;

	/**
	 * Emits a VehicleView each time a bound vehicle's pin-requested stream fires.
	 */
	private final PublishSubject<VehicleView> pinCodeRequestSubject;
	/**
	 * Created in start(), not the constructor; notifyVehicleListChanged calls onNext on it, so
	 * start() must come first.
	 */
	private PublishSubject<List<VehicleView>> vehiclesSubject;

	/**
	 * Created in start(); each key list refresh brackets its work with START_VKEY_STORAGE_UPDATE
	 * and FINISH_VKEY_STORAGE_UPDATE on it.
	 */
	private PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
	/**
	 * Not final: the observer in requestTaFifo replaces it when it completes, and each poll hands
	 * the current instance to the installation manager.
	 */
	private PublishSubject<Boolean> pendingSyncSubject;

	private boolean keepScanning = false;
	private boolean closed = false;
	private boolean keysLoaded = false;
	/**
	 * One slot for the whole manager, not per vehicle. The AUTHENTICATED branch reads it for
	 * WELCOME, the comLib error handler for PRE_AUTHENTICATION, and the CONNECTED branch of the
	 * sync machine for NO_ACTION.
	 */
	private AccessCommand currentCommand = AccessCommand.NO_ACTION;
	/**
	 * Set with currentCommand; the access error observer reads its key's remote-diagnostic right.
	 */
	private InternalVehicle currentCommandVehicle;
	/**
	 * Set in SENDING_TIME_INFO_TO_TRX and consumed, then cleared, by sendTimeSyncData on the next
	 * AUTHENTICATED event of that vehicle's TRX.
	 */
	private InternalVehicle pendingTimeSyncVehicle;
	/**
	 * Manager-wide flag. The out-of-range branch and the comLib error handler fail a running sync
	 * only while it is true; it is cleared on error, on an unknown state, and 10 s after
	 * SYNCHRONIZATION_DONE.
	 */
	private boolean synchronizing = false;

	/**
	 * Starts empty, so with no vehicles the first snapshot equals it and nothing is published.
	 */
	private List<VehicleView> lastVehicleViews = new ArrayList<>();

	/**
	 * Static, so setSyncTimeoutSeconds changes it for every VehicleManager; it times both the TA
	 * FIFO poll and the server sync request, in seconds.
	 */
	private static int syncTimeoutSeconds = 10;

	/**
	 * Tracks one command's progress (sent, authenticating, authenticated, success); its last info
	 * is copied onto the vehicle when the connection drops.
	 */
	private final CommandInfoManager accessStatus;

	private final PublishSubject<KeyTransaction> pinRequestSubject;

	/**
	 * Read and then reset to false at the end of every key list refresh.
	 */
	private boolean notifyClientOnUpdate;
	/**
	 * At most one ack timer runs at a time: startAckTimeout cancels the previous one before making
	 * a new one.
	 */
	private DelayedTask pendingAckTimeout = null;

	/**
	 * Builds the collaborators and internal subjects but subscribes to nothing; the listener, the
	 * vehicle and key-status subjects and the first key load all come from start().
	 */
	public VehicleManager(final Context context, final VirtualKeyGateway keyStore, InstallationManager installationManager) {
		// comLib gets a credential object built over the same key store the manager reads vehicles
		// from.
		this.comLib = new InBlueComLib(context, new VirtualKeyCredential(keyStore));
		this.accessCommands = new AccessManager(comLib);
		this.accessStatus = new CommandInfoManager();

		this.keyStore = keyStore;
		this.installationManager = installationManager;
		this.vehiclesByCidpu = new ConcurrentHashMap<>();
		// The pairing manager shares comLib and the key store with the access path.
		this.pairingManager = new PairingManager(comLib, keyStore);
		// Internal event sources
		this.pinCodeRequestSubject = PublishSubject.create();
		this.pendingSyncSubject = PublishSubject.create();
		this.connectionEvents = PublishSubject.create();
		this.pinRequestSubject = PublishSubject.create();
		this.errorSubject = PublishSubject.create();
	}

	/**
	 * Maps each listed comLib error to its library error, with renames such as
	 * CONNECTION_INTERRUPTED to CONNECTION_INTERRUPTED_BLE and CONNECTION_MAX_REACHED to
	 * NB_COMMAND_MAX_REACHED; any error not in the switch comes back as NO_ERROR.
	 */
	private InBlueLibError toInBlueLibError(InBlueComLib.Error error) {
		InBlueLibError libError = InBlueLibError.NO_ERROR;

		switch (error) {
			case INVALID_CREDENTIALS:
				libError = InBlueLibError.INVALID_CREDENTIALS;
				break;
			case GATT_ERROR:
				libError = InBlueLibError.GATT_ERROR;
				break;
			case RECEIVED_PACKET_WITH_WRONG_FORMAT:
				libError = InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT;
				break;
			case CONNECTION_INTERRUPTED:
				libError = InBlueLibError.CONNECTION_INTERRUPTED_BLE;
				break;
			case TIMEOUT_OCCURRED:
				libError = InBlueLibError.TIMEOUT_OCCURRED;
				break;
			case CONNECTION_MAX_REACHED:
				libError = InBlueLibError.NB_COMMAND_MAX_REACHED;
				break;
			case GATT_CNX_LOST:
				libError = InBlueLibError.GATT_CNX_LOST;
				break;
			case BLE_SCAN_FAIL_ERROR:
				libError = InBlueLibError.SCANNING_FAILED;
				break;
		}

		return libError;
	}

	/**
	 * Turns the source into a single-shot stream. The first packet with data is passed on and the
	 * stream then completes at once, which ends its subscription to the source. A packet without
	 * data becomes an error, meaning the TRX answered with an error.
	 */
	private Observable<ConnectionData<byte[]>> wrapPacketObservable(final Observable<ConnectionData<byte[]>> source) {
		return Observable.create(new ObservableOnSubscribe<ConnectionData<byte[]>>() {
			@Override
			public void subscribe(final ObservableEmitter<ConnectionData<byte[]>> emitter) throws Exception {
				source.subscribe(new Observer<ConnectionData<byte[]>>() {
					@Override
					public void onSubscribe(Disposable d) {
						// Handing the source's subscription to the emitter means disposing the
						// wrapped stream, or its completing, also ends the source subscription.
						emitter.setDisposable(d);
					}

					@Override
					public void onNext(ConnectionData<byte[]> connectionData) {
						if (connectionData.getData() == null) {
							emitter.onError(new Throwable("packet is null: TRX has sent an error."));
						} else {
							LogManager.d(TAG, "Packet size :" + connectionData.getData().length);
							emitter.onNext(connectionData);
							emitter.onComplete();
						}
					}

					@Override
					public void onError(Throwable e) {
						LogManager.e(TAG, "onError() getTrxTimeSyncSecretObservable : " + e.getMessage());
						emitter.onError(e);
					}

					@Override
					public void onComplete() {
						emitter.onComplete();
					}
				});
			}
		});
	}

	/**
	 * Does nothing but log when the connection is null or already DISCONNECTED, so a second error
	 * event on the same link only logs.
	 */
	private void disconnectConnection(final InBlueConnection connection) {
		if (connection == null || connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.DISCONNECTED) {
			LogManager.e(TAG, connection == null ? "disconnect / connection == null " : "disconnect / connection.getConnectionStatus() == DISCONNECTED");
		} else {
			LogManager.d(TAG, "disconnect()");
			// Even with no delay the disconnection goes through the main looper, after the frames
			// the connection has queued there, such as the time info sent on AUTHENTICATED.
			comLib.disconnect(connection, 0);
		}
	}

	/**
	 * Same guard as disconnectConnection, but passes the caller's reason code to comLib instead of
	 * 0.
	 */
	private void disconnectWithReason(final InBlueConnection connection, final int disconnectingReason) {
		if (connection == null || connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.DISCONNECTED) {
			LogManager.e(TAG, connection == null ? "disconnect / connection == null" : "disconnect / connection.getConnectionStatus() == DISCONNECTED");
		} else {
			LogManager.d(TAG, "disconnect()");
			comLib.disconnect(connection, disconnectingReason);
		}
	}

	/**
	 * The pairing state is updated first, so getSidpu() is read after this event has been applied
	 * when the reply is routed.
	 */
	private void handlePairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent pairingEvent) {
		LogManager.d(TAG, "handlePairingEvent(), device: " + connection.getDevice() + "event: " + pairingEvent.name());
		pairingManager.updatePairingState(connection, pairingEvent);

		byte[] data = accessCommands.routePairing(connection, cidpu, pairingEvent, pairingManager.getSidpu());
		// An empty reply from routePairing means nothing goes to the TRX; the event is only
		// logged.
		if (data.length > 0) {
			comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, data);
		} else {
			LogManager.e(TAG, "handlePairingEvent / data.length== 0");
		}
	}

	/**
	 * Scan events arrive with fromScan true and device-status events with false; a TRX with no
	 * known vehicle is ignored, and a known one then goes through updateCommunicationState, which
	 * can fail a running sync.
	 */
	private void updateTrxStatus(InBlueTrx inBlueTrx, boolean fromScan) {

		InternalVehicle internalVehicle = findVehicleByTrx(inBlueTrx);
		if (internalVehicle != null) {
			internalVehicle.updateFromTrx(inBlueTrx, fromScan);
			updateCommunicationState(internalVehicle);
		}
	}

	/**
	 * Keyed by the vehicle's own cidpu, the same key updateVehicleList removes by.
	 */
	private void putVehicle(InternalVehicle internalVehicle) {
		vehiclesByCidpu.put(internalVehicle.getCidpu(), internalVehicle);
	}

	/**
	 * Always publishes. On SYNCHRONIZATION_ERROR it advances at once, and that case resets the
	 * vehicle to NOT_SYNCHRONIZING, so after this call returns the error is recorded only through
	 * setTrxLastSynchronizationError, not as the current state.
	 */
	private void setSyncState(InternalVehicle internalVehicle, TrxSynchronizationState trxSynchronizationState) {
		setSyncStateAndNotify(internalVehicle, trxSynchronizationState, true);
		if (trxSynchronizationState == SYNCHRONIZATION_ERROR) {
			advanceSyncState(internalVehicle);
		}
	}

	/**
	 * With doNotify false the state changes without a vehicle-list publish.
	 */
	private void setSyncStateAndNotify(InternalVehicle internalVehicle, TrxSynchronizationState trxSynchronizationState, boolean doNotify) {
		internalVehicle.setTrxSynchronizationState(trxSynchronizationState);
		if (doNotify) {
			notifyVehicleListChanged();
		}
	}

	/**
	 * Races the key store's sync request against a syncTimeoutSeconds timer; with the default 10
	 * the timer is 10 000 ms. Whichever of answer, error or timeout comes first sets complete, and
	 * every later callback returns at once.
	 */
	private void requestSsyncData(final InternalVehicle vehicle, final Cidpu cidpu, final TrxSyncSecret secret) {
		this.keyStore.syncTrx(cidpu, secret)
				.subscribe(new Observer<SyncData>() {
					private DelayedTask timeoutTask = null;
					private boolean complete = false;
					@Override
					public void onSubscribe(Disposable d) {
						LogManager.i(TAG, "onSubscribe() mSSyncDataObservable");
						// The timer calls this observer's own onError, so a timeout takes the same
						// failure path as a request error, with NETWORK_TIME_OUT as the recorded
						// kind.
						timeoutTask = new DelayedTask(new Runnable() {
							@Override
							public void run() {
								onError(new IBException(NETWORK_TIME_OUT, "The http ssync request has timed out", null));
							}
						}, syncTimeoutSeconds * 1000L);
					}

					@Override
					public void onNext(SyncData syncData) {
						if (complete) {
							return;
						}
						complete = true;
						if (timeoutTask != null) {
							// Cancelling and nulling the timer stops it from reporting a timeout
							// after the answer.
							timeoutTask.cancel();
							timeoutTask = null;
						}
						LogManager.d(TAG, "onNext() mSSyncDataObservable");
						// setSyncState(TIME_INFO_RECEIVED) followed by advanceSyncState walks on
						// through READY_TO_SEND and SENDING_TIME_INFO_TO_TRX. setSyncData runs
						// only after that chain has been triggered.
						setSyncState(vehicle, TIME_INFO_RECEIVED);
						advanceSyncState(vehicle);
						notifyVehicleListChanged();
						vehicle.setSyncData(syncData);
					}

					@Override
					public void onError(Throwable e) {
						if (complete) {
							return;
						}
						complete = true;
						if (timeoutTask != null) {
							timeoutTask.cancel();
						}
						final String msg = "FAIL_GET_PLATFORM_SSYNC: " + e.getMessage();
						LogManager.e(TAG, msg);
						// The error kind is taken from the throwable before SYNCHRONIZATION_ERROR
						// resets the vehicle to NOT_SYNCHRONIZING.
						failVehicleWithError(vehicle, msg, e);
						setSyncState(vehicle, SYNCHRONIZATION_ERROR);
					}

					@Override
					public void onComplete() {
						LogManager.d(TAG, "onComplete() mSSyncDataObservable : shouldn't be called");
					}

				});
	}

	/**
	 * Records the command and vehicle in the shared currentCommand fields before sending, so
	 * connection and error events for this command see them; a null vehicle is only logged and
	 * nothing is sent.
	 */
	private void sendCommand(AccessCommand command, InternalVehicle internalVehicle) {

		if (comLib == null || internalVehicle == null) {
			LogManager.e(TAG, "sendCommand / mInBlueComLib == null || internalVehicle == null");
		} else {
			LogManager.d(TAG, "sendCommand: " + command.name() + " / cidpu: " + internalVehicle.getCidpu());

			currentCommand = command;
			currentCommandVehicle = internalVehicle;

			// The command goes to the vehicle's TRX object, and accessStatus then starts tracking
			// it as sent.
			accessCommands.sendCommand(command, internalVehicle.getTrx());
			accessStatus.onCommandSent();
		}
	}

	/**
	 * Same bookkeeping as sendCommand, with max and timeoutMs passed through to AccessManager's
	 * retrying send.
	 */
	private void sendCommandWithRetries(AccessCommand command, InternalVehicle internalVehicle, int max, int timeoutMs) {
		if (comLib == null || internalVehicle == null) {
			LogManager.e(TAG, "sendCommand / mInBlueComLib == null || internalVehicle == null");
		}

		LogManager.d(TAG, "sendCommand(), command " + command.name() + ", internalVehicle: " + internalVehicle + ", retries: " + max);

		currentCommand = command;
		currentCommandVehicle = internalVehicle;

		accessCommands.sendCommandWithRetries(command, internalVehicle.getTrx(), max, timeoutMs);
		accessStatus.onCommandSent();
	}

	/**
	 * Called only after isVehicleKnown found an entry for this cidpu, so the lookup has a vehicle
	 * to update.
	 */
	private void updateVehicleKey(KeyMetaData keyMetaData) {
		vehiclesByCidpu.get(keyMetaData.getCidpu()).setKeyMetaData(keyMetaData);
	}


	/**
	 * Two passes: each key either updates its known vehicle or creates, binds and stores a new
	 * one; then any stored vehicle whose key cidpu is not in the list has its subjects completed
	 * and is removed. Example: stored A and B, list [B, C] gives B updated, C added, A removed. An
	 * empty list removes every vehicle.
	 */
	private void updateVehicleList(List<KeyMetaData> keysMetaDataList) {
		if (vehiclesByCidpu == null) {
			return;
		}

		//Add any new vehicle
		for (KeyMetaData keyMetaData : keysMetaDataList) {
			InternalVehicle internalVehicle = new InternalVehicle(keyMetaData);

			if (isVehicleKnown(internalVehicle)) {
				updateVehicleKey(keyMetaData);
			} else {
				// Streams are bound before the vehicle is stored, so its first state events
				// already reach the sync machine.
				bindVehicleObservables(internalVehicle);

				AccessEventMonitor accessEventMonitor = new AccessEventMonitor(this, internalVehicle);
				putVehicle(internalVehicle);
			}
		}

		//remove any vehicle we know that is not in received KeyMetaData list
		for (Map.Entry<String, InternalVehicle> entry : vehiclesByCidpu.entrySet()) {
			boolean isInVkMetaDataList = false;
			InternalVehicle internalVehicle = entry.getValue();
			if (internalVehicle == null) {
				continue;
			}

			for (KeyMetaData keyMetaData : keysMetaDataList) {
				if (internalVehicle.getVirtualKey().getCidpu().equals("")) {
					continue;
				}
				else if (internalVehicle.getVirtualKey().getCidpu().equals(keyMetaData.getCidpu())) {
					isInVkMetaDataList = true;
				}
			}

			// Reached when no key in the list carries this vehicle's cidpu.
			if (!isInVkMetaDataList) {
				internalVehicle.completeSubjects();
				vehiclesByCidpu.remove(internalVehicle.getCidpu());
			}
		}

		notifyVehicleListChanged();

		// The scan filter is reset to the cidpus left after removal, together with the current
		// oemFilter, which is null until setOemFilter runs.
		comLib.setScanFilter(oemFilter, new ArrayList<>(vehiclesByCidpu.keySet()));
	}

	/**
	 * A null date or one at epoch 0 means no end date. Otherwise the key has expired once now is
	 * at or after the date: an end date equal to now already counts as expired.
	 */
	private boolean isExpired(Date date) {
		Date testDate = new Date();
		boolean result = false;
		if (date == null) {
			result = false;
		} else if (date.getTime() == 0) {
			//disabled
			result = false;
		} else {
			if (!testDate.before(date)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * DISCONNECTED copies the last command info to the vehicle before AccessManager closes its
	 * state for the link. AUTHENTICATED sends pending time sync frames first, then marks the
	 * welcome done when the command was WELCOME.
	 */
	private void onConnectionStatusChanged(InBlueConnection inBlueConnection) {
		switch (inBlueConnection.getConnectionStatus()) {
			case DISCONNECTED:
				saveCommandInfo(inBlueConnection.getDevice());
				accessCommands.close(inBlueConnection);
				break;
			case AUTHENTICATED:
				accessStatus.onAuthenticated();

				// Acts only when this connection's device is the TRX of pendingTimeSyncVehicle.
				sendTimeSyncData(inBlueConnection);
				if (currentCommand.equals(AccessCommand.WELCOME)) {
					final Cidpu cidpu = Cidpu.fromHex(inBlueConnection.getDevice().getCidpu());
					InternalVehicle vehicle = getVehicleByKey(cidpu);
					vehicle.setWelcomeDone(true);
				}
				break;
			case AUTHENTICATING:
				accessStatus.onAuthenticating();
			default:
				break;
		}
	}

	/**
	 * The vehicle's status is updated before the pairing manager sees the scan.
	 */
	private void handleScanEvent(InBlueTrx trx) {
		updateTrxStatus(trx, true);
		pairingManager.onScan(trx);
	}

	/**
	 * Leaving range clears welcomeSent, so the next startAccess sends WELCOME again. A sync in any
	 * active state other than TRX_ASK_FOR_SYNCHRONIZATION fails with BLE_CONNECTION_ERROR when the
	 * status is NOT_IN_RANGE or UNAVAILABLE; unlike the state observer in bindVehicleObservables,
	 * this check does not look at synchronizing.
	 */
	private void updateCommunicationState(InternalVehicle vehicle) {

		Vehicle.CommunicationStatus communicationStatus = vehicle.getCommunicationStatus();
		TrxSynchronizationState syncState = vehicle.getTrxSynchronizationState();

		if (communicationStatus == Vehicle.CommunicationStatus.NOT_IN_RANGE || communicationStatus == Vehicle.CommunicationStatus.UNAVAILABLE) {
			//vehicle has gone out of scan range => set the welcome boolean to false
			if (vehicle.isWelcomeSent()) {
				vehicle.setWelcomeSent(false);
				LogManager.i(TAG, "setIsWelcomeSent to false");
			}
		}

		if (syncState != TrxSynchronizationState.NOT_SYNCHRONIZING &&
				syncState != TrxSynchronizationState.SYNCHRONIZATION_ERROR) {
			if (syncState != TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION) {
				if (communicationStatus == Vehicle.CommunicationStatus.NOT_IN_RANGE || communicationStatus == Vehicle.CommunicationStatus.UNAVAILABLE) {

					final String msg = "BLE wrong communication status: "
							+ InBlueComLib.Error.CONNECTION_INTERRUPTED.name() + " - " + communicationStatus.name();
					vehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_CONNECTION_ERROR, msg, null);
					setSyncState(vehicle, SYNCHRONIZATION_ERROR);
				}
			}
		}
	}


	/**
	 * Picks the error kind from the throwable type: an IBException brings its own error
	 * (NETWORK_TIME_OUT for the timers here), UnknownHostException gives NETWORK_NOT_ENABLED,
	 * IBApiException gives API_ERROR, and anything else, null included, gives NETWORK_ERROR.
	 */
	private static void failVehicleWithError(final InternalVehicle vehicle, final String message, final Throwable throwable) {
		InBlueLibError networkError = InBlueLibError.NETWORK_ERROR;
		if (throwable instanceof IBException) {
			networkError = ((IBException) throwable).getInblueError();
		} else if (throwable instanceof UnknownHostException) {
			networkError = InBlueLibError.NETWORK_NOT_ENABLED;
		} else if (throwable instanceof IBApiException) {
			networkError = InBlueLibError.API_ERROR;
		}
		vehicle.setTrxLastSynchronizationError(networkError, message, throwable);
	}

	/**
	 * A null date or one at epoch 0 sets no start. Otherwise the key is not yet valid while now is
	 * at or before the date: a start date equal to now still fails, so the key only becomes usable
	 * strictly after it.
	 */
	private boolean isNotYetValid(Date date) {
		Date testDate = new Date();
		boolean result = false;
		if (date == null) {
			result = false;
		} else if (date.getTime() == 0) {
			//disabled
			result = false;
		} else {
			if (!testDate.after(date)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Cancels and forgets the ack timer; safe to call when none is pending.
	 */
	private void cancelPendingTimeout() {
		if (pendingAckTimeout != null) {
			pendingAckTimeout.cancel();
			pendingAckTimeout = null;
		}
	}

	/**
	 * Runs on every AUTHENTICATED event. routeKeyRequest can turn the sync data into several
	 * frames, and they are sent in order on the same connection. Clearing the pending vehicle
	 * makes this one-shot, so a later reconnection sends nothing again.
	 */
	private void sendTimeSyncData(InBlueConnection connection) {

		final InBlueTrx device = connection.getDevice();
		InternalVehicle pending = pendingTimeSyncVehicle;
		if (pending != null && device.equals(pending.getTrx())) {
			LogManager.i(TAG, "Sending time sync Data to device: " + device);
			SyncData syncData = pendingTimeSyncVehicle.getSyncData();
			final byte[][] requests = accessCommands.routeKeyRequest(connection, syncData);
			for (final byte[] request : requests) {
				comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, request);
			}
			pendingTimeSyncVehicle = null;
		}
	}

	/**
	 * A null TRX or an unknown vehicle is only logged; otherwise the vehicle keeps accessStatus's
	 * last info.
	 */
	private void saveCommandInfo(final InBlueTrx trx) {
		if (trx == null) {
			LogManager.e(TAG, "saveCommandInfo / inbluedevice == null");
			return;
		}

		InternalVehicle internalVehicle = findVehicleByTrx(trx);
		if (internalVehicle == null) {
			LogManager.e(TAG, "saveCommandInfo / vehicle == null");
			return;
		}

		internalVehicle.setLastCommandInfo(accessStatus.getLastInfo());
	}

	/**
	 * Looks up by the virtual key's cidpu, the key updateVehicleList compares against.
	 */
	private boolean isVehicleKnown(final InternalVehicle vehicle) {
		String cidpuKey = vehicle.getVirtualKey().getCidpu();
		InternalVehicle internalVehicle = vehiclesByCidpu.get(cidpuKey);

		return internalVehicle != null;
	}


	/**
	 * The sync machine's transition step. Action states (REQUESTING_*, SENDING_*,
	 * TIME_INFO_RECEIVED, TA_FIFO_*, DONE, ERROR) move on and start work; WAIT_* states do nothing
	 * and are left by callbacks: TA poll answer, TRX secret, server answer, CONNECTED event or
	 * timer. Transitions recurse through setSyncState and advanceSyncState, e.g.
	 * TA_FIFO_UPDATE_DONE goes to REQUESTING_TRX_FOR_SYNC_DATA and then to
	 * WAIT_FOR_SYNC_DATA_FROM_TRX.
	 */
	private void advanceSyncState(final InternalVehicle vehicle) {
		final TrxSynchronizationState syncState = vehicle.getTrxSynchronizationState();
		final TrxSynchronizationState prevState = vehicle.getPreviousTrxSynchronizationState();
		LogManager.v(TAG, "onStatusUpdate: " + syncState.name());

		switch (syncState) {
			case NOT_SYNCHRONIZING:
				// Idle vehicles react only when the scan mode reports that a TCount sync is asked;
				// a previous state other than idle or error just sets NOT_SYNCHRONIZING again.
				if (vehicle.getScanMode().isTCountSyncAsked()) {
					if (prevState != NOT_SYNCHRONIZING && prevState != SYNCHRONIZATION_ERROR) {
						LogManager.e(TAG, "TCount detected but previous synchronization automaton  is not NOT_SYNCHRONIZING, is: " + prevState.name());
						setSyncState(vehicle, NOT_SYNCHRONIZING);
					} else {

						// TRX_ASK_FOR_SYNCHRONIZATION only logs; the run itself starts from
						// launchTimeSynchronization.
						setSyncState(vehicle, TRX_ASK_FOR_SYNCHRONIZATION);
						advanceSyncState(vehicle);
					}
				}
				break;
			case TRX_ASK_FOR_SYNCHRONIZATION:
				final String msg = "Synchro requested for: " + vehicle.getCidpu();
				LogManager.d(TAG, msg);
				break;

			case REQUESTING_TA_FIFO_FOR_UPDATE:
				// The WAIT state is set before polling, because the poll answer is ignored unless
				// the vehicle is still in WAIT_FOR_TA_FIFO_ANSWER.
				setSyncState(vehicle, WAIT_FOR_TA_FIFO_ANSWER);
				requestTaFifo(vehicle);
				break;

			case WAIT_FOR_TA_FIFO_ANSWER:
				//Do nothing
				break;

			case REQUESTING_TRX_FOR_SYNC_DATA:
				// Order matters: the WAIT state is set, the secret stream is subscribed, the ack
				// timer is started, then a NO_ACTION command opens the connection that brings the
				// secret. The secret handler advances only if the previous state was
				// REQUESTING_TRX_FOR_SYNC_DATA.
				setSyncState(vehicle, WAIT_FOR_SYNC_DATA_FROM_TRX);
				synchronizing = true;
				requestTrxSyncSecret(vehicle);
				startAckTimeout(vehicle);
				sendCommand(AccessCommand.NO_ACTION, vehicle);
				break;

			case WAIT_FOR_SYNC_DATA_FROM_TRX:
				//Do nothing
				LogManager.d(TAG, "onStatusUpdate: WAIT_FOR_SYNC_DATA_FROM_TRX");
				break;

			case SENDING_TRX_SYNC_DATA_TO_SERVER:
				// The secret has arrived, so the TRX timer is cancelled and the vehicle waits on
				// the server, which has its own timer in requestSsyncData.
				cancelPendingTimeout();
				setSyncState(vehicle, WAIT_FOR_SERVER_ANSWER);
				synchronizing = true;
				startTimeSyncData(vehicle);
				break;

			case WAIT_FOR_SERVER_ANSWER:
				//Do nothing
				break;

			case TIME_INFO_RECEIVED:
				synchronizing = true;
				setSyncState(vehicle, TrxSynchronizationState.READY_TO_SEND_TIME_INFO_TO_TRX);
				advanceSyncState(vehicle);
				break;

			// The time info needs a new connection: it waits until the link that brought the TRX
			// secret has closed, when the vehicle's IN_RANGE event moves it on.
			case READY_TO_SEND_TIME_INFO_TO_TRX:
				if (vehicle.getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE) {
					setSyncState(vehicle, TrxSynchronizationState.SENDING_TIME_INFO_TO_TRX);
					advanceSyncState(vehicle);
				}
				break;

			case SENDING_TIME_INFO_TO_TRX:
				// pendingTimeSyncVehicle is set before the NO_ACTION command, so the AUTHENTICATED
				// event of that connection finds it and sends the time info. The CONNECTED event
				// with NO_ACTION as current command then ends the wait as SYNCHRONIZATION_DONE,
				// and the ack timer covers a TRX that never connects.
				setSyncState(vehicle, WAIT_FOR_ACK_FROM_TRX);
				synchronizing = true;
				pendingTimeSyncVehicle = vehicle;
				sendCommand(AccessCommand.NO_ACTION, vehicle);
				startAckTimeout(vehicle);

				break;

			case WAIT_FOR_ACK_FROM_TRX:
				//Do nothing
				break;

			case SYNCHRONIZATION_DONE:
				// Done: the timer stops, the vehicle is idle again with its TRX info and sync data
				// cleared, and synchronizing is released 10 s later.
				cancelPendingTimeout();
				setSyncState(vehicle, NOT_SYNCHRONIZING);
				vehicle.setTrxInfo(null);
				vehicle.setSyncData(null);
				releaseSyncAfterDelay();
				break;

			case SYNCHRONIZATION_ERROR:
				// Error: the timer stops and synchronizing is cleared at once, unlike the delayed
				// release after success.
				cancelPendingTimeout();
				synchronizing = false;
				setSyncState(vehicle, NOT_SYNCHRONIZING);
				break;

			// A failed TA FIFO poll continues exactly like a successful one, since that step is
			// not required for the sync.
			case TA_FIFO_UPDATE_FAILED:
			case TA_FIFO_UPDATE_DONE:
				setSyncState(vehicle, REQUESTING_TRX_FOR_SYNC_DATA);
				advanceSyncState(vehicle);
				break;

			// Set by launchTimeSynchronization for a mandatory sync without the TCount flag and
			// overwritten there before advancing.
			case SYNCHRONIZATION_INFO:
				break;

			// Any other state stops the sync with UNKNOWN_TRX_SYNCHRO_STATE.
			default: {
				synchronizing = false;
				final String unknownMsg = "Unknown time synchronization state " + syncState.name() + "=> stop synchronization";
				LogManager.d(TAG, "onStatusUpdate: default for state: " + syncState.name());
				LogManager.d(TAG, unknownMsg);
				vehicle.setTrxLastSynchronizationError(UNKNOWN_TRX_SYNCHRO_STATE, unknownMsg, null);
				setSyncState(vehicle, SYNCHRONIZATION_ERROR);
			}
		}
	}

	/**
	 * Polls the installation manager's TA operation FIFO through pendingSyncSubject, subscribed to
	 * first so that a quick answer is not lost. The answer is guarded by its own
	 * syncTimeoutSeconds timeout and by a first-outcome-only flag.
	 */
	private void requestTaFifo(final InternalVehicle vehicle) {
		pendingSyncSubject.subscribe(new Observer<Boolean>() {

			private boolean completed = false;
			private DelayedTask timeoutTask = null;

			@Override
			public void onSubscribe(Disposable d) {
				// syncTimeoutSeconds * 1000 is in milliseconds: the default 10 gives 10 000 ms.
				timeoutTask = new DelayedTask(new Runnable() {
					@Override
					public void run() {
						onError(new IBException(NETWORK_TIME_OUT, "Ta operation fifo request has timed out", null));
					}
				}, syncTimeoutSeconds * 1000);
			}

			@Override
			public void onNext(Boolean dummy) {
				if (completed) {
					return;
				}
				completed = true;
				if (timeoutTask != null) {
					timeoutTask.cancel();
					timeoutTask = null;
				}

				// An answer for a vehicle that left WAIT_FOR_TA_FIFO_ANSWER, e.g. after an
				// out-of-range failure, changes nothing.
				if (vehicle.getTrxSynchronizationState() != WAIT_FOR_TA_FIFO_ANSWER) {
					return;
				}
				setSyncState(vehicle, TA_FIFO_UPDATE_DONE);
				advanceSyncState(vehicle);

			}

			@Override
			public void onError(Throwable e) {
				LogManager.d(TAG, "---> requestTaOpAndReqTrxAndSendSyncReqAndGetTime -> onError");
				if (completed) {
					return;
				}
				completed = true;
				if (timeoutTask != null) {
					timeoutTask.cancel();
				}

				final String msg = "Failed to request TA operation fifo but not mandatory => continue. Error: "
						+ " " + e.getMessage();
				failVehicleWithError(vehicle, msg, e);
				setSyncState(vehicle, TA_FIFO_UPDATE_FAILED);
				advanceSyncState(vehicle);
				// Calling onComplete replaces the subject, so the next poll does not reuse one
				// this observer has given up on.
				onComplete();
			}

			@Override
			public void onComplete() {
				pendingSyncSubject = PublishSubject.create();
			}
		});
		installationManager.pollTaOperation(pendingSyncSubject);
	}

	/**
	 * Only one ack timer is live. On expiry it records BLE_CONNECTION_ERROR and sets
	 * SYNCHRONIZATION_ERROR, which already resets the vehicle to NOT_SYNCHRONIZING. The extra
	 * advance then runs the idle case, which restarts only if the scan mode still asks for TCount
	 * sync and the previous state allows it.
	 */
	private void startAckTimeout(final InternalVehicle vehicle) {
		cancelPendingTimeout();
		pendingAckTimeout = new DelayedTask(new Runnable() {
			@Override
			public void run() {

				final String msg = "BLE communication error with vehicle / WAIT_FOR_ACK_FROM_TRX has timed out.";
				vehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_CONNECTION_ERROR, msg, null);

				setSyncState(vehicle, SYNCHRONIZATION_ERROR);
				pendingAckTimeout = null;
				advanceSyncState(vehicle);
			}
		}, WAIT_ACK_TIMEOUT_MS);
	}

	/**
	 * Binds three streams per vehicle. The state stream drives the sync machine on the io
	 * scheduler: IN_RANGE advances, e.g. from READY_TO_SEND_TIME_INFO_TO_TRX; NOT_IN_RANGE or
	 * UNAVAILABLE fail an active sync only while synchronizing is true; CONNECTED in
	 * WAIT_FOR_ACK_FROM_TRX with a NO_ACTION command marks the sync done. The pin and command-info
	 * streams feed pinCodeRequestSubject and the vehicle list.
	 */
	private synchronized void bindVehicleObservables(final InternalVehicle internalVehicle) {
		// The status is taken when the vehicle publishes it: once on the io thread, a short
		// CONNECTED may be over already.
		internalVehicle.getStateObservable().map(state -> internalVehicle.getCommunicationStatus())
				.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Vehicle.CommunicationStatus>() {
			@Override
			public void accept(Vehicle.CommunicationStatus communicationStatus) {
				LogManager.v(TAG, "internalVehicle onStatusUpdate: " + communicationStatus.name());

				final TrxSynchronizationState trxSynchronizationState = internalVehicle.getTrxSynchronizationState();
				switch (communicationStatus) {
					case IN_RANGE:
						advanceSyncState(internalVehicle);
						break;

					case NOT_IN_RANGE:
					case UNAVAILABLE:
						if (trxSynchronizationState != TRX_ASK_FOR_SYNCHRONIZATION
								&& trxSynchronizationState != TrxSynchronizationState.NOT_SYNCHRONIZING
								&& trxSynchronizationState != SYNCHRONIZATION_ERROR) {
							if (synchronizing) {
								LogManager.d(TAG, "vehicle out of range => stop synchronization");
								final String text = "vehicle out of range => stop synchronization";
								internalVehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_OUT_OF_RANGE, text, null);
								setSyncState(internalVehicle, SYNCHRONIZATION_ERROR);
							}
						}
						break;

					case CONNECTED:
						if (trxSynchronizationState == WAIT_FOR_ACK_FROM_TRX) {
							if (currentCommand == AccessCommand.NO_ACTION) {
								setSyncState(internalVehicle, SYNCHRONIZATION_DONE);
							}
						}
						break;
				}

				notifyVehicleListChanged();
			}
		});

		internalVehicle.getPinRequestedObservable().subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean aBoolean) {
				pinCodeRequestSubject.onNext(new VehicleView(internalVehicle));
			}
		});

		internalVehicle.getCommandInfoObservable().subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean aBoolean) {
				notifyVehicleListChanged();
			}
		});
	}

	/**
	 * Runs in SENDING_TRX_SYNC_DATA_TO_SERVER after the state is WAIT_FOR_SERVER_ANSWER. A missing
	 * TRX secret fails the sync with BLE_CONNECTION_ERROR instead of calling the server.
	 */
	void startTimeSyncData(final InternalVehicle vehicle) {
		if (!SecurePlatformManager.isSupported()) {
			return;
		}

		final Cidpu cidpu = Cidpu.fromHex(vehicle.getVirtualKey().getCidpu());
		final TrxSyncSecret sync = vehicle.getTrxSyncSecret();

		if (sync == null) {
			vehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_CONNECTION_ERROR, "The time vehicle sync data are null", null);
			setSyncState(vehicle, SYNCHRONIZATION_ERROR);
			return;
		}

		requestSsyncData(vehicle, cidpu, sync);
	}

	/**
	 * The single-shot wrapper takes the first secret packet; a TRX error packet arrives as onError
	 * and fails the sync with BLE_CONNECTION_ERROR. The secret is stored even when the
	 * previous-state check then declines to advance.
	 */
	private void requestTrxSyncSecret(final InternalVehicle vehicle) {
		wrapPacketObservable(accessCommands.getTrxSyncSecrets())
				.subscribe(new Observer<ConnectionData<byte[]>>() {
					@Override
					public void onSubscribe(Disposable d) {
						LogManager.i(TAG, "onSubscribe() getTrxSyncSecretReceivedObservable");
					}

					@Override
					public void onNext(ConnectionData<byte[]> connectionData) {
						LogManager.d(TAG, "onNext() getTrxSyncSecretReceivedObservable");
						vehicle.setTrxSyncSecret(connectionData);
						final TrxSynchronizationState prevSyncState = vehicle.getPreviousTrxSynchronizationState();
						if (prevSyncState == REQUESTING_TRX_FOR_SYNC_DATA) {
							setSyncState(vehicle, SENDING_TRX_SYNC_DATA_TO_SERVER);
							advanceSyncState(vehicle);
						}
					}

					@Override
					public void onError(Throwable t) {
						final String msg = "FAIL_GET_TRX_SYNC_INFO: " + t.getMessage();
						LogManager.e(TAG, msg);
						vehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_CONNECTION_ERROR, msg, t);
						setSyncState(vehicle, SYNCHRONIZATION_ERROR);
					}

					@Override
					public void onComplete() {
						LogManager.d(TAG, "onComplete() : getTrxSyncSecretReceivedObservable");
					}
				});
	}

	/**
	 * Builds the views under this object's lock and publishes only when Arrays.equals sees a
	 * difference, which relies on VehicleView.equals. Updates that change nothing visible emit
	 * nothing, and each publish replaces the stored snapshot.
	 */
	private void notifyVehicleListChanged() {
		synchronized (this) {
			List<VehicleView> snapshot = buildVehicleViews();

			if (Arrays.equals(lastVehicleViews.toArray(), snapshot.toArray()) == false) {
				vehiclesSubject.onNext(snapshot);
				lastVehicleViews = snapshot;
			}
		}
	}

	/**
	 * Each AccessManager stream is consumed on the io scheduler by the same observer fields, so
	 * calling this twice would deliver each event twice.
	 */
	private void subscribeAccessStreams() {

		accessCommands.getErrors().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(accessErrorsObserver);

		accessCommands.getRawData().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(pinRequestsObserver);

		accessCommands.getInsyncData().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(insyncDataObserver);

		accessCommands.getDiagnosticData().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(diagnosticDataObserver);

		accessCommands.getListData().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(pairedListObserver);

		accessCommands.getPairingEvents().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(pairingDataObserver);

		accessCommands.getTrxInfo().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(trxInfoObserver);
	}

	/**
	 * Any emission of isReady, true or false, triggers a full key list refresh; the value itself
	 * is ignored.
	 */
	private void subscribeKeyUpdates() {
		keyStore.isReady()
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean aBoolean) {
						refreshKeyList();
					}
				});

	}

	/**
	 * Each emitted list is applied through updateVehicleList between START and FINISH key
	 * statuses, and notifyClientOnUpdate is reset after; the flag read at the start is only
	 * logged. A store error is only logged and leaves the vehicle list as it was.
	 */
	private void refreshKeyList() {
		keyStore.listAllKeys().subscribe(new Observer<List<KeyMetaData>>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(List<KeyMetaData> keyMetaDataList) {
				boolean notify = isNotifyClientOnUpdate();
				keyStatusSubject.onNext(InBlueLib.KeyStatus.START_VKEY_STORAGE_UPDATE);
				LogManager.i(TAG, "Update vehicle list / start updating ...");
				LogManager.d(TAG, "Update vehicle list / size keyMetaData to update: " + keyMetaDataList.size());
				LogManager.d(TAG, "Update vehicle list / size before update: " + vehiclesByCidpu.size());
				LogManager.d(TAG, "Update vehicle list / must notify client app: " + notify);
				updateVehicleList(keyMetaDataList);
				LogManager.d(TAG, "Update vehicle list / size after update: " + vehiclesByCidpu.size());
				LogManager.i(TAG, "Update vehicle list / done");
				keyStatusSubject.onNext(InBlueLib.KeyStatus.FINISH_VKEY_STORAGE_UPDATE);
				setNotifyClientOnUpdate(false);
			}

			@Override
			public void onError(Throwable e) {
				LogManager.e(TAG, "getKeyMetaDataListObservable onError()" + e.getMessage());
			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * SYNC_RELEASE_DELAY_SECONDS (10) gives a 10 second wait before
	 * synchronizing is cleared. Until then, error and out-of-range handlers still treat the
	 * manager as busy synchronizing.
	 */
	private void releaseSyncAfterDelay() {
		// Observable.timer runs on RxJava's computation scheduler by default, so the flag is
		// cleared off the caller's thread.
		Observable.timer(SYNC_RELEASE_DELAY_SECONDS, TimeUnit.SECONDS)
				.subscribe(new Observer<Long>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Long along) {
						synchronizing = false;
					}

					@Override
					public void onError(Throwable e) {
						LogManager.e(TAG, "Fail to release synchronization process: " + e.getMessage());

					}

					@Override
					public void onComplete() {

					}
				});

	}

	/**
	 * Registered on comLib in start(). Connection events update the vehicle first, then the
	 * manager's command and time-sync handling.
	 */
	private final InBlueComLibListener comLibListener = new InBlueComLibListener() {
		@Override
		public void onConnectionEvent(final InBlueConnection inBlueConnection) {
			final InternalVehicle vehicle = findVehicleByTrx(inBlueConnection.getDevice());
			if (vehicle != null) {
				vehicle.onConnectionStatusChanged(inBlueConnection.getConnectionStatus());
			}
			onConnectionStatusChanged(inBlueConnection);
		}

		@Override
		public void onPairingEvent(InBlueConnection inBlueConnection, String cidpu, InBlueComLib.PairingEvent pairingEvent) {
			handlePairingEvent(inBlueConnection, cidpu, pairingEvent);
		}

		@Override
		public void onError(InBlueComLib.Error error) {
			// The vehicle is found through the TRX of AccessManager's last command, not from the
			// error itself.
			final InternalVehicle vehicle = findVehicleByTrx(accessCommands.getTrx());
			// During PRE_AUTHENTICATION the error goes to the vehicle's pre-authentication status
			// instead of the error stream.
			if (currentCommand == AccessCommand.PRE_AUTHENTICATION) {
				if (vehicle != null) {
					vehicle.setPreAuthenticatedErrorStatus(toInBlueLibError(error));
				} else {
					LogManager.e(TAG, "mInBlueComLibListener / internalVehicle == null");
				}
			} else {
				errorSubject.onNext(toInBlueLibError(error));
			}

			// While synchronizing, any error with a known vehicle clears the flag; every error
			// except BLE_SCAN_FAIL_ERROR also fails the sync with BLE_CONNECTION_ERROR, while a
			// scan failure only logs.
			if (synchronizing) {
				if (vehicle != null) {
					synchronizing = false;
					if (error != InBlueComLib.Error.BLE_SCAN_FAIL_ERROR) {
						final String msg = "BLE communication error with vehicle " + vehicle.getCidpu() + " / " + error.name();
						vehicle.setTrxLastSynchronizationError(InBlueLibError.BLE_CONNECTION_ERROR, msg, null);
						setSyncState(vehicle, SYNCHRONIZATION_ERROR);
					} else {
						final String msg = "Ignore BLE_SCAN_FAIL_ERROR during the time synchro of " + vehicle.getCidpu();
						LogManager.w(TAG, msg);
					}
				}
			}
		}

		@Override
		public void onDataReceived(final InBlueConnection inBlueConnection, final InBlueComLib.ApplicationId applicationId, final byte[] data) {
		}

		@Override
		public void onDeviceStatusEvent(final InBlueTrx trx) {
			updateTrxStatus(trx, false);
		}

		@Override
		public void onScanEvent(InBlueTrx device) {
			handleScanEvent(device);
		}
	};

	/**
	 * TRX info goes to the vehicle named by the event's device cidpu; an unknown vehicle is
	 * skipped without a log.
	 */
	private Observer<ConnectionData<TrxInfo>> trxInfoObserver = new Observer<ConnectionData<TrxInfo>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ConnectionData<TrxInfo> trxInfoVehicleEvent) {
			LogManager.i(TAG, "onNext: mTrxInfoObserver");
			if (trxInfoVehicleEvent.getDevice() != null) {
				final Cidpu device = Cidpu.fromHex(trxInfoVehicleEvent.getDevice().getCidpu());
				InternalVehicle vehicle = getVehicleByKey(device);
				if (vehicle != null) {
					vehicle.setTrxInfo(trxInfoVehicleEvent.getData());
					notifyVehicleListChanged();
				}
			} else {
				LogManager.e(TAG, "mTrxInfoObserver / trxInfoVehicleEvent.getDevice() == null)");
			}

		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError: mTrxInfoObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	/**
	 * Insync data is stored on the matching vehicle, then the list is published if it changed.
	 */
	private final Observer<ConnectionData<InsyncData>> insyncDataObserver = new Observer<ConnectionData<InsyncData>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ConnectionData<InsyncData> insyncDataEvent) {
			LogManager.i(TAG, "onNext(): mInsyncDataObserver");
			if (insyncDataEvent.getDevice() != null) {
				final Cidpu device = Cidpu.fromHex(insyncDataEvent.getDevice().getCidpu());
				InternalVehicle vehicle = getVehicleByKey(device);
				if (vehicle != null) {
					vehicle.setInsyncData(insyncDataEvent.getData());
					notifyVehicleListChanged();
				}
			} else {
				LogManager.e(TAG, "mInsyncDataObserver / insyncData.getDevice() = null");
			}
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError: mInsyncDataObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	/**
	 * Unlike the other data observers, an event without a device is dropped with no log, while an
	 * unknown vehicle is logged.
	 */
	private final Observer<ConnectionData<DiagnosticData>> diagnosticDataObserver = new Observer<ConnectionData<DiagnosticData>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ConnectionData<DiagnosticData> diagnosticDataEvent) {

			LogManager.i(TAG, "onNext: mDiagnosticDataObserver");

			if (diagnosticDataEvent.getDevice() != null) {
				final Cidpu cidpu = Cidpu.fromHex(diagnosticDataEvent.getDevice().getCidpu());
				final InternalVehicle vehicle = getVehicleByKey(cidpu);
				if (vehicle != null) {
					vehicle.setDiagnosticData(diagnosticDataEvent.getData());
					notifyVehicleListChanged();
				} else {
					LogManager.e(TAG, "mDiagnosticDataObserver / internalVehicle == null");
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError: mDiagnosticDataObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	/**
	 * Fills the paired list that refreshSpPairedList cleared before asking for it.
	 */
	private final Observer<ConnectionData<ArrayList<byte[]>>> pairedListObserver = new Observer<ConnectionData<ArrayList<byte[]>>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ConnectionData<ArrayList<byte[]>> spPairedListVehicleEvent) {
			LogManager.i(TAG, "onNext= mSpPairedListObserver");
			if (spPairedListVehicleEvent.getDevice() != null) {
				final Cidpu cidpu = Cidpu.fromHex(spPairedListVehicleEvent.getDevice().getCidpu());
				InternalVehicle vehicle = getVehicleByKey(cidpu);
				if (vehicle != null) {
					vehicle.setSpPairedList(spPairedListVehicleEvent.getData());
					notifyVehicleListChanged();
				}
			} else {
				LogManager.e(TAG, "mSpPairedListObserver / spPairedList.getDevice() == null");
			}

		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError: mSpPairedListObserver : " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	/**
	 * Pairing keys go straight to the pairing manager; no vehicle lookup is made.
	 */
	private final Observer<PairingKeys> pairingDataObserver = new Observer<PairingKeys>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(PairingKeys pairingKeysVehicleEvent) {
			LogManager.i(TAG, "onNext: mPairingDataObserver");
			pairingManager.handleKeys(pairingKeysVehicleEvent);
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError  mPairingDataObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	private final Observer<ConnectionData<InBlueLibError>> accessErrorsObserver = new Observer<ConnectionData<InBlueLibError>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		// CHECK_FOR_REMOTE_DIAGNOSTIC counts as success; for keys allowed remote diagnostics it
		// returns without disconnecting, for the others it is the NO_ERROR end of the command.
		// NO_ERROR and missing insync or diagnostic data also count as success. Every other path
		// disconnects. A pairing sends no command, so there may be no command vehicle.
		@Override
		public void onNext(ConnectionData<InBlueLibError> accessErrorsVehicleEvent) {

			InBlueLibError errorStatus = accessErrorsVehicleEvent.getData();
			LogManager.w(TAG, "onNext: mAccessErrorsObserver: " + accessErrorsVehicleEvent.getData());

			if (currentCommandVehicle != null && currentCommandVehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic() &&
					InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC == errorStatus) {
				accessStatus.onCommandSuccess();
				return;

			} else {
				// Without the remote-diagnostic right this status is treated as plain success and
				// reported as NO_ERROR.
				if (InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC == errorStatus) {
					errorStatus = InBlueLibError.NO_ERROR;
				}
				if (InBlueLibError.NO_ERROR == errorStatus || InBlueLibError.INSYNC_NOT_RECEIVED == errorStatus  ||
				InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED == errorStatus)
					accessStatus.onCommandSuccess();
			}

			// Every path except the remote-diagnostic return ends the link after one error event,
			// success included.
			disconnectConnection(accessErrorsVehicleEvent.getConnection());

			// Pre-authentication errors are not forwarded to the error stream
			if (currentCommand != AccessCommand.PRE_AUTHENTICATION) {
				errorSubject.onNext(errorStatus);
			}
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError: mAccessErrorsObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {

		}
	};

	/**
	 * Raw data from AccessManager becomes a KeyTransaction on the pin request stream; events
	 * without a device are only logged.
	 */
	private final Observer<ConnectionData<byte[]>> pinRequestsObserver = new Observer<ConnectionData<byte[]>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ConnectionData<byte[]> rawDataVehicleEvent) {
			LogManager.i(TAG, "onNext: mPinRequestsObserver");
			if (rawDataVehicleEvent.getDevice() != null) {
				pinRequestSubject.onNext(new KeyTransaction(rawDataVehicleEvent.getDevice(), rawDataVehicleEvent.getData()));
			} else {
				LogManager.e(TAG, "mPinRequestsObserver / pinRequest.getDevice() == null");
			}
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError mPinRequestsObserver: " + e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};

	public boolean isNotifyClientOnUpdate() {
		return notifyClientOnUpdate;
	}

	// Public API
	public void setOemFilter(String serviceProviderCode) {
		oemFilter = serviceProviderCode;
		pairingManager.setOemFilter(serviceProviderCode);
	}

	/**
	 * Linear scan over all vehicles. A vehicle matches when its TRX is the same object (reference
	 * ==, not equals) or when its key has a non-empty cidpu equal to the TRX's cidpu; a null TRX
	 * matches nothing. The first match in map iteration order is returned.
	 */
	public InternalVehicle findVehicleByTrx(final InBlueTrx inBlueTrx) {

		for (final Map.Entry<String, InternalVehicle> entry : vehiclesByCidpu.entrySet()) {
			final InternalVehicle internalVehicle = entry.getValue();

			boolean matchesTrx = internalVehicle.getTrx() != null && internalVehicle.getTrx() == inBlueTrx;

			boolean matchesVirtualKey = false;
			final VirtualKey vk = internalVehicle.getVirtualKey();
			if (vk != null && inBlueTrx != null) {
				matchesVirtualKey = !TextUtils.isEmpty(vk.getCidpu()) && vk.getCidpu().equals(inBlueTrx.getCidpu());
			}

			if (matchesTrx || matchesVirtualKey) {
				return internalVehicle;
			}
		}
		return null;
	}

	/**
	 * A null cidpu gives null; otherwise the lookup uses the Cidpu's string form.
	 */
	public InternalVehicle getVehicleByKey(final Cidpu cidpu) {
		if (cidpu != null) {
			InternalVehicle vehicle1 = vehiclesByCidpu.get(cidpu.toString());
			return vehicle1;
		}

		return null;
	}

	public InternalVehicle getVehicleByCidpu(final String cidpu) {
		if (cidpu != null) {
			InternalVehicle vehicle1 = vehiclesByCidpu.get(cidpu);
			return vehicle1;
		}

		return null;
	}


	@Override
	public Observable<KeyTransaction> observePinRequests() {
		return pinRequestSubject;
	}

	// Public API: Advanced Config
	public void setSyncTimeoutSeconds(int seconds) {
		syncTimeoutSeconds = seconds;
	}


	public void finalizeComLib(Context context) {
		comLib.finalize(context);
	}

	/**
	 * Unlike unlock and lock, a vehicle that is unknown or not IN_RANGE throws a RuntimeException
	 * here instead of only logging.
	 */
	@Override
	public void sendRfTest(Vehicle vehicle) {
		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));
		if (internalVehicle == null || !internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
			LogManager.e(TAG, "sendRfCommand / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
			throw new RuntimeException("Input Vehicle is NULL or not available (not in range or in connection)");
		} else {
			sendCommand(AccessCommand.RF_TEST, internalVehicle);
		}
	}

	/**
	 * Picks where a sync run starts. Without the TCount flag, an optional sync fails with
	 * RKE_SYNC_FLAG_UNSET and stops, while a mandatory one records that error and goes on. Then: a
	 * vehicle in TRX_ASK_FOR_SYNCHRONIZATION starts from the TA FIFO poll; else stored sync data
	 * resends the time info; else a stored secret goes to the server; else an optional sync does
	 * nothing and a mandatory one fails with IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE.
	 */
	public void launchTimeSynchronization(final InternalVehicle vehicle, boolean isSyncMandatory) {
		if (vehicle == null) {
			LogManager.d(TAG, "The vehicle object is null, key has likely just been removed  => do nothing.");
			return;
		}

		LogManager.d(TAG, "Requesting time synchronization process: " + vehicle.getCidpu());

		// Clearing first means any error left afterwards comes from this run.
		vehicle.clearTrxLastSynchronizationError();

		// Read before SYNCHRONIZATION_INFO may be set, so the branch below uses the state the
		// vehicle had on entry.
		final TrxSynchronizationState syncState = vehicle.getTrxSynchronizationState();

		final boolean tCountSyncAsked = vehicle.getScanMode().isTCountSyncAsked();
		if (!tCountSyncAsked && !isSyncMandatory) {
			final String cause = "launchTimeSynchronization: Time synchronization request has been removed from adv by trx. " +
					"=> 2 cases: (1) most likely a synchro failed less than 5 min ago. " +
					" (2) less likely the synchro has been done by another smartphone.";
			LogManager.d(TAG, cause);
			vehicle.setTrxLastSynchronizationError(InBlueLibError.RKE_SYNC_FLAG_UNSET, cause, null);
			setSyncState(vehicle, SYNCHRONIZATION_ERROR);
			synchronizing = false;
			return;
		}
		else if (isSyncMandatory && !tCountSyncAsked) {

			final String cause = "launchTimeSynchronization: Time synchronization request has been removed from adv by trx but a command has just failed with error KEY_NOT_YET_AVAILABLE. " +
					" The most likely is a synchro failed less than 5 min ago => continue the synchro.";
			LogManager.d(TAG, cause);
			vehicle.setTrxLastSynchronizationError(InBlueLibError.RKE_SYNC_FLAG_UNSET, cause, null);
			setSyncState(vehicle, SYNCHRONIZATION_INFO);
		}

		final String cidpu = vehicle.getCidpu();
		// Both are loaded for this cidpu and checked in order, so stored sync data wins over a
		// stored secret.
		SyncData syncData = SyncData.load(cidpu);
		TrxSyncSecret secret = TrxSyncSecret.load(cidpu);
		TrxSynchronizationState nextState;
		if (syncState == TRX_ASK_FOR_SYNCHRONIZATION) {
			vehicle.setTrxInfo(null);
			vehicle.setSyncData(null);
			nextState = REQUESTING_TA_FIFO_FOR_UPDATE;
			setSyncState(vehicle, nextState);
		} else if (syncData != null) {
			synchronizing = true;

			nextState = TrxSynchronizationState.SENDING_TIME_INFO_TO_TRX;
			setSyncState(vehicle, nextState);
		} else if (secret != null) {
			synchronizing = true;
			nextState = TrxSynchronizationState.SENDING_TRX_SYNC_DATA_TO_SERVER;
			setSyncState(vehicle, nextState);
		} else if (!isSyncMandatory) {
			LogManager.i(TAG, "Time synchronization is not required");
		} else {
			synchronizing = false;
			final String msg = "Synchronization is mandatory but no data have been found in shared settings" +
					"=> must wait for the next time synchronization request.";
			vehicle.setTrxLastSynchronizationError(InBlueLibError.IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE, msg, null);
			setSyncState(vehicle, SYNCHRONIZATION_ERROR);
		}
		// Runs whichever state was set above; in the optional no-data branch it runs the vehicle's
		// unchanged state.
		advanceSyncState(vehicle);

	}

	public void setNotifyClientOnUpdate(boolean notifyClientOnUpdate) {
		this.notifyClientOnUpdate = notifyClientOnUpdate;
	}

	// Public API: Car Access
	@Override
	public void refreshTrxInfo(Vehicle vehicle) {
		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));
		if (internalVehicle == null) {
			LogManager.e(TAG, "refreshTrxInfo / internalVehicle == null");
		} else {
			if (internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
				LogManager.e(TAG, "refreshTrxInfo / communicationStatus != IN_RANGE");
			} else {

				sendCommand(AccessCommand.GET_TRX_INFO, internalVehicle);
			}
		}
	}

	/**
	 * A mandatory sync skips the TA FIFO poll and asks the TRX for its secret at once; an optional
	 * one starts with the poll.
	 */
	public void startTimeSync(InternalVehicle vehicle, boolean isSyncMandatory) {
		vehicle.clearTrxLastSynchronizationError();
		final TrxSynchronizationState nextSyncState = isSyncMandatory ? REQUESTING_TRX_FOR_SYNC_DATA : REQUESTING_TA_FIFO_FOR_UPDATE;
		setSyncState(vehicle, nextSyncState);
		advanceSyncState(vehicle);
		notifyVehicleListChanged();
	}

	@Override
	public void onVehicleEvent(Vehicle vehicle) {
	}

	/**
	 * The passive access step: the welcome once the vehicle is at start position (again after it
	 * has been out of range), then the pre-authentication on each repetition.
	 */
	@Override
	public void startAccess(InternalVehicle vehicle) {
		if (!vehicle.isWelcomeSent()) {
			vehicle.setWelcomeSent(true);
			sendCommand(AccessCommand.WELCOME, vehicle);
		} else {
			preAuthentication(vehicle);
		}
	}

	public void setKeysLoaded(boolean keysLoaded) {
		this.keysLoaded = keysLoaded;
	}

	public void updateData(String data) {
		LogManager.d(TAG, "updateData: " + data);
	}

	public void setKeepScanning(boolean keepScanning) {
		this.keepScanning = keepScanning;
	}

	public void markClosed() {
		closed = true;
	}

	public boolean isScanning() {
		return comLib.isScanning();
	}

	/**
	 * keepScanning is passed to comLib as is; the field set by setKeepScanning is a separate
	 * value.
	 */
	public void startScan(final boolean keepScanning) {
		comLib.startScan(keepScanning);
	}

	public void stopScan(final boolean forced) {
		comLib.stopScan(forced);
	}

	public void startDefaultScan() {
		startScan(false);
	}

	public void stopDefaultScan() {
		stopScan(false);
	}

	public void clearPairingFor(String vehicleCidpu) {
		pairingManager.clearPairing(vehicleCidpu);
	}

	public Observable<ConnectionData<DiagnosticData>> getDiagnosticData() {
		return accessCommands.getDiagnosticData();
	}

	public Observable<com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent> getPairingObservable() {
		return pairingManager.getEvents();
	}

	public Observable<VehicleView> getPinCodeRequests() {
		return pinCodeRequestSubject;
	}

	public void refreshVehicles() {
		refreshKeyList();
	}

	/**
	 * Runs even when the vehicle is not IN_RANGE, with a warning, but needs both the driver-door
	 * and other-doors rights; lacking either is only logged.
	 */
	@Override
	public void unlock(Vehicle vehicle) {
		VirtualKey virtualKey = vehicle.getVirtualKey();

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(virtualKey.getCidpu()));
		if (internalVehicle == null) {
			LogManager.e(TAG, "unlock / internalVehicle == null");

		} else {

			if (internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
				LogManager.w(TAG, "unlock / communicationStatus != IN_RANGE" +
						"  => let the command run anyway, the client app has probably " +
						" check the vehicle is in range before allowing the user to send the command." +
						"  That means likely the lost of the scan is not because the vehicle is too far.");
			}

			final boolean allowedForDriverDoor = virtualKey.isAuthorizedToUnlockDriverDoor();
			final boolean allowedAllDoors = virtualKey.isAuthorizedToUnlockOtherDoors();
			if (!allowedForDriverDoor || !allowedAllDoors) {
				LogManager.e(TAG, "unlock / VK not allowed to unlock");
			} else {
				sendCommand(AccessCommand.UNLOCK, internalVehicle);
			}
		}
	}

	/**
	 * Locking needs the same two unlock rights as unlock; a missing right is only logged.
	 */
	@Override
	public void lock(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));
		if (internalVehicle == null) {
			LogManager.e(TAG, "lock / internalVehicle == null ");

		} else {

			if (internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
				LogManager.w(TAG, "lock / communicationStatus != IN_RANGE" +
						"  => let the command run anyway, the client app has probably " +
						" check the vehicle is in range before allowing the user to send the command." +
						"  That means likely the lost of the scan is not because the vehicle is too far.");
			}

			final VirtualKey vk = vehicle.getVirtualKey();
			boolean isAuthorizedToLock = vk.isAuthorizedToUnlockDriverDoor() && vk.isAuthorizedToUnlockOtherDoors();

			if (!isAuthorizedToLock) {
				LogManager.e(TAG, "lock / virtualKey.isAuthorizedToUnlockDriverDoor() && virtualKey.isAuthorizedToUnlockOtherDoors()");
			} else {
				sendCommand(AccessCommand.LOCK, internalVehicle);
			}
		}
	}

	/**
	 * Needs IN_RANGE and the trunk right; each failure is only logged.
	 */
	@Override
	public void openCloseTrunk(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "openCloseTrunk / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
		} else {
			if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
				sendCommand(AccessCommand.OPEN_CLOSE_TRUNK, internalVehicle);
			} else {
				LogManager.e(TAG, "openCloseTrunk / !vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()");
			}
		}
	}

	/**
	 * Throws when the vehicle is unknown or not IN_RANGE, and without the trunk right it returns
	 * with no log.
	 */
	@Override
	public void lockUnlockTrunk(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "lockUnlockTrunk / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
			throw new RuntimeException("Input Vehicle is NULL or not available (not in range or in connection)");
		} else {
			if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
				sendCommand(AccessCommand.LOCK_UNLOCK_TRUNK, internalVehicle);
			}
		}
	}

	/**
	 * Checks range only; no key right is tested before the command.
	 */
	@Override
	public void sendPanic(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "sendPanic / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
		} else {

			sendCommand(AccessCommand.PANIC, internalVehicle);
		}
	}

	@Override
	public void powerWindowUp(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "powerWindowUp / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
		} else {

			sendCommand(AccessCommand.POWER_WINDOW_UP, internalVehicle);
		}
	}

	@Override
	public void powerWindowDown(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "powerWindowDown / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
		} else {

			sendCommand(AccessCommand.POWER_WINDOW_DOWN, internalVehicle);
		}
	}

	/**
	 * Needs IN_RANGE and both door rights; without them it returns with no log.
	 */
	@Override
	public void lockAndPowerWindowUp(Vehicle vehicle) {

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "lockAndPowerWindowUp / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");

		} else {

			VirtualKey vk = vehicle.getVirtualKey();
			boolean allowedAllDoors = vk.isAuthorizedToUnlockDriverDoor() && vk.isAuthorizedToUnlockOtherDoors();

			if (allowedAllDoors) {
				sendCommand(AccessCommand.LOCK_WINDOW_UP, internalVehicle);
			}
		}
	}

	/**
	 * Checks in order: known vehicle, IN_RANGE, start right with calibration DONE, then the key's
	 * validity window; the first failure fills errorMsg and only a log results. Example: start
	 * date at epoch 0 and end date null pass both date checks.
	 */
	@Override
	public void preAuthentication(Vehicle vehicle) {

		String errorMsg = "";

		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null) {
			errorMsg = "preAuthentication / internalVehicle == null ";

		} else {

			final Vehicle.CommunicationStatus communicationStatus = internalVehicle.getCommunicationStatus();

			if (communicationStatus != Vehicle.CommunicationStatus.IN_RANGE) {
				errorMsg = "preAuthentication / communicationStatus communicationStatus != IN_RANGE :" + communicationStatus.name();

			} else {

				LogManager.e(TAG, "preAuthentication: " + internalVehicle.getCalibrationStatus());

				final VirtualKey virtualKey = internalVehicle.getVirtualKey();
				final Vehicle.CalibrationStatus calibrationStatus = internalVehicle.getCalibrationStatus();
				if (!virtualKey.isAuthorizedToStart()
						|| calibrationStatus != Vehicle.CalibrationStatus.DONE) {
					errorMsg = "preAuthentication /  !virtualKey.isAuthorizedToStart() || calibrationStatus != Vehicle.CalibrationStatus.DONE ";

				} else if (isNotYetValid(virtualKey.getStartDate())
						|| isExpired(virtualKey.getEndDate())) {
					errorMsg = "preAuthentication /  isKeyNotYetActive(virtualKey.getStartDate()) && isKeyNotActiveAnymore(virtualKey.getEndDate()";

				} else {
					sendCommand(AccessCommand.PRE_AUTHENTICATION, internalVehicle);

				}
			}
		}

		if (!errorMsg.isEmpty()) {
			LogManager.e(TAG, errorMsg);
		}
	}

	@Override
	public void refreshSpPairedList(final Vehicle vehicle) {
		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));

		if (internalVehicle == null || internalVehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
			LogManager.e(TAG, "refreshSpPairedList / internalVehicle == null || internalVehicle.getCommunicationStatus() != IN_RANGE");
		} else {
			// The old list is cleared first, so the one pairedListObserver stores next is from
			// this request.
			internalVehicle.setSpPairedList(null);
			sendCommand(AccessCommand.GET_PAIRED_LIST, internalVehicle);
		}
	}

	/**
	 * The pairing manager gets both the key's cidpu and the vehicle's TRX.
	 */
	public void unpair(Vehicle vehicle) {
		final InternalVehicle internalVehicle = getVehicleByKey(Cidpu.fromHex(vehicle.getVirtualKey().getCidpu()));
		if (internalVehicle != null) {
			pairingManager.unpair(vehicle.getVirtualKey().getCidpu(), internalVehicle.getTrx());
		} else {
			LogManager.e(TAG, "unpair / internalVehicle == null)");
		}
	}

	/**
	 * Each call builds a new merged stream of comLib and access errors with pairing errors.
	 */
	public Observable<InBlueLibError> getErrorObservable() {
		return errorSubject.mergeWith(pairingManager.getErrors());
	}

	public Observable<TrustedAppState> getConnectionEvents() {
		return connectionEvents;
	}

	private final PublishSubject<TrustedAppState> connectionEvents;
	private final PublishSubject<InBlueLibError> errorSubject;
	/**
	 * Null until setOemFilter; updateVehicleList passes whatever value is set to the scan filter.
	 */
	private String oemFilter;

	/**
	 * Clears the BLE scanner's cidpu list when both the device scanning and BLE scanning objects
	 * exist; otherwise only logs.
	 */
	public void clearCidpuList() {
		final DeviceScanning deviceScanning = comLib.getDeviceScanning();
		if (deviceScanning == null) {
			LogManager.e(TAG, "clearCidpuList /  deviceScanning == null");
		} else {
			final BleScanning bleScanning = deviceScanning.getBleScanning();

			if (bleScanning != null) {
				bleScanning.clearCidpuList();
			} else {
				LogManager.e(TAG, "clearCidpuList /  bleScanning == null");
			}
		}
	}

	public PublishSubject<InBlueLib.KeyStatus> getKeyStatus() {
		return keyStatusSubject;
	}

	/**
	 * Synchronized on this object, the same lock notifyVehicleListChanged and
	 * bindVehicleObservables take; one view per stored vehicle in map iteration order.
	 */
	public synchronized List<VehicleView> buildVehicleViews() {
		List<VehicleView> vehicleViews = new ArrayList<>();
		Collection<InternalVehicle> vehicleList = vehiclesByCidpu.values();

		for (InternalVehicle internalVehicle : vehicleList) {
			VehicleView vehicle = new VehicleView(internalVehicle);
			vehicleViews.add(vehicle);
		}
		return vehicleViews;
	}

	/**
	 * Returns the subject made by the latest start(), so clients should subscribe after start.
	 */
	public Observable<List<VehicleView>> getVehicleObservable() {
		return vehiclesSubject
				.doOnError(new Consumer<Throwable>() {
					@Override
					public void accept(final Throwable throwable) {
						LogManager.e(TAG, "Error in vehicles observable: " + throwable.getMessage());
					}
				});
	}

	/**
	 * The listener is added, new vehicle and key-status subjects are created, all streams are
	 * subscribed and the key list loaded once at once; each call makes new subjects, dropping old
	 * subscribers.
	 */
	public void start() {
		comLib.addListener(comLibListener);
		vehiclesSubject = PublishSubject.create();
		keyStatusSubject = PublishSubject.create();

		subscribeAccessStreams();
		subscribeKeyUpdates();
		refreshKeyList();
	}

	public void resetPairing() {
		pairingManager.reset();
	}
}
