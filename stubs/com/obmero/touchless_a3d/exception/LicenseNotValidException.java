package com.obmero.touchless_a3d.exception;

/**
 * Stand-in for the Touchless A3D engine's licence exception of this name.
 */
public class LicenseNotValidException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseNotValidException(String detailMessage){
		super(detailMessage);
	}

}
