/*
 * Exception whose getMessage returns the text passed in, because super() receives no message.
 */
package com.allaren.hairball.network.exception;

/**
 * 版本异常
 */

public class VersionErrorException extends RuntimeException
{
    private final String message;

    public VersionErrorException(int code, String message)
    {
        super();

        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
