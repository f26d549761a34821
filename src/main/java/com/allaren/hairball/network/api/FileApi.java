/*
 * Declares Retrofit file calls: a multipart upload and two streaming downloads by absolute or
 * relative URL, one of them partial via an HTTP Range header.
 */
package com.allaren.hairball.network.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.network.model.Response;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface FileApi {

    @Multipart
    @POST("upload/user")
    Observable<Response<LoadResult>> uploadUserFile(@Part("parameter") RequestBody params, @Part MultipartBody.Part file);

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String url);

    /**
     * A Range value such as bytes=1024- requests the bytes from offset 1024 to the end.
     */
    @Streaming
    @GET
    Observable<ResponseBody> downloadFileRange(@Header("Range") String header, @Url String url);

}
