/*
 * Runtime exception that stores a numeric code and a message; getMessage returns the stored
 * message.
 */
package com.allaren.hairball.network.exception;

public class ServerException extends RuntimeException {

    private final int code;
    private final String message;

    public ServerException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
