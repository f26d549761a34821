package com.allaren.hairball.network.api;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.model.entity.ContentBehaviorEntity;
import com.allaren.hairball.model.entity.DiscussCenterBean;
import com.allaren.hairball.model.entity.DiscussServerBean;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.FavoriteContentBean;
import com.allaren.hairball.model.entity.FeedbackBean;
import com.allaren.hairball.model.entity.IsRegisterResponseEntity;
import com.allaren.hairball.model.entity.ListTopBean;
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
import com.allaren.hairball.model.response.VersionUpdateResponse;
import com.allaren.hairball.network.model.Response;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.d_2;

public interface HairBallApi {

    @FormUrlEncoded
    @POST("update/get")
    d_2<Response<VersionUpdateResponse>> getAppUpdate(@Field("platform") int platform);

    /**
     * The result is a plain List, not the ListResponse wrapper used by most list calls here, so
     * only the items come back.
     */
    @FormUrlEncoded
    @POST("label/getLabels")
    d_2<Response<List<LabelBean>>> getLabels(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("group/users")
    d_2<Response<ListResponse<CircleMemberBean>>> getCircleMembers(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("groupId") int groupId);

    /**
     * time is the only String here; passing null leaves it out of the form instead of sending an
     * empty value.
     */
    @FormUrlEncoded
    @POST("group/audit/list")
    d_2<Response<ListResponse<CircleMemberBean>>> getCircleAuditList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("groupId") int groupId, @Field("time") String time);

    @FormUrlEncoded
    @POST("group/comment/message/list/get")
    d_2<Response<ListResponse<DiscussCenterBean>>> getCircleCommentMessages(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * datekey and needMore are dropped from the form when null, while categoryId is always sent.
     */
    @FormUrlEncoded
    @POST("television/timeContent")
    d_2<Response<HairBallTvTimeRangeVideoResponse>> getTvTimeContent(@Field("categoryId") int categoryId, @Field("datekey") String datekey, @Field("needMore") String needMore);

    @FormUrlEncoded
    @POST("television/timeTable")
    d_2<Response<ListResponse<HairBallTVTimeLineBean>>> getTvTimeTable(@Field("categoryId") int categoryId, @Field("datekey") String datekey, @Field("rule") String rule, @Field("pageSize") int pageSize);

    /**
     * All five arguments map one to one onto form fields; kind and isAudit are ints and so are
     * always present.
     */
    @FormUrlEncoded
    @POST("group/add")
    d_2<Response<CircleBasicInformationBean>> createCircle(@Field("kind") int kind,
                                                           @Field("name") String name,
                                                           @Field("intro") String intro,
                                                           @Field("isAudit") int isAudit,
                                                           @Field("img") String img);

    /**
     * The JSONObject is sent as the raw request body through the Retrofit instance's converter, so
     * its keys reach the server exactly as the caller set them.
     */
    @POST("group/content/forward")
    d_2<Response<String>> forwardCircleContent(@Body JSONObject requestBean);

    @POST("group/content/add")
    d_2<Response<String>> addCircleContent(@Body CirclePostEntity requestBean);

    /**
     * 上传反馈内容
     * @param userInformationRequestBean
     * @return
     */
    @POST("feedback/add")
    d_2<Response<String>> submitFeedback(@Body FeedBackSubmitBean userInformationRequestBean);

    /**
     * 添加评论接口
     *
     * @param requestAddCommentBean
     * @return
     */
    @POST("discuss/add")
    d_2<Response<String>> addDiscuss(@Body RequestAddCommentBean requestAddCommentBean);

    @POST("user/addInformation")
    d_2<Response<String>> addUserInformation(@Body UserInformationRequestBean rb);


    /**
     * A null id leaves the form empty rather than sending a blank id.
     */
    @FormUrlEncoded
    @POST("content/getCorrelation")
    d_2<Response<ListTopRecommentResponse>> getCorrelation(@Field("id") String id);

    /**
     * 内容详情获取
     *
     * @param contentId
     * @return
     */
    @FormUrlEncoded
    @POST("group/content/detail/get")
    d_2<Response<ListTopBean>> getCircleContentDetail(@Field("contentId") String contentId, @Field("openFrom") int openFrom);

    /**
     * 分页数据查询历史记录
     *
     * @param time
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("browseHisory/query")
    d_2<Response<ListResponse<ListTopBean>>> queryBrowseHistory(
            @Field("time") String time, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * datekey is dropped when null; groupId, pageNum and pageSize are always sent.
     */
    @FormUrlEncoded
    @POST("group/other/award/detail")
    d_2<Response<AwardTodayDetailResponse>> getCircleAwardDetail(@Field("datekey") String datekey, @Field("groupId") int groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * This shares its path with getUserContents but sends no userId. The parameter named field
     * goes out under the name status.
     */
    @FormUrlEncoded
    @POST("content/getMyselfContent")
    d_2<Response<ListTopResponse>> getMyContents(@Field("time") String time,
                                                  @Field("pageNum") int pageNum,
                                                  @Field("pageSize") int pageSize,
                                                  @Field("status") String field);

    /**
     * Both read times are longs and always sent, so 0 reaches the server as "0"; only time can be
     * omitted, by passing null.
     */
    @FormUrlEncoded
    @POST("content/getRecommend")
    d_2<Response<ListTopRecommentResponse>> getRecommendContents(@Field("time") String time,
                                                                 @Field("readStartTimeUnix") long readStartTimeUnix,
                                                                 @Field("readEndTimeUnix") long readEndTimeUnix);

    /**
     * areaCode and phone are sent as separate fields, exactly as passed.
     */
    @FormUrlEncoded
    @POST("user/isRegister")
    d_2<Response<IsRegisterResponseEntity>> checkRegistered(@Field("areaCode") String areaCode,
                                                            @Field("phone") String phone);

    /**
     * labelId and time drop out of the form when null; the page fields are always present.
     */
    @FormUrlEncoded
    @POST("content/getConBylabId")
    d_2<Response<ListTopResponse>> getContentsByLabel(@Field("labelId") String labelId,
                                                       @Field("time") String time,
                                                       @Field("pageNum") int pageNum,
                                                       @Field("pageSize") int pageSize);

    /**
     * This shares content/getMyselfContent with getMyContents. Its only extra field is userId, so
     * a null userId makes the request identical to getMyContents.
     */
    @FormUrlEncoded
    @POST("content/getMyselfContent")
    d_2<Response<ListTopResponse>> getUserContents(@Field("userId") String userId,
                                                    @Field("time") String time,
                                                    @Field("pageNum") int pageNum,
                                                    @Field("pageSize") int pageSize,
                                                    @Field("status") String status);

    /**
     * device, phone and password go into the form exactly as passed; nothing here transforms them.
     */
    @FormUrlEncoded
    @POST("user/login")
    d_2<Response<User>> login(@Field("device") String device,
                                              @Field("phone") String phone,
                                              @Field("password") String password);
    /**
     * Same path and fields as searchDetails. Only the declared response type differs, so the same
     * request decodes into DiscoverKeyWordResponse here.
     */
    @FormUrlEncoded
    @POST("search/get")
    d_2<Response<DiscoverKeyWordResponse>> searchKeywords(
            @Field("keyword") String keyword,
            @Field("kind") String kind,
            @Field("type") String type,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize
    );

    /**
     * A null code or password is left out of the form rather than sent empty; areaCode comes
     * first, as in checkRegistered.
     */
    @FormUrlEncoded
    @POST("user/register")
    d_2<Response<RegisterResponseBean>> register(@Field("areaCode") String areaCode,
                                                  @Field("phone") String phone,
                                                  @Field("code") String code,
                                                  @Field("password") String password);

    /**
     * 获取主页父列表内容
     *
     * @return
     */
    @FormUrlEncoded
    @POST("content/getContent")
    d_2<Response<ListTopResponse>> getContents(
            @Field("orderBy") String orderBy,
            @Field("status") String status,
            @Field("time") String time,
            @Field("lastTime") String lastTime,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize);

    /**
     * 忘记密码
     *
     * @param device
     * @param phone
     * @return
     */
    @FormUrlEncoded
    @POST("user/retrievePassword")
    d_2<Response<User>> retrievePassword(@Field("device") String device,
                                          @Field("phone") String phone,
                                          @Field("password") String password,
                                          @Field("code") String code,
                                          @Field("confirmPassword") String confirmPassword);

    /**
     * 云收藏创建接口
     * @return
     */
    @FormUrlEncoded
    @POST("favorite/collect")
    d_2<Response<FavoriteSuccessResponse>> collectFavorite(@Field("favoriteId") String favoriteId,
                                                               @Field("contentType") String contentType,
                                                                        @Field("contentId") String contentId,
                                                                        @Field("imgUrl") String imgUrl,
                                                                        @Field("sourceUrl") String sourceUrl,
                                                                        @Field("fileType") String fileType,
                                                                        @Field("width") int width,
                                                                        @Field("height") int height);

    /**
     * 是否评过论
     * @return
     */
    @POST("discuss/haveReply")
    d_2<Response<ReplyVerdictResponse>> getReplyVerdict();

    /**
     * Only the id is sent, while likeTv also sends a count.
     */
    @FormUrlEncoded
    @POST("television/cancelLike")
    d_2<Response<String>> cancelTvLike(@Field("tvContentId") int tvContentId);

    @FormUrlEncoded
    @POST("feedback/getListByUid")
    d_2<Response<ListResponse<FeedbackBean>>> getFeedbackList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("group/other/award/before")
    d_2<Response<AwardHistoryResponse>> getCircleAwardHistory(@Field("groupId") int groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * The argument order is pageNum, pageSize, groupId, time. The three ints are always sent, so
     * swapped int arguments still compile and reach the server under the wrong names.
     */
    @FormUrlEncoded
    @POST("group/content/list/get")
    d_2<Response<CircleDetailListResponse>> getCircleContentList(@Field("pageNum") int pageNum,
                                                                 @Field("pageSize") int pageSize,
                                                                 @Field("groupId") int groupId,
                                                                 @Field("time") String time);

    @FormUrlEncoded
    @POST("group/other/interactions/get")
    d_2<Response<ListResponse<MsgCircleInteractionResponse>>> getCircleInteractions(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * Unlike createCircle, this sends no kind, and the circle is named by an int field called id.
     */
    @FormUrlEncoded
    @POST("group/detail/update")
    d_2<Response<String>> updateCircle(@Field("id") int id,
                                        @Field("name") String name,
                                        @Field("intro") String intro,
                                        @Field("isAudit") int isAudit,
                                        @Field("img") String img);

    /**
     * 圈内评论
     * @param requestAddCommentBean
     * @return
     */
    @POST("group/comment/add")
    d_2<Response<String>> addCircleComment(@Body RequestAddCommentBean requestAddCommentBean);

    /**
     * 获取具体某条内容的数据
     */
    @FormUrlEncoded
    @POST("content/getContentDetails")
    d_2<Response<ListTopBean>> getContentDetails(@Field("contentId") String contentId);

    /**
     * 标记某一条消息为已读
     *
     * @param id
     * @param kind
     * @return
     */
    @FormUrlEncoded
    @POST("content/read")
    d_2<String> markContentRead(@Field("id") String id, @Field("kind") int kind);

    /**
     * 获取一级评论数据
     *
     * @param centerUserId 被回复评论用户Id
     * @param pageNum      当前页显示
     * @param pageSize     页显示数量
     * @return
     */
    @FormUrlEncoded
    @POST("discuss/centerDiscuss/v2")
    d_2<Response<List<MineCenterDiscussEntity>>> getCenterDiscuss(@Field("centerUserId") String centerUserId,
                                                                            @Field("pageNum") int pageNum,
                                                                            @Field("pageSize") int pageSize);

    /**
     * The text-message counterpart of getVoiceVerificationCode, with the same two fields in the
     * same order.
     */
    @FormUrlEncoded
    @POST("user/getVerificationCode")
    d_2<Response<String>> getVerificationCode(@Field("areaCode") String areaCode,
                                               @Field("phone") String phone);

    /**
     * 查询云收藏内容
     * @param favoriteId
     * @param time
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("favorite/queryContent/v2")
    d_2<Response<ListResponse<FavoriteContentBean>>> getFavoriteContents(@Field("favoriteId") String favoriteId,
                                                                                  @Field("time") String time,
                                                                                  @Field("pageNum") int pageNum,
                                                                                  @Field("pageSize") int pageSize);

    /**
     * 修改收藏夹
     * @param privacy
     * @param id
     * @param name
     * @return
     */
    @FormUrlEncoded
    @POST("favorite/modify")
    d_2<Response<String>> modifyFavorite(@Field("privacy") String privacy,
                                                       @Field("id") String id,
                                                       @Field("name") String name);

    /**
     * The same request as searchKeywords, decoded into DiscoverDetailsResponse instead.
     */
    @FormUrlEncoded
    @POST("search/get")
    d_2<Response<DiscoverDetailsResponse>> searchDetails(
            @Field("keyword") String keyword,
            @Field("kind") String kind,
            @Field("type") String type,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize
    );
    /**
     * phone comes before areaCode here, the reverse of checkRegistered, register and
     * getVerificationCode. Since all are Strings, swapped arguments compile and reach the server
     * under the wrong field names.
     */
    @FormUrlEncoded
    @POST("user/editPhone")
    d_2<Response<String>> editPhone(@Field("phone") String phone,
                                               @Field("areaCode") String areaCode,
                                               @Field("code") String code,
                                               @Field("userId") String userId);

    /**
     * 启动页面图片
     *
     * @return
     */
    @POST("startPage/image/v2")
    d_2<Response<LaunchPicResponse>> getLaunchPic();

    /**
     * 加圈
     * @param groupId
     * @return
     */
    @FormUrlEncoded
    @POST("group/join")
    d_2<Response<String>> joinCircle(@Field("groupId") int groupId);

    /**
     *  获取封禁消息
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("userCenter/messageForbidden")
    d_2<Response<ListResponse<NoticeItemBean>>> getForbiddenNotices(
                                                                    @Field("pageNum") int pageNum,
                                                                    @Field("pageSize") int pageSize);

    /**
     * 邀请用户分页列表
     * @param level
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("group/other/invitee/list")
    d_2<Response<InviteUserListResponse>> getInviteeList(
            @Field("level") int level,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("group/other/msg/list/get")
    d_2<Response<ListResponse<MsgNoticeCircleNoticeResponse>>> getCircleNoticeMessages(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * Same path as getCircleContentDetail, but it sends no openFrom field and declares the data as
     * a String instead of a ListTopBean.
     */
    @FormUrlEncoded
    @POST("group/content/detail/get")
    d_2<Response<String>> getCircleContentDetailSimple(@Field("contentId") String contentId);

    /**
     * The payload is declared as a generic JSONObject, so callers read its keys by name with no
     * compile-time shape.
     */
    @FormUrlEncoded
    @POST("television/analysisVideo")
    d_2<Response<JSONObject>> analyseTvVideo(@Field("sid") String sid, @Field("flag") int flag);

    /**
     * Like getLabels, this returns a plain List without the ListResponse wrapper.
     */
    @FormUrlEncoded
    @POST("label/searchLabels")
    d_2<Response<List<LabelBean>>> searchLabels(@Field("name") String name, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * The voice counterpart of getVerificationCode, with the same field names and order.
     */
    @FormUrlEncoded
    @POST("user/getVoiceVerificationCode")
    d_2<Response<String>> getVoiceVerificationCode(@Field("areaCode") String areaCode, @Field("phone") String phone);

    /**
     *通知中心一级评论列表
     * @param userId
     * @param time
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("discuss/messageDiscuss/v2")
    d_2<Response<ListResponse<DiscussCenterBean>>> getMessageDiscuss(@Field("userId") String userId,
                                                                               @Field("time") String time,
                                                                               @Field("pageNum") int pageNum,
                                                                               @Field("pageSize") int pageSize);

    /**
     * 添加评论操作
     * @param userId
     * @param discussId
     * @param operation
     * @return
     */
    @FormUrlEncoded
    @POST("discuss/addOperation")
    d_2<Response<String>> addDiscussOperation(@Field("userId") String userId,
                                                         @Field("discussId") String discussId,
                                                         @Field("operation") String operation);

    @POST("discuss/messageCount")
    d_2<Response<MessageNoticeListResponse>> getMessageCount();

    @FormUrlEncoded
    @POST("group/quit")
    d_2<Response<String>> quitCircle(@Field("groupId") int groupId);
    /**
     * tv视频点赞
     * @param count
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("television/like")
    d_2<Response<String>> likeTv(@Field("tvContentId") int id, @Field("count") int count);

    /**
     * 添加浏览记录
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("browseHisory/add")
    d_2<Response<String>> addBrowseHistory(@Field("contentId") String id);


    /**
     * operation is an int here, while addDiscussOperation and removeDiscussOperation send it as a
     * String.
     */
    @FormUrlEncoded
    @POST("group/content/comment/like/add")
    d_2<Response<String>> likeCircleComment(@Field("commentId") String id, @Field("operation") int operation);

    /**
     * pageSize comes before pageNum here, the reverse of most calls in this interface. Both are
     * ints, so swapped arguments compile silently.
     */
    @FormUrlEncoded
    @POST("group/comment/list/get")
    d_2<Response<ListResponse<DiscussServerBean>>> getCircleComments(@Field("contentId") String contentId, @Field("pageSize") int pageSize, @Field("pageNum") int pageNum);

    /**
     * password and userId both go out as plain form fields, exactly as passed.
     */
    @FormUrlEncoded
    @POST("user/isPassword")
    d_2<Response<String>> checkPassword(@Field("password") String password, @Field("userId") String userId);

    @FormUrlEncoded
    @POST("discussNotice/get")
    d_2<Response<ListResponse<NoticeCorrelationResponse>>> getDiscussNotices(@Field("userId") String userId,@Field("time") String time,@Field("pageNum") int pageNum,@Field("pageSize") int pageSize);

    /**
     * This mirrors addDiscussOperation, with the same three fields in the same order.
     */
    @FormUrlEncoded
    @POST("discuss/removeOperation")
    d_2<Response<String>> removeDiscussOperation(@Field("userId") String userId,
                                                        @Field("discussId") String discussId,
                                                        @Field("operation") String operation);
    @POST("userCenter/forbiddenRead")
    d_2<Response<String>> markForbiddenRead();

    @FormUrlEncoded
    @POST("group/details/get")
    d_2<Response<CircleBasicInformationBean>> getCircleDetails(@Field("groupId") int groupId);

    @FormUrlEncoded
    @POST("group/other/banners/get/v2")
    d_2<Response<ListResponse<CircleBannerBean>>> getCircleBanners(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Returns a plain List with no paging fields sent, unlike the other favorite queries.
     */
    @FormUrlEncoded
    @POST("favorite/query")
    d_2<Response<List<FavoriteBean>>> getFavorites(@Field("userId") String userId);

    @FormUrlEncoded
    @POST("group/other/report/add")
    d_2<Response<String>> reportCircleObject(@Field("objectId") String objectId, @Field("type") int type);

    @FormUrlEncoded
    @POST("group/other/award/allot")
    d_2<Response<AwardAllCircleResponse>> getCircleAwardAllot(@Field("datekey") String datekey, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("favorite/add")
    d_2<Response<String>> addFavorite(@Field("name") String name,
                                                    @Field("privacy") String privacy);

    /**
     * As in getCircleComments, pageSize comes before pageNum in the signature.
     */
    @FormUrlEncoded
    @POST("discuss/list/v3")
    d_2<Response<ListResponse<DiscussServerBean>>> getDiscussList(@Field("userId") String userId,@Field("originalId") String originalId,@Field("pageSize") int pageSize,@Field("pageNum") int pageNum);

    @POST("discuss/messageRead")
    d_2<Response<String>> markMessagesRead();

    @FormUrlEncoded
    @POST("group/active/list")
    d_2<Response<ListResponse<CircleBasicInformationBean>>> getActiveCircles(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("favorite/details")
    d_2<Response<FavoriteBean>> getFavoriteDetails(@Field("favoriteId") String favoriteId);

    @FormUrlEncoded
    @POST("group/remove/member")
    d_2<Response<String>> removeCircleMember(@Field("passivityUid") String passivityUid, @Field("groupId") int groupId);

    @FormUrlEncoded
    @POST("group/other/user/daily/award")
    d_2<Response<AwardAllCircleOneDayResponse>> getDailyAward(@Field("datekey") String datekey, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * maskId is omitted when null, so the request then carries only contentId.
     */
    @FormUrlEncoded
    @POST("content/like")
    d_2<Response<String>> likeContent(
            @Field("contentId") String contentId,
            @Field("maskId") String maskId
    );

    @POST("discussNotice/updateReadStatusAll")
    d_2<Response<String>> markAllNoticesRead();

    @FormUrlEncoded
    @POST("group/all/list")
    d_2<Response<ListResponse<CircleBasicInformationBean>>> getAllCircles(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);
    /**
     * 内容行为统计
     * @return
     */
    @POST("content/behaviorStatistics")
    d_2<Response<ContentBehaviorEntity>> getBehaviorStatistics();


    @FormUrlEncoded
    @POST("content/otherBehaviorStatistics")
    d_2<Response<ContentBehaviorEntity>> getOtherBehaviorStatistics(@Field("otherUserId") String otherUserId);

    @FormUrlEncoded
    @POST("group/manager/set")
    d_2<Response<String>> setCircleManager(@Field("passivityUid") String passivityUid, @Field("groupId") int groupId);

    /**
     * groupId is a String here, while every other group call sends it as an int.
     */
    @FormUrlEncoded
    @POST("group/operation/list")
    d_2<Response<ListResponse<CircleOperationLogBean>>> getCircleOperationLogs(@Field("groupId") String groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Same two fields as likeContent, in the same order.
     */
    @FormUrlEncoded
    @POST("content/cancelLike")
    d_2<Response<String>> cancelContentLike(@Field("contentId") String contentId,
                                             @Field("maskId") String maskId);

    @POST("config/getBottomtabList")
    d_2<Response<ListResponse<MainIconConfigResponse>>> getBottomTabs();

    @FormUrlEncoded
    @POST("group/user/joined")
    d_2<Response<ListResponse<CircleBasicInformationBean>>> getJoinedCircles(@Field("pageNum") int pageNum,
                                                                              @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("user/getInformation")
    d_2<Response<User>> getUserInformation(@Field("otherUserId") String otherUserId);

    @FormUrlEncoded
    @POST("group/content/hide")
    d_2<Response<String>> hideCircleContent(@Field("id") String id, @Field("removeReason") int removeReason);

    @POST("group/allow/get")
    d_2<Response<CircleCreateCompetenceBean>> getCreateCompetence();

    /**
     * Same fields and order as refuseAudit; only the path differs.
     */
    @FormUrlEncoded
    @POST("group/audit/agree")
    d_2<Response<String>> agreeAudit(@Field("groupId") int groupId, @Field("auditId") int auditId);

    @FormUrlEncoded
    @POST("label/add")
    d_2<Response<LabelBean>> addLabel(@Field("name") String name);

    @POST("group/newcontent/nums")
    d_2<Response<ListResponse<CircleUpdateBean>>> getNewContentCounts();

    @FormUrlEncoded
    @POST("group/audit/refuse")
    d_2<Response<String>> refuseAudit(@Field("groupId") int groupId, @Field("auditId") int auditId);

    @FormUrlEncoded
    @POST("favorite/updateStatus")
    d_2<Response<String>> updateFavoriteStatus(@Field("id") String id);

    @POST("group/other/invite/page")
    d_2<Response<CircleInviteResponse>> getInvitePage();

    @FormUrlEncoded
    @POST("group/other/user/award/list/get")
    d_2<Response<ListResponse<UserAwardHistoryResponse>>> getUserAwardList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Sends a url, while the two update variants below send only a contentId; all three decode
     * into ParseLinkResponse.
     */
    @FormUrlEncoded
    @POST("content/getAnalysis")
    d_2<Response<ParseLinkResponse>> getLinkAnalysis(@Field("url") String url);

    @FormUrlEncoded
    @POST("content/updateAnalysis")
    d_2<Response<ParseLinkResponse>> updateLinkAnalysis(@Field("contentId") String contentId);

    @FormUrlEncoded
    @POST("group/content/update/analysis")
    d_2<Response<ParseLinkResponse>> updateCircleLinkAnalysis(@Field("contentId") String contentId);


    @FormUrlEncoded
    @POST("television/addDefeatTvlink")
    d_2<Response<String>> addDefeatTvLink(@Field("url") String url);

    @FormUrlEncoded
    @POST("group/content/like/add")
    d_2<Response<String>> likeCircleContent(@Field("contentId") String contentId);

    /**
     * Sends only userId, like the other mark-as-read calls for circle messages.
     */
    @FormUrlEncoded
    @POST("group/comment/message/read")
    d_2<Response<String>> markCommentMessageRead(@Field("userId") String userId);

    @FormUrlEncoded
    @POST("group/other/interactions/update")
    d_2<Response<String>> markInteractionsRead(@Field("userId") String userId);


    @FormUrlEncoded
    @POST("group/other/msg/update")
    d_2<Response<String>> markCircleNoticeRead(@Field("userId") String userId);

    /**
     * Sends the same inviteCode field as enterInvite, but this call decodes the reply into circle
     * information rather than a String.
     */
    @FormUrlEncoded
    @POST("group/invite/add")
    d_2<Response<CircleBasicInformationBean>> joinByInvite(@Field("inviteCode") String inviteCode);


    @FormUrlEncoded
    @POST("group/other/msg/interactive/update")
    d_2<Response<String>> markInteractiveMsgRead(@Field("msgId") String msgId);

    /**
     * sortList is one String field, so any ordering must already be encoded into that single value
     * before the call.
     */
    @FormUrlEncoded
    @POST("group/sort/edit")
    d_2<Response<String>> editCircleSort(@Field("sortList") String sortList);

    @FormUrlEncoded
    @POST("group/other/invite/entry")
    d_2<Response<String>> enterInvite(@Field("inviteCode") String inviteCode);
}
