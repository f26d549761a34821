/*
 * Exception that carries a numeric login response code and its text. Static helpers check whether
 * any Throwable is a LoginException whose code falls in one group: not registered, wrong password,
 * or verification-code problems.
 */
package com.allaren.hairball.network.exception;

/**
 * 登录异常
 */

public class LoginException extends RuntimeException
{
    public static final int RESPONSE_NO_LOGIN_CODE = 401;
    public static final int RESPONSE_NO_REGISTER_CODE = 220;
    public static final int RESPONSE_ERROR_PASSWORD_CODE = 212;
    public static final int RESPONSE_ERROR_PASSWORD_CODE2 = 213;

    public static final int RESPONSE_ERROR_VERIFY_CODE = 218;
    public static final int RESPONSE_VERIFY_CODE_DUE = 219;

    private final String info;
    private final int code;

    public LoginException(int code, String info)
    {
        super(info);

        this.info = info;
        this.code = code;
    }

    public String getInfo()
    {
        return info;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * True only for a LoginException with code 220; a null argument or any other exception type
     * gives false, because instanceof is false for both.
     */
    public static boolean checkNoRegisterException(Throwable e)
    {
        return e instanceof LoginException
                && ((LoginException) e).getCode() == RESPONSE_NO_REGISTER_CODE;
    }

    /**
     * Two codes count as a password error: 212 and 213. For example, a LoginException with code
     * 213 returns true, and one with code 218 returns false.
     */
    public static boolean checkPwdErrorException(Throwable e)
    {
        return e instanceof LoginException
                && (((LoginException) e).getCode() == RESPONSE_ERROR_PASSWORD_CODE
                || ((LoginException) e).getCode() == RESPONSE_ERROR_PASSWORD_CODE2);
    }

    /**
     * Matches code 218 (RESPONSE_ERROR_VERIFY_CODE) or 219 (RESPONSE_VERIFY_CODE_DUE).
     */
    public static boolean checkVerifyCodeException(Throwable e)
    {
        return e instanceof LoginException
                && (((LoginException) e).getCode() == RESPONSE_ERROR_VERIFY_CODE
                || ((LoginException) e).getCode() == RESPONSE_VERIFY_CODE_DUE);
    }
}
