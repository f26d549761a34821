/*
 * Maps backend operations onto a Retrofit interface in which every method is a POST to a path
 * resolved against the Retrofit base URL, returning an RxJava 1 Observable that sends the request
 * when subscribed. Most calls send @Field values form-encoded. The few taking @Body serialize one
 * object as the request body instead. The parameterless ones omit @FormUrlEncoded, because
 * Retrofit rejects a form-encoded method without any @Field. Most replies are parsed into the
 * shared Response envelope, with lists either wrapped in ListResponse or returned as a bare List,
 * and some paths are declared twice with different arguments or result types.
 */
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

import rx.Observable;

/**
 * Paging arguments are primitive ints, so a pageNum of 0 is still sent as "0", while a null String
 * argument is left out of the form by Retrofit rather than sent empty.
 */
public interface HairBallApi {

    /**
     * The platform int is sent as its decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("update/get")
    Observable<Response<VersionUpdateResponse>> getAppUpdate(@Field("platform") int platform);

    /**
     * Labels come back as a bare List inside the envelope, not a ListResponse; searchLabels
     * returns the same list type and addLabel a single LabelBean.
     */
    @FormUrlEncoded
    @POST("label/getLabels")
    Observable<Response<List<LabelBean>>> getLabels(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Paged with pageNum and pageSize and scoped to one circle by its int groupId;
     * getCircleAuditList returns the same member type but also sends time.
     */
    @FormUrlEncoded
    @POST("group/users")
    Observable<Response<ListResponse<CircleMemberBean>>> getCircleMembers(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("groupId") int groupId);

    /**
     * time is a String, so passing null drops the field from the form instead of sending an empty
     * value.
     */
    @FormUrlEncoded
    @POST("group/audit/list")
    Observable<Response<ListResponse<CircleMemberBean>>> getCircleAuditList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("groupId") int groupId, @Field("time") String time);

    /**
     * One of three paged circle message feeds, with getCircleInteractions and
     * getCircleNoticeMessages, sharing the pageNum, pageSize, time shape; markCommentMessageRead
     * is the call paired with this one.
     */
    @FormUrlEncoded
    @POST("group/comment/message/list/get")
    Observable<Response<ListResponse<DiscussCenterBean>>> getCircleCommentMessages(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * needMore is typed String, so the caller picks its text form; nothing here converts a
     * boolean.
     */
    @FormUrlEncoded
    @POST("television/timeContent")
    Observable<Response<HairBallTvTimeRangeVideoResponse>> getTvTimeContent(@Field("categoryId") int categoryId, @Field("datekey") String datekey, @Field("needMore") String needMore);

    /**
     * Unlike most paged calls this takes pageSize but no pageNum, and sends a rule string
     * alongside categoryId and datekey.
     */
    @FormUrlEncoded
    @POST("television/timeTable")
    Observable<Response<ListResponse<HairBallTVTimeLineBean>>> getTvTimeTable(@Field("categoryId") int categoryId, @Field("datekey") String datekey, @Field("rule") String rule, @Field("pageSize") int pageSize);

    /**
     * updateCircle posts the same name, intro, isAudit and img fields, but identifies the circle
     * by id instead of kind and gets back only a String.
     */
    @FormUrlEncoded
    @POST("group/add")
    Observable<Response<CircleBasicInformationBean>> createCircle(@Field("kind") int kind,
                                                           @Field("name") String name,
                                                           @Field("intro") String intro,
                                                           @Field("isAudit") int isAudit,
                                                           @Field("img") String img);

    /**
     * Sends the fastjson JSONObject as the raw request body rather than as form fields, so the
     * caller builds the whole payload shape.
     */
    @POST("group/content/forward")
    Observable<Response<String>> forwardCircleContent(@Body JSONObject requestBean);

    /**
     * Not form-encoded: the CirclePostEntity is serialized by the Retrofit converter into the
     * request body.
     */
    @POST("group/content/add")
    Observable<Response<String>> addCircleContent(@Body CirclePostEntity requestBean);

    /**
     * 上传反馈内容
     * @param userInformationRequestBean
     * @return
     */
    @POST("feedback/add")
    Observable<Response<String>> submitFeedback(@Body FeedBackSubmitBean userInformationRequestBean);

    /**
     * 添加评论接口
     *
     * @param requestAddCommentBean
     * @return
     */
    @POST("discuss/add")
    Observable<Response<String>> addDiscuss(@Body RequestAddCommentBean requestAddCommentBean);

    @POST("user/addInformation")
    Observable<Response<String>> addUserInformation(@Body UserInformationRequestBean rb);


    /**
     * Returns the same ListTopRecommentResponse type as getRecommendContents, selected by a single
     * id string.
     */
    @FormUrlEncoded
    @POST("content/getCorrelation")
    Observable<Response<ListTopRecommentResponse>> getCorrelation(@Field("id") String id);

    /**
     * 内容详情获取
     *
     * @param contentId
     * @return
     */
    @FormUrlEncoded
    @POST("group/content/detail/get")
    Observable<Response<ListTopBean>> getCircleContentDetail(@Field("contentId") String contentId, @Field("openFrom") int openFrom);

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
    Observable<Response<ListResponse<ListTopBean>>> queryBrowseHistory(
            @Field("time") String time, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * datekey comes first here, then groupId; getCircleAwardHistory takes groupId without a
     * datekey, and getCircleAwardAllot takes datekey without a groupId.
     */
    @FormUrlEncoded
    @POST("group/other/award/detail")
    Observable<Response<AwardTodayDetailResponse>> getCircleAwardDetail(@Field("datekey") String datekey, @Field("groupId") int groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Shares the getMyselfContent path with getUserContents; this variant sends no userId, and its
     * parameter named field is what fills the status form field.
     */
    @FormUrlEncoded
    @POST("content/getMyselfContent")
    Observable<Response<ListTopResponse>> getMyContents(@Field("time") String time,
                                                  @Field("pageNum") int pageNum,
                                                  @Field("pageSize") int pageSize,
                                                  @Field("status") String field);

    /**
     * The two long timestamps are sent as decimal text, so 1500000000 goes out as the string
     * 1500000000.
     */
    @FormUrlEncoded
    @POST("content/getRecommend")
    Observable<Response<ListTopRecommentResponse>> getRecommendContents(@Field("time") String time,
                                                                 @Field("readStartTimeUnix") long readStartTimeUnix,
                                                                 @Field("readEndTimeUnix") long readEndTimeUnix);

    /**
     * Takes the areaCode and phone pair in that order, as do register, getVerificationCode and
     * getVoiceVerificationCode; editPhone reverses it.
     */
    @FormUrlEncoded
    @POST("user/isRegister")
    Observable<Response<IsRegisterResponseEntity>> checkRegistered(@Field("areaCode") String areaCode,
                                                            @Field("phone") String phone);

    /**
     * labelId comes first, then time, pageNum and pageSize in the same order as
     * queryBrowseHistory.
     */
    @FormUrlEncoded
    @POST("content/getConBylabId")
    Observable<Response<ListTopResponse>> getContentsByLabel(@Field("labelId") String labelId,
                                                       @Field("time") String time,
                                                       @Field("pageNum") int pageNum,
                                                       @Field("pageSize") int pageSize);

    /**
     * Same path as getMyContents with an added userId field; a null userId or status is dropped
     * from the form.
     */
    @FormUrlEncoded
    @POST("content/getMyselfContent")
    Observable<Response<ListTopResponse>> getUserContents(@Field("userId") String userId,
                                                    @Field("time") String time,
                                                    @Field("pageNum") int pageNum,
                                                    @Field("pageSize") int pageSize,
                                                    @Field("status") String status);

    /**
     * device, phone and password go as form fields, and the parsed User comes back inside the
     * envelope, the same result type that retrievePassword uses.
     */
    @FormUrlEncoded
    @POST("user/login")
    Observable<Response<User>> login(@Field("device") String device,
                                              @Field("phone") String phone,
                                              @Field("password") String password);
    /**
     * Same path and fields as searchDetails; only the declared result type differs, so the reply
     * is parsed into DiscoverKeyWordResponse here and into DiscoverDetailsResponse there.
     */
    @FormUrlEncoded
    @POST("search/get")
    Observable<Response<DiscoverKeyWordResponse>> searchKeywords(
            @Field("keyword") String keyword,
            @Field("kind") String kind,
            @Field("type") String type,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize
    );

    /**
     * Argument order is areaCode, phone, code, password; because all four are Strings, swapping
     * two of them still compiles.
     */
    @FormUrlEncoded
    @POST("user/register")
    Observable<Response<RegisterResponseBean>> register(@Field("areaCode") String areaCode,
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
    Observable<Response<ListTopResponse>> getContents(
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
    Observable<Response<User>> retrievePassword(@Field("device") String device,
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
    Observable<Response<FavoriteSuccessResponse>> collectFavorite(@Field("favoriteId") String favoriteId,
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
    Observable<Response<ReplyVerdictResponse>> getReplyVerdict();

    /**
     * Counterpart of likeTv for the same int tvContentId, but with no count field.
     */
    @FormUrlEncoded
    @POST("television/cancelLike")
    Observable<Response<String>> cancelTvLike(@Field("tvContentId") int tvContentId);

    /**
     * Sends only pageNum and pageSize; no user field is in the form.
     */
    @FormUrlEncoded
    @POST("feedback/getListByUid")
    Observable<Response<ListResponse<FeedbackBean>>> getFeedbackList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Paged by pageNum and pageSize for one groupId, with no datekey.
     */
    @FormUrlEncoded
    @POST("group/other/award/before")
    Observable<Response<AwardHistoryResponse>> getCircleAwardHistory(@Field("groupId") int groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Signature order is pageNum, pageSize, groupId, time, and the result is the circle-specific
     * CircleDetailListResponse rather than a ListResponse.
     */
    @FormUrlEncoded
    @POST("group/content/list/get")
    Observable<Response<CircleDetailListResponse>> getCircleContentList(@Field("pageNum") int pageNum,
                                                                 @Field("pageSize") int pageSize,
                                                                 @Field("groupId") int groupId,
                                                                 @Field("time") String time);

    /**
     * Items are MsgCircleInteractionResponse wrapped in ListResponse; markInteractionsRead is the
     * matching read call.
     */
    @FormUrlEncoded
    @POST("group/other/interactions/get")
    Observable<Response<ListResponse<MsgCircleInteractionResponse>>> getCircleInteractions(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * Edits an existing circle by int id; a null img is omitted from the form rather than sent
     * empty.
     */
    @FormUrlEncoded
    @POST("group/detail/update")
    Observable<Response<String>> updateCircle(@Field("id") int id,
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
    Observable<Response<String>> addCircleComment(@Body RequestAddCommentBean requestAddCommentBean);

    /**
     * 获取具体某条内容的数据
     */
    @FormUrlEncoded
    @POST("content/getContentDetails")
    Observable<Response<ListTopBean>> getContentDetails(@Field("contentId") String contentId);

    /**
     * 标记某一条消息为已读
     *
     * @param id
     * @param kind
     * @return
     */
    @FormUrlEncoded
    @POST("content/read")
    Observable<String> markContentRead(@Field("id") String id, @Field("kind") int kind);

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
    Observable<Response<List<MineCenterDiscussEntity>>> getCenterDiscuss(@Field("centerUserId") String centerUserId,
                                                                            @Field("pageNum") int pageNum,
                                                                            @Field("pageSize") int pageSize);

    /**
     * Takes the same areaCode and phone arguments as getVoiceVerificationCode, which posts to a
     * different path; the reply payload is a plain String in the envelope.
     */
    @FormUrlEncoded
    @POST("user/getVerificationCode")
    Observable<Response<String>> getVerificationCode(@Field("areaCode") String areaCode,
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
    Observable<Response<ListResponse<FavoriteContentBean>>> getFavoriteContents(@Field("favoriteId") String favoriteId,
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
    Observable<Response<String>> modifyFavorite(@Field("privacy") String privacy,
                                                       @Field("id") String id,
                                                       @Field("name") String name);

    /**
     * Declared on the same search/get path as searchKeywords with identical fields; callers choose
     * the method by the result type they need.
     */
    @FormUrlEncoded
    @POST("search/get")
    Observable<Response<DiscoverDetailsResponse>> searchDetails(
            @Field("keyword") String keyword,
            @Field("kind") String kind,
            @Field("type") String type,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize
    );
    /**
     * The order is phone then areaCode, the reverse of register and checkRegistered; passing them
     * swapped compiles because both are Strings.
     */
    @FormUrlEncoded
    @POST("user/editPhone")
    Observable<Response<String>> editPhone(@Field("phone") String phone,
                                               @Field("areaCode") String areaCode,
                                               @Field("code") String code,
                                               @Field("userId") String userId);

    /**
     * 启动页面图片
     *
     * @return
     */
    @POST("startPage/image/v2")
    Observable<Response<LaunchPicResponse>> getLaunchPic();

    /**
     * 加圈
     * @param groupId
     * @return
     */
    @FormUrlEncoded
    @POST("group/join")
    Observable<Response<String>> joinCircle(@Field("groupId") int groupId);

    /**
     *  获取封禁消息
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("userCenter/messageForbidden")
    Observable<Response<ListResponse<NoticeItemBean>>> getForbiddenNotices(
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
    Observable<Response<InviteUserListResponse>> getInviteeList(
            @Field("level") int level,
            @Field("pageNum") int pageNum,
            @Field("pageSize") int pageSize);

    /**
     * Same pageNum, pageSize, time shape as the other circle message lists; markCircleNoticeRead
     * is its read call.
     */
    @FormUrlEncoded
    @POST("group/other/msg/list/get")
    Observable<Response<ListResponse<MsgNoticeCircleNoticeResponse>>> getCircleNoticeMessages(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize, @Field("time") String time);

    /**
     * Posts to the same path as getCircleContentDetail, but without openFrom, and keeps the
     * payload as a String instead of parsing it into ListTopBean.
     */
    @FormUrlEncoded
    @POST("group/content/detail/get")
    Observable<Response<String>> getCircleContentDetailSimple(@Field("contentId") String contentId);

    /**
     * Returns the payload as an untyped fastjson JSONObject, so callers read its keys by name;
     * flag is an int sent beside the sid string.
     */
    @FormUrlEncoded
    @POST("television/analysisVideo")
    Observable<Response<JSONObject>> analyseTvVideo(@Field("sid") String sid, @Field("flag") int flag);

    /**
     * Adds a name filter to the getLabels paging fields and returns the same bare List of
     * LabelBean.
     */
    @FormUrlEncoded
    @POST("label/searchLabels")
    Observable<Response<List<LabelBean>>> searchLabels(@Field("name") String name, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Same arguments as getVerificationCode, posted to a different path.
     */
    @FormUrlEncoded
    @POST("user/getVoiceVerificationCode")
    Observable<Response<String>> getVoiceVerificationCode(@Field("areaCode") String areaCode, @Field("phone") String phone);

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
    Observable<Response<ListResponse<DiscussCenterBean>>> getMessageDiscuss(@Field("userId") String userId,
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
    Observable<Response<String>> addDiscussOperation(@Field("userId") String userId,
                                                         @Field("discussId") String discussId,
                                                         @Field("operation") String operation);

    @POST("discuss/messageCount")
    Observable<Response<MessageNoticeListResponse>> getMessageCount();

    /**
     * Inverse of joinCircle, taking the same int groupId.
     */
    @FormUrlEncoded
    @POST("group/quit")
    Observable<Response<String>> quitCircle(@Field("groupId") int groupId);
    /**
     * tv视频点赞
     * @param count
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("television/like")
    Observable<Response<String>> likeTv(@Field("tvContentId") int id, @Field("count") int count);

    /**
     * 添加浏览记录
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("browseHisory/add")
    Observable<Response<String>> addBrowseHistory(@Field("contentId") String id);


    /**
     * operation is an int here, while addDiscussOperation and removeDiscussOperation take
     * operation as a String.
     */
    @FormUrlEncoded
    @POST("group/content/comment/like/add")
    Observable<Response<String>> likeCircleComment(@Field("commentId") String id, @Field("operation") int operation);

    /**
     * pageSize comes before pageNum in this signature, the opposite of most paged calls here, so
     * positional arguments must follow this order.
     */
    @FormUrlEncoded
    @POST("group/comment/list/get")
    Observable<Response<ListResponse<DiscussServerBean>>> getCircleComments(@Field("contentId") String contentId, @Field("pageSize") int pageSize, @Field("pageNum") int pageNum);

    /**
     * password comes before userId; both are Strings, so the compiler will not catch them swapped.
     */
    @FormUrlEncoded
    @POST("user/isPassword")
    Observable<Response<String>> checkPassword(@Field("password") String password, @Field("userId") String userId);

    /**
     * Order is userId, time, pageNum, pageSize; markAllNoticesRead is the argument-free read call
     * for this feed's path family.
     */
    @FormUrlEncoded
    @POST("discussNotice/get")
    Observable<Response<ListResponse<NoticeCorrelationResponse>>> getDiscussNotices(@Field("userId") String userId,@Field("time") String time,@Field("pageNum") int pageNum,@Field("pageSize") int pageSize);

    /**
     * Mirror of addDiscussOperation, with the same three String fields in the same order.
     */
    @FormUrlEncoded
    @POST("discuss/removeOperation")
    Observable<Response<String>> removeDiscussOperation(@Field("userId") String userId,
                                                        @Field("discussId") String discussId,
                                                        @Field("operation") String operation);
    /**
     * Parameterless POST sent with an empty body.
     */
    @POST("userCenter/forbiddenRead")
    Observable<Response<String>> markForbiddenRead();

    /**
     * groupId is an int here, whereas getCircleOperationLogs takes it as a String.
     */
    @FormUrlEncoded
    @POST("group/details/get")
    Observable<Response<CircleBasicInformationBean>> getCircleDetails(@Field("groupId") int groupId);

    /**
     * Paged circle banners on the v2 path, with only pageNum and pageSize.
     */
    @FormUrlEncoded
    @POST("group/other/banners/get/v2")
    Observable<Response<ListResponse<CircleBannerBean>>> getCircleBanners(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Favorites come back as a bare List, and the request carries no paging fields.
     */
    @FormUrlEncoded
    @POST("favorite/query")
    Observable<Response<List<FavoriteBean>>> getFavorites(@Field("userId") String userId);

    /**
     * type is an int, so it is always sent, while a null objectId is dropped from the form.
     */
    @FormUrlEncoded
    @POST("group/other/report/add")
    Observable<Response<String>> reportCircleObject(@Field("objectId") String objectId, @Field("type") int type);

    /**
     * Same datekey, pageNum, pageSize fields as getDailyAward, posted to a different path with a
     * different result type.
     */
    @FormUrlEncoded
    @POST("group/other/award/allot")
    Observable<Response<AwardAllCircleResponse>> getCircleAwardAllot(@Field("datekey") String datekey, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * name then privacy, both Strings; modifyFavorite puts privacy first.
     */
    @FormUrlEncoded
    @POST("favorite/add")
    Observable<Response<String>> addFavorite(@Field("name") String name,
                                                    @Field("privacy") String privacy);

    /**
     * As in getCircleComments, pageSize comes before pageNum; originalId is the second String
     * after userId.
     */
    @FormUrlEncoded
    @POST("discuss/list/v3")
    Observable<Response<ListResponse<DiscussServerBean>>> getDiscussList(@Field("userId") String userId,@Field("originalId") String originalId,@Field("pageSize") int pageSize,@Field("pageNum") int pageNum);

    @POST("discuss/messageRead")
    Observable<Response<String>> markMessagesRead();

    /**
     * Same two paging fields as getAllCircles and getJoinedCircles, each returning pages of
     * CircleBasicInformationBean.
     */
    @FormUrlEncoded
    @POST("group/active/list")
    Observable<Response<ListResponse<CircleBasicInformationBean>>> getActiveCircles(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Fetches one favorite by id, parsed into the same FavoriteBean as the items of getFavorites.
     */
    @FormUrlEncoded
    @POST("favorite/details")
    Observable<Response<FavoriteBean>> getFavoriteDetails(@Field("favoriteId") String favoriteId);

    /**
     * Sends the same passivityUid and groupId pair as setCircleManager.
     */
    @FormUrlEncoded
    @POST("group/remove/member")
    Observable<Response<String>> removeCircleMember(@Field("passivityUid") String passivityUid, @Field("groupId") int groupId);

    /**
     * The reply is a single AwardAllCircleOneDayResponse, not a ListResponse, even though pageNum
     * and pageSize are sent.
     */
    @FormUrlEncoded
    @POST("group/other/user/daily/award")
    Observable<Response<AwardAllCircleOneDayResponse>> getDailyAward(@Field("datekey") String datekey, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * contentId and maskId both go as form strings; cancelContentLike sends the identical pair.
     */
    @FormUrlEncoded
    @POST("content/like")
    Observable<Response<String>> likeContent(
            @Field("contentId") String contentId,
            @Field("maskId") String maskId
    );

    /**
     * Parameterless, like markMessagesRead and markForbiddenRead.
     */
    @POST("discussNotice/updateReadStatusAll")
    Observable<Response<String>> markAllNoticesRead();

    @FormUrlEncoded
    @POST("group/all/list")
    Observable<Response<ListResponse<CircleBasicInformationBean>>> getAllCircles(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);
    /**
     * 内容行为统计
     * @return
     */
    @POST("content/behaviorStatistics")
    Observable<Response<ContentBehaviorEntity>> getBehaviorStatistics();


    /**
     * Same result type as getBehaviorStatistics, but for the user named by otherUserId.
     */
    @FormUrlEncoded
    @POST("content/otherBehaviorStatistics")
    Observable<Response<ContentBehaviorEntity>> getOtherBehaviorStatistics(@Field("otherUserId") String otherUserId);

    /**
     * passivityUid first, then the int groupId.
     */
    @FormUrlEncoded
    @POST("group/manager/set")
    Observable<Response<String>> setCircleManager(@Field("passivityUid") String passivityUid, @Field("groupId") int groupId);

    /**
     * groupId is a String here, unlike the int groupId elsewhere in this interface, so an int id
     * must be converted before calling.
     */
    @FormUrlEncoded
    @POST("group/operation/list")
    Observable<Response<ListResponse<CircleOperationLogBean>>> getCircleOperationLogs(@Field("groupId") String groupId, @Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Undoes likeContent with the same contentId and maskId fields.
     */
    @FormUrlEncoded
    @POST("content/cancelLike")
    Observable<Response<String>> cancelContentLike(@Field("contentId") String contentId,
                                             @Field("maskId") String maskId);

    /**
     * Parameterless POST returning a ListResponse of MainIconConfigResponse.
     */
    @POST("config/getBottomtabList")
    Observable<Response<ListResponse<MainIconConfigResponse>>> getBottomTabs();

    @FormUrlEncoded
    @POST("group/user/joined")
    Observable<Response<ListResponse<CircleBasicInformationBean>>> getJoinedCircles(@Field("pageNum") int pageNum,
                                                                              @Field("pageSize") int pageSize);

    /**
     * otherUserId names the user to fetch; the result is the same User type returned by login.
     */
    @FormUrlEncoded
    @POST("user/getInformation")
    Observable<Response<User>> getUserInformation(@Field("otherUserId") String otherUserId);

    /**
     * removeReason is an int code that is always sent together with the String id.
     */
    @FormUrlEncoded
    @POST("group/content/hide")
    Observable<Response<String>> hideCircleContent(@Field("id") String id, @Field("removeReason") int removeReason);

    /**
     * No fields, so this is an empty-body POST.
     */
    @POST("group/allow/get")
    Observable<Response<CircleCreateCompetenceBean>> getCreateCompetence();

    /**
     * agreeAudit and refuseAudit send the same groupId and auditId ints to different paths.
     */
    @FormUrlEncoded
    @POST("group/audit/agree")
    Observable<Response<String>> agreeAudit(@Field("groupId") int groupId, @Field("auditId") int auditId);

    /**
     * Returns the created LabelBean rather than a String.
     */
    @FormUrlEncoded
    @POST("label/add")
    Observable<Response<LabelBean>> addLabel(@Field("name") String name);

    /**
     * No fields; the counts arrive as a ListResponse of CircleUpdateBean.
     */
    @POST("group/newcontent/nums")
    Observable<Response<ListResponse<CircleUpdateBean>>> getNewContentCounts();

    @FormUrlEncoded
    @POST("group/audit/refuse")
    Observable<Response<String>> refuseAudit(@Field("groupId") int groupId, @Field("auditId") int auditId);

    /**
     * Only the favorite id is sent; the request holds no status value.
     */
    @FormUrlEncoded
    @POST("favorite/updateStatus")
    Observable<Response<String>> updateFavoriteStatus(@Field("id") String id);

    /**
     * Empty-body POST returning CircleInviteResponse.
     */
    @POST("group/other/invite/page")
    Observable<Response<CircleInviteResponse>> getInvitePage();

    /**
     * Paged list of UserAwardHistoryResponse with only pageNum and pageSize.
     */
    @FormUrlEncoded
    @POST("group/other/user/award/list/get")
    Observable<Response<ListResponse<UserAwardHistoryResponse>>> getUserAwardList(@Field("pageNum") int pageNum, @Field("pageSize") int pageSize);

    /**
     * Selects by url, while updateLinkAnalysis and updateCircleLinkAnalysis take a contentId; all
     * three return ParseLinkResponse.
     */
    @FormUrlEncoded
    @POST("content/getAnalysis")
    Observable<Response<ParseLinkResponse>> getLinkAnalysis(@Field("url") String url);

    @FormUrlEncoded
    @POST("content/updateAnalysis")
    Observable<Response<ParseLinkResponse>> updateLinkAnalysis(@Field("contentId") String contentId);

    /**
     * Circle-content counterpart of updateLinkAnalysis, under the group path.
     */
    @FormUrlEncoded
    @POST("group/content/update/analysis")
    Observable<Response<ParseLinkResponse>> updateCircleLinkAnalysis(@Field("contentId") String contentId);


    /**
     * The url travels as a form field, so Retrofit form-encodes characters such as & and = inside
     * it.
     */
    @FormUrlEncoded
    @POST("television/addDefeatTvlink")
    Observable<Response<String>> addDefeatTvLink(@Field("url") String url);

    /**
     * Sends only contentId; unlike likeCircleComment, there is no operation field.
     */
    @FormUrlEncoded
    @POST("group/content/like/add")
    Observable<Response<String>> likeCircleContent(@Field("contentId") String contentId);

    /**
     * Takes only userId, and pairs with the getCircleCommentMessages feed.
     */
    @FormUrlEncoded
    @POST("group/comment/message/read")
    Observable<Response<String>> markCommentMessageRead(@Field("userId") String userId);

    /**
     * Takes only userId, and pairs with the getCircleInteractions feed.
     */
    @FormUrlEncoded
    @POST("group/other/interactions/update")
    Observable<Response<String>> markInteractionsRead(@Field("userId") String userId);


    /**
     * Takes only userId, and pairs with the getCircleNoticeMessages feed.
     */
    @FormUrlEncoded
    @POST("group/other/msg/update")
    Observable<Response<String>> markCircleNoticeRead(@Field("userId") String userId);

    /**
     * Sends the same inviteCode as enterInvite, but this call returns circle information instead
     * of a String.
     */
    @FormUrlEncoded
    @POST("group/invite/add")
    Observable<Response<CircleBasicInformationBean>> joinByInvite(@Field("inviteCode") String inviteCode);


    /**
     * Takes a msgId rather than the userId used by the other circle read calls.
     */
    @FormUrlEncoded
    @POST("group/other/msg/interactive/update")
    Observable<Response<String>> markInteractiveMsgRead(@Field("msgId") String msgId);

    /**
     * sortList is a single String field, so any list must be joined or serialized into one string
     * before calling.
     */
    @FormUrlEncoded
    @POST("group/sort/edit")
    Observable<Response<String>> editCircleSort(@Field("sortList") String sortList);

    /**
     * Posts the same inviteCode as joinByInvite to a different path and gets back only a String.
     */
    @FormUrlEncoded
    @POST("group/other/invite/entry")
    Observable<Response<String>> enterInvite(@Field("inviteCode") String inviteCode);
}
