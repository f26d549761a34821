/*
 * Drives the top-list detail screen. It loads an item's detail and its discussion list page by
 * page, and turns adapter callbacks for likes, dislikes, reports, replies and user taps into
 * server calls and view updates. initList must run first, because it stores the original id,
 * context and adapter that later loads and callbacks use. setReplyMode switches requests to their
 * reply-mode endpoints. pageIndex is shared by loadList, the list callback, onRetry and
 * reloadToCurrentPage, and the target fields keep the last pending action so retry() can send it
 * again.
 */
package com.allaren.hairball.business.listtop.presenter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.allaren.base.presenter.BasePresenter;
import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.listtop.detail.ListTopDetailAdapter;
import com.allaren.hairball.business.user.ui.OtherCenterActivity;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.DiscussGetEntity;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.DiscussLinkedList.DiscussBean;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.widget.toast.ToastUtils;

public class ListTopPresenter extends BasePresenter<ListTopContract.View>
        implements ListTopDetailAdapter.OnCommentActionListener, ListTopContract.Presenter
{
    /**
     * Set only by setReplyMode and never cleared here. It selects the reply-mode endpoints and
     * makes every action also pass view.checkLogin().
     */
    private boolean isReplyMode;
    /**
     * Number of the next page to request. It starts at 1, grows by one after each non-null page,
     * and goes back to 1 only through onRetry(true).
     */
    private int pageIndex = 1;
    
    private String originalId;

    private Context context;
    private ListTopDetailAdapter adapter;
    
    /**
     * Last like, dislike or report target, kept for retry(). submitAction sets it when login is
     * needed, and onMoreClick sets it as a report.
     */
    private String targetId;
    private int targetPosition;
    private int targetType;
    private boolean isTop;
    private int requestMode;

    /**
     * Adapter position of the comment being replied to. onCommentClick sets it, onCallbackDiscuss
     * uses it as the insert position, and clearClickedIndex resets it to -1.
     */
    int clickedIndex;
    
    /**
     * Action codes sent to the server as strings, so typeDislike goes out as "2".
     */
    private final int typeLike = 1;
    private final int typeDislike = 2;
    private final int typeReport = 3;
    
    /**
     * Returns false when nothing is sent. That happens for a like or dislike while logged out
     * (reports skip this check), or for any action in reply mode when view.checkLogin() fails.
     * Otherwise it starts one request and returns true before the server answers.
     */
    private boolean submitAction(String id, int position, int type, boolean isSelected) {
        if(!UserSession.isLoggedIn() && type != typeReport)
        {
            // remembered so that retry() can resend the action
            targetId = id;
            targetPosition = position;
            targetType = type;
            isTop = isSelected;
            view.openLogin(0);
            return false;
        } else {
            if(isReplyMode && !view.checkLogin()) {
                return false;
            }
            // Reports have no row state, so only like and dislike rows are updated before the
            // server answers.
            if (type==typeLike || type==typeDislike) {
                adapter.updateOperation(position, type, isSelected);
            }
            // isSelected true means the item is already marked, so the request cancels the mark.
            // For example, onLike(id, 3, true) updates row 3 and calls cancelReport with type "1".
            if (isSelected) {
                addSubscription(HairballApi.cancelReport(UserSession.getUserId(), id, type+"", new ErrorHandlingSubscriber<String>(App.appContext, true)
                {
                
                }));
            } else {
                // In reply mode an unselected action goes to getDiscussCenterState with the
                // numeric type instead of reportReply, so no report toast appears there.
                if(isReplyMode) {
                    addSubscription(HairballApi.getDiscussCenterState(id, type, new ErrorHandlingSubscriber<String>(App.appContext, true) {}));
                } else {
                    addSubscription(HairballApi.reportReply(UserSession.getUserId(), id, type+"", new ErrorHandlingSubscriber<String>(App.appContext, true)
                    {
                        @Override
                        public void onNext(String o)
                        {
                            super.onNext(o);
                            // The toast is shown only after a report succeeds; likes and dislikes
                            // stay silent.
                            if (type==typeReport) {
                                ToastUtils.showToast(R.string.toast_comment_report);
                            }
                        }
                    }));
                }
            }
            return true;
        }
    }
    
    /**
     * Appends the current user id to a non-empty result. With user "7" logged in, "abc" becomes
     * "abc7". Logged out it stays "abc", and null or empty input gives an empty string.
     */
    public static String withUserId(String result)
    {
        return TextUtils.isEmpty(result) ? "" : result + (UserSession.isLoggedIn() ? UserSession
                .getUserId() : "");
    }
    
    /**
     * A new subscriber is built for each request, and it reads pageIndex when the answer arrives,
     * not when the request was made.
     */
    private ErrorHandlingSubscriber<DiscussLinkedList> listCallback() {
        return new ErrorHandlingSubscriber<DiscussLinkedList>(context)
        {
            @Override
            public void onNext(DiscussLinkedList data)
            {
                super.onNext(data);
                
                // A null page leaves pageIndex unchanged, so the same page is requested again next
                // time.
                if (data == null)
                {
                    adapter.resetLoadMore();
                    return;
                }
                
                // For the first page, the view's list is replaced only when it exists and differs
                // from the answer. Otherwise, including when the view has no list, the adapter is
                // only marked as loaded.
                if (pageIndex == 1)
                {
                    pageIndex++;
                    
                    DiscussLinkedList local = view.getDiscussList();
                    if (local != null && !local.equals(data))
                    {
                        view.onCommentsLoaded(data, true);
                    } else {
                        adapter.markLoaded();
                    }

                    adapter.resetLoadMore();
                } else
                {
                    // Later pages are appended. An empty page shows the end message instead of
                    // re-arming load-more, and pageIndex still advances.
                    pageIndex++;
                    
                    view.onCommentsLoaded(data, false);
                    if (data.isEmpty())
                    {
                        adapter.showEndMessage("没有更多内容");
                    } else
                    {
                        adapter.resetLoadMore();
                    }
                }
            }
            
            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                // The view always gets null on failure. Only a failed later page adds the
                // click-to-load footer.
                view.onCommentsLoaded(null, false);

                if (pageIndex > 1)
                {
                    adapter.showClickToLoad();
                }
            }
        };
    }
    
    @Override
    public DiscussLinkedList initList(String originalId, Context context, ListTopDetailAdapter adapter)
    {
        this.originalId = originalId;
        this.context = context;
        this.adapter = adapter;
        
        // The returned list starts empty. The first page reaches the view through listCallback,
        // not through this object.
        DiscussLinkedList list = new DiscussLinkedList();

        loadList();
        
        return list;
    }
    
    @Override
    public void resume()
    {

    }

    @Override
    public void setReplyMode(int requestMode)
    {
        // Stays true for the rest of this presenter's life; call this before loadDetail or
        // initList so they use the reply-mode endpoints.
        isReplyMode = true;
        this.requestMode = requestMode;
    }

    @Override
    public void onCallbackDiscuss(DiscussBean bean)
    {
        if (UserSession.isLoggedIn())
        {
            // Inserts the posted reply at clickedIndex, the row last tapped in onCommentClick. A
            // logged-out user only gets a log line.
            adapter.insertDiscuss(clickedIndex, bean);
        }
        else
        {
            Dispatcher.log("准备刷新前获取bean对象失败, " + "方法名称onCallbackDiscuss()");
        }
    }

    @Override
    public void onCommentClick(@NonNull DiscussBean item, int adapterPosition)
    {
        clickedIndex = adapterPosition;
        // A fresh bean is passed instead of the item itself. Its parent id is the clicked
        // comment's id, it copies the fields the view shows, and its own id is not set here.
        DiscussBean discuss = new DiscussBean();
        discuss.setParentId(item.getId());
        discuss.setOriginalId(item.getOriginalId());
        discuss.setLevel(item.getLevel());
        discuss.setNickName(item.getNickName());
        discuss.setHeadUrl(item.getHeadUrl());
        discuss.setCreateTimeUnix(item.getCreateTimeUnix());
        discuss.setText(item.getText());
        discuss.setMediaBean(item.getMediaBean());
        discuss.setDiscussType(item.getDiscussType());
        discuss.setClickContentId(item.getClickContentId());
        discuss.setOutsider(item.isOutsider());
        view.onDiscussClick(discuss);
    }

    @Override
    public void onUserClick(String uid)
    {
        // Profile taps are ignored in reply mode. Otherwise the user's page opens with request
        // code -1.
        if (!isReplyMode)
        {
            Intent intent = new Intent(App.appContext, OtherCenterActivity.class);
            intent.putExtra("userId", uid);
            view.launchIntent(intent, -1);
        }
    }

    @Override
    public void onMoreClick(String id, int adapterPosition, String authId)
    {
        // Stored as a report with isTop false, so retry() would send a report for this comment.
        targetId = id;
        targetPosition = adapterPosition;
        targetType = typeReport;
        isTop = false;

        // A non-empty authId opens the menu with the delete option and passes that id. Otherwise
        // an empty id is passed.
        if (authId != null && !TextUtils.isEmpty(authId))
        {
            view.showCommentMenu(true, authId);
        }
        else
        {
            view.showCommentMenu(false, "");
        }
    }

    @Override
    public void onRetry(boolean firstLoad)
    {
        // firstLoad restarts from page 1. Otherwise the page that failed is requested again, since
        // pageIndex does not advance on error.
        if (firstLoad)
        {
            pageIndex = 1;
        }
        
        loadList();
    }
    
    @Override
    public boolean onNoLike(String id, int adapterPosition, boolean noFav)
    {
        return submitAction(id, adapterPosition, typeDislike, noFav);
    }
    
    @Override
    public void pause()
    {
        
    }

    @Override
    public void loadDetail(String id)
    {
        ErrorHandlingSubscriber callback = new ErrorHandlingSubscriber<ListTopBean>(context)
        {
            @Override
            public void onNext(ListTopBean data)
            {
                super.onNext(data);

                // Success and failure both end the view's refresh, and a null detail binds
                // nothing.
                if (view != null)
                {
                    view.refresh();

                    if (data != null)
                    {
                        view.bindData(data);
                    }
                }
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                if (view != null)
                {
                    // Only a server 404 shows the not-found state. Other errors just end the
                    // refresh.
                    view.refresh();

                    // 内容不存在
                    if (e instanceof ServerException && ((ServerException) e).getCode() == 404)
                    {
                        view.showNoFind();
                    }
                }
            }
        };
        
        // Reply mode also sends requestMode; otherwise the plain content detail is fetched.
        if (isReplyMode)
        {
            addSubscription(HairballApi.getListTopBean(id, requestMode, callback));
        }
        else
        {
            addSubscription(HairballApi.getContentDetail(id, callback));
        }
    }
    
    @Override
    public boolean onLike(String id, int adapterPosition, boolean fav)
    {
        return submitAction(id, adapterPosition, typeLike, fav);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void retry()
    {
        // Sends the stored action again through submitAction. A like or dislike updates its row
        // and sends the request, or opens login again if the user is still logged out.
        submitAction(targetId, targetPosition, targetType, isTop);
    }

    @Override
    public void clearClickedIndex()
    {
        clickedIndex = -1;
    }

    @Override
    public void loadList()
    {
        DiscussGetEntity entity = new DiscussGetEntity();
        // Page size 10 must stay in step with the 10 used by reloadToCurrentPage.
        entity.setPageSize(10);
        entity.setPageNum(pageIndex);
        entity.setOriginalId(originalId);
        if (UserSession.isLoggedIn())
        {
            // The user id is sent only when logged in, with a null id sent as an empty string.
            entity.setUserId(UserSession.getUserId() == null ? "" : UserSession.getUserId());
        }
        
        if (isReplyMode)
        {
            addSubscription(HairballApi.getDiscussPage(entity, listCallback()));
        }
        else
        {
            addSubscription(HairballApi.getDiscussList(entity, listCallback()));
        }
    }

    @Override
    public void reloadToCurrentPage()
    {
        DiscussGetEntity entity = new DiscussGetEntity();
        // Fetches every loaded page in one request. After pages 1 to 3 have loaded, pageIndex is
        // 4, so page 1 with size 30 is requested.
        entity.setPageSize((pageIndex-1) * 10);
        entity.setPageNum(1);
        entity.setOriginalId(originalId);
        if (UserSession.isLoggedIn())
        {
            entity.setUserId(UserSession.getUserId() == null ? "" : UserSession.getUserId());
        }

        ErrorHandlingSubscriber callback = new ErrorHandlingSubscriber<DiscussLinkedList>(context)
        {
            @Override
            public void onNext(DiscussLinkedList data)
            {
                super.onNext(data);
                // Always replaces the view's list and leaves pageIndex unchanged. On error the
                // view gets null with replace true.
                view.onCommentsLoaded(data, true);
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                view.onCommentsLoaded(null, true);
            }
        };

        if (isReplyMode)
        {
            addSubscription(HairballApi.getDiscussPage(entity, callback));
        }
        else
        {
            addSubscription(HairballApi.getDiscussList(entity, callback));
        }
    }
}
