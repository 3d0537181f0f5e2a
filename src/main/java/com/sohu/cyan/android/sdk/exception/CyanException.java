/*
 * Carries an error code, a message and, for HTTP failures, the status code, as an unchecked
 * exception that callers can catch and pass to request listeners. The code fields are public and
 * can be set after the no-argument constructor, which leaves them at 0 and null.
 */
package com.sohu.cyan.android.sdk.exception;

import android.os.Parcel;
import android.os.Parcelable;

public class CyanException extends RuntimeException implements Parcelable {

	public static int REQUEST_FAILED_CODE = 992001;

	public static int NETWORK_ERROR_CODE = 992002;

	public static int SERVER_ERROR_CODE = 992003;

	public static int TOKEN_ERROR_CODE = 992004;

	public static int PARSE_ERROR_CODE = 10207;

	public static int TIMEOUT_ERROR_CODE = 992005;
	
	public static int CANCELLED_ERROR_CODE = 992006;
	
	public static int DATA_ERROR_CODE = 992007;
	
	
	public static int UNKNOWN_ERROR_CODE = 99208;

	private static final long serialVersionUID = 62926432712587638L;

	/**
	 * errorCode
	 */
	public int errorCode = 0;

	/**
	 * error message
	 */
	public String errorMessage;
	
	/**
	 * http status code
	 */
	private int httpCode;
	
	/**
	 * Stays 0 unless setHttpCode is called, which the HTTP helpers do when a response arrives with
	 * a non-success status.
	 */
	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public CyanException() {
		super();
	}

	public CyanException(String errorMessage, int errorCode) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

}
