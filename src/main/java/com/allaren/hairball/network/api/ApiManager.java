/*
 * Builds and holds the two Retrofit service proxies used to call the app's API, and supplies
 * filters that drop list entries without media from responses. getInstance creates the single
 * instance lazily with double-checked locking, and the constructor calls initServices, so both
 * services exist before any getter returns. Both services use the same base URL, JSON converter
 * and RxJava call adapter. They differ only in the OkHttp client from NetworkClient. The filter
 * factories return Action1 callbacks that change the response's own list in place.
 */
package com.allaren.hairball.network.api;

import android.support.annotation.NonNull;

import com.allaren.hairball.business.common.ApiConfig;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.response.CircleDetailListResponse;
import com.allaren.hairball.model.response.ListTopBaseResponse;
import com.allaren.hairball.network.http.converter.JsonConverterFactory;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.functions.Action1;

public class ApiManager {

    /**
     * volatile makes other threads see a fully built instance once the unsynchronized null check
     * in getInstance finds it set.
     */
    private static volatile ApiManager instance;

    private HairBallApi apiService;
    private FileApi fileService;

    private ApiManager() {
        initServices();
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            synchronized (ApiManager.class) {
                if (instance == null) {
                    instance = new ApiManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    public static Action1<ListTopBaseResponse> createTopListFilter() {
        return response -> {
            List<ListTopBean> list = response.getList();
            if (list != null) {
                // Walks backwards so a removal never shifts entries not yet visited; e.g. three
                // entries with 0 and 1 empty: i=2 kept, i=1 removed, i=0 removed, leaving one. A
                // null list is left untouched.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getMedias().size() == 0) {
                        list.remove(i);
                    }
                }
            }
        };
    }

    @NonNull
    public static Action1<CircleDetailListResponse> createCircleListFilter() {
        // Same in-place pruning as createTopListFilter, applied to circle detail responses.
        return response -> {
            List<ListTopBean> list = response.getList();
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getMedias().size() == 0) {
                        list.remove(i);
                    }
                }
            }
        };
    }

    /**
     * Reads ApiConfig.getBaseUrl() on every call, so calling this again rebuilds both services
     * against the current base URL.
     */
    public void initServices() {
        apiService = new Retrofit.Builder()
                .client(NetworkClient.getCachedClient())
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(ApiConfig.getBaseUrl())
                .build()
                .create(HairBallApi.class);

        // FileApi gets the plain client, with 60-second read and write timeouts and no
        // ServerTimeInterceptor.
        fileService = new Retrofit.Builder()
                .client(NetworkClient.getPlainClient())
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(ApiConfig.getBaseUrl())
                .build()
                .create(FileApi.class);
    }

    public HairBallApi getApiService() {
        return apiService;
    }

    public FileApi getFileService() {
        return fileService;
    }

}
