/*
 * Small per-user settings: a key suffix made from the current user id, the labels of the last post
 * stored as JSON in preferences, and whether the circle invite should be shown.
 */
package com.allaren.hairball.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.allaren.base.util.SpUtils;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.request.LabelBean;

import java.util.List;

/**
 * 用户初始化设置
 */
public class UserSettings
{

	/**
	 * 为app添加用户后缀
	 *
	 * @param text
	 */
	public static String appendUserSuffix(@NonNull String text)
	{
		String userId = UserSession.getUserId();
		// With no user id, "draft" stays "draft"; with id 42 it becomes "draft42".
		if (!TextUtils.isEmpty(userId))
		{
			text += userId;
		}
		return text;
	}


	/**
	 * 上次发帖使用的标签
	 *
	 * @return
	 */
	@Nullable
	public static List<LabelBean> getLabelHistory()
	{
		String value = SpUtils.getString("USER_API", "label_history", "");

		List<LabelBean> dataList = null;
		if (!TextUtils.isEmpty(value))
		{
			try
			{
				// Returns null both when nothing is stored and when the stored JSON cannot be
				// parsed.
				dataList = JSON.parseArray(value, LabelBean.class);
			}
			catch (Exception ignored) {}
		}

		return dataList;
	}

	/**
	 * 记录上次发帖使用的标签
	 *
	 * @param labelList
	 */
	public static void saveLabelHistory(List<LabelBean> labelList)
	{
		// Null clears the history; an empty list is stored as an empty JSON array.
		if (null == labelList)
		{
			SpUtils.remove("USER_API", "label_history");
		}
		else
		{
			SpUtils.putString("USER_API", "label_history", JSON.toJSONString(labelList));
		}
	}

	/**
	 * 是否显示邀请
	 */
	public static boolean shouldShowCircleInvite(Context context)
	{
		// 是否发送过邀请
		return !SpUtils.getBoolean("FILE_OTHER_INFO", "circle_invite_sended", false);
	}

}
