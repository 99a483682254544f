package com.tortenor.inotify.common;

/**
 * A failed call to the news service; the message is shown to the user.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
