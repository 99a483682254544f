package com.tortenor.inotify.bean;

import java.util.List;

/**
 * The news service's answer: the data, or the error code and message it gave instead.
 */
public class ResponseBean<T> {

	/**
	 * The service's error codes; 0 is success, which translate gives as null.
	 */
	public enum ErrorCode {
		SOURCE_NOT_FOUND(1, "The source was not found");

		private int code;
		private String message;

		private ErrorCode(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public static ErrorCode translate(int code) {
			for (ErrorCode errorCode : values()) {
				if (errorCode.code == code) {
					return errorCode;
				}
			}
			return null;
		}
	}

	private List<T> data;
	private ErrorCode errorCode;
	private String errorMessage;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
