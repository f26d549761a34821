/*
 * Models the server's reply envelope, with data carrying the typed payload and isOk deciding
 * success from code alone. The other fields are plain accessors.
 */
package com.allaren.hairball.network.model;

/**
 * The server's reply envelope, parsed by fastjson: {code, info, data, androidLowest}.
 * Code 200 means OK.
 */
public class Response<T>
{

    public static final int CODE_OK = 200;

    private int code;
    private String info;
    private T data;
    private String androidLowest;

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public T getData()
    {
        return data;
    }

    public void setData(T data)
    {
        this.data = data;
    }

    public String getAndroidLowest()
    {
        return androidLowest;
    }

    public void setAndroidLowest(String androidLowest)
    {
        this.androidLowest = androidLowest;
    }

    public boolean isOk()
    {
        // Compares code with CODE_OK only, so a code left unset at 0 is not OK, and info and data
        // play no part in the result.
        return code == CODE_OK;
    }
}
