package com.allaren.hairball.network.model;

/**
 * Base of the JSON request bodies: carries the user's token.
 */
public class BasePostBean
{

    private String token;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }
}
