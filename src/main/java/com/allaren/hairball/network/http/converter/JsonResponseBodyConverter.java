/*
 * Reads the whole response body as UTF-8 text and turns it into the type Retrofit asked for,
 * either a StringResponse holding the raw text or an object parsed by fastjson.
 */
package com.allaren.hairball.network.http.converter;

import okhttp3.ResponseBody;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.allaren.hairball.network.model.StringResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okio.BufferedSource;
import okio.Okio;

import retrofit2.Converter;

public class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Type type;

    public JsonResponseBodyConverter(Type type) {
        this.type = type;
    }

    /**
     * The check is by identity, so only the exact StringResponse type gets raw text, never a
     * subclass.
     */
    public T readBody(ResponseBody value) throws IOException {
        BufferedSource bufferedSource = Okio.buffer(value.source());
        String text = bufferedSource.readUtf8();
        // The full body is held in memory as a string before parsing.
        bufferedSource.close();
        // StringResponse gets the raw body text, everything else is parsed as JSON
        return type == StringResponse.class
                ? (T) new StringResponse(text)
                : JSON.parseObject(text, type, new Feature[0]);
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        return readBody(value);
    }
}
