/*
 * Unchecked exception carrying an optional message and cause; each of the four constructors passes
 * its arguments straight to RuntimeException, so callers need not declare it.
 */
package com.obmero.touchless_a3d.exception;

public class DeadInstanceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeadInstanceException(){
		super();
	}

	public DeadInstanceException(String detailMessage){
		super(detailMessage);
	}

	public DeadInstanceException(Throwable throwable){
		super(throwable);
	}

	public DeadInstanceException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

}
