/*
 * A checked exception that adds nothing beyond forwarding Exception's empty, message and cause
 * constructors.
 */
package com.allaren.component.libqrcode.QRCodeUtil.zxing;

@SuppressWarnings("serial")
public final class WriterException extends Exception {

	public WriterException() {
		super();
	}

	public WriterException(String message) {
		super(message);
	}

	public WriterException(Throwable cause) {
		super(cause);
	}

}
