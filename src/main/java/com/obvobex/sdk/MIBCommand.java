/*
 * Holds the state of the one command the SDK runs at a time and turns its outcome into listener
 * events. markCommandSent starts a command and raises onCommandSent, and completeCommand reports
 * success. onCommandError and onCommandFailed send an error to one of three paths: an immediate
 * report, a lock/unlock retry planned by shouldRetry and run by retryCommand, or a relaunch after
 * a mandatory time synchronization set up by scheduleAfterSynchro. Each path ends in a reset that
 * raises onReadyToSendCommand unless a synchronization is awaited. DelayedAction timers carry the
 * command timeout, the vehicle-ready wait and a delayed BLE start.
 */
package com.obvobex.sdk;

import java.util.Date;

/**
* This class contains various fields for command processing.
*/
public class MIBCommand {
	
	/*
	****************************************************
	** Public classes and enumeration
	****************************************************
	*/
	public enum CommandStatus {OK, RETRY, ERROR};
	
	public enum ActionType {UNDEFINED, LOCK_UNLOCK_TRUNK, OPEN_CLOSE_TRUNK, LOCK, UNLOCK, DATA_REQUEST}
	
	/*
	****************************************************
	** Fields
	****************************************************
	*/
	private boolean _commandNotified = false;
	private Date _commandStartDate = null;
	/**
	 * Static, so reset() and resetCommand clear it for the whole SDK; timeouts, cancels and
	 * retries act on this vehicle.
	 */
	private static MIBVehicle _currentVehicle;
	/**
	 * While set, results are reported as DATA_REQUEST and the retry limit is _maxDataRequestTries;
	 * any non-RETRY result clears it.
	 */
	private boolean _dataRequestPending;
	/**
	 * True from startCommand until resetCommand or retryCommand; while true, setCurrentCommand and
	 * setActionType leave the running command alone.
	 */
	private boolean _commandProcessing;
	private DelayedAction _waitForVehicleReadyDelayedAction; // Maximum time that the SDK waits for its internal treatment to be finished.
	/**
	 * Static timer set by waitForBleScan; any onCommandProcessed cancels it.
	 */
	private static DelayedAction _delayedBleStartAction = null;
	/**
	 * Defaults in milliseconds: 5000 before another action is allowed, 10000 before a sent command
	 * is checked as timed out. The setters store any value without checks.
	 */
	private static int _vehicleReadyTimeout = 5000;
	private static int _commandTimeout = 10000; // Max time for command treatment
	/**
	 * _tryCount is compared after it is incremented, so 4 allows the first attempt plus three
	 * retries, and 2 allows at most one retry for a data request.
	 */
	private static int _maxTries = 4;
	private static int _maxDataRequestTries = 2;
	private DelayedAction _commandTimeoutDelayedAction; // Max time allowed for command treatment
	/**
	 * True only while the timeout runnable runs checkProperties, so code reached from there can
	 * detect a timeout check.
	 */
	private boolean _commandTimedOut;
	/**
	 * Raised by shouldRetry on each counted failure and zeroed by resetCommand; a non-zero value
	 * suppresses onCommandSent.
	 */
	private int _tryCount = 0;
	/**
	 * Separate from _commandNotified: it marks that completeCommand already reported the OK
	 * result for this command.
	 */
	private boolean _commandResultNotified = false;
	private ActionType _actionType = ActionType.UNDEFINED;
	/**
	 * True between scheduling a lock/unlock retry and retryCommand running it.
	 */
	private boolean _lockRetryPending;	
	private boolean _synchroRequested = false;
	
	private static MIBCommand _instance = null;
	
	/*
	****************************************************
	** Constructors
	****************************************************
	*/
	private MIBCommand() {
		// Do not use
	}
	
	/*
	*********************************************************************
	** Public methods: Internal use only!
	*********************************************************************
	*/	
	private void cancelWaitForVehicleReady() {
		MIBLog.logEnter("MIBCommand");
		// Clearing the field lets isWaitingForVehicleReady turn false and lets waitForVehicleReady
		// schedule a new wait.
		if (_waitForVehicleReadyDelayedAction == null) {
			MIBLog.verbose("MIBCommand", "_waitForVehicleReadyDelayedAction null");
			return;
		}
		MIBLog.debug("MIBCommand", "CancelWaitForVehicleReadyDelayedAction");
		_waitForVehicleReadyDelayedAction.cancel();
		_waitForVehicleReadyDelayedAction = null;	
	}
	
	static int getCommandTimeout() {
		return _commandTimeout;
	}
	
	static int getVehicleReadyTimeout() {
		return _vehicleReadyTimeout;
	}
	
	static synchronized MIBCommand getInstance() {
		if (_instance == null) {
			_instance = new MIBCommand();
		}
		return _instance;
	}
	
	static int getMaxDataRequestTries() {
		return _maxDataRequestTries;
	}

	static int getMaxTries() {
		return _maxTries;
	}
	
	/**
	 * The next getInstance builds a fresh command object; the static timeouts and try limits set
	 * through the setters are kept.
	 */
	static void reset() {
		_instance = null;
		_currentVehicle = null;
		_delayedBleStartAction = null;
	}
	
	void markDataRequest(boolean synchroRequested) {
		MIBLog.logEnter("MIBCommand");
		_dataRequestPending = true;
		_synchroRequested = synchroRequested;
	}

	boolean isWaitingForVehicleReady() {
		// Counts as waiting only when no command is processing and a vehicle-ready wait is
		// pending.
		return !isCommandProcessing() && _waitForVehicleReadyDelayedAction != null;
	}

	void cancelCurrentCommand() {
		MIBLog.logEnter("MIBCommand");
		if (!isCommandProcessing()) {
			return;
		}
		MIBLog.info("MIBCommand", "Cancel the current command");
		// Reports COMMAND_CANCELED_BY_SDK as an ERROR result, which also cancels the command
		// timeout, then resets the command and releases the next one.
		notifyCommandStatus(_currentVehicle, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.COMMAND_CANCELED_BY_SDK));

		final MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.getOrCreate(_currentVehicle.getTransceiverID());
		MIBLog.debug("MIBCommand", "Cancel: run onReadyToSendCommand");
		runNextCommand();
	}
	
	void cancelCommandTimeout() {
		MIBLog.logEnter("MIBCommand");
		_commandTimedOut = false;
		if (_commandTimeoutDelayedAction != null) {
			MIBLog.debug("MIBCommand", "Cancel command time out");
			_commandTimeoutDelayedAction.cancel();
			_commandTimeoutDelayedAction = null;
		}
	}
	
	int getTryCount() {
		return _tryCount;
	}
	
	MIBVehicle getCurrentVehicle() {
		return _currentVehicle;
	}
	
	boolean isCommandTimedOut() {
		return _commandTimedOut;
	}

	boolean isCommandProcessing() {
		return _commandProcessing;
	}
	
	boolean isDataRequestPending() {
		return _dataRequestPending;
	}
	
	void startCommandTimeout() {
		MIBLog.logEnter("MIBCommand");
		// A pending timeout is replaced, so only the latest sent command is timed.
		if (_commandTimeoutDelayedAction != null) {
			MIBLog.debug("MIBCommand", "Cancel previous command time out");
			cancelCommandTimeout();
		}
		MIBLog.debug("MIBCommand", "Start command time out");
		
		_commandTimeoutDelayedAction = new DelayedAction(new Runnable() {
			@Override
			public void run() {
				_commandTimeoutDelayedAction = null;
				MIBLog.debug("MIBCommand", "Command time out is raised");
				if (_currentVehicle != null) {
					_commandTimedOut = true;
					_currentVehicle.checkProperties();
					_commandTimedOut = false;
				} else {
					MIBLog.error("MIBCommand", "Cannot check vehicle properties => mibVehicle is null");
				}
			}
		}, getCommandTimeout());
	}
	
	void runNextCommand() {
		// false: an awaited time synchronization still holds onReadyToSendCommand back.
		notifyReadyToSendCommand(false);
	}
	
	void markCommandStart() {
		MIBLog.logEnter("MIBCommand");
		_commandStartDate = new Date();
	}
	
	boolean isSynchroRequested() {
		return _synchroRequested;
	}

	void cancelDelayedBleStart() {
		MIBLog.logEnter("MIBCommand");
		if (_delayedBleStartAction != null) {
			_delayedBleStartAction.cancel();
		}
		_delayedBleStartAction = null;
	}
	
	void clearDataRequest() {
		MIBLog.logEnter("MIBCommand");
		_dataRequestPending = false;
	}

	/**
	* Max command retries if failure
	*/
	static void setMaxTries(int maxTries) {
		MIBLog.logEnter("MIBCommand");
		MIBCommand._maxTries = maxTries; 
	}

	void runOnReadyToSendCommandOrSynchronization(final MIBVehicle vehicle, boolean immediate) {
		final MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.getOrCreate(vehicle.getTransceiverID());
		// With no synchronization awaited, the next command is released through the vehicle-ready
		// wait. With immediate set it runs at once, unless a wait is already pending; then this
		// request is dropped.
		if (synchroManager.isAwaitingSynchro() == false) {
			MIBLog.debug("MIBCommand", "runOnReadyToSendCommandOrSynchronization / no time synchro awaiting, allow the next command");
			waitForVehicleReady(immediate, new Runnable() {
				@Override
				public void run() {
					MIBLog.debug("MIBCommand", "runOnReadyToSendCommandOrSynchronization: run onReadyToSendCommand");
					runNextCommand();
				}
			});			
		} else {
			MIBLog.debug("MIBCommand", "runOnReadyToSendCommandOrSynchronization / The onReadyToSendCommand will be run by onVehicleTimeSynchroProcessed after a delay of 1 sec");
			// The command is reset without cancelling a pending wait, and after 1000 ms the
			// synchronization manager chooses this vehicle's next action.
			resetCommand(false);
			new DelayedAction(new Runnable() {
				@Override
				public void run() {
					synchroManager.runNextAction(vehicle);
				}
			}, 1000);
		}
		
	}

	static void setMaxDataRequestTries(int maxDataRequestTries) {
		MIBLog.logEnter("MIBCommand");
		MIBCommand._maxDataRequestTries = maxDataRequestTries; 
	}

	MIBVehicle.LockState getLockState() {
		MIBLog.logEnter("MIBCommand");
		// LOCK gives LOCKED, UNLOCK gives UNLOCKED, and every other action type gives UNKNOWN.
		switch (_actionType) {
		case LOCK:
			return MIBVehicle.LockState.LOCKED;
		case UNLOCK:
			return MIBVehicle.LockState.UNLOCKED;
		default:				
		}
		return MIBVehicle.LockState.UNKNOWN;
	}
	
	boolean isLockRetryPending(){
		return _lockRetryPending;
	}

	void resetCommand(boolean cancelDelayedAction) {
		MIBLog.logEnter("MIBCommand");
		// Only the start date, vehicle, try count and processing flag are cleared; the action type
		// and the once-only guards survive.
		_commandStartDate = null;
		_currentVehicle = null;
		_tryCount = 0;
		_commandProcessing = false;
		if (cancelDelayedAction) {
			cancelWaitForVehicleReady();
		}
	}
	
	// Wait before allowing to process another action before vehicle ready for unlock, lock...
	void waitForVehicleReady(boolean immediate, final Runnable action) {
		MIBLog.logEnter("MIBCommand");
		// Only one wait at a time: while one is pending, a new request returns without running or
		// queueing its action.
		if (_waitForVehicleReadyDelayedAction != null) {
			MIBLog.verbose("MIBCommand", "_waitForVehicleReadyDelayedAction null");
			return;
		}
		
		if (immediate) {
			if (action != null) {
				action.run();
			}
			return;
		}
		MIBLog.info("MIBCommand", "Wait for vehicle ready before allowing to process another action...");			
		if (_waitForVehicleReadyDelayedAction != null) {
			_waitForVehicleReadyDelayedAction.cancel();
		}
		
		// After _vehicleReadyTimeout ms the wait clears itself before running the action, so the
		// action may start another wait.
		_waitForVehicleReadyDelayedAction = new DelayedAction(new Runnable() {
			@Override
			public void run() {
				cancelWaitForVehicleReady();
				if (action != null) {
					action.run();
				}
			}
		}, _vehicleReadyTimeout);
	}
	
	/**
	* Sets the time to wait for the vehicle to be ready before allowing another action
	*/
	static void setVehicleReadyTimeout(int vehicleReadyTimeout) {
		MIBLog.logEnter("MIBCommand");
		MIBCommand._vehicleReadyTimeout = vehicleReadyTimeout;
	}

	/**
	* Before starting a command processing, set fields
	*/
	void startCommand(MIBVehicle vehicle, ActionType actionType) {
		MIBLog.logEnter("MIBCommand");
		_currentVehicle = vehicle;
		_actionType = actionType;
		_commandProcessing = true;
		markCommandStart();
	}
	
	/**
	* Sets the command's vehicle and action, without marking it as processing
	*/
	void setCurrentCommand(MIBVehicle vehicle, ActionType actionType) {
		// A command refused while another one runs leaves the running one current.
		if (_commandProcessing) {
			return;
		}
		_currentVehicle = vehicle;
		_actionType = actionType;
	}

	/**
	* The command has been handed to the inblue layer: start it and raise onCommandSent
	*/
	void markCommandSent(MIBVehicle vehicle, ActionType actionType) {
		startCommand(vehicle, actionType);
		notifyCommandSent(vehicle, actionType);
	}

	/**
	* Raises onCommandProcessed for a result given without a sent command (e.g. sync data from the
	* cache, a command refused while another one runs): the previous command's notification must
	* not swallow it, and the running command keeps its own
	*/
	void notifyCommandResult(MIBVehicle vehicle, ActionType actionType, CommandStatus commandStatus, MIBException mibException) {
		// Saves both flags and clears the once-only guard so the event is raised, then restores
		// both, because notifyCommandProcessed sets _commandNotified and may clear
		// _dataRequestPending. Example: with the previous command already reported
		// (_commandNotified true), the event is still raised and the flag goes back to true.
		boolean commandNotified = _commandNotified;
		boolean dataRequestPending = _dataRequestPending;
		_commandNotified = false;
		notifyCommandProcessed(vehicle, actionType, commandStatus, mibException);
		_commandNotified = commandNotified;
		_dataRequestPending = dataRequestPending;
	}

	void setActionType(ActionType actionType) {
		MIBLog.logEnter("MIBCommand");
		if (!_commandProcessing) {
			_actionType = actionType;
		}
	}
	
	/**
	* Raise onReadyToSendCommand event and relaunch the next action
	*/
	void notifyReadyToSendCommand(boolean synchroDone) {
		MIBLog.logEnter("MIBCommand");
		MIBLog.debug("MIBCommand", "onReadyToSendCommand event raised");
		
		// The vehicle is read before this reset clears _currentVehicle, so the synchro check
		// can hold the event back.
		MIBVehicle vehicle = _currentVehicle;
		// Also cancels any pending vehicle-ready wait.
		resetCommand(true);

		// synchroDone true, as passed after a failed mandatory synchronization, skips this check.
		if ((vehicle != null) && MIBVehicleTimeSynchroManager.getOrCreate(vehicle.getTransceiverID()).isAwaitingSynchro() && !synchroDone) {
			MIBLog.debug("MIBCommand", "Not ready for next command, must wait time synchro finish to process");
			return;
		}
		
		// Unlike the other listener calls here, onReadyToSendCommand has no try/catch, so a client
		// exception reaches the caller.
		MIBListener listener = MIBManager.getInstance().getListener();
		if (listener != null) {
			listener.onReadyToSendCommand();
			MIBListener.logOnReadyToSendCommand();
		}
	}
	
	/**
	* Raises onCommandProcessed event
	*/
	void notifyCommandProcessed(MIBVehicle vehicle, ActionType actionType, CommandStatus commandStatus, MIBException mibException) {
		MIBLog.logEnter("MIBCommand");
		// Any result ends the wait for a delayed BLE start.
		if (_delayedBleStartAction != null) {
			MIBLog.debug("MIBCommand", "Cancel delayed action start ble");
			_delayedBleStartAction.cancel();
			_delayedBleStartAction = null;
		}
		// A RETRY result keeps the data-request flag, so the retry is still reported as
		// DATA_REQUEST and uses the data-request try limit.
		if (this.isDataRequestPending() && commandStatus != CommandStatus.RETRY) {
			clearDataRequest();
		}
		// At most one onCommandProcessed per command; notifyCommandSent and notifyCommandResult
		// clear this guard.
		if (_commandNotified) {
			MIBLog.debug("MIBCommand", "notifyCommandProcessed / onCommandProcessed already raised => do not notify");
			return;
		}
		_commandNotified = true;
		
		final MIBListener listener = MIBManager.getInstance().getListener();
		// Logged even without a listener; client exceptions are caught so they cannot break the
		// command flow.
		MIBListener.logOnCommandProcessed(vehicle, actionType, commandStatus, mibException);
		if (listener != null) {
			try { listener.onCommandProcessed(vehicle, actionType, commandStatus, mibException); }
			catch (Exception ex) { 
				MIBLog.debug("MIBCommand", "Client code exception", ex);
			}
		}
	}

	/**
	* Mark vehicle Ready and re-launch next action
	* @param vehicle
	* @param commandStatus
	* @param mibException
	*/
	void onCommandFailed(final MIBVehicle vehicle, CommandStatus commandStatus, MIBException mibException) {
		MIBLog.logEnter("MIBCommand");
		MIBLog.error("MIBCommand", "onCommandFailed: " + commandStatus.name());
		
		// These errors mean the command was never run, so they are reported without any retry or
		// synchro handling, and the previous command's notification does not swallow them.
		switch (mibException.getName()) {
			case CMD_ALREADY_PROCESSING:
			case MUST_WAIT_VEHICLE_READY:
			case BLE_SCAN_HAS_BEEN_STOPPED_BY_APP:
			case BLE_NOT_ENABLED_ON_DEVICE:
			case BLE_SCAN_NOT_RUNNING:
			case VEHICLE_NOT_AT_PROXIMITY:
			case VEHICLE_UNKNOWN_STATUS:
				_commandNotified = false;
				notifyCommandStatus(vehicle, commandStatus, mibException);
				// immediate: the next command is released without the vehicle-ready delay.
				runOnReadyToSendCommandOrSynchronization(vehicle, true);
				break;
			
			default:
				// shouldRetry counts the attempt and already schedules any retry. For
				// TRX_DESYNCHRONIZED or NB_COMMAND_MAX_REACHED it makes synchronization mandatory,
				// which selects the branch below.
				if (shouldRetry(mibException) == false) {
					final MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.getOrCreate(vehicle.getTransceiverID());
					
					if (synchroManager.isMandatory() == false) {
						MIBLog.debug("MIBCommand", "onCommandFailed / time synchronization not mandatory => notify immediately the command error");
						notifyCommandStatus(vehicle, commandStatus, mibException);
						runOnReadyToSendCommandOrSynchronization(vehicle, true);
					} else {
						// A synchronization not yet awaited gets 1000 ms to appear; one already
						// awaited continues with no delay.
						int delay = 1000;
						if (synchroManager.isAwaitingSynchro() == false) {
							MIBLog.debug("MIBCommand", "Time synchronization is mandatory but isWaiting() returns false.  Wait 1000 ms in case the .trxAsForSynchronization appears in the advertising.");
						} else {
							delay = 0;
						}
						
						new DelayedAction(new Runnable() {
							@Override
							public void run() {
								// If still awaited, the same action is relaunched after the
								// synchronization instead of reporting an error now; otherwise the
								// error is reported.
								if (synchroManager.isAwaitingSynchro()) {
									// Do not wait for a timeout to relaunch the command: relaunch it now
									cancelCommandTimeout();
									scheduleAfterSynchro(vehicle, synchroManager, _actionType);
								} else {
									notifyCommandStatus(vehicle, commandStatus, mibException);
								}
								// Either way the next step is released immediately; with a
								// synchronization awaited, this hands over to the synchronization
								// manager after 1000 ms.
								runOnReadyToSendCommandOrSynchronization(vehicle, true);
							}
						}, delay);
					}
				} else {
					// The retry is already scheduled; the listener only learns of it through
					// RETRY.
					notifyCommandStatus(vehicle, MIBCommand.CommandStatus.RETRY, mibException);
				}
				break;
		}
	}
	
	// Test if BLE scan has started
	void waitForBleScan(Runnable action) {
		MIBLog.logEnter("MIBCommand");
		// The action runs after 5000 ms unless a result or cancelDelayedBleStart cancels it first.
		int delay = 5000;
		MIBLog.info("MIBCommand", "Wait for ble scan ready...");
		MIBLog.info("MIBCommand", "Let 5000ms and relaunch lock or unlock command.");
		_delayedBleStartAction = new DelayedAction(action, delay);
	}
	
	void completeCommand(final MIBVehicle vehicle, boolean synchroDoneRequested) {
		MIBLog.logEnter("MIBCommand");
		cancelCommandTimeout();
		boolean commandNotified = false;
		MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.getOrCreate(vehicle.getTransceiverID());
		// Success ends a relaunch-after-synchronization episode, so a later desynchronization may
		// relaunch again.
		synchroManager.commandRelaunchedAfterSynchro = false;
		
		// A repeated completion reports OK only once; notifyCommandSent resets
		// _commandResultNotified.
		if (!_commandResultNotified) {
			if (isDataRequestPending() == true) {
				notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, MIBCommand.CommandStatus.OK, null);
			} else {
				notifyCommandProcessed(vehicle, _actionType, MIBCommand.CommandStatus.OK, null);
			}
			_commandResultNotified = true;
			commandNotified = true;
		}
		if (isDataRequestPending() == true) {
			clearDataRequest();
		}
		
		// Important: after the data request, we are ready to call onReadyToSendCommand
		if (commandNotified) {
			// Only the call that reported OK releases the next command; synchroDoneRequested true
			// turns immediate off, so the release waits _vehicleReadyTimeout ms.
			runOnReadyToSendCommandOrSynchronization(vehicle, !synchroDoneRequested);
		}
		return;
	}
	
	/**
	* Set SDK max command timeout 
	* @param timeout
	*/
	static void setCommandTimeout(int timeout) {
		MIBLog.logEnter("MIBCommand");
		MIBCommand._commandTimeout = timeout;
	}
	
	void onCommandError(MIBError mibError) {
		MIBLog.logEnter("MIBCommand");
		// Errors that arrive with no current vehicle are ignored.
		if (_currentVehicle == null) {
			MIBLog.verbose("MIBCommand", "no command currently processed");
			return;
		}
		MIBError.Name errorName = mibError.getErrorName();
		// A BLE connection error does not fail the command; it only restarts the start timestamp.
		// Every other error goes through onCommandFailed as ERROR.
		if (errorName == MIBError.Name.BLE_CNX_ERROR) {
			markCommandStart();
		} else {
			onCommandFailed(_currentVehicle, MIBCommand.CommandStatus.ERROR, new MIBException(errorName));
		}
	}
	
	/**
	* Raise onCommandSent event
	* @param vehicle
	*/
	void notifyCommandSent(MIBVehicle vehicle, ActionType actionType) {
		MIBLog.logEnter("MIBCommand");		
		// Both once-only guards are cleared so the new command can report its own result.
		_commandNotified = false;
		_commandResultNotified = false;

		MIBManager commandManager = MIBManager.getInstance();
		MIBCommand command = MIBCommand.getInstance();
		MIBListener listener = commandManager.getListener();
		// Do not raise onCommandSent in case of retry
		
		if (listener != null && _tryCount == 0) {
			if (command.isDataRequestPending()) {
				MIBListener.logOnCommandSent(vehicle, ActionType.DATA_REQUEST);
				try { listener.onCommandSent(vehicle, ActionType.DATA_REQUEST);	}
				catch (Exception ex) { 
					MIBLog.debug("MIBCommand", "Client code exception", ex);
				}
			} else {
				MIBListener.logOnCommandSent(vehicle, actionType);
				try { listener.onCommandSent(vehicle, actionType); }
				catch (Exception ex) {
					MIBLog.debug("MIBCommand", "Client code exception", ex);				
				}
			}
		}
	}
	
	private void retryCommand(ActionType actionType) {
		MIBLog.logEnter("MIBCommand");
		// Clears processing so the retried send is accepted as a new command; the try count is
		// kept for the limit check.
		_commandProcessing = false;
		markCommandStart();
		
		// The next command is only allowed here when the retry cannot be run
		boolean needToRelaunch = false;
		_lockRetryPending = false;
		String actionTypeName = actionType.name();
		MIBLog.info("MIBCommand", "Retry command: " + actionTypeName);
		try {
			// needToRelaunch is handled in finally, so the next command is released even on this
			// early return.
			if (_currentVehicle == null) {
				needToRelaunch = true;
				MIBLog.error("MIBCommand", "Cannot retry command " + actionTypeName + " vehicle instance is null");
				notifyCommandStatus(_currentVehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_IS_NULL));
				return;
			}
			// The retry is sent through the vehicle's latest object, not the one of the first try.
			_currentVehicle = _currentVehicle.latest();

			switch (actionType) {
			case LOCK:
				_currentVehicle.retryLock();
				break;
			case UNLOCK:
				_currentVehicle.retryUnlock();
				break;
			
			default:
				needToRelaunch = true;
				MIBLog.info("MIBCommand", "Retry /  unknown action: " + actionTypeName + "=> ignore");
				notifyCommandStatus(_currentVehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.UNKNOWN_COMMAND)); // Internal error
				break;
			}
		} 
		finally {
			if (needToRelaunch) {
				MIBLog.debug("MIBCommand", "retry: run onReadyToSendCommand");
				runNextCommand();
			}
		}
	}

	/**
	* If true, means the command may be relaunched.
	* @param mibException
	* @return Returns true if the sdk will retry the command
	*/
	private boolean shouldRetry(MIBException mibException) {
		MIBLog.logEnter("MIBCommand");

		// The attempt is counted before any check, so a null exception still uses up a try.
		// Example with the default 4: failures raise _tryCount to 1, 2 and 3, where a retry is
		// possible, and then to 4, which stops retrying.
		_tryCount++;
		int maxTries = getMaxTries();
		if (isDataRequestPending()) {
			maxTries = getMaxDataRequestTries();
		}
		
		if (_tryCount >= maxTries) {
			MIBLog.info("MIBCommand", "Max tries (" + maxTries + " reached)");
			return false;
		}
		
		if (mibException == null) {
			return false;
		}
		
		// Key, concurrency, vehicle-ready and ignition errors are never retried.
		switch (mibException.getName()) {
			case KEY_NOT_YET_AVAILABLE:
			case KEY_IS_EXPIRED:
				return false;
			case CMD_ALREADY_PROCESSING:
				return false;
			case MUST_WAIT_VEHICLE_READY:
				return false;
			case TRX_DESYNCHRONIZED:
			case NB_COMMAND_MAX_REACHED:
				// These errors make the time synchronization mandatory for this vehicle, which
				// sends onCommandFailed to its synchronization branch.
				if (_currentVehicle != null) {
					MIBVehicleTimeSynchroManager synchroManager = MIBVehicleTimeSynchroManager.getOrCreate(_currentVehicle.getTransceiverID());
					if (synchroManager != null) {
						synchroManager.setMandatory(true);
						synchroManager.notifyProgress(_currentVehicle);
					}
				}
				return false;
			case IGNITION_ON:
				return false;	
			default:				
				break;
		}
		
		MIBLog.info("MIBCommand", "Try number: " + (_tryCount + 1) + " / " + maxTries);
		final ActionType actionType = _actionType;
		
		// Only LOCK and UNLOCK are retried, after the vehicle-ready delay; retryCommand reads
		// _actionType when it runs.
		switch (actionType) {
			case LOCK:
			case UNLOCK:
				_lockRetryPending = true;
				waitForVehicleReady(false, new Runnable() {
					@Override	
					public void run() {
						retryCommand(_actionType);
					}
				});
				
				return true;

			default:
				MIBLog.error("MIBCommand", "unknown action: " + actionType.name());
		}
		return false;
	}
	
	/**
	* Used to re-launch a command after mandatory synchro
	* As onTimeSynchroProcessing and onTimeSynchronizationCompleted are raised => if the command fails => freeze!!!
	* Keep a field to prevent that case
	*/
	private void scheduleAfterSynchro(final MIBVehicle vehicle, final MIBVehicleTimeSynchroManager synchroManager, final ActionType actionType) {
		// One relaunch per episode: a second desynchronization reports TRX_DESYNCHRONIZED and
		// clears the flag.
		if (synchroManager.commandRelaunchedAfterSynchro) {
			MIBLog.info("MIBCommand", "Has already tried to run a command after a mandatory synchronization.  TRX_DESYNCHRONIZED is raised again => Do not try to relaunch a command.");
			notifyCommandProcessed(vehicle, actionType, CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
			
			synchroManager.commandRelaunchedAfterSynchro = false;
			return;
		}
		
		MIBLog.debug("MIBCommand", "Synchronization is mandatory and the runCommandAfterMandatorySynchronization option is enabled. Schedule the command for the end of the synchronization process.");
		// The flag is set before resending, so a new failure of that resend lands in the check
		// above.
		synchroManager.setSuccessCommand(new Runnable() {
			@Override
			public void run() {
				synchroManager.commandRelaunchedAfterSynchro = true;
				vehicle.sendCommand(actionType, false); // Unlock or Lock action
			}
		});

		// On failure the error is reported, and notifyReadyToSendCommand(true) releases the next
		// command despite the awaited synchronization.
		synchroManager.setFailureCommand(new Runnable() {
			@Override
			public void run() {
				notifyCommandProcessed(vehicle, actionType, CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
				MIBCommand.getInstance().notifyReadyToSendCommand(true); // run immediately the next command
				synchroManager.commandRelaunchedAfterSynchro = false;
			}
		});
	}

	private void notifyCommandStatus(MIBVehicle vehicle, CommandStatus commandStatus, MIBException e) {		
		MIBLog.logEnter("MIBCommand");
		// Every status report also stops the command timeout.
		cancelCommandTimeout();
		
		// A pending data request is reported as DATA_REQUEST, otherwise the stored action type is
		// used.
		if (isDataRequestPending()) {
			notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, commandStatus, e);
		} else {
			notifyCommandProcessed(vehicle, _actionType, commandStatus, e);
		}
	}
	
}
