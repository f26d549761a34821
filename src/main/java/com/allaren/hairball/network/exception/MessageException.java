/*
 * Runtime exception whose getMessage returns the message passed in; the code argument is not
 * stored.
 */
package com.allaren.hairball.network.exception;

public class MessageException extends RuntimeException {

    private final String message;

    public MessageException(int code, String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
