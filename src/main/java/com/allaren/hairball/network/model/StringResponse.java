/*
 * Wraps one string result, and setResult returns the same object so calls can be chained. The
 * constructor replaces the default empty string, so a null argument leaves result null.
 */
package com.allaren.hairball.network.model;

public class StringResponse
{

    private String result = "";

    public StringResponse(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    public StringResponse setResult(String result)
    {
        this.result = result;
        return this;
    }

    @Override
    public String toString()
    {
        return "StringResponse{" +
                "result='" + result + '\'' +
                '}';
    }
}
