package com.jallazo.inblue.sdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * InBlue library possible environment configuration available
 * <br/>
 * InBlue 라이브러리가 설정 가능한 환경 설정 값
 */
public enum InBlueLibEnvironment implements Parcelable {
	
	/**
	 * Development environment <br/>
	 * 개발 환경
	 */
	DEVELOPMENT(0),

	/**
	 * Validation team environment
	 */
	VALIDATION_TEAM(1),

	/**
	 * Stage environment
	 * <br/>
	 * 스테이지 환경
	 */
	STAGE(2),
	
	/**
	 * Validation team environment for new features
	 */
	VT_NEW_FEATURES(3),

	/**
	 * Production environment <br/>
	 * 상용 환경
	 */
	PROD(4);



	/**
	 * Stable numeric code exposed through getValue and matched by fromValue; it is independent of
	 * ordinal, which is what the parcel carries.
	 */
	private int value;

	
	/**
	 * Enum constructor 
	 * <br/>
	 * enum 생성자
	 * @param value
	 * 			The integer value of type {@link InBlueLibEnvironment}
	 * 			<br/>
	 * 			integer value: {@link InBlueLibEnvironment}
	 */
	private InBlueLibEnvironment(int value) {
		this.value = value;
	}


	/**
	 * Returns the environment at the given ordinal, or null if the ordinal is out of range
	 * @param n the ordinal
	 * @return the environment or null
	 */
	static InBlueLibEnvironment fromOrdinal(int n) {
		// Guards the array index so an unexpected parcel int yields null instead of
		// ArrayIndexOutOfBoundsException.
		if (n >= 0 && n < InBlueLibEnvironment.values().length) {
			return InBlueLibEnvironment.values()[n];
		} else {
			return null;
		}
	}

	/**
	 * Return a {@link InBlueLibEnvironment} from integer value
	 * <br/>
	 * 정수값 형태를 가지는 {@link InBlueLibEnvironment}로 반환합니다.
	 * @param value
	 * 			The integer value of {@link InBlueLibEnvironment}
	 * 			<br/>
	 * 			{@link InBlueLibEnvironment} 의 Integer 형태의 값
	 * @return 
	 * 			The {@link InBlueLibEnvironment}, or null if none matches
	 * 			<br/>
	 * 			{@link InBlueLibEnvironment}
	 */
	public static InBlueLibEnvironment fromValue(int value) {
		// Linear search over five constants; returns the first match, so codes must stay unique.
		for (InBlueLibEnvironment env: InBlueLibEnvironment.values()) {
			if (env.value == value) {
				return env;
			}
		}

		return null;
	}


	/**
	 * Get the value from the enum
	 * <br/>
	 * enum의 vlaue를 가져옵니다.
	 * @return 
	 * 			value {@link InBlueLibEnvironment}
	 * 			<br/>
	 * 			value {@link InBlueLibEnvironment}
	 */
	public int getValue() {
		return this.value;
	}



	///////////////// Android Parcelable interface implementation //////////

	@Override
	public int describeContents() {
		return 0;
	}


	public static final Parcelable.Creator<InBlueLibEnvironment> CREATOR = new Parcelable.Creator<InBlueLibEnvironment>() {

		@Override
		public InBlueLibEnvironment createFromParcel(Parcel source) {
			// Reads the ordinal written by writeToParcel, so reordering constants changes what a
			// parcel written earlier decodes to; out-of-range values decode to null.
			return InBlueLibEnvironment.fromOrdinal(source.readInt());
		}


		@Override
		public InBlueLibEnvironment[] newArray(int size) {
			return new InBlueLibEnvironment[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the ordinal, not value; both ends must share the same constant order.
		dest.writeInt(this.ordinal());
	}


}
