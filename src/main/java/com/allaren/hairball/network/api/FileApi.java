package com.allaren.hairball.network.api;

import b.ab;
import b.ad;
import b.w;

import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.network.model.Response;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.d_2;

public interface FileApi {

    @Multipart
    @POST("upload/user")
    d_2<Response<LoadResult>> uploadUserFile(@Part("parameter") ab params, @Part w.b_2 file);

    @Streaming
    @GET
    d_2<ad> downloadFile(@Url String url);

    /**
     * A null Range header is omitted, giving a full download; "bytes=1024-" asks for the bytes
     * from offset 1024 onward.
     */
    @Streaming
    @GET
    d_2<ad> downloadFileRange(@Header("Range") String header, @Url String url);

}
