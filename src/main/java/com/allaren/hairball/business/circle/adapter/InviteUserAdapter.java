/*
 * Lists invited users by avatar and nickname, from a list shared with the caller. Binding gives
 * the first three positions no top padding and every later position 27dp. Each head URL goes
 * through MediaBean.parseMediaUrl into an avatar cropped to a circle.
 */
package com.allaren.hairball.business.circle.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.loadmore.LoadMoreAdapter;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.response.InviteUserListResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.shape.CircleCrop;

import java.util.ArrayList;

public class InviteUserAdapter extends LoadMoreAdapter {

    private ArrayList<InviteUserListResponse.InviteUser> invitedUsers;

    public InviteUserAdapter(Context context, RecyclerView recyclerView, ArrayList<InviteUserListResponse.InviteUser> invitedUsers) {
        super(context, recyclerView);
        this.invitedUsers = invitedUsers;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_circle_invite_user_list, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        // Both branches set the padding because holders are recycled; for example, position 2 gets
        // 0 and position 3 gets 27dp converted to pixels.
        if(position < 3){
            userViewHolder.itemView.setPadding(0, 0, 0, 0);
        }else{
            userViewHolder.itemView.setPadding(0, (int)AppUtils.dpToPx(27), 0, 0);
        }
        InviteUserListResponse.InviteUser user = invitedUsers.get(position);
        // The raw head URL string is parsed into a MediaBean before display.
        userViewHolder.avatar.displayImage(MediaBean.parseMediaUrl(user.getHeadUrl()), true);
        userViewHolder.nameText.setText(user.getNickName());
    }

    @Override
    public int getContentCount() {
        return invitedUsers.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private AdoreImageView avatar;
        private TextView nameText;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            // The circle crop is set once per holder in its constructor, and every later bind
            // reuses it.
            avatar.getOptions().setShaper(new CircleCrop());
            nameText = itemView.findViewById(R.id.tv_name);
        }
    }

}
