/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.braravik.exception;

@SuppressWarnings("serial")
public class GBBookException extends RuntimeException{
	
	public GBBookException() {
		super();
	}

	public GBBookException(String msg) {
		super(msg);
	}
}
