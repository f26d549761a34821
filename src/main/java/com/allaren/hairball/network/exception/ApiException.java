/*
 * Carries an API error code and description, and offers static checks that classify any Throwable
 * by that code. Each check returns false for anything that is not an ApiException, including null.
 */
package com.allaren.hairball.network.exception;

public class ApiException extends RuntimeException {

    /**
     * Codes 212 and 213 count as an account conflict, 218 and 219 as a restriction, and 220 as an
     * expired token.
     */
    public final static int ERROR_ACCOUNT_KICK_OUT = 212,
            ERROR_ACCOUNT_EQUEUE_EXHAUST = 213,
            ERROR_ACCOUNT_RESTRICEED = 218,
            ERROR_ACCOUNT_FROZEN = 219,
            ERROR_TOKEN_EXPIRED = 220;

    private final String description;

    private final int code;

    public ApiException(int code, String description) {
        // The description also becomes the exception message.
        super(description);
        this.description = description;
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public static boolean isTokenExpired(Throwable throwable) {
        return throwable instanceof ApiException && ((ApiException) throwable)
                .getCode() == ApiException.ERROR_TOKEN_EXPIRED;
    }

    /**
     * E.g. code 212 or 213 gives true; 218 gives false here but true from isAccountRestricted.
     */
    public static boolean isAccountConflict(Throwable throwable) {
        return throwable instanceof ApiException &&
                (((ApiException) throwable).getCode() == ApiException.ERROR_ACCOUNT_EQUEUE_EXHAUST ||
                        ((ApiException) throwable).getCode() == ApiException.ERROR_ACCOUNT_KICK_OUT);
    }

    public static boolean isAccountRestricted(Throwable throwable) {
        return throwable instanceof ApiException &&
                (((ApiException) throwable)
                        .getCode() == ApiException.ERROR_ACCOUNT_RESTRICEED ||
                ((ApiException) throwable)
                        .getCode() == ApiException.ERROR_ACCOUNT_FROZEN);
    }
}
