/*
 * Checked exception for a failed decode that carries an ErrorCause alongside its message.
 */
package com.allaren.image.decode;

import com.allaren.image.request.ErrorCause;

public class DecodeException extends Exception {

	private ErrorCause cause;

	public DecodeException(String message, ErrorCause cause) {
		super(message);
		this.cause = cause;
	}

	public ErrorCause getErrorCause() {
		return cause;
	}
}
