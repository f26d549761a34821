/*
 * Plugs the JSON converters into Retrofit: every response body goes to JsonResponseBodyConverter
 * and every request body to JsonRequestBodyConverter, whatever the type or annotations. Because it
 * accepts all types, converter factories added after it never receive a body.
 */
package com.allaren.hairball.network.http.converter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new JsonResponseBodyConverter<>(type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new JsonRequestBodyConverter<>();
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // String conversion for path and query values is left to Retrofit's default handling.
        return super.stringConverter(type, annotations, retrofit);
    }
}
