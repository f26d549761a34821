/*
 * Process-wide registry of publish tasks keyed by group id text, created lazily on first use, so
 * other code can check whether a group's post is still publishing.
 */
package com.allaren.hairball.utils.status;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

public class PublishTaskManager
{

    private static PublishTaskManager instance;

    public static PublishTaskManager getInstance()
    {
        if (instance == null)
        {
            instance = new PublishTaskManager();
        }
        return instance;
    }

    private ArrayMap<String, PublishTask> tasks = new ArrayMap<>();

    private PublishTaskManager()
    {
    }

    public void addTask(@NonNull String key, @NonNull PublishTask task)
    {
        tasks.put(key, task);
    }

    /**
     * True only for a task still publishing and not cancelled; a finished or cancelled entry is
     * dropped from the map on the way out.
     */
    public boolean isTaskActive(@NonNull String key)
    {
        PublishTask task = getTask(key);
        if (task != null)
        {
            if (task.isPublishing())
            {
                return true;
            } else
            {
                tasks.remove(key);
            }
        }
        return false;
    }

    public PublishTask getTask(@NonNull String key)
    {
        return tasks.get(key);
    }

    public void removeTask(@NonNull String key)
    {
        tasks.remove(key);
    }
}
