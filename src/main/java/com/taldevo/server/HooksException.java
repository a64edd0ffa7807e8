package com.taldevo.server;

/**
 * Thrown when the protocol manager system service cannot be reached.
 */
public class HooksException extends RuntimeException {
	public HooksException(String message) {
		super(message);
	}
}
