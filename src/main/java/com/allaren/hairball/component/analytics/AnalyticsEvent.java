/*
 * Defines the analytics events the app can report, each pairing the event name sent to the
 * statistics service with a readable label. EventReporter reads these constants and hands the
 * name, and the label when withLabel is set, to Tracker. The label is mutable, so a caller can set
 * it just before reporting an event whose label varies.
 */
package com.allaren.hairball.component.analytics;

public enum AnalyticsEvent {

    LOAD_CORRELATION("loadCorrelation", "榜单相关"),
    PULL_REFRESH("pullRefresh", "榜单下拉刷新"),
    PREVIEW_IMAGE_DETAIL("previewImageDetail", "详情页大图预览"),
    LIST_TOP_IMAGE_DETAIL("previewImageListTop", "榜单大图预览"),
    CLICK_LINK("clickLink", "查看网页类型页面"),
    AUDIO_START_PLAY("startPlayAudio", "音乐开始播放"),
    SEARCH_SUCCESS("searchSuccess", "搜索"),
    CLICK_USER_INFO("clickOtherCenterInfo", "查看他人名片"),
    CLICK_USER_COLLECT("clickOtherCenterCollect", "他的收藏夹的点击"),
    CLICK_USER_RELEASE("clickOtherCenterRelease", "他的发布的点击"),
    CLICK_USER_COMMENT("clickOtherCenterComment", "他的评论的点击"),
    CLICK_ME_COLLECT("clickMeCollect", "我的收藏夹的点击"),
    CLICK_ME_RELEASE("clickMeRelease", "我的发布的点击"),
    CLICK_ME_HISTORY("clickMeHistory", "我的历史的点击"),
    CLICK_ME_COMMENT("clickMeComment", "我的评论的点击"),
    //===========详情页===========//
    CLICK_DETAIL_LABEL("clickDetailLabel", "详情页标签点击"),
    CLICK_DETAIL_LINK("clickDetailLink", "详情页外链接点击"),
    CLICK_LOGIN("clickLogin", "点击登录"),
    CLICK_NOTICE_NEWS("clickNoticeNews", "点击通知新闻"),

    ENTER_OTHER_CENTER("enterOtherCenter", "他人中心"),
    ENTER_DETAIL("enterDetail", "榜单跳转到详情页"),

    SHARE_IMAGE("shareImage", "图片分享"),
    SHARE_POST_LIST("sharePostDetail", "文章分享(榜单)"),
    SHARE_POST_DETAIL("sharePost", "文章分享(详情)"),
    SHARE_BALL_TV("shareBallTv", "毛球TV分享"),

    DOWNLOAD_IMAGE("downloadImage", "下载图片"),
    COLLECT_IMAGE("collectImage", "收藏图片"),

    //=====================TV======================
    TV_PROGRESS_TOUCH("tvProgressTouch", "进度条的拖动次数"),
    /**
     * The only constant built with withLabel true, so it is the only one whose label EventReporter
     * sends; every other event goes out with an empty label.
     */
    TV_TAG_PLAY_COUNT("tvTagPlay", "频道选择", true),

    ;
    private final String eventName;
    /**
     * Not final because setLabel can change it; an enum constant is a single shared instance, so a
     * new label applies to every later report of that constant.
     */
    private String label;
    private final boolean withLabel;

    /**
     * Two-argument form used by all constants but one; withLabel defaults to false, so the label
     * stays local and is not reported.
     */
    AnalyticsEvent(String eventName, String label) {
        this.eventName = eventName;
        this.label = label;
        this.withLabel = false;
    }

    AnalyticsEvent(String eventName, String label, boolean withLabel) {
        this.eventName = eventName;
        this.label = label;
        this.withLabel = withLabel;
    }

    public String getEventName() {
        return eventName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isWithLabel() {
        return withLabel;
    }
}
