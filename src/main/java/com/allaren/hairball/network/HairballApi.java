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
import com.allaren.hairball.business.listtop.cache.ListTopKeys;
import com.allaren.hairball.business.main.ui.CircleTabFragment;
import com.allaren.hairball.business.main.ui.MineFragment;
import com.allaren.hairball.business.msg.fragment.CircleInteractionFragment;
import com.allaren.hairball.business.msg.fragment.CircleNoticeFragment;
import com.allaren.hairball.business.msg.ui.CommentNoticeActivity;
import com.allaren.hairball.business.msg.ui.NoticeCorrelationActivity;
import com.allaren.hairball.business.msg.ui.SystemNoticeActivity;
import com.allaren.hairball.business.setting.ui.FeedbackListActivity;
import com.allaren.hairball.business.tag.ui.SelectTagActivity;
import com.allaren.hairball.business.user.ui.HistoryFragment;
import com.allaren.hairball.business.user.ui.PostFragment;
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
import com.allaren.hairball.network.util.ResponseTransformer;
import com.allaren.hairball.utils.MinDelayTransformer;

import java.util.List;

import rx.Observable;
import rx.Subscription;

/**
 * Every call builds its request through ApiManager's service and adds ResponseTransformer and
 * MinDelayTransformer.create(). Some also write their result to DiskCache, most only for page 1.
 */
public class HairballApi {

    /**
     * 获取活跃圈子列表，并缓存
     */
    public static Subscription getActiveCircles(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        Observable<ListResponse<CircleBasicInformationBean>> authorize = ApiManager.getInstance().getApiService().getActiveCircles(pageNum, pageSize);
        // Every page is written under the one fixed key, so the cache holds whichever page loaded
        // last. A null response is not cached.
        return authorize.map(new ResponseTransformer<>()).doOnNext((listResponse) -> {
            if (listResponse != null) {
                DiskCache.getInstance().putAsync("group/active/list", listResponse.getList());
            }
        }).compose(MinDelayTransformer.create()).subscribe(receiver);
    }

    /**
     * 请求圈子列表
     */
    public static Subscription getCircleBasicList(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        Observable<ListResponse<CircleBasicInformationBean>> authorize = ApiManager.getInstance().getApiService().getCircleBasicList(pageNum, pageSize);
        return authorize.map(new ResponseTransformer<>()).compose(MinDelayTransformer.create()).subscribe(receiver);

    }

    public static Subscription getCirclePage(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<CircleBasicInformationBean>> receiver) {
        return ApiManager.getInstance().getApiService().getCirclePage(pageNum, pageSize)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子详情
     */

    public static Subscription getCircleBasic(int circleId, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        Observable<CircleBasicInformationBean> majorTest = ApiManager.getInstance().getApiService().getCircleBasic(circleId);
        return majorTest.map(new ResponseTransformer<>()).compose(MinDelayTransformer.create()).subscribe(receiver);

    }

    /**
     * 提交圈子信息
     */
    public static Subscription updateCircle(int circleId, String name, String description, boolean enabled, String extra, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        // enabled is sent as 1 or 0.
        return ApiManager.getInstance().getApiService().updateCircle(circleId, name, description, enabled ? 1 : 0, extra)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription joinCircle(@NonNull int circleId, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().joinCircle(circleId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 退出圈子
     * @param circleId 圈子id
     */
    public static Subscription exitCircle(int circleId, ErrorHandlingSubscriber<String> receiver){
        Observable<String> majorTest = ApiManager.getInstance().getApiService().exitCircle(circleId);
        return majorTest.map(new ResponseTransformer<>()).compose(MinDelayTransformer.create()).subscribe(receiver);
    }

    public static Subscription removeCircle(int circleId, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().removeCircle(circleId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 获取圈子内容列表，第一页时缓存并同步圈子信息
     * @param pageNum 页数
     * @param circleId 圈子id
     */
    public static Subscription getCircleDetailList(int pageNum, int circleId, String type, ErrorHandlingSubscriber<CircleDetailListResponse> receiver){
        // A null or empty type is sent as an empty string. The page size is fixed at 10.
        if (TextUtils.isEmpty(type)){
            type = "";
        }
        Observable<CircleDetailListResponse> majorTest = ApiManager.getInstance().getApiService().getCircleDetailList(pageNum,10, circleId, type);
        return majorTest
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createCircleListFilter())
                .doOnNext(listTopResponse -> {
                    // Only page 1 is cached, keyed by circleId, and it holds the list as it stands
                    // after createCircleListFilter. The group detail, when present, is also pushed
                    // to CircleTabFragment so the circle tab matches the fresh data.
                    if (listTopResponse != null && pageNum == 1) {
                        DiskCache.getInstance().putAsync(CircleListTopFragment.buildListUrl(circleId), listTopResponse);
                        if (listTopResponse.getGroupDetail() != null) {
                            CircleTabFragment.syncCircleFromCache(listTopResponse.getGroupDetail());
                        }
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子成员
     */
    public static Subscription getCircleMembers(int pageNum, int pageSize, int circleId, ErrorHandlingSubscriber<ListResponse<CircleMemberBean>> receiver){
        Observable<ListResponse<CircleMemberBean>> circleMembers = ApiManager.getInstance().getApiService()
                .getCircleMembers(pageNum, pageSize ,circleId);
        return circleMembers
                .map(new ResponseTransformer<>())
                .doOnNext((listResponse) -> {
                    if (listResponse != null && pageNum == 1) {
                        //把群主移到第一个位置
                        // 如果有多个群主，选择第一个
                        int ownerIndex = 0;
                        List<CircleMemberBean> dataSource = listResponse.getList();
                        if (dataSource != null) {
                            for (int i = 0; i < dataSource.size(); i++) {
                                if (dataSource.get(i).getRoleEntity().isCreator()) {
                                    ownerIndex = i;
                                    break;
                                }
                            }
                            if (ownerIndex != 0) {
                                CircleMemberBean ownerMember = dataSource.get(ownerIndex);
                                dataSource.remove(ownerIndex);
                                dataSource.add(0, ownerMember);
                            }
                        }
                        DiskCache.getInstance().putAsync(CircleMemberActivity.buildUrl(false, circleId), listResponse.getList());
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 按关键字筛选圈子成员
     * @param circleId 圈子id
     * @param nickName 关键字
     */
    public static Subscription searchCircleMembers(int pageNum, int pageSize, int circleId, String nickName, ErrorHandlingSubscriber<ListResponse<CircleMemberBean>> receiver) {
        Observable<ListResponse<CircleMemberBean>> circleMembers = ApiManager.getInstance().getApiService()
                .searchCircleMembers(pageNum, pageSize ,circleId, nickName);
        return circleMembers
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }



    /**
     * 设置圈子状态
     */
    public static Subscription setCircleStatus(String id, int muteDiscuss, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().setCircleStatus(id,muteDiscuss);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 设置圈子置顶屏蔽
     */
    public static Subscription muteCircle(String id, int muteDiscuss, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().muteCircle(id,muteDiscuss);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 关闭圈子
     * @param circleId 圈子id
     */
    public static Subscription closeCircle(String circleId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> majorTest = ApiManager.getInstance().getApiService().closeCircle(circleId);
        return majorTest
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 获取圈子运营记录
     */
    public static Subscription getCircleOperationLog(int id, int pageNum, ErrorHandlingSubscriber<ListResponse<CircleOperationLogBean>> receiver) {
        // The id is sent as a string, and the page size is fixed at 20.
        Observable<ListResponse<CircleOperationLogBean>> listResponseObservable = ApiManager.getInstance().getApiService()
                .getCircleOperationLog(id + "", pageNum, 20);
        return listResponseObservable.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 获取圈子修改统计
     */
    public static Subscription getCircleUpdates(ErrorHandlingSubscriber<ListResponse<CircleUpdateBean>> receiver) {
        Observable<ListResponse<CircleUpdateBean>> circleUpdate = ApiManager.getInstance().getApiService().getCircleUpdates();
        return circleUpdate
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取创建圈子权限
     */
    public static Subscription getCircleCreateCompetence(ErrorHandlingSubscriber<CircleCreateCompetenceBean> receiver) {
        Observable<CircleCreateCompetenceBean> stringObservable = ApiManager.getInstance().getApiService().getCircleCreateCompetence();
        return stringObservable
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子分类建议
     * @param value 搜索值
     */
    public static Subscription getCircleCategory(String value, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> stringObservable = ApiManager.getInstance().getApiService().getCircleCategory(value);
        return stringObservable
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 提交 json 数据
     */
    public static Subscription postJson(JSONObject jsonObject, ErrorHandlingSubscriber<String> receiver) {
        // This call also passes a value to withMinDelay before the shared create() step, as
        // postCircleContent, bindPhone, login, register, getLaunchPic, deleteContent and parseLink
        // do.
        return ApiManager.getInstance().getApiService().postJson(jsonObject)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(500L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription postCircleContent(CirclePostEntity entity, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().postCircleContent(entity)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1000L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子信息
     */
    public static Subscription getCircleBasicInfo(String groupId, ErrorHandlingSubscriber<CircleBasicInformationBean> receiver) {
        Observable<CircleBasicInformationBean> test = ApiManager.getInstance().getApiService().getCircleBasicInfo(groupId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 修改圈简介
     */
    public static Subscription updateCircleIntro(String groupId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().updateCircleIntro(groupId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * @param groupId 圈子id
     */
    public static Subscription getCircleNotice (String groupId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().getCircleNotice(groupId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 圈子邀请二维码
     * @param circleId 圈子id
     */
    public static Subscription getCircleInviteCode(String circleId, ErrorHandlingSubscriber<String> receiver){
        Observable<String> test = ApiManager.getInstance().getApiService().getCircleInviteCode(circleId);
        return test.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 可邀请用户列表
     * @param groupId 圈子id
     */
    public static Subscription getInviteUsers(int groupId, int pageNum, int pageSize, ErrorHandlingSubscriber<InviteUserListResponse> receiver) {
        Observable<InviteUserListResponse> inviteUserInterest = ApiManager.getInstance().getApiService().getInviteUsers(groupId, pageNum, pageSize);
        return inviteUserInterest
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // Page 1 is cached only when its list is non-empty. An empty first page leaves
                    // the earlier cached list in place.
                    if (pageNum == 1 && listResponse != null) {
                        if (listResponse.getList() != null && listResponse.getList().isEmpty() == false) {
                            DiskCache.getInstance().putAsync(InviteUserListActivity.buildCacheKey(groupId), listResponse.getList());
                        }
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子邀请
     */
    public static Subscription getCircleInvite(ErrorHandlingSubscriber<CircleInviteResponse> receiver) {
        Observable<CircleInviteResponse> test = ApiManager.getInstance().getApiService().getCircleInvite();
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 获取Banner
     */
    public static Subscription getCircleBanners(ErrorHandlingSubscriber<ListResponse<CircleBannerBean>> receiver) {
        // This always asks for page 1 with size 100 and caches the list under a fixed key.
        Observable<ListResponse<CircleBannerBean>> getCircleBanner = ApiManager.getInstance().getApiService().getCircleBanners(1, 100);
        return getCircleBanner
                .map(new ResponseTransformer<>())
                .doOnNext(circleBannerBeanListResponse -> {
                    if (circleBannerBeanListResponse != null) {
                        DiskCache.getInstance().putAsync("group/other/banners/get/v2", circleBannerBeanListResponse.getList());
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 圈子互动消息，第一页时标记已读并缓存
     * @param pageNum 页数
     */
    public static Subscription getMsgInteractions(int pageNum, String id, ErrorHandlingSubscriber<ListResponse<MsgCircleInteractionResponse>> receiver) {
        // A null or empty id is sent as an empty string.
        if (TextUtils.isEmpty(id)) {
            id = "";
        }
        Observable<ListResponse<MsgCircleInteractionResponse>> test = ApiManager.getInstance().getApiService().getMsgInteractions(pageNum, 10, id);

        return test.map(new ResponseTransformer<>())
                .doOnNext(resultListResponse -> {
                    // Messages are marked read only when page 1 comes back with a non-null list.
                    // An empty list still counts as non-null. The cache key comes from
                    // CircleInteractionFragment.loadIfVisible().
                    if (resultListResponse != null && resultListResponse.getList() != null) {
                        if (pageNum == 1) {
                            HairballApi.markMsgRead();
                            DiskCache.getInstance().putAsync(CircleInteractionFragment.loadIfVisible(), resultListResponse.getList());
                        }
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * This does nothing unless a user is logged in with a non-empty user id. It takes no receiver
     * and returns nothing, so callers get neither the result nor an error.
     */
    public static void markMsgRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markMsgRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.create())
                        .subscribe();
            }
        }
    }

    /**
     * 获取获奖所有圈列表
     */
    public static Subscription getAwardAllCircle(String nickName, int pageNum, ErrorHandlingSubscriber<AwardAllCircleResponse> receiver) {
        // The page size is fixed at 20.
        Observable<AwardAllCircleResponse> test = ApiManager.getInstance().getApiService().getAwardAllCircle(nickName,pageNum, 20);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取奖品详情，第一页时缓存
     * @param circleId 圈子id
     * @param pageNum 页数
     */
    public static Subscription getAwardAllCircleOneDay(String circleId, int pageNum, ErrorHandlingSubscriber<AwardAllCircleOneDayResponse> receiver){
        // The page size is fixed at 20. Only page 1 is cached, under
        // UserAwardOneDayDetailActivity.buildPath(circleId).
        Observable<AwardAllCircleOneDayResponse> test = ApiManager.getInstance().getApiService().getAwardAllCircleOneDay(circleId, pageNum, 20);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (pageNum == 1 && response != null) {
                        String path = UserAwardOneDayDetailActivity.buildPath(circleId);
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 今日获奖详情
     * @param circleId 圈子id
     * @param pageNum 页数
     */
    public static Subscription getAwardTodayDetail(String circleId, int pageNum , int pageSize ,ErrorHandlingSubscriber<AwardTodayDetailResponse> receiver) {
        // The fixed 20 is sent in addition to pageSize.
        Observable<AwardTodayDetailResponse> test = ApiManager.getInstance().getApiService().getAwardTodayDetail(circleId, pageNum, pageSize, 20);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 评论通知列表，第一页时缓存
     */
    public static Subscription getCommentNotices(String discussType, String content, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<DiscussCenterBean>> receiver) {
        Observable<ListResponse<DiscussCenterBean>> test = ApiManager.getInstance().getApiService().getCommentNotices(discussType, content, pageNum, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // Only page 1 is cached, as the whole response.
                    if (pageNum == 1 && listResponse != null) {
                        DiskCache.getInstance().putAsync(CommentNoticeActivity.dispatchResume(), listResponse);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getNoticeCorrelations(String discussId, String autoId, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<NoticeCorrelationResponse>> receiver) {
        Observable<ListResponse<NoticeCorrelationResponse>> test = ApiManager.getInstance().getApiService().getNoticeCorrelations(discussId, autoId, pageNum, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // Only page 1 is cached, as the whole response.
                    if (pageNum == 1 && listResponse != null) {
                        DiskCache.getInstance().putAsync(NoticeCorrelationActivity.dispatchResume(), listResponse);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 系统消息
     */
    public static Subscription getSystemNotices(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<NoticeItemBean>> receiver) {
        Observable<ListResponse<NoticeItemBean>> majorTest = ApiManager.getInstance().getApiService().getSystemNotices(pageNum, pageSize);
        return majorTest
                .map(new ResponseTransformer<>())
                .doOnNext(listResultResponse -> {
                    // Only the inner list is cached here, unlike getCommentNotices, which caches
                    // the whole response. Anything reading this key must expect a
                    // List<NoticeItemBean>.
                    List<NoticeItemBean> noticeItems = listResultResponse.getList();
                    if (pageNum == 1 && noticeItems != null) {
                        DiskCache.getInstance().putAsync(SystemNoticeActivity.dispatchResume(), noticeItems);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取圈子动态通知
     * @param pageNum 页数
     */
    public static Subscription getNoticeList(int pageNum, String id, ErrorHandlingSubscriber<ListResponse<MsgNoticeCircleNoticeResponse>> receiver) {
        // The page size is fixed at 20. id is passed through as it is, null included.
        Observable<ListResponse<MsgNoticeCircleNoticeResponse>> test = ApiManager.getInstance().getApiService().getNoticeList(pageNum, 20, id);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // This behaves like getMsgInteractions: only page 1 with a non-null list marks
                    // notices read and refreshes the cache.
                    if (listResponse != null && listResponse.getList() != null) {
                        if (pageNum == 1) {
                            HairballApi.markNoticeRead();
                            DiskCache.getInstance().putAsync(CircleNoticeFragment.buildNoticeUrl(), listResponse.getList());
                        }
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * This is the same guard as markMsgRead: logged in and a non-empty user id, or no request is
     * sent.
     */
    public static void markNoticeRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markNoticeRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.create())
                        .subscribe();
            }
        }
    }


    /**
     * 意见反馈列表
     */
    public static Subscription getFeedbackList(int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<FeedbackBean>> receiver) {
        Observable<ListResponse<FeedbackBean>> feedbackList = ApiManager.getInstance().getApiService()
                .getFeedbackList(pageNum, pageSize);
        return feedbackList
                .map(new ResponseTransformer<>())
                .doOnNext(feedbackBeanListResponse -> {
                    // Only page 1 is cached, and only the inner list.
                    List<FeedbackBean> feedbackBeans = feedbackBeanListResponse.getList();
                    if (pageNum == 1 && feedbackBeans != null) {

                        DiskCache.getInstance().putAsync(FeedbackListActivity.getFeedbackListUrl(), feedbackBeans);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }
    /**
     * 用户获奖记录
     */
    public static Subscription getUserAwardHistory(int page, ErrorHandlingSubscriber<ListResponse<UserAwardHistoryResponse>> receiver) {
        // The page size is fixed at 20.
        Observable<ListResponse<UserAwardHistoryResponse>> getHistory = ApiManager.getInstance().getApiService().getUserAwardHistory(page, 20);
        return getHistory
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获奖历史
     */
    public static Subscription getAwardHistory(int memberId, int pageNum, ErrorHandlingSubscriber<AwardHistoryResponse> receiver) {
        // The page size is fixed at 20.
        Observable<AwardHistoryResponse> getHistory = ApiManager.getInstance().getApiService().getAwardHistory(memberId, pageNum, 20);
        return getHistory
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }
    /**
     * 举报评论
     */
    public static Subscription reportReply(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().reportReply(bigTypeId, userId, type);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription submitReport(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().submitReport(bigTypeId, userId, type)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 举报
     */
    public static Subscription reportContent(String bigTypeId, int type, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().reportContent(bigTypeId, type);
        return test
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 取消举报
     */
    public static Subscription cancelReport(String bigTypeId, String userId, String type, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().cancelReport(bigTypeId, userId, type);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 添加关注
     *
     * @param argsId userId
     */
    public static Subscription followUser(String argsId) {
        // A null or empty id sends no request and returns null. The request uses setState with
        // state 2 for following. No caller receiver is involved, since an ErrorHandlingSubscriber
        // is built here on App.appContext.
        if (TextUtils.isEmpty(argsId)) {
            return null;
        }
        return ApiManager.getInstance().getApiService().setState(argsId, 1)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(new ErrorHandlingSubscriber<>(App.appContext, true));
    }

    /**
     * 关注列表
     *
     * @param argsId userId
     */
    public static Subscription getFollowersPage(String argsId, int type, ErrorHandlingSubscriber<String> receiver) {
        // Appending "" turns a null argsId into the string "null" rather than throwing.
        String id = argsId + "";
        Observable<String> followRelationInterface = ApiManager.getInstance().getApiService().getFollowersPage(id, type);
        return followRelationInterface
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 删除关注
     *
     * @param argsId 被删除用户id
     */
    public static Subscription cancelFollow(String argsId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> relation = ApiManager.getInstance().getApiService().cancelFollow(argsId);
        return relation
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 用户行为统计
     */
    public static Subscription getUserBehavior(ErrorHandlingSubscriber<ContentBehaviorEntity> receiver) {
        Observable<ContentBehaviorEntity> test = ApiManager.getInstance().getApiService().getUserBehavior();
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(contentBehaviorEntity -> {
                    // Every response is cached, with no page or null check. The key comes from
                    // MineFragment.loadIfVisible().
                    DiskCache.getInstance().putAsync(MineFragment.loadIfVisible(), contentBehaviorEntity);
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 绑定手机号
     *
     * @param phone 手机号
     * @param code  验证码
     */
    public static Subscription bindPhone(String phone, String code, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> register = ApiManager.getInstance().getApiService().bindPhone(phone, code);
        return register
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1000L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 编辑昵称
     */
    public static Subscription editNickname(String nickName, String qc, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().editNickname(nickName, qc);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 注销账号
     */
    public static Subscription deleteAccount(String userId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().deleteAccount(userId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 用户个人信息
     *
     * @param memberId 用户id
     */
    public static Subscription getUserProfile(String memberId, ErrorHandlingSubscriber<User> receiver) {
        Observable<User> user = ApiManager.getInstance().getApiService().getUserProfile(memberId);
        return user
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 用户退出
     */
    public static Subscription logout(ErrorHandlingSubscriber<String> receiver) {
        Observable<String> loginOut = ApiManager.getInstance().getApiService().logout();
        return loginOut
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 搜索发现内容：关键字最长截取前 39 个字符，结果中去掉没有媒体的条目
     */
    public static Subscription searchDiscover(@NonNull String countEvent, String keyword, int lastId, int pageSize, ErrorHandlingSubscriber<DiscoverDetailsResponse> receiver) {
        // countEvent must not be null. A value of 40 characters or more is cut to its first 39.
        // Example: 45 characters become 39, 40 become 39, and 39 stay unchanged.
        if (countEvent.length() >= 40) {
            countEvent = countEvent.substring(0, 39);
        }
        Observable<DiscoverDetailsResponse> test = ApiManager.getInstance().getApiService().searchDiscover(countEvent,"search", keyword,lastId, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    DiscoverDetailsResponse.InnerListTopResponse listTopResponse = response.getTitle();
                    if (listTopResponse != null) {
                        List<ListTopBean> dataSource = listTopResponse.getList();
                        if (dataSource != null) {
                            // This loop walks backwards so that remove(i) does not shift entries
                            // it has not checked yet. Entries whose media list is empty are
                            // dropped before the receiver sees the response.
                            for (int i = dataSource.size() - 1; i >= 0; i--) {
                                if (dataSource.get(i).getMedias().size() == 0) {
                                    dataSource.remove(i);
                                }
                            }
                        }
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取首页图标配置
     */
    public static Subscription getMainIcons(ErrorHandlingSubscriber<ListResponse<MainIconConfigResponse>> receiver) {
        Observable<ListResponse<MainIconConfigResponse>> observables = ApiManager.getInstance().getApiService().getMainIcons();
        return observables
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取消息
     */
    public static Subscription getMessageNotice(ErrorHandlingSubscriber<MessageNoticeListResponse> receiver) {
        Observable<MessageNoticeListResponse> observable = ApiManager.getInstance().getApiService().getMessageNotice();
        return observable
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 登录，nickName 会同时作为最后一个参数再传一次
     */
    public static Subscription getUserByName(String type, String nickName, String loginType, ErrorHandlingSubscriber<User> receiver) {
        // The device id from UserSession is sent first.
        Observable<User> register = ApiManager.getInstance().getApiService()
                .getUserByName(UserSession.getDeviceId(), type, nickName, loginType, nickName);
        return register
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1000L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 注册
     */
    public static Subscription register(String tel, String telVcode, String qfPwd, String qfPwdConfirm, ErrorHandlingSubscriber<RegisterResponseBean> receiver) {
        Observable<RegisterResponseBean> register = ApiManager.getInstance().getApiService().register(tel, telVcode, qfPwd,qfPwdConfirm);
        return register
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1000L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 判断手机号是否已被注册
     */
    public static Subscription checkRegister(String phone,  String telVcode, ErrorHandlingSubscriber<IsRegisterResponseEntity> receiver) {
        Observable<IsRegisterResponseEntity> register = ApiManager.getInstance().getApiService().checkRegister(phone,telVcode);
        return register
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getReplyVerdict(ErrorHandlingSubscriber<ReplyVerdictResponse> receiver) {
        Observable<ReplyVerdictResponse> test = ApiManager.getInstance().getApiService().getReplyVerdict();
        return test.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 评论列表，第一页时标记已读并缓存
     */
    public static Subscription getCommentList(String autoId, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<DiscussCenterBean>> receiver) {
        Observable<ListResponse<DiscussCenterBean>> test = ApiManager.getInstance().getApiService().getCommentList(pageNum, pageSize, autoId);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(listResponse -> {
                    // This writes to the same cache key as getCommentNotices. Whichever first page
                    // loaded last is what that key holds. It also marks discussions read, and only
                    // on page 1.
                    if (pageNum == 1 && listResponse != null) {
                        markDiscussRead();
                        DiskCache.getInstance().putAsync(CommentNoticeActivity.dispatchResume(), listResponse);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 回复评论
     */
    public static Subscription replyComment(@NonNull RequestAddCommentBean bean, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().replyComment(bean);
        return test.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 修改用户信息
     */
    public static Subscription updateUserInfo(@NonNull UserInformationRequestBean bean, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> observablePost = ApiManager.getInstance().getApiService().updateUserInfo(bean);
        return observablePost
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 评论中心 点击之后消息变已读；type 只接受 1、2、3，其余返回 null
     */
    public static Subscription getDiscussCenterState(String discussSelfId, int type, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test;
        // Type 3 goes to setState with state 2, while types 1 and 2 go to setDiscussState with the
        // type unchanged. Any other type sends no request and returns null, so callers must check
        // the returned Subscription for null.
        if (type == 3) {
            test = ApiManager.getInstance().getApiService().setState(discussSelfId, 2);
        } else if (type == 2 || type == 1) {
            test = ApiManager.getInstance().getApiService().setDiscussState(discussSelfId, type);
        } else {
            return null;
        }
        return test.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * This is the same guard as markMsgRead: logged in and a non-empty user id, or no request is
     * sent.
     */
    public static void markDiscussRead() {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId();
            if (TextUtils.isEmpty(uid) == false) {
                ApiManager.getInstance().getApiService().markDiscussRead(uid)
                        .map(new ResponseTransformer<>())
                        .compose(MinDelayTransformer.create())
                        .subscribe();
            }
        }
    }

    /**
     * 评论列表，第一页时缓存原始列表
     */
    public static Subscription getDiscussPage(DiscussGetEntity entity, ErrorHandlingSubscriber<DiscussLinkedList> receiver) {
        return ApiManager.getInstance().getApiService().getDiscussList(entity.getOriginalId(), entity.getPageSize(), entity.getPageNum())
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (entity.getPageNum() == 1 && response != null) {
                        List list = response.getList();
                        DiskCache.getInstance().putAsync(ListTopKeys.discussKey(entity.getOriginalId()), list);
                    }
                })
                .map(response -> {
                    return DiscussLinkedList.addTestAllElement(response.getList(), null);
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 按用户获取评论列表，第一页时缓存原始列表
     */
    public static Subscription getUserDiscussPage(DiscussGetEntity entity, ErrorHandlingSubscriber<DiscussLinkedList> receiver) {
        return ApiManager.getInstance().getApiService()
                .getUserDiscussList(entity.getUserId(), entity.getOriginalId(), entity.getPageSize(), entity.getPageNum())
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (entity.getPageNum() == 1 && response != null) {
                        List list = response.getList();
                        DiskCache.getInstance().putAsync(ListTopKeys.discussKey(entity.getOriginalId()), list);
                    }
                })
                .map(response -> {
                    return DiscussLinkedList.addTestAllElement(response.getList(), null);
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * @param userId 用户id
     */
    public static Subscription getMineCenterDiscuss(String userId, int pageNum, int pageSize, ErrorHandlingSubscriber<List<MineCenterDiscussEntity>> receiver) {
        Observable<List<MineCenterDiscussEntity>> test = ApiManager.getInstance().getApiService().getMineCenterDiscuss(userId, pageNum, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (pageNum == 1 && response != null) {
                        // The key has no separator before userId. Example: userId "42" gives
                        // "discuss/centerDiscuss/v242".
                        DiskCache.getInstance().putAsync("discuss/centerDiscuss/v2" + userId, response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 搜索关键字建议
     */
    public static Subscription searchKeyword(String keyword, int lastId, ErrorHandlingSubscriber<DiscoverKeyWordResponse> receiver) {
        // This always asks for "suggest" with an empty third argument and a page size of 10.
        Observable<DiscoverKeyWordResponse> test = ApiManager.getInstance().getApiService().searchKeyword(keyword,"suggest","",lastId, 10);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * 发表评论
     */
    public static Subscription addComment(@NonNull RequestAddCommentBean bean, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().addComment(bean);
        return test.map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 获取内容详情
     *
     * @param contentId 内容id
     */
    public static Subscription getContentDetail(String contentId, ErrorHandlingSubscriber<ListTopBean> receiver) {
        Observable<ListTopBean> test = ApiManager.getInstance().getApiService().getContentDetail(contentId);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        // Every successful detail is cached, keyed as "content/getContentDetails"
                        // followed by contentId, for example "content/getContentDetails99".
                        String path = "content/getContentDetails" + contentId;
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getFavoriteQuery(String contentId, ErrorHandlingSubscriber<List<FavoriteBean>> receiver) {
        Observable<List<FavoriteBean>> test = ApiManager.getInstance().getApiService().getFavorites(contentId);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    // This is keyed as "favorite/query" followed by the argument. The argument is
                    // also what goes to getFavorites.
                    if (response != null) {
                        String path = "favorite/query" + contentId;
                        DiskCache.getInstance().putAsync(path, response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getFavoriteDetail(String favoriteId, ErrorHandlingSubscriber<FavoriteBean> receiver) {
        return ApiManager.getInstance().getApiService().getFavoriteDetail(favoriteId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 帖子点赞
     */
    public static Subscription likeContent(String uid, String contentId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> likeContent = ApiManager.getInstance().getApiService().likeContent(uid, contentId);
        return likeContent
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 取消点赞
     */
    public static Subscription unlikeContent(String uid, String contentId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> unlikeContent = ApiManager.getInstance().getApiService().unlikeContent(uid, contentId);
        return unlikeContent
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription setContentFlag(@NonNull String contentId, boolean enabled, ErrorHandlingSubscriber<JSONObject> receiver) {
        // enabled is sent as 1 or 0.
        return ApiManager.getInstance().getApiService().setContentFlag(contentId, enabled ? 1 : 0)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 修改设置
     */
    public static Subscription updateSetting(String uid, String sysType, String sysValue, String str, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().updateSetting(uid, sysType, sysValue, str);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription addFavorite(@NonNull FavoriteCollectionRequest request, ErrorHandlingSubscriber<FavoriteSuccessResponse> receiver) {
        // The request's fields are sent one by one, in the order the service expects.
        Observable<FavoriteSuccessResponse> test = ApiManager.getInstance().getApiService()
                .addFavorite(request.getFavoriteId(), request.getContentType(), request.getContentId(),
                        request.getImgUrl(), request.getSourceUrl(), request.getFileType(),
                        request.getWidth(), request.getHeight());
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);

    }

    public static Subscription removeFavorite(String userId, String email, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().removeFavorite(userId, email);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getTimeLine(int pageNum, @Nullable String uploadTime, boolean up, ErrorHandlingSubscriber<ListResponse<HairBallTVTimeLineBean>> receiver) {
        // up selects "after" and otherwise "before". uploadTime may be null. The count is fixed at
        // 9.
        Observable<ListResponse<HairBallTVTimeLineBean>> test = ApiManager.getInstance().getApiService().getTimeLine(pageNum, uploadTime, up ? "after" : "before", 9);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getFavoriteList(ErrorHandlingSubscriber<List<FavoriteBean>> receiver) {
        Observable<List<FavoriteBean>> test = ApiManager.getInstance().getApiService()
                .getFavorites(UserSession.isLoggedIn() ? UserSession.getUserId() : "");
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        DiskCache.getInstance().putAsync(UserFavoriteFragment.getFavoriteUrl(), response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * @param cacheKey 为空时不缓存
     */
    public static Subscription getFavoriteContent(String cacheKey, String userId, String contentType, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<FavoriteContentBean>> receiver) {
        Observable<ListResponse<FavoriteContentBean>> test;
        test = ApiManager.getInstance().getApiService().getFavoriteContent(contentType, userId, pageNum, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    // Every page is cached, not just page 1, but only when a cacheKey is given and
                    // the list is non-null. The caller decides the key per page or per type.
                    List<FavoriteContentBean> list = response.getList();
                    if (list != null && !TextUtils.isEmpty(cacheKey)) {
                        DiskCache.getInstance().putAsync(cacheKey, list);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription submitContent(int tid, String title, String des, String urlsJson, boolean showCircle, ErrorHandlingSubscriber<String> receiver) {
        // showCircle is sent as 1 or 0. Note that it goes before urlsJson in the service call, not
        // in the order of this method's parameters.
        return ApiManager.getInstance().getApiService().submitContent(tid, title, des, showCircle ? 1 : 0, urlsJson)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getUserByPhone(String phone, String code, ErrorHandlingSubscriber<User> receiver) {
        // The device id from UserSession is sent first.
        return ApiManager.getInstance().getApiService().getUserByPhone(UserSession.getDeviceId(), phone, code)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1000L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription submitFeedback(FeedBackSubmitBean feedBackSubmitBean, ErrorHandlingSubscriber<String> receiver) {
        return ApiManager.getInstance().getApiService().submitFeedback(feedBackSubmitBean)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getListTopBean(String contentId, int originType, ErrorHandlingSubscriber<ListTopBean> receiver) {
        Observable<ListTopBean> test = ApiManager.getInstance().getApiService().getListTopBean(contentId, originType);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 解析媒体链接，有音频解析结果时写回 bean
     */
    public static Subscription parseMediaAudio(@NonNull ListTopMediaBean bean, ErrorHandlingSubscriber<ParseLinkResponse> receiver) {
        // isCircle decides which parse endpoint is called. Both endpoints are given only the
        // contentId.
        return (bean.isCircle() ? ApiManager.getInstance().getApiService().parseCircleMedia(bean.getContentId())
                : ApiManager.getInstance().getApiService().parseContentMedia(bean.getContentId()))
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    // The bean passed in is changed in place, and only when the response has an
                    // audio parse result. playUrl goes to url, artPicUrl to cover, artName to
                    // author, songName to description, and stemFrom to stemFrom. Without an audio
                    // result the bean is left as it was.
                    ParseLinkResponse.AudioParseBean audioParseResult = response.getAudioParseResult();
                    if (audioParseResult != null) {
                        bean.setUrl(audioParseResult.getPlayUrl());
                        bean.setCover(audioParseResult.getArtPicUrl());
                        bean.setAuthor(audioParseResult.getArtName());
                        bean.setDescription(audioParseResult.getSongName());
                        bean.setStemFrom(audioParseResult.getStemFrom());
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 第一页时缓存列表
     */
    public static Subscription getListTopWithKeyword(String originId, int pageNum, int pageSize, final String id, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        Observable<ListTopResponse> test = ApiManager.getInstance().getApiService().getListTopWithKeyword(originId, pageNum, pageSize, id);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext((listResponse) -> {
                    // Page 1 goes under PostFragment.getPostUrl() whatever originId or id is, so
                    // different queries share one cache entry. It holds the list as it stands
                    // after createTopListFilter.
                    List<ListTopBean> listTopBeans = listResponse.getList();
                    if (pageNum == 1 && listTopBeans != null) {
                        DiskCache.getInstance().putAsync(PostFragment.getPostUrl(), listTopBeans);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    /**
     * pageNum 为 -1 时改用另一个列表接口
     */
    public static Subscription getListTopPage(String originId, int pageNum, int pageSize, int type, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        Observable<ListTopResponse> test;
        // A pageNum of -1 switches to getListTopByTwoKeys with an empty list_times. pageSize is
        // then sent in the slot where getListTopByTwoKeys below takes flag. For any other pageNum,
        // the page number is sent as a string.
        if (pageNum == -1){
            test = ApiManager.getInstance().getApiService().getListTopByTwoKeys("1", "2", originId, "", pageSize, type);
        }else {
            test = ApiManager.getInstance().getApiService().getListTopPage(pageNum + "", originId, pageSize, type);
        }
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    public static Subscription getListTopByTwoKeys(String originId, String list_times, int flag, int type, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        Observable<ListTopResponse> test = ApiManager.getInstance().getApiService().getListTopByTwoKeys("1", "2", originId, list_times, flag, type);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    public static Subscription getListTopByTag(String tagName, int pageNum, int pageSize, ErrorHandlingSubscriber<ListResponse<ListTopBean>> receiver) {
        Observable<ListResponse<ListTopBean>> test = ApiManager.getInstance().getApiService().getListTopByTag(tagName, pageNum, pageSize);

        return test.map(new ResponseTransformer<>())
                .doOnNext(listTopBeanListResponse -> {
                    // Page 1 is cached under HistoryFragment.getHistoryUrl() whatever tagName is.
                    if (pageNum == 1 && listTopBeanListResponse != null) {
                        List<ListTopBean> listTopBeans = listTopBeanListResponse.getList();
                        String path = HistoryFragment.getHistoryUrl();
                        DiskCache.getInstance().putAsync(path, listTopBeans);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    public static Subscription getMyContent(String originId, String type, int pageNum, int pageSize, String topicIds, ErrorHandlingSubscriber<ListTopResponse> receiver) {
        Observable<ListTopResponse> test = ApiManager.getInstance().getApiService().getMyContent(originId, type, pageNum, pageSize, topicIds);
        return test.map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext(response -> {
                    // The key joins its parts with no separator. Example: originId "7" gives
                    // "content/getMyselfContent7myself=false".
                    if (pageNum == 1 && response != null) {
                        DiskCache.getInstance().putAsync("content/getMyselfContent" + originId + "myself=false", response.getList());
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription followTag(String tagId, String userId, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().followTag(tagId, userId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getContentBehavior(String originId, ErrorHandlingSubscriber<ContentBehaviorEntity> receiver) {
        Observable<ContentBehaviorEntity> test = ApiManager.getInstance().getApiService().getContentBehavior(originId);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getRecommendFeed(int type, int pageSize, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().getRecommendFeed(type, pageSize);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getVersionUpdate(ErrorHandlingSubscriber<String> receiver) {
        Observable<String> versionUpdate = ApiManager.getInstance().getApiService().getVersionUpdate();
        return versionUpdate
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getVersionInfo(int memberId, int type, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> versionInfo = ApiManager.getInstance().getApiService().getVersionInfo(memberId, type);
        return versionInfo
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getLaunchPic(ErrorHandlingSubscriber<LaunchPicResponse> receiver) {
        Observable<LaunchPicResponse> launchPicture = ApiManager.getInstance().getApiService().getLaunchPic();
        return launchPicture
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(300L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


    public static Subscription getSplashConfig(ErrorHandlingSubscriber<String> receiver) {
        Observable<String> launchPicture = ApiManager.getInstance().getApiService().getSplashConfig();
        return launchPicture
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription deleteContent(String contentId, ErrorHandlingSubscriber<ListTopRecommentResponse> receiver) {
        Observable<ListTopRecommentResponse> test = ApiManager.getInstance().getApiService().deleteContent(contentId);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .compose(MinDelayTransformer.withMinDelay(600L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription parseLink(@NonNull String link, ErrorHandlingSubscriber<ParseLinkResponse> receiver) {
        Observable<ParseLinkResponse> parseLink = ApiManager.getInstance().getApiService().parseLink(link);
        return parseLink
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.withMinDelay(1500L))
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);

    }

    public static Subscription requestWithAppContext(@NonNull String code) {
        // No MinDelayTransformer is used here, and the only receiver is one built on
        // App.appContext, so the caller learns nothing of the result.
        Observable<String> test = ApiManager.getInstance().getApiService().postCode(code);
        return test
                .map(new ResponseTransformer<>())
                .subscribe(new ErrorHandlingSubscriber<>(App.appContext));
    }

    public static Subscription getLabelList(final ErrorHandlingSubscriber<List<LabelBean>> receiver) {
        Observable<List<LabelBean>> test = ApiManager.getInstance().getApiService().getLabelList(1, 30);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(response -> {
                    if (response != null) {
                        // Every response is cached under the SelectTagActivity.dispatchResume()
                        // key. The page is fixed at 1 and the size at 30.
                        DiskCache.getInstance().putAsync(SelectTagActivity.dispatchResume(), response);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription searchLabels(String keyword, ErrorHandlingSubscriber<List<LabelBean>> receiver) {
        // This uses the same fixed page 1 and size 30 as getLabelList, but nothing is cached.
        return ApiManager.getInstance().getApiService().searchLabels(keyword, 1, 30)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getLabel(String labelId, ErrorHandlingSubscriber<LabelBean> receiver) {
        return ApiManager.getInstance().getApiService().getLabel(labelId)
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * 来自网络（source 为 2）时，用列表的发布时间更新推荐的起止时间
     */
    public static Subscription getListTopRecommend(final String type, long startTime, long endTime, ErrorHandlingSubscriber<ListTopRecommentResponse> receiver) {
        Observable<ListTopRecommentResponse> test = ApiManager.getInstance().getApiService().getListTopRecommend(type, startTime, endTime);
        return test
                .map(new ResponseTransformer<>())
                .doOnNext(ApiManager.createTopListFilter())
                .doOnNext(response -> {
                    List<ListTopBean> list = response.getList();
                    // Only a response with source 2 gets its times rewritten. start ends as the
                    // latest publish time and end as the earliest, and 0 on either means not set
                    // yet. Example: with startTime 0, endTime 0 and publish times 100, 300, 200,
                    // start becomes 300 and end becomes 100. With startTime 250 passed in, start
                    // still becomes 300, because it only moves to later times. With endTime 150
                    // passed in, end becomes 100, because it only moves to earlier times. An empty
                    // list writes back the values that were passed in.
                    if (response.getSource() == 2 && list != null) {
                        long start = startTime;
                        long end = endTime;
                        for (ListTopBean bean : list) {
                            long publishTimeUnix = bean.getPublishTimeUnix();
                            if (start == 0 || publishTimeUnix > start) {
                                start = publishTimeUnix;
                            }
                            if (end == 0 || publishTimeUnix < end) {
                                end = publishTimeUnix;
                            }
                        }
                        response.setStartRecommentTime(start);
                        response.setEndRecommentTime(end);
                    }
                })
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    /**
     * videoName 为 "-1" 时按空串传；是否传 "category" 看原始的 videoName
     */
    public static Subscription getTvTimeRangeVideos(int videoId, @Nullable String videoName, ErrorHandlingSubscriber<HairBallTvTimeRangeVideoResponse> receiver) {
        // Only the exact string "-1" is sent as an empty name. The category flag looks at the
        // original videoName, not at name. So videoId -5 with a null or empty videoName sends
        // "category". videoId -5 with videoName "-1" sends an empty name and no "category",
        // because "-1" itself is not empty.
        String name = "-1".equals(videoName) ? "" : videoName;
        Observable<HairBallTvTimeRangeVideoResponse> test = ApiManager.getInstance().getApiService().getTvTimeRangeVideos(videoId, name, videoId < 0 && TextUtils.isEmpty(videoName) ? "category" : "");
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }

    public static Subscription getStatusText(@NonNull int category, ErrorHandlingSubscriber<String> receiver) {
        Observable<String> test = ApiManager.getInstance().getApiService().getStatusText(category, 1);
        return test
                .map(new ResponseTransformer<>())
                .compose(MinDelayTransformer.create())
                .subscribe(receiver);
    }


}
