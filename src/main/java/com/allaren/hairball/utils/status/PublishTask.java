/*
 * Uploads each media file of a post one at a time and then submits the post, keeping a draft of it
 * in shared preferences keyed by group id. A task starts from an intent extra and registers itself
 * with PublishTaskManager under the group id. uploadNext picks the first file without a URL and
 * uploadMedia uploads it, looping back to uploadNext on success; once every file has a URL, the
 * post request is built and sent. Success deletes the draft and records labels, while failure
 * saves the draft with the URLs obtained so far. The listener hears outcomes only while the task
 * isn't cancelled, and detachAndCancel drops the listener altogether.
 */
package com.allaren.hairball.utils.status;

import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.ErrorReporter;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.SpUtils;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.data.MediaCache;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.model.request.CirclePostEntity;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.MessageException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.LoadResult;
import com.allaren.hairball.utils.FileUtils;
import com.allaren.hairball.utils.UploadDispatcher;
import com.allaren.hairball.utils.UserSettings;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PublishTask
{

    /**
     * Every draft lives in this one preferences bucket; each key is a group id as text and each
     * value is a PostContentEntity serialized with fastjson.
     */
    public static String getDraftBucket()
    {
        return "DEBUG_API";
    }

    public static String readDraftJson(int id)
    {
        // Id 0 returns an empty string without a lookup, so loadDraft returns null for it.
        if (id == 0)
        {
            return "";
        }
        return SpUtils.getString(getDraftBucket(), "" + id, null);
    }

    public static void saveDraft(PostContentEntity data)
    {
        if (data != null)
        {
            // Overwrites any earlier draft for the same group id, so a group holds at most one
            // draft.
            SpUtils.putString(getDraftBucket(), String.valueOf(data.getGroupId()), JSONObject.toJSONString(data));
        }
    }

    public static void deleteDraft(int id)
    {
        SpUtils.remove(getDraftBucket(), "" + id);
    }

    public static void clearAllDrafts()
    {
        SpUtils.clear(getDraftBucket());
    }

    public static boolean removeCachedMedia(List<PublishMediaBean> medias)
    {
        boolean changed = false;
        if (medias != null)
        {
            // Walks backwards so removing index i does not shift entries not yet visited.
            for (int i = medias.size() - 1; i >= 0; i--)
            {
                PublishMediaBean pmb = medias.get(i);
                // Only images and videos are checked; links, audio and other types stay even
                // without a cache file. The result is true if anything was removed.
                if (pmb.isVideo() || pmb.isImage())
                {
                    if (FileUtils.isInvalidFilePath(pmb.getCacheFilePath()))
                    {
                        medias.remove(i);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Decides whether the post has anything worth keeping and, unless cancel is true, stores or
     * deletes the draft to match; the return value is that decision either way. getImgs() must be
     * non-null.
     */
    public static boolean saveOrDelete(@NonNull PostContentEntity data, boolean cancel)
    {
        int type = 0;
        if (data.getImgs().size() >= 1)
        {
            PublishMediaBean pmb = data.getImgs().get(0);
            // Type 1 marks a post whose first attachment is a link page or audio.
            type = (pmb.isHtml() || pmb.isAudio()) ? 1 : 0;
        }

        // Example: an empty title with no labels and no media returns false and drops any stored
        // draft; a title alone is enough for the draft to be saved and true returned.
        if (TextUtils.isEmpty(data.getTitle()) && type == 0 && (data.getLabels() == null || data.getLabels().size() == 0) && data.getImgs().size() == 0)
        {
            if (!cancel)
            {
                deleteDraft(data.getGroupId());
            }
            return false;
        }

        if (!cancel)
        {
            saveDraft(data);
        }
        return true;
    }

    @Nullable
    public static PostContentEntity loadDraft(int id)
    {
        String json = readDraftJson(id);
        if (TextUtils.isEmpty(json))
        {
            return null;
        }

        PostContentEntity data = null;

        // Parse failures and errors while pruning are reported and turn into a null result rather
        // than propagating.
        try
        {
            data = JSONObject.parseObject(json, PostContentEntity.class);

            if (data != null)
            {
                // Media whose cached files have gone are pruned from the loaded draft; the stored
                // JSON is not rewritten here.
                removeCachedMedia(data.getImgs());
            }
        } catch (Exception e)
        {
            ErrorReporter.report(e);
            data = null;
        }
        return data;
    }

    private PostContentEntity entity;

    private PublishListener listener;
    /**
     * publishing is true from startPublish until success or failure; cancelled hides outcomes from
     * the listener and stops the next upload step.
     */
    private boolean publishing;
    private boolean cancelled;
    /**
     * uploadedCount is the number of media that already have a server URL, recomputed before each
     * step and used to scale progress; retryCount counts consecutive failures of the current file.
     */
    private int uploadedCount;
    private int retryCount = 0;

    /**
     * Toast text shown when every attached file turned out to be missing.
     */
    private String errorMessage = "发布文件异常, 发布失败";

    public PublishTask(@Nullable PublishListener listener)
    {
        if (listener != null)
        {
            setListener(listener);
        }
    }

    @MainThread
    public void startFromIntent(@Nullable Intent intent)
    {
        // A null intent does nothing; this is the only public way to start an upload.
        if (intent != null)
        {
            readEntityFromIntent(intent);
        }
    }

    private void readEntityFromIntent(Intent intent)
    {
        entity = intent.getParcelableExtra("send_entity");

        removeCachedMedia(entity.getImgs());
        // If pruning left no media, the draft is saved or deleted and an error toast is shown
        // instead of publishing, so the listener never gets onStart.
        if (entity.getImgs().size() == 0)
        {
            saveOrDelete(entity, false);
            ToastUtils.showError(errorMessage);
        } else
        {
            startPublish();
        }
    }

    public void setListener(@Nullable PublishListener listener)
    {
        this.listener = listener;
    }

    public boolean isPublishing()
    {
        // A cancelled task reports false even while a network call is still running.
        return !cancelled && publishing;
    }

    public PublishTask detachAndCancel()
    {
        // With the listener cleared, later callbacks from running uploads or the post request
        // reach no listener.
        cancelled = true;
        listener = null;

        return this;
    }

    public void cancel()
    {
        // Has no effect on a task that is idle or already finished.
        if (isPublishing())
        {
            cancelled = true;
        }
    }

    private void startPublish()
    {
        if (entity != null)
        {
            if (listener != null)
            {
                // onStart fires before state is reset and before the task is registered.
                listener.onStart();
            }

            // Resetting cancelled lets a task that was cancelled earlier run again.
            cancelled = false;
            publishing = true;
            uploadedCount = 0;
            retryCount = 0;

            // Registering under the group id replaces any earlier task for that group in the
            // manager.
            PublishTaskManager.getInstance().addTask(String.valueOf(entity.getGroupId()), this);

            uploadNext();
        }
    }

    private void uploadNext()
    {
        // A cancelled task neither uploads further files nor sends the post.
        if (cancelled)
        {
            return;
        }

        countUploaded();
        // Uploads strictly one file at a time in list order: the first entry without a URL is
        // sent, and this method runs again from its success callback.
        for (final PublishMediaBean pmb : entity.getImgs())
        {
            if (TextUtils.isEmpty(pmb.getUrl()))
            {
                uploadMedia(pmb);
                return;
            }
        }

        // Reached only when every media entry has a URL.
        CirclePostEntity postEntity = new CirclePostEntity();
        postEntity.setGroupId(entity.getGroupId());
        postEntity.setTitle(entity.getTitle());
        postEntity.setToken(entity.getToken());
        postEntity.setTranspond(entity.isTranspond());

        ArrayList<Integer> labels = new ArrayList<>();
        // Only label ids go to the server; getLabels() must be non-null here.
        for (int i = 0, size = entity.getLabels().size(); i < size; i++)
        {
            labels.add(entity.getLabels().get(i).getId());
        }
        postEntity.setLabels(labels);

        CirclePostEntity.ImgsBean imgsBean;
        ArrayList<CirclePostEntity.ImgsBean> imgsBeans = new ArrayList<>();
        PublishMediaBean pmb;
        for (int i = 0, size = entity.getImgs().size(); i < size; i++)
        {
            pmb = entity.getImgs().get(i);

            imgsBean = new CirclePostEntity.ImgsBean();
            imgsBean.setFileType(pmb.getFileType());
            imgsBean.setDescription(pmb.getDescription());
            imgsBean.setStemFrom(pmb.getStemFrom());
            imgsBean.setAuthor(pmb.getAuthor());
            imgsBean.setFileUrl(pmb.getUrl());

            // Link pages and audio carry their link and cover; every other type sends an empty
            // print screen.
            if (pmb.isHtml() || pmb.isAudio())
            {
                imgsBean.setLinkUrl(pmb.getLink());
                imgsBean.setPrintScreen(pmb.getCover());
            } else
            {
                imgsBean.setPrintScreen("");
            }

            imgsBeans.add(imgsBean);

            // An audio, link or video entry is added and then ends the list, so anything after it
            // is not sent. Example: image, image, video, image sends the first three.
            if (pmb.isAudio() || pmb.isHtml() || pmb.isVideo())
            {
                break;
            }
        }

        postEntity.setImgs(imgsBeans);

        // Both callbacks call super first and then finish the task as success or failure.
        HairballApi.publishCirclePost(postEntity, new ErrorHandlingSubscriber<String>(App.appContext, true)
        {

            @Override
            public void onNext(String s)
            {
                super.onNext(s);

                onPublishSuccess();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                onPublishFailed();
            }
        });
    }

    private void uploadMedia(PublishMediaBean bean)
    {
        UploadDispatcher.getInstance().upload(bean, new UploadDispatcher.UploadCallback()
        {

            @Override
            public void onProgress(int progress)
            {
                // This is the progress of the single file, which updateProgress scales into the
                // whole post.
                updateProgress(progress);
            }

            @Override
            public void onSuccess(LoadResult result)
            {
                // A success resets the retry budget, so each file gets its own run of attempts.
                retryCount = 0;
                bean.setUrl(result.getPath());

                uploadNext();
            }

            @Override
            public void onFailure(Throwable e)
            {
                // A MessageException fails the post at once with no retry.
                if (e instanceof MessageException)
                {
                    onPublishFailed();
                } else
                {
                    retryCount++;
                    // retryCount goes 1, 2, 3 on successive failures and the third gives up, so a
                    // file is tried at most three times in a row.
                    if (retryCount > 2)
                    {
                        ToastUtils.showToastDelayed(R.string.toast_post_content_error, 300L);
                        onPublishFailed();
                    } else
                    {
                        uploadMedia(bean);
                    }
                }
            }
        });
    }

    private void updateProgress(int progress)
    {
        if (!cancelled)
        {
            // Maps a per-file percent into 0..97 over the whole post. Example: 4 files, 2
            // uploaded, current at 50 gives 97 × (50 + 200) / 400 = 60.6, truncated to 60. The
            // upload phase never reports more than 97.
            int realProgress = (int) (97.0f * ((progress + (uploadedCount * 100.0f)) / (entity.getImgs().size() * 100.0f)));
            if (listener != null)
            {
                listener.setProgress(realProgress);
            }
        }
    }

    private void countUploaded()
    {
        // Reset before counting so files uploaded in earlier steps are not counted twice.
        uploadedCount = 0;
        for (PublishMediaBean pmb : entity.getImgs())
        {
            if (!TextUtils.isEmpty(pmb.getUrl()))
            {
                uploadedCount++;
            }
        }
    }

    private void onPublishSuccess()
    {
        // Unregistering and deleting the draft happen even when the task was cancelled; only the
        // listener, caching, label history, toast and event are skipped.
        PublishTaskManager.getInstance().removeTask(String.valueOf(entity.getGroupId()));

        deleteDraft(entity.getGroupId());

        publishing = false;
        if (!cancelled)
        {
            if (listener != null)
            {
                listener.onSucceeded();
            }

            // Media caching and the label history update run on the IO scheduler, after the
            // listener has been told.
            TaskScheduler.scheduleOnIo(() -> {
                for (PublishMediaBean pmb : entity.getImgs())
                {
                    MediaCache.cacheMedia(pmb);
                }

                List<LabelBean> newLabels = UserSettings.getLabelHistory();
                if (newLabels == null)
                {
                    newLabels = new ArrayList<>();
                }

                List<LabelBean> addedLabels = entity.getLabels();
                // Removing entries equal to the post's labels and then inserting them at index 0
                // moves them to the front in the post's order, without duplicates.
                newLabels.removeAll(addedLabels);
                newLabels.addAll(0, addedLabels);

                // keep at most 8 recent labels
                for (int size = newLabels.size(); size > 8; size--)
                {
                    // Example: with 11 labels this runs three times, leaving the first 8.
                    newLabels.remove(8);
                }

                UserSettings.saveLabelHistory(newLabels);
            });

            ToastUtils.showToast(R.string.toast_post_content_success);

            // Posts a change event for the group on RxBus, carrying this class name.
            RxBus.getInstance().post(new CircleInfoChangeEvent(2, entity.getGroupId(), null, PublishTask.class.getName()));
        }
    }

    private void onPublishFailed()
    {
        PublishTaskManager.getInstance().removeTask(String.valueOf(entity.getGroupId()));

        publishing = false;
        // The draft is saved on every failure, cancelled or not, and now holds the URLs of files
        // already uploaded, since those were set on the media beans.
        saveDraft(entity);
        if (!cancelled && listener != null)
        {
            listener.onFailed();
        }
    }

}
