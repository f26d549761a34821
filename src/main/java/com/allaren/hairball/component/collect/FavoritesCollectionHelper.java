/*
 * Sends a media item to the server as a favorite and reports the outcome to an optional listener,
 * and also offers a static call that sends a status update for an existing favorite id. The
 * constructors store the context, a content type code, the media and an optional favorite id.
 * collect() checks its preconditions and network readiness, then submitFavorite builds a
 * FavoriteCollectionRequest from the media and posts it through HairballApi. The subscriber reads
 * the listener field only when the response arrives, so a listener set after collect() but before
 * the reply still gets called.
 */
package com.allaren.hairball.component.collect;

import android.content.Context;
import android.text.TextUtils;

import com.allaren.hairball.App;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.request.FavoriteCollectionRequest;
import com.allaren.hairball.model.response.FavoriteSuccessResponse;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.InputValidator;

public class FavoritesCollectionHelper
{
    /**
     * Memberless marker annotation for int content type codes; it does not check the range of
     * values.
     */
    @interface COLLECT_TYPE
    {

    }

    private CollectListener listener;
    private @COLLECT_TYPE
    int collectType;
    private MediaBean media;
    private Context context;
    /**
     * Never null after construction: it is "" unless a non-empty id is passed in.
     */
    private String favoriteId;

    public FavoritesCollectionHelper(Context context, @COLLECT_TYPE
            int type, MediaBean media)
    {
        this.collectType = type;
        this.media = media;
        this.favoriteId = "";
        this.context = context;
    }

    public FavoritesCollectionHelper(Context context, @COLLECT_TYPE
            int type, MediaBean media, String favoriteId)
    {
        this(context, type, media);
        // A null or empty id keeps the "" set by the delegated constructor.
        if (!TextUtils.isEmpty(favoriteId))
        {
            this.favoriteId = favoriteId;
        }
    }

    /**
     * Returns true only when the id is non-empty and the network is ready, which means the request
     * was sent, not that it succeeded. The reply goes to an ErrorHandlingSubscriber on the app
     * context, so the caller gets no callback.
     */
    public static boolean cancelFavoriteById(String favoriteId)
    {
        boolean submitted = false;
        if (!TextUtils.isEmpty(favoriteId) && InputValidator.checkNetworkReady())
        {
            HairballApi
                    .updateFavoriteStatus(favoriteId, new ErrorHandlingSubscriber<String>(App.appContext, true));
            submitted = true;
        }
        return submitted;
    }

    public void setListener(CollectListener listener)
    {
        this.listener = listener;
    }

    private void submitFavorite()
    {
        FavoriteCollectionRequest request = new FavoriteCollectionRequest();
        request.setFavoriteId(favoriteId);
        request.setContentType(String.valueOf(collectType));
        request.setWidth(media.getWidth());
        request.setHeight(media.getHeight());
        // The file type must not be null, because a String switch on null throws
        // NullPointerException. Any unlisted type sends the url as the image labelled "jpg". A gif
        // keeps its own type. The media types listed below send the cover as the image and the url
        // as the source.
        switch (media.getFileType())
        {
            default:
                request.setImgUrl(media.getUrl());
                request.setFileType("jpg");
                break;
            case "gif":
                request.setImgUrl(media.getUrl());
                request.setFileType(media.getFileType());
                break;
            case "mp4":
            case "video":
            case "alink":
            case "link":
                request.setImgUrl(media.getCover());
                request.setSourceUrl(media.getUrl());
                request.setFileType(media.getFileType());
                break;
        }
        // Only ListTopMediaBean carries a content id; other media leave it unset.
        if(media instanceof ListTopMediaBean){
            request.setContentId(((ListTopMediaBean)media).getContentId());
        }
        HairballApi.addFavorite(request, new LoadingSubscriber<FavoriteSuccessResponse>(context, true)
        {
            @Override
            protected void onServerError(int errCode, String errMsg)
            {
                super.onServerError(errCode, errMsg);
                if (listener != null)
                {
                    listener.onError(errCode, errMsg);
                }
            }

            @Override
            public void onNext(FavoriteSuccessResponse response)
            {
                super.onNext(response);
                if (listener != null)
                {
                    listener.onSuccess(response);
                }
            }
        });
    }

    /**
     * Returns false, without sending anything, when media is null, when the network is not ready,
     * or when the type is 1 and the media lacks a content id. For example, type 1 with a plain
     * MediaBean returns false. True only means the request was sent; the listener gets the real
     * result.
     */
    public boolean collect()
    {
        boolean submitted = false;
        if (media == null)
        {
            submitted = false;
        } else if (collectType == 1
                && (!(media instanceof ListTopMediaBean) || TextUtils.isEmpty(((ListTopMediaBean) media).getContentId())))
        {
            submitted = false;
        } else if (InputValidator.checkNetworkReady())
        {
            submitFavorite();
            submitted = true;
        }
        return submitted;
    }

    public static class CollectListener
    {
        protected void onError(int errCode, String errMsg) {}

        protected void onSuccess(FavoriteSuccessResponse response) {}
    }
}
