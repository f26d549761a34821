/*
 * Holds one vote option's id, text and count, and flattens them to a Parcel. writeToParcel and the
 * Parcel constructor use the same order: int id, string text, int quantity. CREATOR calls that
 * constructor, so the two methods must change together.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a vote post.
 */
public class VoteBean implements Parcelable {

    private int id;
    private String text;
    private int quantity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The option's count, stored as given. Nothing here totals the options or works out a share.
     */
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public VoteBean() {
    }

    protected VoteBean(Parcel in) {
        this.id = in.readInt();
        this.text = in.readString();
        this.quantity = in.readInt();
    }

    public static final Creator<VoteBean> CREATOR = new Creator<VoteBean>() {
        @Override
        public VoteBean createFromParcel(Parcel source) {
            return new VoteBean(source);
        }

        @Override
        public VoteBean[] newArray(int size) {
            return new VoteBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.text);
        dest.writeInt(this.quantity);
    }

}
