/*
 * Static helpers that send server requests through the service from ApiManager.getInstance() and
 * pass the results to callers. A typical method starts one service request, maps the wrapped
 * Response to the receiver's payload type with ResponseTransformer, runs optional doOnNext steps,
 * composes MinDelayTransformer steps, and subscribes the caller's ErrorHandlingSubscriber. It
 * returns the RxJava Subscription so the caller can unsubscribe. The doOnNext steps come before
 * the composed transformers, and many of them write into the shared DiskCache singleton under keys
 * that screen classes such as CircleListTopFragment or SystemNoticeActivity build. UserSession
 * supplies the login state, user id and device id, and three void mark-read helpers send their own
 * requests with no receiver and no returned Subscription.
 */
package com.allaren.hairball.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.cache.DiskCache;
import com.allaren.hairball.App;
import com.allaren.hairball.business.circle.ui.CircleListTopFragment;
import com.allaren.hairball.business.circle.ui.CircleMemberActivity;
import com.allaren.hairball.business.circle.ui.InviteUserListActivity;
import com.allaren.hairball.business.circle.ui.UserAwardOneDayDetailActivity;
import com.allaren.hairball.business.main.ui.CircleTabFragment;
import com.allaren.hairball.business.main.ui.MineFragment;
import com.allaren.hairball.business.msg.fragment.CircleInteractionFragment;
import com.allaren.hairball.business.msg.fragment.CircleNoticeFragment;
import com.allaren.hairball.business.msg.fragment.CommentNoticeFragment;
import com.allaren.hairball.business.msg.ui.NoticeCorrelationActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.business.setting.ui.FeedbackListActivity;
import com.allaren.hairball.business.tag.ui.SelectTagActivity;
import com.allaren.hairball.business.user.ui.UserFavoriteFragment;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.ContentBehaviorEntity;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.entity.DiscussGetEntity;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.FavoriteContentBean;
import com.allaren.hairball.model.entity.FeedbackBean;
import com.allaren.hairball.model.entity.IsRegisterResponseEntity;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MineCenterDiscussEntity;
import com.allaren.hairball.model.entity.NoticeItemBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.entity.circle.CircleBannerBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.entity.circle.CircleCreateCompetenceBean;
import com.allaren.hairball.model.entity.circle.CircleMemberBean;
import com.allaren.hairball.model.entity.circle.CircleOperationLogBean;
import com.allaren.hairball.model.entity.circle.CircleUpdateBean;
import com.allaren.hairball.model.entity.tv.HairBallTVTimeLineBean;
import com.allaren.hairball.model.request.CirclePostEntity;
import com.allaren.hairball.model.request.FavoriteCollectionRequest;
import com.allaren.hairball.model.request.FeedBackSubmitBean;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.model.request.RequestAddCommentBean;
import com.allaren.hairball.model.request.UserInformationRequestBean;
import com.allaren.hairball.model.response.AwardAllCircleOneDayResponse;
import com.allaren.hairball.model.response.AwardAllCircleResponse;
import com.allaren.hairball.model.response.AwardHistoryResponse;
import com.allaren.hairball.model.response.AwardTodayDetailResponse;
import com.allaren.hairball.model.response.CircleDetailListResponse;
import com.allaren.hairball.model.response.CircleInviteResponse;
import com.allaren.hairball.model.response.DiscoverDetailsResponse;
import com.allaren.hairball.model.response.DiscoverKeyWordResponse;
import com.allaren.hairball.model.response.FavoriteSuccessResponse;
import com.allaren.hairball.model.response.HairBallTvTimeRangeVideoResponse;
import com.allaren.hairball.model.response.InviteUserListResponse;
import com.allaren.hairball.model.response.LaunchPicResponse;
import com.allaren.hairball.model.response.ListResponse;
import com.allaren.hairball.model.response.ListTopRecommentResponse;
import com.allaren.hairball.model.response.ListTopResponse;
import com.allaren.hairball.model.response.MainIconConfigResponse;
import com.allaren.hairball.model.response.MessageNoticeListResponse;
import com.allaren.hairball.model.response.MsgCircleInteractionResponse;
import com.allaren.hairball.model.response.MsgNoticeCircleNoticeResponse;
import com.allaren.hairball.model.response.NoticeCorrelationResponse;
import com.allaren.hairball.model.response.ParseLinkResponse;
import com.allaren.hairball.model.response.RegisterResponseBean;
import com.allaren.hairball.model.response.ReplyVerdictResponse;
import com.allaren.hairball.model.response.UserAwardHistoryResponse;
import com.allaren.hairball.network.api.ApiManager;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.network.model.Response;
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.hairball.utils.MinDelayTransformer;

import java.util.List;

import rx.Observable;
import rx.Subscription;

/**
 * Every call builds its request through ApiManager's service and adds ResponseTransformer and
 * MinDelayTransformer.getTransformer(). Some also write their result to DiskCache, most only for page 1.
 */
public class HairballApi {

    /**
     * 获取活跃圈子列表，并缓存
     */
    public static Subscription getActiveCircles(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        // Requests the active-circle page and, in the doOnNext step, hands the list to DiskCache
        // whenever the mapped response is non-null, whatever pageNum is. That write is queued
        // before the item reaches the composed transformers and the receiver.
        return ApiManager.getInstance().getApiService().getActiveCircles(pageNum, pageSize).map(new ResponseTransformer<>()).doOnNext((listResponse) -> {
            if (listResponse != null) {
                // Every page writes to this one fixed key, so a page-2 load replaces what a page-1
                // load stored there.
                DiskCache.getInstance().putAsync("group/active/list", listResponse.getList());
            }
        }).compose(MinDelayTransformer.getTransformer()).subscribe(receiver);
    }

    /**
     * 请求圈子列表
     */
    public static Subscription getCircleBasicList(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        // Sends the paging values to getJoinedCircles and has no cache step, unlike
        // getActiveCircles, which stores every page it receives.
        return ApiManager.getInstance().getApiService().getJoinedCircles(pageNum, pageSize).map(new ResponseTransformer<>()).compose(MinDelayTransformer.getTransformer()).subscribe(receiver);

    }

    /**
     * Plain paged request with no cache or extra step. pageNum and pageSize go to getAllCircles
     * unchanged, so the caller decides which page number comes first.
     */
    public static Subscription getCircleList(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        return ApiManager.getInstance().getApiService().getAllCircles(pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取圈子详情
     */

    public static Subscription getCircleBasic(int circleId, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        // Single request by circle id with no cache write. Circle data read from a list load is
        // synced by getCircleDetailList instead.
        return ApiManager.getInstance().getApiService().getCircleDetails(circleId).map(new ResponseTransformer<>()).compose(MinDelayTransformer.getTransformer()).subscribe(receiver);

    }

    /**
     * 创建圈子
     */
    public static Subscription createCircle(int circleId, String name, String description, boolean enabled, String extra, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        // The boolean is sent as an int: true becomes 1 and false becomes 0. So createCircle(7,
        // "a", "b", true, x) sends 7, "a", "b", 1 and x, with extra passed on as given.
        return ApiManager.getInstance().getApiService().createCircle(circleId, name, description, enabled ? 1 : 0, extra)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * circleId goes straight to the service's joinCircle, and the receiver gets the mapped String
     * with no cache step.
     */
    public static Subscription joinCircle(@NonNull int circleId, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().joinCircle(circleId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 退出圈子
     * @param circleId 圈子id
     */
    public static Subscription exitCircle(int circleId, ErrorHandlingSubscriber<String> receiver){
        // Sends circleId to the service's quitCircle request and hands the mapped String to the
        // receiver.
        return ApiManager.getInstance().getApiService().quitCircle(circleId).map(new ResponseTransformer<>()).compose(MinDelayTransformer.getTransformer()).subscribe(receiver);
    }

    /**
     * Passes the id to the service's cancelTvLike request. There is no cache step and no added
     * delay beyond getTransformer.
     */
    public static Subscription unlikeVideo(int circleId, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().cancelTvLike(circleId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 获取圈子内容列表，第一页时缓存并同步圈子信息
     * @param pageNum 页数
     * @param circleId 圈子id
     */
    public static Subscription getCircleDetailList(int pageNum, int circleId, String type, ErrorHandlingSubscriber<CircleDetailListResponse> receiver){
        // TextUtils.isEmpty is true for both null and "", so a null type is replaced by "" and the
        // request never carries null in that slot.
        if (TextUtils.isEmpty(type)){
            type = "";
        }
        // The page size is fixed at 10 here. The first doOnNext runs
        // ApiManager.createCircleListFilter() before the cache step, so page 1 is cached as that
        // step leaves it.
        return ApiManager.getInstance().getApiService().getCircleContentList(pageNum,10, circleId, type)
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createCircleListFilter())
                .doOnNext(listTopResponse -> {
                    // Only page 1 is cached, under CircleListTopFragment.buildListUrl(circleId).
                    // Each circle id gets its own key, and later pages never write to it.
                    if (listTopResponse != null && pageNum == 1) {
                        DiskCache.getInstance().putAsync(CircleListTopFragment.buildListUrl(circleId), listTopResponse);
                        if (listTopResponse.getGroupDetail() != null) {
                            // When page 1 carries the group detail, it is passed to
                            // CircleTabFragment.syncCircleFromCache so that screen can pick up
                            // circle data from this list load. A null detail skips the sync, but
                            // the response is still cached.
                            CircleTabFragment.syncCircleFromCache(listTopResponse.getGroupDetail());
                        }
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取圈子成员
     */
    public static Subscription getCircleMembers(int pageNum, int pageSize, int circleId, ErrorHandlingSubscriber<ListResponse<CircleMemberBean>> receiver){
        // Paged member request. On page 1 the list is reordered in place so the creator comes
        // first, and the result is then cached under CircleMemberActivity.buildUrl(false,
        // circleId).
        return ApiManager.getInstance().getApiService()
                .getCircleMembers(pageNum, pageSize ,circleId)
                .map(new ResponseTransformer<>())
                .doOnNext((listResponse) -> {
                    if (listResponse != null && pageNum == 1) {
                        //把群主移到第一个位置
                        // 如果有多个群主，选择第一个
                        int ownerIndex = 0;
                        // The loop stops at the first member whose role reports creator, so if
                        // there are two creators the earlier one wins. For example, [A, B,
                        // C(creator), D] gives ownerIndex 2.
                        List<CircleMemberBean> dataSource = listResponse.getList();
                        if (dataSource != null) {
                            for (int i = 0; i < dataSource.size(); i++) {
                                if (dataSource.get(i).getRoleEntity().isCreator()) {
                                    ownerIndex = i;
                                    break;
                                }
                            }
                            // ownerIndex stays 0 both when no member is a creator and when the
                            // creator is already first, and either way the list is left as it is.
                            // With index 2, remove followed by add(0, …) turns [A, B, C, D] into
                            // [C, A, B, D], and the other members keep their relative order.
                            if (ownerIndex != 0) {
                                CircleMemberBean ownerMember = dataSource.get(ownerIndex);
                                dataSource.remove(ownerIndex);
                                dataSource.add(0, ownerMember);
                            }
                        }
                        // The cache write comes after the reorder and reads getList() again. It
                        // runs on every non-null page-1 response, including one whose list is
                        // null.
                        DiskCache.getInstance().putAsync(CircleMemberActivity.buildUrl(false, circleId), listResponse.getList());
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 按关键字筛选圈子成员
     * @param circleId 圈子id
     * @param nickName 关键字
     */
    public static Subscription searchCircleMembers(int pageNum, int pageSize, int circleId, String nickName, ErrorHandlingSubscriber<ListResponse<CircleMemberBean>> receiver) {
        // Sends nickName to getCircleAuditList along with the paging values. There is no cache
        // step, so search results never overwrite the member cache that getCircleMembers writes.
        return ApiManager.getInstance().getApiService()
                .getCircleAuditList(pageNum, pageSize ,circleId, nickName)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }



    /**
     * 设置圈子管理员
     */
    public static Subscription setCircleManager(String passivityUid, int groupId, ErrorHandlingSubscriber<String> receiver) {
        // Sends passivityUid first and groupId second to setCircleManager, and returns the mapped
        // String.
        return ApiManager.getInstance().getApiService().setCircleManager(passivityUid,groupId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 移除圈子成员
     */
    public static Subscription removeCircleMember(String passivityUid, int groupId, ErrorHandlingSubscriber<String> receiver) {
        // Same argument order as setCircleManager, passivityUid then groupId, sent to
        // removeCircleMember.
        return ApiManager.getInstance().getApiService().removeCircleMember(passivityUid,groupId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 圈内帖子点赞（再次调用即取消）
     * @param contentId 帖子id
     */
    public static Subscription likeCircleContent(String contentId, ErrorHandlingSubscriber<String> receiver) {
        // Sends only contentId to likeCircleContent; the receiver gets the mapped String.
        return ApiManager.getInstance().getApiService().likeCircleContent(contentId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 获取圈子运营记录
     */
    public static Subscription getCircleOperationLog(int id, int pageNum, ErrorHandlingSubscriber<ListResponse<CircleOperationLogBean>> receiver) {
        // The int id becomes a string by appending "", so 42 is sent as "42". The page size is
        // fixed at 20.
        return ApiManager.getInstance().getApiService()
                .getCircleOperationLogs(id + "", pageNum, 20).map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 获取圈子修改统计
     */
    public static Subscription getCircleUpdates(ErrorHandlingSubscriber<ListResponse<CircleUpdateBean>> receiver) {
        // Takes no arguments and sends getNewContentCounts, delivering a ListResponse of
        // CircleUpdateBean with nothing cached.
        return ApiManager.getInstance().getApiService().getNewContentCounts()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取创建圈子权限
     */
    public static Subscription getCircleCreateCompetence(ErrorHandlingSubscriber<CircleCreateCompetenceBean> receiver) {
        // Sends getCreateCompetence with no arguments and passes the resulting bean to the
        // receiver.
        return ApiManager.getInstance().getApiService().getCreateCompetence()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 取消收藏内容
     * @param value 收藏内容id
     */
    public static Subscription updateFavoriteStatus(String value, ErrorHandlingSubscriber<String> receiver) {
        // value goes unchanged to the service's updateFavoriteStatus request.
        return ApiManager.getInstance().getApiService().updateFavoriteStatus(value)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 提交 json 数据
     */
    public static Subscription forwardCircleContent(JSONObject jsonObject, ErrorHandlingSubscriber<String> receiver) {
        // This call also applies a minimum delay before the shared getTransformer() step, as
        // publishCirclePost, checkPassword, login, register, getLaunchPic, getCorrelation and
        // parseLink do.
        return ApiManager.getInstance().getApiService().forwardCircleContent(jsonObject)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(500L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends the entity to addCircleContent, passing 1000 ms to applyMinDelay ahead of
     * getTransformer. The receiver gets the mapped String.
     */
    public static Subscription publishCirclePost(CirclePostEntity entity, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().addCircleContent(entity)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1000L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 通过邀请码加入圈子
     */
    public static Subscription joinByInvite(String inviteCode, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        // Sends the code to joinByInvite, whose result is a CircleBasicInformationBean, while
        // enterInvite below sends a code and returns only a String.
        return ApiManager.getInstance().getApiService().joinByInvite(inviteCode)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 违规申诉（圈子消息互动）
     */
    public static Subscription markInteractiveMsgRead(String msgId, ErrorHandlingSubscriber<String> receiver) {
        // Sends msgId to the service's markInteractiveMsgRead request, with no cache step.
        return ApiManager.getInstance().getApiService().markInteractiveMsgRead(msgId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 修改圈子排序
     * @param groupId 以逗号连接的圈子id
     */
    public static Subscription getCircleNotice (String groupId, ErrorHandlingSubscriber<String> receiver) {
        // Sends groupId unchanged to the service's editCircleSort request, so the caller builds
        // the comma-joined text itself. Ids 3, 1 and 2 would be sent as "3,1,2".
        return ApiManager.getInstance().getApiService().editCircleSort(groupId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 接受圈子邀请
     * @param inviteCode 邀请码
     */
    public static Subscription enterInvite(String inviteCode, ErrorHandlingSubscriber<String> receiver){
        // Sends inviteCode to enterInvite, and the receiver gets the mapped String.
        return ApiManager.getInstance().getApiService().enterInvite(inviteCode).map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 可邀请用户列表
     * @param groupId 圈子id
     */
    public static Subscription getInviteUsers(int groupId, int pageNum, int pageSize, ErrorHandlingSubscriber<InviteUserListResponse> receiver) {
        // Paged request to getInviteeList. The page size comes from the caller, and the cache rule
        // is applied in the doOnNext step.
        return ApiManager.getInstance().getApiService().getInviteeList(groupId, pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    if (pageNum == 1 && listResponse != null) {
                        // Page 1 is cached under InviteUserListActivity.buildCacheKey(groupId)
                        // only when its list has at least one entry. A null or empty list writes
                        // nothing, so whatever that key held before stays.
                        if (listResponse.getList() != null && listResponse.getList().isEmpty() == false) {
                            DiskCache.getInstance().putAsync(InviteUserListActivity.buildCacheKey(groupId), listResponse.getList());
                        }
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取圈子邀请
     */
    public static Subscription getCircleInvite(ErrorHandlingSubscriber<CircleInviteResponse> receiver) {
        // Sends getInvitePage with no arguments and passes the CircleInviteResponse on, with no
        // cache step.
        return ApiManager.getInstance().getApiService().getInvitePage()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 获取Banner
     */
    public static Subscription getCircleBanners(ErrorHandlingSubscriber<ListResponse<CircleBannerBean>> receiver) {
        // Banners are always requested as page 1 with size 100. The list is cached under a fixed
        // key whenever the mapped response is non-null.
        return ApiManager.getInstance().getApiService().getCircleBanners(1, 100)
                .map(new ResponseTransformer<>())
                .doOnNext(circleBannerBeanListResponse -> {
                    if (circleBannerBeanListResponse != null) {
                        DiskCache.getInstance().putAsync("group/other/banners/get/v2", circleBannerBeanListResponse.getList());
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 圈子互动消息，第一页时标记已读并缓存
     * @param pageNum 页数
     */
    public static Subscription getMsgInteractions(int pageNum, String id, ErrorHandlingSubscriber<ListResponse<MsgCircleInteractionResponse>> receiver) {
        // As with type in getCircleDetailList, a null or empty id is sent as "".
        if (TextUtils.isEmpty(id)) {
            id = "";
        }
        // Page size is fixed at 10, and both the mark-read call and the cache write are gated in
        // the step that follows.
        return ApiManager.getInstance().getApiService().getCircleInteractions(pageNum, 10, id).map(new ResponseTransformer<>())
                .doOnNext(resultListResponse -> {
                    // Messages are marked read only when page 1 comes back with a non-null list.
                    // An empty list still counts as non-null. The cache key comes from
                    // CircleInteractionFragment.buildInteractionUrl().
                    if (resultListResponse != null && resultListResponse.getList() != null) {
                        if (pageNum == 1) {
                            // markMsgRead returns nothing and starts its own request, so neither
                            // its success nor its failure reaches this receiver.
                            HairballApi.markMsgRead();
                            DiskCache.getInstance().putAsync(CircleInteractionFragment.buildInteractionUrl(), resultListResponse);
                        }
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends markInteractionsRead for the current user only when UserSession reports a login and a
     * non-empty user id; otherwise nothing is sent. The empty error lambda consumes failures,
     * because an RxJava 1 subscribe without an error handler raises
     * OnErrorNotImplementedException. The Subscription is not kept, so this request can't be
     * cancelled.
     */
    public static void markMsgRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markInteractionsRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.getTransformer())
                        .subscribe(result -> { }, throwable -> { });
            }
        }
    }

    /**
     * 获取获奖所有圈列表
     */
    public static Subscription getAwardAllCircle(String nickName, int pageNum, ErrorHandlingSubscriber<AwardAllCircleResponse> receiver) {
        // Sends nickName, pageNum and a fixed page size of 20 to getCircleAwardAllot, with no
        // cache step.
        return ApiManager.getInstance().getApiService().getCircleAwardAllot(nickName,pageNum, 20)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取奖品详情，第一页时缓存
     * @param circleId 圈子id
     * @param pageNum 页数
     */
    public static Subscription getAwardAllCircleOneDay(String circleId, int pageNum, ErrorHandlingSubscriber<AwardAllCircleOneDayResponse> receiver){
        // Sends circleId, pageNum and a fixed page size of 20 to getDailyAward. Only a non-null
        // page-1 response is cached.
        return ApiManager.getInstance().getApiService().getDailyAward(circleId, pageNum, 20)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (pageNum == 1 && response != null) {
                        // The key comes from buildPath(circleId), so each circle id has its own
                        // entry.
                        String path = UserAwardOneDayDetailActivity.buildPath(circleId);
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 今日获奖详情
     * @param circleId 圈子id
     * @param pageNum 页数
     */
    public static Subscription getAwardTodayDetail(String datekey, int groupId , int pageNum ,ErrorHandlingSubscriber<AwardTodayDetailResponse> receiver) {
        // Sends datekey, groupId, pageNum and a fixed size of 20 to getCircleAwardDetail, with no
        // cache step.
        return ApiManager.getInstance().getApiService().getCircleAwardDetail(datekey, groupId, pageNum, 20)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 评论通知列表，第一页时缓存
     */
    public static Subscription getCommentNotices(String discussType, String content, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<DiscussCenterBean>> receiver) {
        // Sends discussType, content and the caller's paging values to getMessageDiscuss. Page 1
        // is cached in the step that follows.
        return ApiManager.getInstance().getApiService().getMessageDiscuss(discussType, content, pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    if (pageNum == 1 && listResponse != null) {
                        // The key is the fixed prefix plus discussType, so each type gets its own
                        // entry. Java string concatenation turns a null discussType into "null",
                        // giving "discuss/messageDiscuss/v2null". content is not part of the key,
                        // so loads with different content share one entry.
                        DiskCache.getInstance().putAsync("discuss/messageDiscuss/v2" + discussType, listResponse);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends discussId, autoId and the paging values to getDiscussNotices, and caches page 1 when
     * the response is non-null.
     */
    public static Subscription getNoticeCorrelations(String discussId, String autoId, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<NoticeCorrelationResponse>> receiver) {
        return ApiManager.getInstance().getApiService().getDiscussNotices(discussId, autoId, pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    if (pageNum == 1 && listResponse != null) {
                        // getCacheKey() takes no argument, so every discussId and autoId share
                        // this one entry. It holds the response from whichever page-1 load was
                        // written last.
                        DiskCache.getInstance().putAsync(NoticeCorrelationActivity.getCacheKey(), listResponse);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 系统消息
     */
    public static Subscription getSystemNotices(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<NoticeItemBean>> receiver) {
        // Sends only the paging values to getForbiddenNotices. Page 1 is cached as a bare list.
        return ApiManager.getInstance().getApiService().getForbiddenNotices(pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(listResultResponse -> {
                    // A null response yields a null list, so the check below also covers a null
                    // response. Only the list, not the whole response, goes into the cache.
                    List<NoticeItemBean> noticeItems = listResultResponse != null ? listResultResponse.getList() : null;
                    if (pageNum == 1 && noticeItems != null) {
                        DiskCache.getInstance().putAsync(SystemNoticeActivity.getCacheKey(), noticeItems);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取圈子动态通知
     * @param pageNum 页数
     */
    public static Subscription getNoticeList(int pageNum, String id, ErrorHandlingSubscriber<ListResponse<MsgNoticeCircleNoticeResponse>> receiver) {
        // Page size is fixed at 20. id is passed as given, without the null-to-"" replacement that
        // getMsgInteractions does.
        return ApiManager.getInstance().getApiService().getCircleNoticeMessages(pageNum, 20, id)
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // Both the response and its list must be non-null, and an empty list still
                    // passes. Page 1 then triggers markNoticeRead and caches only the list under
                    // CircleNoticeFragment.buildNoticeUrl().
                    if (listResponse != null && listResponse.getList() != null) {
                        if (pageNum == 1) {
                            HairballApi.markNoticeRead();
                            DiskCache.getInstance().putAsync(CircleNoticeFragment.buildNoticeUrl(), listResponse.getList());
                        }
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Same pattern as markMsgRead but sends markCircleNoticeRead. Without a login and a non-empty
     * user id nothing is sent, and errors are dropped by the empty handler.
     */
    public static void markNoticeRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markCircleNoticeRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.getTransformer())
                        .subscribe(result -> { }, throwable -> { });
            }
        }
    }


    /**
     * 意见反馈列表
     */
    public static Subscription getFeedbackList(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<FeedbackBean>> receiver) {
        // Sends the paging values to getFeedbackList. Page 1 is cached as a bare list, with the
        // same null handling as getSystemNotices.
        return ApiManager.getInstance().getApiService()
                .getFeedbackList(pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(feedbackBeanListResponse -> {
                    // A null response becomes a null list here, so a single null check guards the
                    // cache write.
                    List<FeedbackBean> feedbackBeans = feedbackBeanListResponse != null ? feedbackBeanListResponse.getList() : null;
                    if (pageNum == 1 && feedbackBeans != null) {

                        DiskCache.getInstance().putAsync(FeedbackListActivity.getFeedbackListUrl(), feedbackBeans);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }
    /**
     * 用户获奖记录
     */
    public static Subscription getUserAwardHistory(int page, ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>> receiver) {
        // Sends page and a fixed size of 20 to getUserAwardList, with no cache step.
        return ApiManager.getInstance().getApiService().getUserAwardList(page, 20)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获奖历史
     */
    public static Subscription getAwardHistory(int memberId, int pageNum, ErrorHandlingSubscriber<AwardHistoryResponse> receiver) {
        // Sends memberId, pageNum and a fixed size of 20 to getCircleAwardHistory.
        return ApiManager.getInstance().getApiService().getCircleAwardHistory(memberId, pageNum, 20)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }
    /**
     * 评论操作（点赞/踩/举报）
     */
    public static Subscription reportReply(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        // Sends bigTypeId, userId and type to addDiscussOperation. cancelReport sends the same
        // three values to removeDiscussOperation.
        return ApiManager.getInstance().getApiService().addDiscussOperation(bigTypeId, userId, type)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    public static Subscription updateFavorite(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        // The same three values as reportReply are sent to the service's modifyFavorite request.
        return ApiManager.getInstance().getApiService().modifyFavorite(bigTypeId, userId, type)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 标记内容已读
     */
    public static Subscription markContentRead(String bigTypeId, int type, ErrorHandlingSubscriber<String> receiver) {
        // There is no ResponseTransformer step here, so the receiver gets the service's items
        // directly, still passing through getTransformer.
        return ApiManager.getInstance().getApiService().markContentRead(bigTypeId, type)
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 取消评论操作
     */
    public static Subscription cancelReport(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        // Same three arguments as reportReply, sent to removeDiscussOperation.
        return ApiManager.getInstance().getApiService().removeDiscussOperation(bigTypeId, userId, type)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 举报
     *
     * @param objectId 举报对象id
     */
    public static Subscription reportCircleObject(String objectId) {
        // A null or empty id sends no request and returns null. The request reports the object
        // with type 1 (type 2 reports a comment, see getDiscussCenterState). No caller receiver is involved, since an ErrorHandlingSubscriber
        // is built here on App.appContext.
        if (TextUtils.isEmpty(objectId)) {
            return null;
        }
        return ApiManager.getInstance().getApiService().reportCircleObject(objectId, 1)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(new ErrorHandlingSubscriber<>(App.appContext, true));
    }

    /**
     * 从圈子移除帖子，removeReason 为移除原因
     *
     * @param contentId 帖子id
     */
    public static Subscription hideCircleContent(String contentId, int removeReason, ErrorHandlingSubscriber<String> receiver) {
        // Appending "" turns a null contentId into the string "null" rather than throwing.
        String id = contentId + "";
        return ApiManager.getInstance().getApiService().hideCircleContent(id, removeReason)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取圈内帖子原文（转发用）
     *
     * @param contentId 帖子id
     */
    public static Subscription getCircleContentDetailSimple(String contentId, ErrorHandlingSubscriber<String> receiver) {
        // Sends contentId to getCircleContentDetailSimple and passes the mapped String on, with
        // nothing cached.
        return ApiManager.getInstance().getApiService().getCircleContentDetailSimple(contentId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 用户行为统计
     */
    public static Subscription getUserBehavior(ErrorHandlingSubscriber<ContentBehaviorEntity> receiver) {
        return ApiManager.getInstance().getApiService().getBehaviorStatistics()
                .map(new ResponseTransformer<>())
                .doOnNext(contentBehaviorEntity -> {
                    // Every response is cached, with no page or null check. The key comes from
                    // MineFragment.behaviorStatisticsKey().
                    DiskCache.getInstance().putAsync(MineFragment.behaviorStatisticsKey(), contentBehaviorEntity);
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 校验密码
     *
     * @param password 密码
     * @param userId   用户id
     */
    public static Subscription checkPassword(String password, String userId, ErrorHandlingSubscriber<String> receiver) {
        // Sends password first and userId second to checkPassword, passing 1000 ms to
        // applyMinDelay before getTransformer.
        return ApiManager.getInstance().getApiService().checkPassword(password, userId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1000L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 取消帖子点赞（qc 不发送）
     */
    public static Subscription cancelContentLike(String contentId, String qc, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().cancelContentLike(contentId, null)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 添加浏览记录
     */
    public static Subscription addBrowseHistory(String contentId, ErrorHandlingSubscriber<String> receiver) {
        // contentId goes to addBrowseHistory. The receiver gets the mapped String, with no cache
        // step.
        return ApiManager.getInstance().getApiService().addBrowseHistory(contentId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 用户个人信息
     *
     * @param memberId 用户id
     */
    public static Subscription getUserProfile(String memberId, ErrorHandlingSubscriber<User> receiver) {
        // Sends memberId to getUserInformation and delivers a User, with no cache step.
        return ApiManager.getInstance().getApiService().getUserInformation(memberId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 系统通知标记已读
     */
    public static Subscription markForbiddenRead(ErrorHandlingSubscriber<String> receiver) {
        // Sends markForbiddenRead with no arguments, including no user id, unlike the void
        // mark-read helpers that read one from UserSession.
        return ApiManager.getInstance().getApiService().markForbiddenRead()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 搜索发现内容：关键字最长截取前 39 个字符，结果中去掉没有媒体的条目
     */
    public static Subscription searchDiscover(@NonNull String countEvent, String keyword, int lastId, int pageSize, ErrorHandlingSubscriber<DiscoverDetailsResponse> receiver) {
        // A length of 40 or more is cut to the first 39 characters. A 45-character or a
        // 40-character countEvent is sent as 39 characters, and a 39-character one is sent
        // unchanged. countEvent can't be null, since length() is called on it.
        if (countEvent.length() >= 40) {
            countEvent = countEvent.substring(0, 39);
        }
        // The arguments are sent in this order: the cut countEvent, the fixed mode "search",
        // keyword, lastId and pageSize. searchKeyword uses the same slots with "suggest".
        return ApiManager.getInstance().getApiService().searchDetails(countEvent,"search", keyword,lastId, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    DiscoverDetailsResponse.InnerListTopResponse listTopResponse = response.getTitle();
                    if (listTopResponse != null) {
                        List<ListTopBean> dataSource = listTopResponse.getList();
                        if (dataSource != null) {
                            // Walking from the end keeps the remaining indices valid while items
                            // are removed. With five items where indices 1 and 3 have no media,
                            // index 3 goes first, then index 1, and indices 0, 2 and 4 remain in
                            // the title list the receiver gets.
                            for (int i = dataSource.size() - 1; i >= 0; i--) {
                                if (dataSource.get(i).getMedias().size() == 0) {
                                    dataSource.remove(i);
                                }
                            }
                        }
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取首页图标配置
     */
    public static Subscription getMainIcons(ErrorHandlingSubscriber<ListResponse<MainIconConfigResponse>> receiver) {
        // Sends getBottomTabs with no arguments and delivers the ListResponse, with no cache step.
        return ApiManager.getInstance().getApiService().getBottomTabs()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取消息
     */
    public static Subscription getMessageNotice(ErrorHandlingSubscriber<MessageNoticeListResponse> receiver) {
        // Sends getMessageCount with no arguments and delivers the MessageNoticeListResponse.
        return ApiManager.getInstance().getApiService().getMessageCount()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 登录（手机号 + 密码）
     */
    public static Subscription login(String phone, String password, ErrorHandlingSubscriber<User> receiver) {
        // The device id from UserSession is sent first, then phone and password. 1000 ms is passed
        // to applyMinDelay before getTransformer.
        return ApiManager.getInstance().getApiService()
                .login(UserSession.getDeviceId(), phone, password)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1000L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 注册
     */
    public static Subscription register(String tel, String telVcode, String qfPwd, String qfPwdConfirm, ErrorHandlingSubscriber<RegisterResponseBean> receiver) {
        // Sends tel, telVcode, qfPwd and qfPwdConfirm in that order, with 1000 ms passed to
        // applyMinDelay.
        return ApiManager.getInstance().getApiService().register(tel, telVcode, qfPwd,qfPwdConfirm)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1000L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 判断手机号是否已被注册
     */
    public static Subscription checkRegister(String phone,  String telVcode, ErrorHandlingSubscriber<IsRegisterResponseEntity> receiver) {
        // Sends phone and telVcode to checkRegistered and delivers an IsRegisterResponseEntity.
        return ApiManager.getInstance().getApiService().checkRegistered(phone,telVcode)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    public static Subscription getReplyVerdict(ErrorHandlingSubscriber<ReplyVerdictResponse> receiver) {
        // Sends getReplyVerdict with no arguments and passes the mapped ReplyVerdictResponse on.
        return ApiManager.getInstance().getApiService().getReplyVerdict().map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 评论列表，第一页时标记已读并缓存
     */
    public static Subscription getCommentList(String autoId, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<DiscussCenterBean>> receiver) {
        return ApiManager.getInstance().getApiService().getCircleCommentMessages(pageNum, pageSize, autoId)
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // It also marks the circle comment messages read, and only on page 1.
                    if (pageNum == 1 && listResponse != null) {
                        // markDiscussRead starts its own request and returns nothing. Any non-null
                        // page-1 response, even one with an empty list, triggers it.
                        markDiscussRead();
                        // buildCommentListUrl() takes no argument, so autoId is not part of the
                        // key and every autoId shares this entry.
                        DiskCache.getInstance().putAsync(CommentNoticeFragment.buildCommentListUrl(), listResponse);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 回复评论
     */
    public static Subscription replyComment(@NonNull RequestAddCommentBean bean, ErrorHandlingSubscriber<String> receiver) {
        // Sends the bean to addCircleComment. addComment sends the same bean type to addDiscuss
        // instead.
        return ApiManager.getInstance().getApiService().addCircleComment(bean).map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 修改用户信息
     */
    public static Subscription updateUserInfo(@NonNull UserInformationRequestBean bean, ErrorHandlingSubscriber<String> receiver) {
        // Sends the bean to addUserInformation and delivers the mapped String.
        return ApiManager.getInstance().getApiService().addUserInformation(bean)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 评论中心 点击之后消息变已读；type 只接受 1、2、3，其余返回 null
     */
    public static Subscription getDiscussCenterState(String discussSelfId, int type, ErrorHandlingSubscriber<String> receiver) {
        Observable<Response<String>> request;
        // Type 3 (report) reports the comment with type 2, while types 1 and 2 go to the circle
        // comment operation with the type unchanged. Any other type sends no request and returns null, so callers must check
        // the returned Subscription for null.
        if (type == 3) {
            request = ApiManager.getInstance().getApiService().reportCircleObject(discussSelfId, 2);
        } else if (type == 2 || type == 1) {
            request = ApiManager.getInstance().getApiService().likeCircleComment(discussSelfId, type);
        } else {
            return null;
        }
        // Both branches produce an Observable<Response<String>>, so one shared map, compose and
        // subscribe tail serves them. For example, type 3 with id "x" becomes
        // reportCircleObject("x", 2).
        return request.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Same pattern as markMsgRead and markNoticeRead, sending markCommentMessageRead for a
     * logged-in user with a non-empty id and dropping any error.
     */
    public static void markDiscussRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markCommentMessageRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.getTransformer())
                        .subscribe(result -> { }, throwable -> { });
            }
        }
    }

    /**
     * 评论列表，第一页时缓存原始列表
     */
    public static Subscription getDiscussPage(DiscussGetEntity entity, ErrorHandlingSubscriber<DiscussLinkedList> receiver) {
        // The service takes originalId, then pageSize, then pageNum, which is a different order
        // from the paging getters as read elsewhere in this class.
        return ApiManager.getInstance().getApiService().getCircleComments(entity.getOriginalId(), entity.getPageSize(), entity.getPageNum())
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (entity.getPageNum() == 1 && response != null) {
                        // The raw List is cached as the server sent it, before the map below
                        // converts it.
                        List list = response.getList();
                        // The key is "discuss/list/v3" plus originalId, the same key that
                        // getDiscussList writes. Whichever of the two most recently wrote page 1
                        // for an original id fills the entry.
                        DiskCache.getInstance().putAsync("discuss/list/v3" + entity.getOriginalId(), list);
                    }
                })
                .map(response -> {
                    // This second map replaces the response with what
                    // DiscussLinkedList.addTestAllElement builds from its list and a null second
                    // argument. The receiver therefore gets a DiscussLinkedList, and the cache
                    // step before it stores only the plain list.
                    return DiscussLinkedList.addTestAllElement(response.getList(), null);
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 按用户获取评论列表，第一页时缓存原始列表
     */
    public static Subscription getDiscussList(DiscussGetEntity entity, ErrorHandlingSubscriber<DiscussLinkedList> receiver) {
        // Sends userId first, then originalId, pageSize and pageNum. The cache key and the
        // conversion are the same as in getDiscussPage.
        return ApiManager.getInstance().getApiService()
                .getDiscussList(entity.getUserId(), entity.getOriginalId(), entity.getPageSize(), entity.getPageNum())
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (entity.getPageNum() == 1 && response != null) {
                        List list = response.getList();
                        DiskCache.getInstance().putAsync("discuss/list/v3" + entity.getOriginalId(), list);
                    }
                })
                .map(response -> {
                    return DiscussLinkedList.addTestAllElement(response.getList(), null);
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * @param userId 用户id
     */
    public static Subscription getMineCenterDiscuss(String userId, int pageNum, int pageSize, ErrorHandlingSubscriber<List<MineCenterDiscussEntity>> receiver) {
        // The response is itself a List. Page 1 is cached under the prefix plus userId, so a null
        // userId gives a key ending in "null".
        return ApiManager.getInstance().getApiService().getCenterDiscuss(userId, pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (pageNum == 1 && response != null) {
                        DiskCache.getInstance().putAsync("discuss/centerDiscuss/v2" + userId, response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 搜索关键字建议
     */
    public static Subscription searchKeyword(String keyword, int lastId, ErrorHandlingSubscriber<DiscoverKeyWordResponse> receiver) {
        // keyword goes in the first slot here, with "suggest" and "" after it, a fixed size of 10,
        // and no cache step.
        return ApiManager.getInstance().getApiService().searchKeywords(keyword,"suggest","",lastId, 10)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * 发表评论
     */
    public static Subscription addComment(@NonNull RequestAddCommentBean bean, ErrorHandlingSubscriber<String> receiver) {
        // Sends the bean to addDiscuss, whereas replyComment sends the same bean type to
        // addCircleComment.
        return ApiManager.getInstance().getApiService().addDiscuss(bean).map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取内容详情
     *
     * @param contentId 内容id
     */
    public static Subscription getContentDetail(String contentId, ErrorHandlingSubscriber<ListTopBean> receiver) {
        // Every non-null response is cached, not only a first page, under
        // "content/getContentDetails" plus contentId, so each content id has its own entry.
        return ApiManager.getInstance().getApiService().getContentDetails(contentId)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        String path = "content/getContentDetails" + contentId;
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends contentId to getFavorites and caches each non-null result under "favorite/query" plus
     * contentId. getFavoriteList calls the same request with the user id instead.
     */
    public static Subscription getFavoriteQuery(String contentId, ErrorHandlingSubscriber<List<FavoriteBean>> receiver) {
        return ApiManager.getInstance().getApiService().getFavorites(contentId)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        String path = "favorite/query" + contentId;
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends favoriteId to getFavoriteDetails with no cache step.
     */
    public static Subscription getFavorite(String favoriteId, ErrorHandlingSubscriber<FavoriteBean> receiver) {
        return ApiManager.getInstance().getApiService().getFavoriteDetails(favoriteId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取短信验证码
     */
    public static Subscription getVerificationCode(String areaCode, String phone, ErrorHandlingSubscriber<String> receiver) {
        // Sends areaCode first and phone second. getVoiceVerificationCode uses the same order.
        return ApiManager.getInstance().getApiService().getVerificationCode(areaCode, phone)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 获取语音验证码
     */
    public static Subscription getVoiceVerificationCode(String areaCode, String phone, ErrorHandlingSubscriber<String> receiver) {
        // Same arguments as getVerificationCode, sent to getVoiceVerificationCode.
        return ApiManager.getInstance().getApiService().getVoiceVerificationCode(areaCode, phone)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * The boolean is sent as 1 or 0. The receiver gets the mapped JSONObject as it is, with no
     * parsing here.
     */
    public static Subscription getPlayUrl(@NonNull String contentId, boolean enabled, ErrorHandlingSubscriber<JSONObject> receiver) {
        return ApiManager.getInstance().getApiService().analyseTvVideo(contentId, enabled ? 1 : 0)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 修改手机号
     */
    public static Subscription editPhone(String phone, String areaCode, String code, String userId, ErrorHandlingSubscriber<String> receiver) {
        // Sends phone, areaCode, code and userId in that order to editPhone.
        return ApiManager.getInstance().getApiService().editPhone(phone, areaCode, code, userId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Unpacks eight fields of the request in a fixed order (favorite id, content type, content id,
     * image url, source url, file type, width, height) into collectFavorite.
     */
    public static Subscription addFavorite(@NonNull FavoriteCollectionRequest request, ErrorHandlingSubscriber<FavoriteSuccessResponse> receiver) {
        return ApiManager.getInstance().getApiService()
.collectFavorite(request.getFavoriteId(), request.getContentType(), request.getContentId(),
                        request.getImgUrl(), request.getSourceUrl(), request.getFileType(),
                        request.getWidth(), request.getHeight())
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);

    }

    /**
     * Sends userId and email to the service's own addFavorite request, which is separate from this
     * class's addFavorite method that calls collectFavorite.
     */
    public static Subscription createFavorite(String userId, String email, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().addFavorite(userId, email)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * up chooses the direction string, true giving "after" and false giving "before". The page
     * size is fixed at 9, and uploadTime may be null and is passed as it is.
     */
    public static Subscription getTimeLine(int pageNum, @Nullable String uploadTime, boolean up, ErrorHandlingSubscriber<ListResponse<HairBallTVTimeLineBean>> receiver) {
        return ApiManager.getInstance().getApiService().getTvTimeTable(pageNum, uploadTime, up ? "after" : "before", 9)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * A logged-out session sends "" as the user id. Every non-null result is cached under
     * UserFavoriteFragment.getFavoriteUrl().
     */
    public static Subscription getFavoriteList(ErrorHandlingSubscriber<List<FavoriteBean>> receiver) {
        return ApiManager.getInstance().getApiService()
                .getFavorites(UserSession.isLoggedIn() ? UserSession.getUserId() : "")
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        DiskCache.getInstance().putAsync(UserFavoriteFragment.getFavoriteUrl(), response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * @param cacheKey 为空时不缓存
     */
    public static Subscription getFavoriteContent(String cacheKey, String userId, String contentType, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<FavoriteContentBean>> receiver) {
        // The service takes contentType before userId, the reverse of this method's parameter
        // order.
        return ApiManager.getInstance().getApiService().getFavoriteContents(contentType, userId, pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    List<FavoriteContentBean> list = response != null ? response.getList() : null;
                    // Every page is cached, not only page 1, under the caller's key. A null or
                    // empty cacheKey or a null list writes nothing.
                    if (list != null && !TextUtils.isEmpty(cacheKey)) {
                        DiskCache.getInstance().putAsync(cacheKey, list);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * showCircle is sent as 1 or 0 in the fourth slot and urlsJson goes last, so the service order
     * differs from this method's parameter order.
     */
    public static Subscription updateCircle(int tid, String title, String des, String urlsJson, boolean showCircle, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().updateCircle(tid, title, des, showCircle ? 1 : 0, urlsJson)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    public static Subscription resetPassword(String phone, String password, String code, ErrorHandlingSubscriber<User> receiver) {
        // The device id from UserSession is sent first; the password is also sent as its confirmation.
        return ApiManager.getInstance().getApiService().retrievePassword(UserSession.getDeviceId(), phone, password, code, password)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1000L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends the feedback bean to submitFeedback and delivers the mapped String.
     */
    public static Subscription submitFeedback(FeedBackSubmitBean feedBackSubmitBean, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().submitFeedback(feedBackSubmitBean)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends contentId and originType to getCircleContentDetail, with no cache step.
     */
    public static Subscription getListTopBean(String contentId, int originType, ErrorHandlingSubscriber<ListTopBean> receiver) {
        return ApiManager.getInstance().getApiService().getCircleContentDetail(contentId, originType)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 解析媒体链接，有音频解析结果时写回 bean
     */
    public static Subscription parseMediaLink(@NonNull ListTopMediaBean bean, ErrorHandlingSubscriber<ParseLinkResponse> receiver) {
        // bean.isCircle() picks which of the two analysis requests is sent. Both take only the
        // bean's content id.
        return (bean.isCircle() ? ApiManager.getInstance().getApiService().updateCircleLinkAnalysis(bean.getContentId())
                : ApiManager.getInstance().getApiService().updateLinkAnalysis(bean.getContentId()))
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    ParseLinkResponse.AudioParseBean audioParseResult = response.getAudioParseResult();
                    if (audioParseResult != null) {
                        // Five fields of the caller's bean are overwritten from the audio result
                        // before the item moves on to the receiver. A null audio result leaves the
                        // bean as it was.
                        bean.setUrl(audioParseResult.getPlayUrl());
                        bean.setCover(audioParseResult.getArtPicUrl());
                        bean.setAuthor(audioParseResult.getArtName());
                        bean.setDescription(audioParseResult.getSongName());
                        bean.setStemFrom(audioParseResult.getStemFrom());
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 第一页时缓存列表
     */
    public static Subscription getMyContents(String originId, int pageNum, int pageSize, final String id, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        // createTopListFilter runs on the response before the cache step.
        return ApiManager.getInstance().getApiService().getMyContents(originId, pageNum, pageSize, id)
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext((listResponse) -> {
                    // Page 1 goes under the own-posts key whatever originId or id is, so
                    // different queries share one cache entry. It holds the list as it stands
                    // after createTopListFilter.
                    List<ListTopBean> listTopBeans = listResponse.getList();
                    if (pageNum == 1 && listTopBeans != null) {
                        // The key uses the current UserSession user id, so a null id gives
                        // "content/getMyselfContentnullmyself=true".
                        DiskCache.getInstance().putAsync("content/getMyselfContent" + UserSession.getUserId() + "myself=true", listTopBeans);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * pageNum 为 -1 时改用另一个列表接口
     */
    public static Subscription getListTopPage(String originId, int pageNum, int pageSize, int type, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        Observable<Response<ListTopResponse>> request;
        // A pageNum of -1 switches to getListTopByTwoKeys with an empty listTimes. pageSize is
        // then sent in the slot where getListTopByTwoKeys below takes flag. For any other pageNum,
        // the page number is sent as a string.
        if (pageNum == -1){
            request = ApiManager.getInstance().getApiService().getContents("1", "2", originId, "", pageSize, type);
        }else {
            // For example, pageNum 3 is sent as "3". pageNum -1 with pageSize 20 instead becomes
            // getContents("1", "2", originId, "", 20, type).
            request = ApiManager.getInstance().getApiService().getContentsByLabel(pageNum + "", originId, pageSize, type);
        }
        return request
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * "1" and "2" are fixed in the first two slots, and listTimes and flag come from the caller.
     * The result goes through createTopListFilter with no cache step.
     */
    public static Subscription getListTopByTwoKeys(String originId, String listTimes, int flag, int type, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        return ApiManager.getInstance().getApiService().getContents("1", "2", originId, listTimes, flag, type)
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * Sends time and the paging values to queryBrowseHistory and caches page 1 as a bare list.
     */
    public static Subscription queryBrowseHistory(String time, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<ListTopBean>> receiver) {
        return ApiManager.getInstance().getApiService().queryBrowseHistory(time, pageNum, pageSize).map(new ResponseTransformer<>())
                .doOnNext(listTopBeanListResponse -> {
                    // Page 1 is cached under the browse-history key whatever time is.
                    if (pageNum == 1 && listTopBeanListResponse != null) {
                        List<ListTopBean> listTopBeans = listTopBeanListResponse.getList();
                        // The key is built from the current UserSession user id. A null list from
                        // a non-null response is still passed to the cache.
                        String path = "browseHisory/query" + UserSession.getUserId();
                        DiskCache.getInstance().putAsync(path, listTopBeans);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /**
     * Page 1 is cached under the prefix plus originId plus "myself=false", which differs from the
     * "myself=true" key of getMyContents even for the same id.
     */
    public static Subscription getMyContent(String originId, String type, int pageNum, int pageSize, String topicIds, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        return ApiManager.getInstance().getApiService().getUserContents(originId, type, pageNum, pageSize, topicIds).map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext(response -> {
                    if (pageNum == 1 && response != null) {
                        DiskCache.getInstance().putAsync("content/getMyselfContent" + originId + "myself=false", response.getList());
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 帖子点赞（userId 不发送，服务端按 token 识别用户）
     */
    public static Subscription likeContent(String contentId, String userId, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().likeContent(contentId, null)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends originId to getOtherBehaviorStatistics with no cache step, unlike getUserBehavior,
     * which caches every response.
     */
    public static Subscription getContentBehavior(String originId, ErrorHandlingSubscriber<ContentBehaviorEntity> receiver) {
        return ApiManager.getInstance().getApiService().getOtherBehaviorStatistics(originId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /** 拒绝入圈申请（groupId 为圈子id，auditId 为申请id） */
    public static Subscription refuseAudit(int groupId, int auditId, ErrorHandlingSubscriber<String> receiver) {
        // Sends groupId and auditId to refuseAudit. agreeAudit below sends the same pair to
        // agreeAudit.
        return ApiManager.getInstance().getApiService().refuseAudit(groupId, auditId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /** 评论消息标记已读 */
    public static Subscription markMessagesRead(ErrorHandlingSubscriber<String> receiver) {
        // Sends markMessagesRead with no arguments and delivers the mapped String.
        return ApiManager.getInstance().getApiService().markMessagesRead()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /** 同意入圈申请（groupId 为圈子id，auditId 为申请id） */
    public static Subscription agreeAudit(int groupId, int auditId, ErrorHandlingSubscriber<String> receiver) {
        // Same argument pair as refuseAudit, sent to the service's agreeAudit.
        return ApiManager.getInstance().getApiService().agreeAudit(groupId, auditId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends getLaunchPic with no arguments and passes 300 ms to applyMinDelay.
     */
    public static Subscription getLaunchPic(ErrorHandlingSubscriber<LaunchPicResponse> receiver) {
        return ApiManager.getInstance().getApiService().getLaunchPic()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(300L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


    /** 评论通知全部标记已读 */
    public static Subscription markAllNoticesRead(ErrorHandlingSubscriber<String> receiver) {
        // Sends markAllNoticesRead with no arguments and delivers the mapped String.
        return ApiManager.getInstance().getApiService().markAllNoticesRead()
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /** 相关推荐 */
    public static Subscription getCorrelation(String contentId, ErrorHandlingSubscriber<ListTopRecommentResponse> receiver) {
        // createTopListFilter runs on the response, then 600 ms is passed to applyMinDelay before
        // getTransformer.
        return ApiManager.getInstance().getApiService().getCorrelation(contentId)
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.applyMinDelay(600L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * The link goes to getLinkAnalysis. 1500 ms, the largest value passed to applyMinDelay in this
     * class, goes to applyMinDelay.
     */
    public static Subscription parseLink(@NonNull String link, ErrorHandlingSubscriber<ParseLinkResponse> receiver) {
        return ApiManager.getInstance().getApiService().getLinkAnalysis(link)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.applyMinDelay(1500L))
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);

    }

    /**
     * There is no MinDelayTransformer step here, and the result goes to a subscriber built on
     * App.appContext instead of a caller's receiver.
     */
    public static Subscription reportVideo(@NonNull String code) {
        return ApiManager.getInstance().getApiService().addDefeatTvLink(code)
                .map(new ResponseTransformer<>())
                .subscribe(new ErrorHandlingSubscriber<>(App.appContext));
    }

    public static Subscription getLabelList(final ErrorHandlingSubscriber<List<LabelBean>> receiver) {
        return ApiManager.getInstance().getApiService().getLabels(1, 30)
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        // Every response is cached under the SelectTagActivity.getLabelsUrl()
                        // key. The page is fixed at 1 and the size at 30.
                        DiskCache.getInstance().putAsync(SelectTagActivity.getLabelsUrl(), response);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Uses the same fixed page 1 and size 30 as getLabelList, but there is no cache step, so
     * search results never replace the cached label list.
     */
    public static Subscription getLabelsByTag(String keyword, ErrorHandlingSubscriber<List<LabelBean>> receiver) {
        return ApiManager.getInstance().getApiService().searchLabels(keyword, 1, 30)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends name to the service's addLabel and delivers the created LabelBean.
     */
    public static Subscription addLabel(String name, ErrorHandlingSubscriber<LabelBean> receiver) {
        return ApiManager.getInstance().getApiService().addLabel(name)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * 来自网络（source 为 2）时，用列表的发布时间更新推荐的起止时间
     */
    public static Subscription getRecommendTimeRange(final String type, long startTime, long endTime, ErrorHandlingSubscriber<ListTopRecommentResponse> receiver) {
        // Sends type, startTime and endTime. createTopListFilter runs before the time-range step.
        return ApiManager.getInstance().getApiService().getRecommendContents(type, startTime, endTime)
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext(response -> {
                    List<ListTopBean> list = response != null ? response.getList() : null;
                    // A non-null list implies a non-null response, so getSource() is only reached
                    // with a response in hand. Any source other than 2 leaves the response's times
                    // as the server sent them.
                    if (list != null && response.getSource() == 2) {
                        long start = startTime;
                        long end = endTime;
                        for (ListTopBean bean : list) {
                            long publishTimeUnix = bean.getPublishTimeUnix();
                            // A start of 0 counts as unset, and otherwise start only moves to a
                            // later publish time. With startTime 0 and times 100, 300, 200, start
                            // goes 100 then 300 and stays 300. With startTime 250 it ends at 300.
                            if (start == 0 || publishTimeUnix > start) {
                                start = publishTimeUnix;
                            }
                            // end mirrors start but keeps the earliest value. With endTime 0 and
                            // times 100, 300, 200 it ends at 100, and with endTime 50 it stays 50.
                            if (end == 0 || publishTimeUnix < end) {
                                end = publishTimeUnix;
                            }
                        }
                        // An empty list skips the loop, so the passed startTime and endTime are
                        // written back unchanged.
                        response.setStartRecommentTime(start);
                        response.setEndRecommentTime(end);
                    }
                })
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * videoName 为 "-1" 时按空串传；是否传 "category" 看原始的 videoName
     */
    public static Subscription getTimeRangeVideos(int videoId, @Nullable String videoName, ErrorHandlingSubscriber<HairBallTvTimeRangeVideoResponse> receiver) {
        // "-1" becomes "", null stays null, and any other name is sent as given.
        String name = "-1".equals(videoName) ? "" : videoName;
        // "category" is sent only when videoId is negative and the original videoName is null or
        // "". For example, (-1, null) sends null and "category", (-1, "-1") sends "" and "", and
        // (5, null) sends null and "".
        return ApiManager.getInstance().getApiService().getTvTimeContent(videoId, name, videoId < 0 && TextUtils.isEmpty(videoName) ? "category" : "")
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }

    /**
     * Sends category with a fixed second value of 1 to likeTv, with no cache step.
     */
    public static Subscription likeVideo(@NonNull int category, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().likeTv(category, 1)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.getTransformer())
                .subscribe(receiver);
    }


}
