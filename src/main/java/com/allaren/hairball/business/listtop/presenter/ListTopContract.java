/*
 * Defines the two sides of the top-list detail screen. The presenter loads the detail and a paged
 * discussion list, and sends like, dislike and report actions. The view shows the results, handles
 * login and launches intents for it.
 */
package com.allaren.hairball.business.listtop.presenter;

import android.content.Context;
import android.content.Intent;

import com.allaren.base.Identifiable;
import com.allaren.base.Refreshable;
import com.allaren.hairball.business.listtop.detail.ListTopDetailAdapter;
import com.allaren.hairball.model.entity.DiscussLinkedList;
import com.allaren.hairball.model.entity.DiscussLinkedList.DiscussBean;
import com.allaren.hairball.model.entity.ListTopBean;

public interface ListTopContract
{
    interface View extends Refreshable<Presenter>
    {
        boolean checkLogin();
        
        void openLogin(int entryPoint);
        
        void bindData(ListTopBean bean);

        void onDiscussClick(DiscussBean entity);
        
        /**
         * replace is true when data should take the place of the shown list instead of being
         * appended. data can be null after a failed load.
         */
        void onCommentsLoaded(DiscussLinkedList list, boolean replace);

        void showNoFind();
        
        void showCommentMenu(boolean delete, String id);
        
        void launchIntent(Intent intent, int requestCode);
        
        DiscussLinkedList getDiscussList();
    }
    
    interface Presenter extends Identifiable<View>
    {
        void setReplyMode(int requestMode);
        
        void onCallbackDiscuss(DiscussBean bean);
        
        void loadDetail(String id);

        /**
         * Stores the original id, context and adapter that every later load and comment action
         * uses, so call it before the others.
         */
        DiscussLinkedList initList(String originalId, Context context, ListTopDetailAdapter adapter);
        
        void loadList();
        
        void reloadToCurrentPage();

        void retry();

        void clearClickedIndex();
    }
    
}
