/*
 * Unchecked exception with an optional message; callers need not declare or catch it.
 */
package com.braravik.exception;

@SuppressWarnings("serial")
public class SecretKeyException extends RuntimeException{

	public SecretKeyException() {
		super();
	}
	
	public SecretKeyException(String msg) {
		super(msg);
	}

}
