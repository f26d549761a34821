/*
 * Holds the TV screen's category data as an Observable model: each CategoryTag owns dated
 * TimeLines, and each TimeLine owns VideoInfo items. transformTimeRangeList turns a server
 * time-range response into that tree. The first call, while tagList is still null, builds the tags
 * and a fresh watch log, then merges the cached log asynchronously; later calls only add one
 * date's videos. Two four-slot string arrays, the current and the previous play index (tag id,
 * date key, video index, duration), drive lookups such as getCurPlayVideoInfo. Observers receive
 * one of the int codes at the bottom and use it to decide how to refresh.
 */
package com.allaren.hairball.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allaren.base.cache.DiskCache;
import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.App;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.hairball.model.response.HairBallTvTagResponse;
import com.allaren.hairball.model.entity.tv.VideoEntity;
import com.allaren.hairball.model.response.HairBallTvTimeRangeVideoResponse;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * 发茶tv类别数据格式
 */
public class HairBallTvModel extends Observable {

    /**
     * Null until the first transformTimeRangeList call (or setTagList) creates it; findTagCategory
     * and getPlayingCategory call size() on it, so one of those must run first.
     */
    private ArrayList<CategoryTag> tagList;

    /**
     * Maps a tag id to the date keys already watched. It is created only when the first response
     * carries categories, so it can stay null; addWatchTimeLine catches the exception that a null
     * log causes.
     */
    private HairBallTvWatchLog dog;//看过的视频

    /**
     * One playable video inside a TimeLine, built from a VideoEntity by addTimeLineVideo.
     */
    public static class VideoInfo {
        private String coverUrl;//封面

        private boolean like; //是否被当前用户喜欢
        private int id; //视频id
        private String sid;
        private String linkUrl; //链接url
        private String shareUrl;//分享url
        private String playUrl;//播放url
        private String name;    //视频名称
        private int lastPlayTime; //上次播放进度
        /**
         * Parsed lazily from coverUrl by getVideoMediaBean and kept after that.
         */
        private MediaBean videoMediaBean;

        /**
         * The url argument is stored as linkUrl; playUrl, shareUrl, id and sid stay unset until
         * their setters run.
         */
        public VideoInfo(String name, String url, String coverUrl) {
            this.name = name;
            this.coverUrl = coverUrl;
            this.linkUrl = url;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getId() {
            return id;
        }

        public int getLastPlayTime() {
            return lastPlayTime;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getName() {
            return name;
        }

        public String getPlayUrl() {
            return playUrl;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getSid() {
            return sid;
        }

        public MediaBean getVideoMediaBean() {
            // Parses at most once and only when a cover exists; with an empty coverUrl it returns
            // null, or whatever setVideoMediaBean stored.
            if (videoMediaBean == null &&
                    !TextUtils.isEmpty(coverUrl)) {
                videoMediaBean = MediaBean.parseMediaUrl(coverUrl);
            }
            return videoMediaBean;
        }

        public boolean isLike() {
            return like;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLastPlayTime(int playTime) {
            this.lastPlayTime = playTime;
        }

        public void setLike(boolean like) {
            this.like = like;
        }

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlayUrl(String playUrl) {
            this.playUrl = playUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public void setVideoMediaBean(MediaBean videoMediaBean) {
            this.videoMediaBean = videoMediaBean;
        }
    }

    /**
     * One date of videos within a category. Identity in equals and hashCode is the date string
     * timeStr alone, so TimeLines for the same date compare equal even when they belong to
     * different categories.
     */
    public static class TimeLine implements Comparable<TimeLine> {
        private MediaBean mediaBean;//封面，记录一次日期的第一个视频的第一帧
        private String firstImgUrl;//默认第一个视频的封面
        private String firstTitle;//第一个视频的名称

        /**
         * Used only for ordering in compareTo.
         */
        private long timeLong;//时间戳
        private HairBallTvTimeEntity timeEntity;
        private String timeStr;//时间字符串，一般为6位，如 161105
        private ArrayList<VideoInfo> videoList;
        private int lastPlayIndex;//最后播放视频index
        private int lastPlayDuration;//最后观看进度
        private int watchState;//预加载状态

        /**
         * Used by findTimeLine; a null timeStr simply gives false.
         */
        private boolean isEquals(@NonNull String date) {
            return date.equals(this.timeStr);
        }

        @Override
        public int compareTo(@NonNull TimeLine another) {//从大到小
            // A larger timeLong sorts first; equal stamps give 1.
            return timeLong > another.timeLong ? -1 : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TimeLine) {
                TimeLine t = (TimeLine) o;
                return this.timeStr.equals(t.timeStr);
            }
            return false;
        }

        public String getFirstImgUrl() {
            return firstImgUrl;
        }

        public String getFirstTitle() {
            return firstTitle;
        }

        public int getLastPlayDuration() {
            return lastPlayDuration;
        }

        public int getLastPlayIndex() {
            return lastPlayIndex;
        }

        public MediaBean getMediaBean() {
            // firstImgUrl is the first video's thumbnail as set by addTimeLineVideo; it is parsed
            // once and cached.
            if (mediaBean == null && !TextUtils.isEmpty(firstImgUrl)) {
                mediaBean = MediaBean.parseMediaUrl(firstImgUrl);
            }
            return mediaBean;
        }

        public HairBallTvTimeEntity getTimeEntity() {
            // Parsed from the date string through DateUtils on first access, then cached.
            if (timeEntity == null && !TextUtils.isEmpty(timeStr)) {
                timeEntity = DateUtils.parseTvTimeEntity(timeStr);
            }
            return timeEntity;
        }

        public long getTimeLong() {
            return timeLong;
        }

        public String getTimeStr() {
            return timeStr;
        }

        public ArrayList<VideoInfo> getVideoList() {
            return videoList;
        }

        public int getWatchState() {
            return watchState;
        }

        @Override
        public int hashCode() {
            // Matches equals, which also uses only timeStr.
            return timeStr.hashCode();
        }

        public void setFirstImgUrl(String firstImgUrl) {
            this.firstImgUrl = firstImgUrl;
        }

        public void setFirstTitle(String firstTitle) {
            this.firstTitle = firstTitle;
        }

        public void setLastPlayDuration(int lastPlayDuration) {
            this.lastPlayDuration = lastPlayDuration;
        }

        public void setLastPlayIndex(int lastPlayIndex) {
            this.lastPlayIndex = lastPlayIndex;
        }

        public void setTimeLong(long timeLong) {
            this.timeLong = timeLong;
        }

        public void setTimeStr(String timeStr) {
            this.timeStr = timeStr;
        }

        public void setVideoList(ArrayList<VideoInfo> videoList) {
            this.videoList = videoList;
        }

        public void setWatchState(int watchState) {
            this.watchState = watchState;
        }
    }


    /**
     * One server category (tab) with its dated TimeLines and its last-played position. Equality is
     * by tagId only.
     */
    public static class CategoryTag {
        private int tagId;
        private String tagImgUrl;
        private MediaBean tagMediaBean;//标签封面，记录一次日期的第一个视频的第一帧

        /**
         * 用于避免重复预加载
         */
        private String lastRequestMaxTime;//最后一次数据更新的时间，如果在预加载 或者 下载刷新时获取的数据为空，则不刷新数据
        /**
         * Together with lastRequestMaxTime, this bounds the date keys already loaded:
         * addTimeLineResponse adds only scroll-up dates above the max and scroll-down dates below
         * the min.
         */
        private String lastRequestMinTime;//最后一次数据更新之前的时间，如果在预加载 或者 下载刷新时获取的数据为空，则不刷新数据

        private String tagName;
        private ArrayList<TimeLine> timeLines = new ArrayList<>();
        /**
         * Starts as all zeros, so getLastPlayVideoKeyDate returns an empty string until
         * setLastPlayVideoInfo stores a positive date.
         */
        private int[] lastPlayVideoInfo = new int[3];//播放信息，如index0为日期，index1为哪个视频，index2为观看进度

        /**
         * Appends at the end without checking for a duplicate date.
         */
        public void addTimeLine(@NonNull TimeLine timeLine) {
            if (timeLines == null) {
                timeLines = new ArrayList<>();
            }
            timeLines.add(timeLine);
        }

        /**
         *
         * @param res 相同的日期的视频数据集
         * @return 是否有可用的视频数据
         */
        private boolean addTimeLineVideo(@NonNull HairBallTvTimeRangeVideoResponse res) {
            // Returns true whenever the response has videos and a non-empty date, even when the
            // stored day already had videos and nothing was copied. A day is filled only when it
            // is new or its list is null or empty, so refetching a filled day keeps the old
            // videos.
            boolean addSuccess = false;
            ArrayList<VideoEntity> entities = res.getTvContents();
            if (entities != null && entities.size() != 0) {
                String date = res.getTime();//节目日期 只在有数据的时候才用
                if (!TextUtils.isEmpty(date)) {
                    TimeLine timeLine = findTimeLine(date);
                    if (timeLine == null || //说明数据不匹配
                            timeLine.videoList == null || timeLine.videoList.isEmpty()) {//说明以前存的这一天没数据，需要存进去
                        ArrayList<VideoInfo> infos = new ArrayList<>();
                        if (timeLine == null) {
                            timeLine = new TimeLine();
                            timeLine.setVideoList(infos);
                            addTimeLine(timeLine);
                        } else {
                            // Only the list is swapped; the existing TimeLine keeps its place and
                            // its play progress.
                            timeLine.videoList = infos;
                        }
                        for (int i = 0; i < entities.size(); i++) {
                            VideoEntity entity = entities.get(i);
                            // For a new TimeLine this is where its date is set, so findTimeLine
                            // can locate it afterwards.
                            if (i == 0) {//第一个视频，用于生成dogear
                                timeLine.setTimeStr(date);
                                timeLine.setFirstTitle(entity.getTitle());
                                timeLine.setFirstImgUrl(entity.getThumbnailUrl());
                            }
                            // linkUrl is set by the constructor and set again with the same value;
                            // playUrl is not filled here.
                            VideoInfo info = new VideoInfo(entity.getTitle(), entity.getLinkUrl(), entity.getThumbnailUrl());
                            info.setLike(entity.isLike());
                            info.setShareUrl(entity.getShareUrl());
                            info.setLinkUrl(entity.getLinkUrl());
                            info.setId(entity.getId());
                            info.setSid(entity.getSid());
                            infos.add(info);
                        }
                    }

                    addSuccess = true;
                }
            }

            return addSuccess;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof CategoryTag) {
                return tagId == ((CategoryTag) o).tagId;
            }
            return false;
        }

        /**
         * Linear search that returns the first TimeLine with that date, or null when the list is
         * null or empty.
         */
        public TimeLine findTimeLine(@NonNull String date) {
            if (timeLines == null || timeLines.size() == 0) {
                return null;
            }
            for (TimeLine l : timeLines) {
                if (l.isEquals(date)) {
                    return l;
                }
            }

            return null;
        }

        /**
         *
         * @return lastPlayVideoInfo[2]
         */
        public int getLastPlayTimeDuration() {
            // Key 0 takes the tag-wide branch and returns slot 2 of lastPlayVideoInfo.
            return getLastPlayTimeDuration(0);
        }

        /**
         * A positive key searches the TimeLines and returns 0 when none matches, e.g. 161105
         * becomes "161105" and is compared with each timeStr.
         */
        public int getLastPlayTimeDuration(int timeDateKey) {
            int duration = 0;
            String date = timeDateKey + "";
            if (timeDateKey > 0) {//分类下查找
                for (int i = 0; i < timeLines.size(); i++) {
                    TimeLine timeLine = timeLines.get(i);
                    if (date.equals(timeLine.timeStr)) {
                        duration = timeLine.getLastPlayDuration();
                        break;
                    }
                }
            } else {//默认获取lastPlayVideoInfo中的观看进度
                duration = lastPlayVideoInfo[2];
            }

            return duration;
        }


        /**
         *
         * @return lastPlayVideoInfo，日期未设置时取第一个时间线的日期
         */
        public int[] getLastPlayVideoInfo() {
            // Fills the date slot from the first TimeLine only when that slot holds -1. A
            // non-numeric timeStr leaves -1 there because the exception is ignored. The returned
            // array is the live field, so callers that write to it change this tag's state.
            if (lastPlayVideoInfo[0] == -1 && timeLines.size() > 0) {
                try {
                    lastPlayVideoInfo[0] = Integer.parseInt(timeLines.get(0).getTimeStr());
                } catch (Exception e) { }
            }
            return lastPlayVideoInfo;
        }

        public String getLastPlayVideoKeyDate() {
            // Zero or negative means no date: 0 gives "", while 161105 gives "161105".
            return lastPlayVideoInfo[0] <= 0 ? "" : lastPlayVideoInfo[0] + "";
        }

        public String getLastRequestMaxTime() {
            return lastRequestMaxTime;
        }

        public String getLastRequestMinTime() {
            return lastRequestMinTime;
        }

        public int getTagId() {
            return tagId;
        }

        public String getTagImgUrl() {
            return tagImgUrl;
        }

        @Nullable
        public MediaBean getTagMediaBean() {
            // Parses tagImgUrl once, with no empty check, unlike the other lazy getters.
            if (tagMediaBean == null) {
                tagMediaBean = MediaBean.parseMediaUrl(tagImgUrl);
            }
            return tagMediaBean;
        }

        public String getTagName() {
            return tagName;
        }

        public ArrayList<TimeLine> getTimeLines() {
            if (timeLines == null) {
                timeLines = new ArrayList<>();
            }
            return timeLines;
        }

        /**
         * Stores the progress in slot 2 and copies it, with the video index from slot 1, into each
         * TimeLine whose timeStr matches the key date, so the watch history and the tag agree.
         * Call setLastPlayVideoInfo first; otherwise the date and index still belong to the
         * earlier video.
         */
        public void setLastPlayTimeDuration(int lastPlayTime) {
            lastPlayVideoInfo[2] = lastPlayTime;

            String date = getLastPlayVideoKeyDate();
            if (!TextUtils.isEmpty(date)) {
                for (int i = 0; i < timeLines.size(); i++) {
                    TimeLine timeLine = timeLines.get(i);
                    if (date.equals(timeLine.timeStr)) {
                        timeLine.setLastPlayDuration(lastPlayTime);
                        timeLine.setLastPlayIndex(lastPlayVideoInfo[1]);//保持timeline中lastIndex 与 info中匹配 才能在观看记录中正常跳转
                    }
                }
            }
        }

        /**
         * Sets the date and the index but leaves the stored progress untouched.
         */
        public void setLastPlayVideoInfo(int keyDate, int videoIndex) {
            lastPlayVideoInfo[0] = keyDate;
            lastPlayVideoInfo[1] = videoIndex;
        }

        public void setLastRequestMaxTime(String lastRequestMaxTime) {
            this.lastRequestMaxTime = lastRequestMaxTime;
        }

        public void setLastRequestMinTime(String lastRequestMinTime) {
            this.lastRequestMinTime = lastRequestMinTime;
        }

        public void setTagId(int tagId) {
            this.tagId = tagId;
        }

        public void setTagImgUrl(String tagImgUrl) {
            this.tagImgUrl = tagImgUrl;
        }

        public void setTagMediaBean(MediaBean tagMediaBean) {
            this.tagMediaBean = tagMediaBean;
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public void setTimeLines(ArrayList<TimeLine> timeLines) {
            this.timeLines = timeLines;
        }
    }

    //数据转换
    public static HairBallTvModel transformTimeRangeList(@NonNull HairBallTvTimeRangeVideoResponse res,
                                                         @NonNull HairBallTvModel dest,
                                                         boolean isScrollPreLoad,
                                                         int tabHurryId) {

        // Mutates and returns dest. The setup block runs only while dest has no tag list. After
        // that the response is treated as one date's data: the datekey bean, if present, records
        // the date as watched or signals ERR_SECOND. The video contents are filtered to
        // tabHurryId, merged into the matching tag and announced with a code chosen by
        // isScrollPreLoad and by whether a category list came with them.
        String playTabId;//从哪个tab请求的数据，-1为观看记录
        if (dest.getTagList() == null) {
            ArrayList<CategoryTag> categoryTags = new ArrayList<>();
            // The empty list is assigned before the category check, so a response without
            // categories still marks the model as set up, and later calls skip this block.
            dest.tagList = categoryTags;
            HairBallTvTimeRangeVideoResponse.Category serverCate = res.getCategory();
            if (serverCate == null) {
                return dest;
            }
            ArrayList<HairBallTvTagResponse> categorys = serverCate.getList();
            if (categorys != null && categorys.size() > 0) {
                // A fresh log replaces any earlier one; older entries come back only through the
                // cache merge below.
                dest.dog = new HairBallTvWatchLog();
                HashMap<Integer, ArrayList<String>> timeLineWatchedMap = dest.dog.getWatched();
                for (int i = 0; i < categorys.size(); i++) {
                    HairBallTvTagResponse timeRangetag = categorys.get(i);
                    //服务器端的category转换成客户端的category
                    CategoryTag tag = new CategoryTag();
                    tag.setTagId(timeRangetag.getId());
                    tag.setTagImgUrl(timeRangetag.getImgUrl());
                    tag.setTagName(timeRangetag.getName());
                    // Both bounds start at the response time, so the first page given to
                    // addTimeLineResponse adds dates strictly newer or strictly older than it.
                    tag.setLastRequestMaxTime(res.getTime());
                    tag.setLastRequestMinTime(res.getTime());

                    categoryTags.add(tag);

                    // The first category becomes the previous-play target, with an empty date and
                    // video 0.
                    if (i == 0) {
                        dest.setPrePlayIndex(timeRangetag.getId(), "", 0);
                    }

                    // Gives each tag id a list, so the datekey handling and addWatchTimeLine have
                    // somewhere to append.
                    if (!timeLineWatchedMap.containsKey(timeRangetag.getId())) {
                        timeLineWatchedMap.put(timeRangetag.getId(), new ArrayList<String>());
                    }
                }

                //埋点
                AnalyticsEvent evt = AnalyticsEvent.TV_TAG_PLAY_COUNT;
                // The analytics label is the first category's name.
                evt.setLabel(categorys.get(0).getName());
                EventReporter.report(App.appContext, evt);
            }

            //读取缓存中上次看过的视频，合并到当前记录
            DiskCache.getInstance().getObjectAsync("ball_tv", HairBallTvWatchLog.class,
                    new DiskCache.ResultCallback<HairBallTvWatchLog>() {
                        @Override
                        public void onDataResult(@Nullable HairBallTvWatchLog data) {
                            // Nothing happens when no cache exists or when dest has no log because
                            // no categories came.
                            if (data != null && dest.getDog() != null) {
                                HairBallTvWatchLog newWatchLog = dest.getDog();
                                // The start time is whichever one compareTo ranks greater; the
                                // cached value replaces the fresh one only when it is greater.
                                if (newWatchLog.getStartTime().compareTo(data.getStartTime()) < 0) {//本地的日志比较新
                                    newWatchLog.setStartTime(data.getStartTime());
                                }

                                HashMap<Integer, ArrayList<String>> newWatched = newWatchLog.getWatched();
                                HashMap<Integer, ArrayList<String>> oldWatched = data.getWatched();
                                // Only tag ids in the fresh log are merged, so cached dates for
                                // tags the server no longer lists are dropped. Each cached date is
                                // appended only if absent, e.g. fresh [a] plus cached [a, b] gives
                                // [a, b].
                                for (int id : newWatched.keySet()) {
                                    ArrayList<String> oldTimeLineList = oldWatched.get(id);
                                    if (oldTimeLineList != null && oldTimeLineList.size() > 0) {//老版本数据对应的tag有值
                                        ArrayList<String> newTimeLineList = newWatched.get(id);
                                        //合并
                                        for (int i = 0; i < oldTimeLineList.size(); i++) {
                                            String timeLine = oldTimeLineList.get(i);
                                            if (!newTimeLineList.contains(timeLine)) {
                                                newTimeLineList.add(timeLine);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
        }

        //下面主要是转换每日数据
        HairBallTVTimeLineBean datekeyBean = res.getDatekeyBean();
        if (datekeyBean != null) {
            if (datekeyBean.getCategoryId() <= 0) {//没有新数据，不刷新
                // No data for this date: the current index becomes the tab (or "-1" for history)
                // with date "-1" and video 0, e.g. tabHurryId 3 gives "3" and 0 gives "-1".
                // Observers get ERR_SECOND and the video contents are not processed.
                playTabId = tabHurryId > 0 ? tabHurryId + "" : "-1";
                dest.setCurPlayIndex(playTabId, "-1", 0);
                dest.setChanged();
                dest.notifyObservers(ERR_SECOND);

                return dest;
            }

            CategoryTag tag = dest.findTagCategory(datekeyBean.getCategoryId());
            // Only a tag with no TimeLines yet has its request bounds moved to this date key, so
            // paging starts from it.
            if (tag != null &&
                    tag.timeLines != null &&
                    tag.timeLines.size() == 0) {
                //没有数据，更新一下最大 最小的key date
                tag.setLastRequestMaxTime(datekeyBean.getDatekey());
                tag.setLastRequestMinTime(datekeyBean.getDatekey());
            }

            //更新datekey的watchedmap timeline
            int tagId = datekeyBean.getCategoryId();
            // Records the requested date as watched under its category, once, when the log and the
            // list both exist.
            ArrayList<String> timelineList = dest.dog == null ? null : dest.dog.getWatched().get(tagId);
            if (timelineList != null) {
                if (!timelineList.contains(datekeyBean.getDatekey())) {
                    timelineList.add(datekeyBean.getDatekey());
                }
            }
        }

        ArrayList<VideoEntity> tvVideoList = res.getTvContents();
        if (tvVideoList != null) {

            if (tvVideoList.size() > 0) {

                // A non-negative tabHurryId keeps only that category's videos; removal runs from
                // the end so the indexes not yet visited stay valid. A negative id (history) keeps
                // all.
                if (tabHurryId >= 0) {//需要进行数据过滤
                    for (int i = tvVideoList.size() - 1; i >= 0; i--) {
                        VideoEntity videoEntity = tvVideoList.get(i);
                        if (videoEntity.getCategoryId() != tabHurryId) {
                            tvVideoList.remove(i);
                        }
                    }
                    if (tvVideoList.size() == 0) {//无数据 提示用户
                        ToastUtils.showToast("视频空空如也");

                        // Nothing of this tab remains, so a positive getDateKey drops that date
                        // from the tag, e.g. key 161105 removes the TimeLine whose timeStr is
                        // "161105".
                        int errTimeKey = res.getDateKey();
                        if (errTimeKey > 0) {
                            CategoryTag categoryTag = dest.findTagCategory(tabHurryId);
                            if (categoryTag != null) {
                                ArrayList<TimeLine> cateTimeLines = categoryTag.getTimeLines();
                                if (cateTimeLines != null &&
                                        cateTimeLines.size() > 0) {
                                    for (int j = 0; j < cateTimeLines.size(); j++) {
                                        TimeLine timeLine = cateTimeLines.get(j);
                                        String timeDate = timeLine.getTimeStr();
                                        if (timeDate.equals(errTimeKey + "")) {
                                            cateTimeLines.remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        //恢复播放键
                        System.arraycopy(dest.getCurrentPlayIndex(), 0, dest.getPrePlayIndex(), 0, 4);

                        // The current index has just been copied over all four previous slots, so
                        // the pending previous-play target falls back to what is playing.
                        // notifyForceRefresh then sends FORCE_REFRESH.
                        dest.setChanged();
                        dest.notifyForceRefresh();

                        return dest;
                    }
                }

                // The category comes from the first remaining video, and addTimeLineVideo files
                // the videos under res.getTime().
                CategoryTag categoryTag = dest.findTagCategory(tvVideoList.get(0).getCategoryId());
                if (categoryTag != null && categoryTag.addTimeLineVideo(res)) {
                    // On success the previous-play target points at the new date, video 0.
                    dest.setPrePlayIndex(categoryTag.getTagId(), res.getTime(), 0);

                    // A scroll preload sends PRE_LOAD. A response that carried a category list
                    // sends FORCE_REFRESH_NO_AUTO. Otherwise notifyForceRefresh sends
                    // FORCE_REFRESH and also logs the current date as watched.
                    if (isScrollPreLoad) {
                        //预加载点日控制数据更新
                        dest.setChanged();
                        dest.notifyObservers(PRE_LOAD);
                    } else {
                        if (res.getCategory() != null &&
                                res.getCategory().getList() != null) {
                            dest.setChanged();
                            //从点日插入点进来的情景
                            dest.notifyObservers(FORCE_REFRESH_NO_AUTO);
                        } else {
                            //自动连续播放
                            dest.notifyForceRefresh();
                        }
                    }
                }
            } else {//插入点日的数据为空，需要进行恢复
                // An empty list resets both play indexes, unless the request came from the history
                // view (-1), and then sends NO_NEW_DATA.
                if (tabHurryId != -1) {
                    dest.clearPrePlayIndex();
                    dest.setCurPlayIndex("-1", "-1", 0);
                    dest.setChanged();
                    dest.notifyObservers(NO_NEW_DATA);
                }
            }

        }

        return dest;
    }

    //强制刷新
    public void notifyForceRefresh() {
        // Observable notifies synchronously, so observers run before the current tag and date are
        // logged as watched; any change they make to the current index decides which date gets
        // logged.
        this.setChanged();
        this.notifyObservers(FORCE_REFRESH);
        addWatchTimeLine();
    }

    public void notifyPlayInfoChange(int tagId) {
        //恢复播放数据信息与当前同步
        CategoryTag tag = findTagCategory(tagId);
        if (tag != null) {
            // Copies the tag's stored date, index and progress into the previous-play index, e.g.
            // {161105, 2, 30} for tag 7 gives ["7", "161105", "2", "30"].
            int[] lastInfos = tag.getLastPlayVideoInfo();
            this.setPrePlayIndex(tagId, lastInfos[0] + "", lastInfos[1], lastInfos[2]);
            this.setChanged();
            this.notifyObservers(PLAY_POSITION_CHANGE);
        }
    }

    public void notifyPlayNextTimeLine(int tagId, String lastTimeLine) {
        //当前tag下切换 更改播放timeline
        CategoryTag tag = findTagCategory(tagId);
        if (tag != null) {
            // lastTimeLine must be numeric, or parseInt throws NumberFormatException. The tag
            // restarts at video 0 of that date.
            tag.setLastPlayVideoInfo(Integer.parseInt(lastTimeLine), 0);
            this.setPrePlayIndex(tagId, lastTimeLine, 0);
            this.setChanged();
            this.notifyObservers(FORCE_REFRESH);
        }
    }

    //当前 正在播放
    private String[] mCurPlayIndex = new String[4];//0 : tag id 1 ： 日期 2 ： 哪个视频 3：观看时长

    //上个播放
    private String[] mPrePlayIndex = new String[4];

    /**
     * Expects the page newest first. Scrolling up walks from the end and inserts each newer date
     * at index 0. With max "161105" and page [161107, 161106, 161104], 161104 is skipped, then
     * 161106 and 161107 are inserted, and the max becomes "161107". Scrolling down appends dates
     * older than the min. A bound moves only when the page's first item (up) or last item (down)
     * was itself added.
     */
    public void addTimeLineResponse(@NonNull ListResponse<HairBallTVTimeLineBean> response, @NonNull CategoryTag tag, boolean isScrollUp) {
        List<HairBallTVTimeLineBean> timeLineBeanList = response.getList();
        if (timeLineBeanList != null && !timeLineBeanList.isEmpty()) {
            String maxLine, minLine;
            HairBallTVTimeLineBean timeLineBean;
            if (isScrollUp) {
                maxLine = tag.getLastRequestMaxTime();
                for (int i = timeLineBeanList.size() - 1; i >= 0; i--) {
                    timeLineBean = timeLineBeanList.get(i);
                    // String comparison; for digit keys of equal length, such as "161106" and
                    // "161105", it orders them like numbers.
                    if (timeLineBean.getDatekey().compareTo(maxLine) > 0) {//日期大的添加在最前面
                        TimeLine t = timeLineBean.transitionClientTimeLine();
                        tag.getTimeLines().add(0, t);
                        if (i == 0) {
                            tag.setLastRequestMaxTime(t.getTimeStr());
                        }
                    }
                }
            } else {
                minLine = tag.getLastRequestMinTime();
                for (int i = 0; i < timeLineBeanList.size(); i++) {
                    timeLineBean = timeLineBeanList.get(i);
                    if (timeLineBean.getDatekey().compareTo(minLine) < 0) {
                        TimeLine t = timeLineBean.transitionClientTimeLine();
                        tag.getTimeLines().add(t);
                        if (i == timeLineBeanList.size() - 1) {
                            tag.setLastRequestMinTime(t.getTimeStr());
                        }
                    }
                }
            }
        }
    }

    public void addWatchTimeLine() {
        try {
            // Logs the current date under the current tag. A non-numeric tag id or a null log
            // throws, the exception is ignored, and nothing is recorded.
            int tabId = Integer.parseInt(mCurPlayIndex[0]);
            ArrayList<String> tagTimeLineList = dog.getWatched().get(tabId);
            if (tagTimeLineList != null) {
                if (!tagTimeLineList.contains(mCurPlayIndex[1])) {
                    tagTimeLineList.add(mCurPlayIndex[1]);
                }
            }
        } catch (Exception ignore) { }
    }

    //清除上次播放记录
    public void clearPrePlayIndex() {
        // -1 in every slot. findTagCategory returns null for negative ids, so getPrePlayVideoList
        // yields null afterwards.
        mPrePlayIndex[0] = "-1";
        mPrePlayIndex[1] = "-1";
        mPrePlayIndex[2] = "-1";
        mPrePlayIndex[3] = "-1";
    }

    @Nullable
    public CategoryTag findTagCategory(int tagIndex) {
        // Negative ids return null at once; tagList must already be non-null here.
        if (tagIndex < 0 || tagList.size() == 0) {
            return null;
        }
        for (int i = 0; i < tagList.size(); i++) {
            CategoryTag t = tagList.get(i);
            if (tagIndex == t.getTagId()) {
                return t;
            }
        }

        return null;
    }

    /**
     * Unlike CategoryTag.findTimeLine, this also returns null for an empty or null date.
     */
    public TimeLine findTimeLineBean(int tagId, String date) {
        CategoryTag tag = findTagCategory(tagId);
        if (tag == null) {
            return null;
        }
        ArrayList<TimeLine> timeLines = tag.getTimeLines();
        if (timeLines == null || timeLines.isEmpty()) {
            return null;
        }
        if (!TextUtils.isEmpty(date)) {
            for (int i = 0; i < timeLines.size(); i++) {
                TimeLine timeLine = timeLines.get(i);
                if (date.equals(timeLine.getTimeStr())) {
                    return timeLine;
                }
            }
        }

        return null;
    }

    public MediaBean getCurPlayCoverMediaBean() {
        try {
            // An unparsable slot, a missing tag or date, or an out-of-range video index raises an
            // exception that is caught, giving null.
            CategoryTag tag = findTagCategory(Integer.parseInt(getCurrentPlayIndex()[0]));
            TimeLine line = tag.findTimeLine(getCurrentPlayIndex()[1]);
            VideoInfo videoInfo = line.getVideoList().get(Integer.parseInt(getCurrentPlayIndex()[2]));
            return videoInfo.getVideoMediaBean();
        } catch (Exception e) { }

        return null;
    }

    @Nullable
    public TimeLine getCurPlayKeyDateBean() {
        // Combines the parsed tag id (-1 when unknown) with the date slot ("" when null); either
        // one leads to null.
        return findTimeLineBean(getPlayingTagId(), getPlayingKeyDateStr());
    }

    @Nullable
    public VideoInfo getCurPlayVideoInfo() {
        TimeLine timeLine = getCurPlayKeyDateBean();
        if (timeLine != null) {
            ArrayList<VideoInfo> videos = timeLine.getVideoList();
            if (videos != null) {
                int index;
                try {
                    // A null or non-numeric slot 2, or an index at or past the list size, gives
                    // null.
                    index = Integer.parseInt(mCurPlayIndex[2]);
                    if (videos.size() <= index) {
                        return null;
                    }
                } catch (Exception ignore) {
                    return null;
                }
                return videos.get(index);
            }
        }

        return null;
    }

    //获取当前正在播放的视频
    public String[] getCurrentPlayIndex() {
        // Returns the live array, so writes through it, such as the arraycopy in
        // transformTimeRangeList, change the model.
        return mCurPlayIndex;
    }

    public HairBallTvWatchLog getDog() {
        return dog;
    }

    //当前正在播放列表中
    @Nullable
    public CategoryTag getPlayingCategory() {
        CategoryTag cTag = null;
        // tagList must be non-null. A null or non-numeric id is reported through Dispatcher.error
        // and null is returned.
        if (tagList.size() == 0) {
            return cTag;
        }
        String strTabId = getCurrentPlayIndex()[0];
        try {
            cTag = findTagCategory(Integer.parseInt(strTabId));
        } catch (NumberFormatException e) {
            Dispatcher.error(e);
        }

        return cTag;
    }

    public String getPlayingKeyDateStr() {
        String curKeyDate = getCurrentPlayIndex()[1];
        // A null date becomes "", which findTimeLineBean treats as no match.
        return curKeyDate == null ? "" : curKeyDate;
    }

    //获取当前正在播放的tag id 与getPlayingCategory 对应
    public int getPlayingTagId() {
        // Stays -1 when the slot is empty or unparsable, matching getPlayingCategory returning
        // null in those cases.
        int tagId = -1;

        String strTabId = getCurrentPlayIndex()[0];
        if (!TextUtils.isEmpty(strTabId)) {
            try {
                tagId = Integer.parseInt(strTabId);
            } catch (NumberFormatException e) {
                Dispatcher.error(e);
            }
        }

        return tagId;
    }

    //获取上次播放到哪个视频
    public String[] getPrePlayIndex() {
        return mPrePlayIndex;
    }

    @Nullable
    public ArrayList<VideoInfo> getPrePlayVideoList() {
        // Returns the previous-play date's videos only when that date has at least one video;
        // otherwise null.
        if (!(TextUtils.isEmpty(mPrePlayIndex[0]) || TextUtils.isEmpty(mPrePlayIndex[1]))) {
            CategoryTag tag = findTagCategory(Integer.parseInt(mPrePlayIndex[0]));
            if (tag != null) {
                TimeLine timeLine = tag.findTimeLine(mPrePlayIndex[1]);
                if (timeLine != null && timeLine.getVideoList() != null && timeLine.getVideoList().size() > 0) {
                    return timeLine.getVideoList();
                }
            }
        }
        return null;
    }

    public ArrayList<CategoryTag> getTagList() {
        return tagList;
    }

    public void setCurPlayIndex(String curPlayTab, String curPlayKeyDate, int curPlayNum) {
        // Nothing changes unless all three arguments are valid; slot 3 is never written here. Both
        // strings go through Integer.parseInt. A tab of "-1" matches no tag. A date of "-1" stores
        // -1 in the tag's info, which getLastPlayVideoInfo later replaces with the first
        // TimeLine's date.
        if (!TextUtils.isEmpty(curPlayTab)
                && !TextUtils.isEmpty(curPlayKeyDate)
                && curPlayNum >= 0) {
            this.mCurPlayIndex[0] = curPlayTab;
            this.mCurPlayIndex[1] = curPlayKeyDate;
            this.mCurPlayIndex[2] = curPlayNum + "";

            CategoryTag tag = findTagCategory(Integer.parseInt(curPlayTab));
            if (tag != null) {
                tag.setLastPlayVideoInfo(Integer.parseInt(curPlayKeyDate), curPlayNum);
            }
        }
    }

    public void setDog(HairBallTvWatchLog dog) {
        this.dog = dog;
    }

    public void setPrePlayIndex(int tabId, String keyDate, int lastPlayIndex, int lastPlayDuration) {
        // A negative tab or index leaves the array unchanged; keyDate is stored as given, even
        // when empty.
        if (tabId >= 0 && lastPlayIndex >= 0) {
            mPrePlayIndex[0] = tabId + "";
            mPrePlayIndex[1] = keyDate;
            mPrePlayIndex[2] = lastPlayIndex + "";
            mPrePlayIndex[3] = lastPlayDuration + "";
        }
    }

    public void setPrePlayIndex(int tabId, String keyDate, int lastPlayIndex) {
        // Same as the four-argument form with duration 0.
        setPrePlayIndex(tabId, keyDate, lastPlayIndex, 0);
    }

    public void setTagList(ArrayList<CategoryTag> tagList) {
        this.tagList = tagList;
    }

    //数据变化通知类型
    public static final int FORCE_REFRESH = 1;//强制刷新
    /**
     * Sent only after a scroll preload adds a date.
     */
    public static final int PRE_LOAD = 2;//预加载
    /**
     * Sent by notifyPlayInfoChange after the previous-play index is restored from a tag.
     */
    public static final int PLAY_POSITION_CHANGE = 3;
    public static final int NO_NEW_DATA = 4;//插入点日无数据返回
    /**
     * Sent when the datekey bean has no category id, after the current index is pointed at date
     * "-1".
     */
    public static final int ERR_SECOND = 5;
    public static final int FORCE_REFRESH_NO_AUTO = 6;//从点日点进有数据的插入点
}
