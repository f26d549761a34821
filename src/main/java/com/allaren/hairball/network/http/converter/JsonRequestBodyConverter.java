package com.allaren.hairball.network.http.converter;

import b.ab;
import b.v;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.network.api.NetworkClient;

import retrofit2.Converter;

/**
 * Retrofit converter that turns a request value into a JSON body and adds the common params to
 * every request.
 */
public class JsonRequestBodyConverter<T> implements Converter<T, ab> {

    /**
     * Built once and shared by all requests.
     */
    private static final v mediaType = v.a("application/json; charset=UTF-8");

    public ab writeJson(T value) {
        JSONObject json = (JSONObject) JSONObject.b(value);
        // Token, version, device and signature are added to every JSON body this converter writes.
        NetworkClient.addCommonParams(json);
        return ab.create(mediaType, json.a());
    }

    @Override
    public ab convert(T value) {
        return writeJson(value);
    }
}
