package com.jallazo.inblue.sdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Possible error types the InBlue library can return
 * <br/>
 * InBlue 라이브러리가 발생 가능한 에러의 타입
 * <br/>
 */
public enum InBlueLibError implements Parcelable {
	/**
	 * There is no error to report
	 * <br/>
	 * 에러 없음
	 */
	NO_ERROR(0),
	/**
	 * Scanning of BLE network failed
	 * <br/>
	 * BLE 네트워크 scan 실패
	 */
	SCANNING_FAILED(1),
	/**
	 * Error occurred during TA deployment
	 */
	TA_DEPLOYMENT(2),
	/**
	 * Credentials are incorrect
	 * <br/>
	 * 사용자의 입력한 인증 정보가 맞지 않음
	 */
	INVALID_CREDENTIALS(3),
	/**
	 * Wrong pin code attempt
	 */
	WRONG_PIN_CODE(4),
	/**
	 * No attempt remaining, pin code blocked
	 * <br/>
	 * 모든 시도가 소진된 경우, pin code 막혔음
	 */
	PIN_CODE_BLOCKED(5),
	/**
	 * The InBlue key is expired
	 * <br/>
	 * InBlue 키는 만료된 키 임
	 */
	KEY_IS_EXPIRED(6),
	/**
	 *  The InBlue key is ready but not active yet
	 * <br/>
	 * InBlue key가 준비되었지만 아직 시작하지 않았음
	 */
	KEY_NOT_YET_ACTIVE(7),
	/**
	 * Pin code attempt have exceeded the maximal value 
	 * <br/>
	 * Pin code 시도 횟수가 최대 값을 넘어 선 경우
	 */
	PIN_CODE_EXCEEDED(8),
	/**
	 * The rights are refused
	 */
	RIGHTS_REFUSED(9),
	/**
	 * The pin code is not set
	 */
	PIN_CODE_NOT_SET(10),
	/**
	 * Pin-code has wrong format
	 * <br/>
	 * Pin-code 의 format이 잘못되었음
	 */
	WRONG_PIN_FORMAT(11),
	/**
	 * A synchronization is already ongoing
	 */
	SYNC_ALREADY_ONGOING(12),
	/**
	 * The received data cannot be interpreted
	 * <br/>
	 * 받은 데이터를 해석 할 수 없음
	 */
	RECEIVED_PACKET_WITH_WRONG_FORMAT(13),
	/**
	 * A timeout occurred
	 */
	TIMEOUT_OCCURRED(14),
	/**
	 * The BLE connection was interrupted
	 */
	CONNECTION_INTERRUPTED_BLE(15),
	/**
	 * A BLE connection error occurred
	 */
	BLE_CONNECTION_ERROR(16),
	/**
	 * Error occurred during a GATT transaction
	 * <br/>
	 * GATT 트랜잭션 에러
	 */
	GATT_ERROR(17),
	/**
	 * Error occurred during TA personalization
	 */
	TA_PERSONALIZATION(18),
	/**
	 * Pairing failed
	 */
	PAIRING_FAILED(19),
	/**
	 * The pairing pin code is incorrect
	 */
	INCORRECT_PAIRING_PIN_CODE(20),
	/**
	 * Receiving data timed out
	 */
	RECEIVING_DATA_TIMEOUT(21),
	/**
	 * The data received for pairing has an incorrect format
	 */
	INCORRECT_DATA_FORMAT_FOR_PAIRING(22),
	/**
	 * Unknown BLE error
	 */
	UNKNOW_BLE_ERROR(23),
	/**
	 * The InSync was not received
	 */
	INSYNC_NOT_RECEIVED(24),
	/**
	 * The diagnostic data was not received
	 */
	DIAGNOSTIC_DATA_NOT_RECEIVED(25),
	/**
	 * The maximum number of commands is reached
	 */
	NB_COMMAND_MAX_REACHED(26),
	/**
	 * The GATT connection is lost
	 */
	GATT_CNX_LOST(27),
	/**
	 * Wrong challenge
	 */
	WRONG_CHALLENGE(28),
	/**
	 * Repeated challenge
	 */
	REPEATED_CHALLENGE(29),
	/**
	 * Uninstallation of the TA fails
	 */
	TA_UNINSTALLATION_FAILED(30),
	/**
	 * Update of the TA fails
	 */
	TA_UPDATE_FAILED(31),
	/**
	 * The pin code is not needed
	 */
	PIN_CODE_NOT_NEEDED(33),

	/**
	 * A remote diagnostic should be checked
	 */
	CHECK_FOR_REMOTE_DIAGNOSTIC(34),
	/**
	 * A network timeout occurred
	 */
	NETWORK_TIME_OUT(35),
	/**
	 * The network is not enabled
	 */
	NETWORK_NOT_ENABLED(36),
	/**
	 * The RKE sync flag is not set
	 */
	RKE_SYNC_FLAG_UNSET(37),

	/**
	 * A network error occurred
	 * <br/>
	 * 네트워크 문제가 발생했습니다.
	 */
	NETWORK_ERROR(38),

	/**
	 * The transaction synchronization state is unknown
	 */
	UNKNOWN_TRX_SYNCHRO_STATE(39),
	/**
	 * BLE is out of range , device is not reachable
	 * <br/>
	 * BLE가 범위를 벗어서, 디바이스를 찾을 수 없습니다.
	 */
	BLE_OUT_OF_RANGE(40),

	/**
	 * An API error occurred
	 */
	API_ERROR(41),

	/**
	 *  IB_TIME_SYNC flag is not set and no data exists in cache
	 * <br/>
	 * IB_TIME_SYNC 플래그가 설정되지 않았고, 캐쉬에 데이터가 존재하지 않습니다.
	 */
	IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE(42),

	/**
	 *  FCM SDK failed in initialization
	 * <br/>
	 * FCM SDK 초기화하지 못함
	 */
	FCM_PUSH_INIT_FAIL(43),

	/**
	 * MSR failure
	 */
	MSR_FAILURE(44),

	/**
	 *  Impossible to get the push registration id
	 */
	PUSH_ID_ERROR(45),

	/**
	 * Vk Manager error
	 */
	VK_MANAGER_ERROR(46),
	/**
	 * TA deployment error
	 */
	TA_DEPLOY_ERROR(47),
	/**
	 * TA_Get_Operation error
	 */
	TA_GET_OP_ERROR(48),
	/**
	 * TA_Process_Operation error
	 */
	TA_PROCESS_OP_ERROR(49);

	/**
	 * Public error code returned by get(); it skips 32, so it differs from ordinal from
	 * PIN_CODE_NOT_NEEDED onward, e.g. ordinal 32 carries code 33.
	 */
	private int mValue;



	private InBlueLibError(int value) {
		mValue = value;
	}

	

	/**
	 * Returns the error at the given ordinal, or null if the ordinal is out of range
	 * @param n the ordinal
	 * @return the error or null
	 */
	static InBlueLibError get(int n) {
		// Indexes by ordinal, not by error code: get(33) returns TA_DEPLOYMENT's successor at
		// position 33, not PIN_CODE_NOT_NEEDED. Out-of-range input yields null.
		if (n >= 0 && n < InBlueLibError.values().length) {
			return InBlueLibError.values()[n];
		} else {
			return null;
		}
	}



	///////////////// Android Parcelable interface implementation //////////

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Get the int value of the error
	 * <br/>
	 * error의 int value를 가져옴
	 * @return the int value
	 */
	public int get() {
		return mValue;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels the ordinal, which createFromParcel maps back through get(int); inserting or
		// reordering constants changes the meaning of parcelled errors.
		dest.writeInt(this.ordinal());
	}


	public static final Parcelable.Creator<InBlueLibError> CREATOR = new Parcelable.Creator<InBlueLibError>() {

		@Override
		public InBlueLibError createFromParcel(Parcel source) {
			// Returns null for an ordinal outside the current constant range.
			return InBlueLibError.get(source.readInt());
		}


		@Override
		public InBlueLibError[] newArray(int size) {
			return new InBlueLibError[size];
		}

	};

}
