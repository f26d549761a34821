/*
 * Turns a request object into a fastjson JSONObject, adds the common params and signature through
 * NetworkClient.addCommonParams, and sends it as UTF-8 JSON.
 */
package com.allaren.hairball.network.http.converter;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.network.api.NetworkClient;

import retrofit2.Converter;

public class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {

    private static final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");

    public RequestBody writeJson(T value) {
        // The value must serialize to a JSON object, such as a bean or map; a list or plain string
        // would make this cast throw.
        JSONObject json = (JSONObject) JSONObject.toJSON(value);
        NetworkClient.addCommonParams(json);
        return RequestBody.create(mediaType, json.toJSONString());
    }

    @Override
    public RequestBody convert(T value) {
        return writeJson(value);
    }
}
