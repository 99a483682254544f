package com.tortenor.inotify.common;

/**
 * What an AsyncTask's background call gives its onPostExecute: the result, or the error that
 * stopped it.
 */
public class AsyncTaskResult<T> {

	private T result;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}
}
