/*
 * Checked exception whose only constructor wraps another throwable as its cause.
 */
package com.obmero.helper.exception;

public class CameraFailureException extends Exception {
	private static final long serialVersionUID = 1L;

	public CameraFailureException(Throwable cause) {
		super(cause);
	}
}
