/*
 * Builds the rows of a circle's operation log. Each row shows an avatar, a formatted time and a
 * sentence that starts with the actor's nickname, followed by a gray connector, the target's
 * nickname and a gray tail chosen by the log's kind. Kinds 4 and 5 also show a picture at the
 * right and reserve 60dp of right padding for it. Entries that fail isSupportType show an upgrade
 * tip instead of the sentence.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.circle.CircleOperationLogBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.TextSpanUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.skin.SkinManager;

import java.util.List;

/**
 * 日志对象适配器
 */
public class CircleOperationLogAdapter extends LoadMoreAdapter
{
	/**
	 * Read once when the adapter is built, so a later skin change does not recolor existing text.
	 */
	final int       textColor          = SkinManager.getInstance().getColor(R.color.global_text_gray_dark);
	private String  kickOutTip;
	/**
	 * The tips are padded with spaces, and their full lengths give the span ranges when they are
	 * appended.
	 */
	private String  setManagerTip      = " 设为管理员 ";
	private String  cancelManagerTip   = " 的管理员身份 ";
	private String  deleteTip          = " 的动态 ";
	private final List<CircleOperationLogBean> logs;//日志列表


	public CircleOperationLogAdapter(Context context, RecyclerView rv, String groupName, List<CircleOperationLogBean> logs)
	{
		super(context, rv);
		this.logs = logs;

		// groupName is put into the kick-out wording once, at construction.
		this.kickOutTip = " 踢出了" + groupName + "的圈子 ";

	}

	/**
	 * 日志ViewHolder
	 */
	private class LogViewHolder extends RecyclerView.ViewHolder
	{
		private AdoreImageView avatar;//头像
		private TextView       contentText;//日志内容
		private TextView       timeText;//时间描述
		private AdoreImageView rawPicture;

		/**
		 * Image options are set once per holder, and every bind then reuses them.
		 */
		public LogViewHolder(View itemView)
		{
			super(itemView);
			avatar = itemView.findViewById(R.id.aiv_avatar);
			avatar.setOptionsByName(ImageStyle.CIRCLE);
			avatar.getOptions()
					.setErrorImage(R.drawable.ic_avatar_comment_big)
					.setDisplayer(ImageLoaderConfig.transitionDisplayer);

			contentText = itemView.findViewById(R.id.tv_nike);
			timeText = itemView.findViewById(R.id.tv_time);
			rawPicture = itemView.findViewById(R.id.aiv_raw_comment_picture);

			rawPicture.setOptionsByName(ImageStyle.RECT);
			rawPicture.getOptions()
					.setThumbnailMode(true)
					.setDecodeGifImage(true)
					.setDisplayer(ImageLoaderConfig.transitionDisplayer)
					.setLoadingImage(ImageLoaderConfig.placeholderColor)
					.setErrorImage(ImageLoaderConfig.placeholderColor);

		}
	}


	@Override
	protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = inflater.inflate(R.layout.item_circle_operation_log, parent, false);

		return new LogViewHolder(itemView);
	}

	@Override
	protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// The cast relies on createContentViewHolder returning only LogViewHolder.
		CircleOperationLogBean log = logs.get(position);
		LogViewHolder vh = (LogViewHolder) holder;

		if (log != null)
		{
			int kind = log.getKind();//获取当前类型
			// An empty head URL falls back to the local default avatar and skips loading.
			if (TextUtils.isEmpty(log.getHeadUrl()))
			{
				vh.avatar.displayResource(R.drawable.ic_avatar_comment_big);
			} else
			{
				vh.avatar.displayImage(MediaBean.parseMediaUrl(log.getHeadUrl()), true);
			}

			vh.timeText.setText(DateUtils.formatSmartDate(log.getCreateTimeUnix()));

			// This branch also resets the padding and hides the picture, because a recycled row
			// may still carry the picture layout from kind 4 or 5.
			if (!log.isSupportType())//此版本不支持显示
			{
				TextSpanUtils.showUpgradeTip(vh.contentText);
				vh.contentText.setText("wow~, 升级到最新版本才能查看此内容哦");
				vh.contentText.setPadding(0, 0, 0, 0);
				vh.rawPicture.setVisibility(View.GONE);
			} else
			{
				SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
				// The nickname is left uncolored so it takes the white text color, and only the
				// connector and the tail get the gray span.
				stringBuilder.append(log.getNickName());

				if (kind == 1)
				{
					// The span starts at length minus 3 because " 将 " is three characters, so only
					// the connector just appended is gray.
					stringBuilder.append(" 将 ")
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - 3, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					stringBuilder.append(log.getPNickName());
					stringBuilder.append(kickOutTip)
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - kickOutTip.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} else if (kind == 2)
				{
					stringBuilder.append(" 将 ")
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - 3, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					stringBuilder.append(log.getPNickName());
					stringBuilder.append(setManagerTip)
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - setManagerTip.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} else if (kind == 3)
				{
					// " 取消了 " is five characters, hence length minus 5.
					stringBuilder.append(" 取消了 ")
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - 5, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					stringBuilder.append(log.getPNickName());
					stringBuilder.append(cancelManagerTip)
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - cancelManagerTip.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} else if (kind == 4 || kind == 5)
				{
					stringBuilder.append(" 删除了 ")
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - 5, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					stringBuilder.append(log.getPNickName());
					stringBuilder.append(deleteTip)
							.setSpan(new ForegroundColorSpan(textColor), stringBuilder.length() - deleteTip.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				// A supported kind outside 1 to 5 shows only the nickname in white.
				vh.contentText.setTextColor(Color.WHITE);
				vh.contentText.setText(stringBuilder);

				if (kind == 4 || kind == 5)//显示图片
				{
					// The right padding keeps the sentence clear of the picture; the other branch
					// resets it to zero for recycled rows.
					vh.contentText.setPaddingFloat(0, 0, AppUtils.dpToPx(60), 0);
					vh.rawPicture.setVisibility(View.VISIBLE);

					// An empty image URL shows the default drawable and skips loading.
					if (TextUtils.isEmpty(log.getImg()))
					{
						vh.rawPicture.displayResource(R.drawable.ic_html_default);
					} else
					{
						vh.rawPicture.displayImage(MediaBean.parseMediaUrl(log.getImg()), true);
					}
				} else
				{
					vh.rawPicture.setVisibility(View.GONE);
					vh.contentText.setPadding(0, 0, 0, 0);
				}
			}
		}
	}

	@Override
	public int getContentCount()
	{
		return logs.size();
	}
}
