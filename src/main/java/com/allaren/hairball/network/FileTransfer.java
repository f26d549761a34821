/*
 * Runs file uploads and resumable downloads through the file service and reports results to a
 * ProgressSubscriber. An upload sends the file as a multipart part beside a JSON part that holds
 * the token. A download saves the body into a per-URL temp file, then copies it into the caller's
 * stream, which is closed on every path.
 */
package com.allaren.hairball.network;

import android.support.annotation.WorkerThread;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.ObservableTransformers;
import com.allaren.hairball.App;
import com.allaren.hairball.data.storage.FileCacheHelper;
import com.allaren.hairball.network.api.ApiManager;
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.hairball.network.http.transfer.FileDownloader;
import com.allaren.hairball.network.http.transfer.ProgressRequestBody;
import com.allaren.hairball.network.listener.ProgressSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.base.util.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class FileTransfer
{

    public static Subscription uploadFile(String token, File file, ProgressSubscriber subscriber)
    {
        ProgressRequestBody requestBody = new ProgressRequestBody(
                RequestBody.create(MediaType.parse("multipart/form-data"), file), subscriber);

        JSONObject param = new JSONObject();
        param.put("token", token);

        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toJSONString());
        // The file name is used both as the form field name and as the uploaded file name.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(file.getName(), file.getName(), requestBody);

        // ResponseTransformer turns a non-ok reply into an exception, which reaches the
        // subscriber's onError on the main thread.
        return ApiManager.getInstance().getFileService().uploadUserFile(jsonBody, filePart)
                .map(new ResponseTransformer<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @WorkerThread
    public static Subscription downloadFile(String url, OutputStream fileCache, ProgressSubscriber subscriber)
    {
        // One stable temp file name per URL lets a later call find the bytes that an interrupted
        // call left behind.
        File file = new File(FileCacheHelper.getTempDir(App.appContext),
                FileCacheHelper.md5Hex("bridgeFile:" + url) + ".download");

        // resume from an already downloaded part of the file
        long fileSize = 0;
        if (file.exists() && file.isFile() && file.length() > 0)
            fileSize = file.length();

        // With a partial file, the Range header asks only for the rest: 1024 bytes already on disk
        // gives "bytes=1024-".
        return (fileSize > 0
                ? ApiManager.getInstance().getFileService().downloadFileRange("bytes=" + fileSize + "-", url)
                : ApiManager.getInstance().getFileService().downloadFile(url))
                .map(r -> FileDownloader.saveToFile(r, subscriber, file))
                .map(r ->
                {
                    // After a successful save, the finally block closes fileCache and deletes the
                    // temp file whether or not the copy could open it, so the next call for this
                    // URL starts from zero.
                    if (r.isSuccess() && r.getPath() != null)
                    {
                        try
                        {
                            FileUtils.copyStream(new FileInputStream(r.getPath()), fileCache);
                            return new LoadResult(true);
                        }
                        catch (FileNotFoundException e)
                        {
                            ErrorReporter.report(e);
                            return new LoadResult(false);
                        }
                        finally
                        {
                            AppUtils.closeQuietly(fileCache);
                            file.delete();
                        }
                    }
                    else
                    {
                        // A failed save keeps the temp file for a later resume but still closes
                        // the caller's stream.
                        AppUtils.closeQuietly(fileCache);
                        return r;
                    }
                })
                .compose(ObservableTransformers.getTransformer())
                .subscribe(subscriber);
    }
}
