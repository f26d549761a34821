/*
 * Notifier that attaches a downloaded picture in big-picture style when the config has an image,
 * and otherwise posts the plain builder. buildNotification starts the image load, which finishes
 * at an unknown time, so show() may run before or after it completes. Three bits in stateFlags let
 * whichever side finishes last do the posting. If show() runs first, it only marks itself ready
 * and the load callback posts. If the load finishes first, it only stores its result and show()
 * posts.
 */
package com.allaren.hairball.component.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.message.NotifyConfig;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.EmptyImageListener;
import com.allaren.image.ImageLoader;
import com.allaren.image.request.ErrorCause;
import com.allaren.image.request.ImageResult;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BigPictureNotifier extends BaseNotifier
{
    private Notification bigPictureNotification;
    /**
     * 256 dp in pixels, used as the target height; for example, density 3.0 gives 768.
     */
    protected final int maxImageSize;
    protected final int screenWidth;
    /**
     * Bits: 4 means a request was started, 2 means the load finished (with or without a picture),
     * 1 means show() ran while the load was still pending.
     */
    protected int stateFlags = 0;
    protected int imageRequestFlag = 1 << 2;
    protected int imageLoadedFlag = 1 << 1;
    protected int notifyReadyFlag = 1 << 0;

    public BigPictureNotifier(Context context, NotifyConfig config)
    {
        super(context, config);
        maxImageSize = (int) (context.getResources().getDisplayMetrics().density * 256);
        screenWidth = UiUtils.getScreenWidth();
    }

    @Override
    protected void buildNotification()
    {
        super.buildNotification();
        // Default sound, vibration and lights with default priority; HighPriorityNotifier replaces
        // these after this returns.
        builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_DEFAULT);

        //发起图片请求
        final MediaBean img = config.getImg();
        if (img != null && !TextUtils.isEmpty(img.getUrl()))
        {
            // Set before the load starts so that show() knows it must wait.
            stateFlags |= imageRequestFlag;
            String url = new ImageUrlBuilder(img.getUrl())
                    .setTargetSize(screenWidth, maxImageSize)
                    .setOriginal(true)
                    .setRequestSize(img.getWidth(), img.getHeight())
                    .setCropMode(true)
                    .toUrl();
            ImageLoader.with(context).load(url, new EmptyImageListener()
            {
                @Override
                public void onCompleted(ImageResult imageResult)
                {
                    Bitmap bitmap = imageResult.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled())
                    {
                        // Builds the notification from the builder's current settings with the
                        // picture attached.
                        bigPictureNotification = new NotificationCompat.BigPictureStyle(builder)
                                .bigPicture(bitmap)
                                .build();
                        stateFlags |= imageLoadedFlag;
                        // Posts here only if show() already ran, using the id it assigned;
                        // otherwise show() posts the stored notification later.
                        if ((stateFlags & notifyReadyFlag) == notifyReadyFlag)
                        {
                            notificationManager.notify(notifyId, bigPictureNotification);
                        }
                    } else
                    {
                        // A null or recycled bitmap counts as a finished load without a picture,
                        // so the plain builder is used.
                        stateFlags |= imageLoadedFlag;
                        if ((stateFlags & notifyReadyFlag) == notifyReadyFlag)
                        {
                            notificationManager.notify(notifyId, builder.build());
                        }
                    }
                }

                @Override
                public void onError(ErrorCause cause)
                {
                    // A failed load also counts as finished, so the notification still appears
                    // without the picture.
                    stateFlags |= imageLoadedFlag;
                    if ((stateFlags & notifyReadyFlag) == notifyReadyFlag)
                    {
                        notificationManager.notify(notifyId, builder.build());
                    }
                }
            }).commit();
        }
    }

    @Override
    public void show()
    {
        notifyId = nextNotifyId++;
        // Waits only while a request is pending. For example, flags 4 (requested, not loaded)
        // become 5 here and the callback later makes 7 and posts. Flags 6 (loaded first) or 0 (no
        // image) post now.
        if ((stateFlags & imageRequestFlag) == imageRequestFlag && (stateFlags & imageLoadedFlag) == 0)
        {
            stateFlags |= notifyReadyFlag;
        } else
        {
            // Null when there was no image, the load failed, or the bitmap was unusable.
            if (bigPictureNotification != null)
            {
                notificationManager.notify(notifyId, bigPictureNotification);
            } else
            {
                notificationManager.notify(notifyId, builder.build());
            }
        }

    }
}
