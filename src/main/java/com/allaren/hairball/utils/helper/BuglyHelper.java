/*
 * Sets up the Bugly crash and upgrade SDK: it assigns the Beta notification icons and a patch
 * listener that only logs each patch event, sets the crash-report channel from PackerNg.getMarket,
 * then calls Bugly.init and finally ThrottleUtils.touch. A null context makes the whole call a
 * no-op.
 */
package com.allaren.hairball.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.allaren.hairball.R;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.utils.PackerNg;
import com.allaren.hairball.utils.ThrottleUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Locale;

public class BuglyHelper
{

    public static void init(Context context)
    {
        if (context == null)
        {
            return;
        }
        // An Activity is swapped for its application context, so none of the SDK calls below are
        // handed an Activity.
        if (context instanceof Activity)
        {
            context = context.getApplicationContext();
        }

        Beta.largeIconId = R.drawable.ic_launcher;
        Beta.smallIconId = R.drawable.ic_launcher;

        // The listener goes into a static Beta field, and it captures nothing from this method, so
        // it holds no reference to the context.
        Beta.betaPatchListener = new BetaPatchListener()
        {
            @Override
            public void onPatchReceived(String patchFileUrl)
            {
                Log.i("bugly", "补丁下载地址 " + patchFileUrl);
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength)
            {
                // The byte count is multiplied by 100 before the long division, and a zero total
                // is checked first because dividing by it would throw; for example, 512 of 2048
                // bytes logs 25%, and 0 of 0 logs 0%.
                Log.i("bugly", String.format(Locale.getDefault(), "%s %d%%",
                        Beta.strNotificationDownloading,
                        (int) (totalLength == 0 ? 0 : savedLength * 100 / totalLength)));
            }

            @Override
            public void onDownloadSuccess(String msg)
            {
                Log.i("bugly", "补丁下载成功 " + msg);
            }

            @Override
            public void onDownloadFailure(String msg)
            {
                Log.i("bugly", "补丁下载失败 " + msg);
            }

            @Override
            public void onApplySuccess(String msg)
            {
                Log.i("bugly", "补丁应用成功 " + msg);
            }

            @Override
            public void onApplyFailure(String msg)
            {
                Log.i("bugly", "补丁应用失败 " + msg);
            }

            @Override
            public void onPatchRollback()
            {
                Log.i("bugly", "补丁回滚");
            }
        };

        if ("debug".equals("release") && UserSession.isTestAccount())
        {
            Log.i("bugly", "开发者用户");
            Bugly.setIsDevelopmentDevice(context, true);
        }
        // 设置渠道
        CrashReport.setAppChannel(context, PackerNg.getMarket(context, "10000"));

        Bugly.init(context, "YOUR_BUGLY_APP_ID", false);

        ThrottleUtils.touch("checkPatchUpdate");
    }

}
