/*
 * Holds a server-sent main-screen icon configuration that fastjson maps from JSON: a validity
 * window in Unix time, a top icon URL, an optional background and a list of per-icon properties.
 * Callers are expected to run checkRemoteDataValid first and then use getLoadUrlList to collect
 * the images to fetch, since that list relies on the validation having passed. Fields and methods
 * marked serialize=false are left out when the object is written back to JSON. getId and
 * getProperties replace a null value with a default the first time they are read, so reading them
 * changes the object.
 */
package com.allaren.hairball.model.response;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.hairball.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MainIconConfigResponse {

    private BackgroundBean background;
    /**
     * Read from and written to the JSON key endTimeUnix, matching the annotations on its getter
     * and setter; startTime below follows the same pattern with startTimeUnix.
     */
    @JSONField(name = "endTimeUnix")
    private long endTime;

    private String id;

    @JSONField(serialize = false)
    private int needLoadPictureNumber;
    private List<IconProperty> properties;
    @JSONField(name = "startTimeUnix")
    private long startTime;
    @JSONField(serialize = false)
    private ArrayList<String> titleList;
    private String topIconUrl;

    /**
     * Returns false if the end time is already earlier than DateUtils.getCurrentTime(), or if any
     * property breaks the URL or colour rules below. A null or empty property list counts as
     * valid, and the start time is not checked here.
     */
    @JSONField(serialize = false)
    public boolean checkRemoteDataValid() {
        // An expired config is rejected before any property is inspected.
        if (getEndTime() < DateUtils.getCurrentTime()) {
            return false;
        }

        // Each property must have a checked icon URL, and the first property that fails any rule
        // makes the whole config invalid.
        if (properties != null && properties.size() > 0) {
            for (IconProperty iconProperty : properties) {
                if (TextUtils.isEmpty(iconProperty.iconCheckUrl)) {
                    return false;
                }
                // Only the property with index 3 may omit its unchecked icon; every other index
                // needs both icon URLs.
                if (iconProperty.index != 3) {
                    if (TextUtils.isEmpty(iconProperty.iconUnCheckUrl)) {
                        return false;
                    }
                }
                // text colours must be either both set or both empty
                if (!TextUtils.isEmpty(iconProperty.textCheckColor) && TextUtils.isEmpty
                        (iconProperty.textUnCheckColor)) {
                    return false;
                }
                if (TextUtils.isEmpty(iconProperty.textCheckColor) && !TextUtils.isEmpty
                        (iconProperty.textUnCheckColor)) {
                    return false;
                }
            }
        }
        return true;
    }

    public BackgroundBean getBackground() {
        return this.background;
    }

    @JSONField(name = "endTimeUnix")
    public long getEndTime() {
        return this.endTime;
    }

    /**
     * Stores the "unknownId" fallback in the field, so toString also shows it after the first
     * call.
     */
    public String getId() {
        if (this.id == null) {
            this.id = "unknownId";
        }
        return this.id;
    }

    /**
     * The order is top icon, then background image, then checked and unchecked icon per property.
     * Empty top, background and unchecked URLs are skipped. Example: top icon, background and 4
     * properties with both icons give 10 entries.
     */
    @JSONField(serialize = false)
    public List<String> getLoadUrlList() {
        List<String> tempList = new ArrayList<>();
        if (!TextUtils.isEmpty(topIconUrl)) {
            tempList.add(topIconUrl);
        }

        if (background != null && !TextUtils.isEmpty(background.imgUrl)) {
            tempList.add(background.imgUrl);
        }

        if (properties != null && properties.size() > 0) {
            for (IconProperty tempItem : properties) {
                // Added with no emptiness check, on the assumption that checkRemoteDataValid has
                // already rejected properties with no checked URL; on data that was not validated,
                // a null or empty entry can reach the list.
                tempList.add(tempItem.iconCheckUrl);
                if (!TextUtils.isEmpty(tempItem.iconUnCheckUrl)) { // index 3 may have none (checkRemoteDataValid)
                    tempList.add(tempItem.iconUnCheckUrl);
                }
            }
        }

        return tempList;
    }

    /**
     * Never returns null: a missing list is replaced by a stored empty list. A later
     * setProperties(null) is undone the next time this getter runs.
     */
    public List<IconProperty> getProperties() {
        if (this.properties == null) {
            this.properties = new ArrayList<>();
        }
        return this.properties;
    }

    @JSONField(name = "startTimeUnix")
    public long getStartTime() {
        return this.startTime;
    }

    public String getTopIconUrl() {
        return this.topIconUrl;
    }

    public void setBackground(MainIconConfigResponse.BackgroundBean background) {
        this.background = background;
    }

    @JSONField(name = "endTimeUnix")
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProperties(List<IconProperty> properties) {
        this.properties = properties;
    }

    @JSONField(name = "startTimeUnix")
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTopIconUrl(String topIconUrl) {
        this.topIconUrl = topIconUrl;
    }

    @Override
    public String toString() {
        return "MainIconConfigResponse{id=" + this.id + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", topIconUrl='" + this.topIconUrl + '\'' + ", properties=" + this.properties + ", background=" + this.background + ", needLoadPictureNumber=" + this.needLoadPictureNumber + ", titleList=" + this.titleList + '}';
    }

    /**
     * Describes one icon: its checked and unchecked images, text colours for both states, a title
     * and the colour of a notification dot. index is the value checkRemoteDataValid tests against
     * 3.
     */
    public static class IconProperty {
        private String iconCheckUrl;
        private String iconUnCheckUrl;
        private int index;
        private String notifyPointColor;
        private String textCheckColor;
        private String textUnCheckColor;
        private String title;

        public String getIconCheckUrl() {
            return this.iconCheckUrl;
        }

        public String getIconUnCheckUrl() {
            return this.iconUnCheckUrl;
        }

        public int getIndex() {
            return this.index;
        }

        public String getNotifyPointColor() {
            return this.notifyPointColor;
        }

        public String getTextCheckColor() {
            return this.textCheckColor;
        }

        public String getTextUnCheckColor() {
            return this.textUnCheckColor;
        }

        public String getTitle() {
            return this.title;
        }

        public void setIconCheckUrl(String iconCheckUrl) {
            this.iconCheckUrl = iconCheckUrl;
        }

        public void setIconUnCheckUrl(String iconUnCheckUrl) {
            this.iconUnCheckUrl = iconUnCheckUrl;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setNotifyPointColor(String notifyPointColor) {
            this.notifyPointColor = notifyPointColor;
        }

        public void setTextCheckColor(String textCheckColor) {
            this.textCheckColor = textCheckColor;
        }

        public void setTextUnCheckColor(String textUnCheckColor) {
            this.textUnCheckColor = textUnCheckColor;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "IconProperty{index=" + this.index + ", textCheckColor='" + this.textCheckColor + '\'' + ", textUnCheckColor='" + this.textUnCheckColor + '\'' + ", iconCheckUrl='" + this.iconCheckUrl + '\'' + ", iconUnCheckUrl='" + this.iconUnCheckUrl + '\'' + ", title='" + this.title + '\'' + ", notifyPointColor='" + this.notifyPointColor + '\'' + '}';
        }
    }

    /**
     * Background for the icon area: an image URL, a colour string and an opacity.
     */
    public static class BackgroundBean {
        private float alpha;
        private String color;
        private String imgUrl;

        public float getAlpha() {
            // Opacity outside the range (0, 1] falls back to fully opaque. For example, a missing
            // alpha (0) returns 1.0, 1.5 returns 1.0, and 0.4 returns 0.4.
            if ((this.alpha <= 0.0F) || (this.alpha > 1.0F)) {
                return 1.0F;
            }
            return this.alpha;
        }

        public String getColor() {
            return this.color;
        }

        public String getImgUrl() {
            return this.imgUrl;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        @Override
        public String toString() {
            return "BackgroundBean{imgUrl='" + this.imgUrl + '\'' + ", color='" + this.color + '\'' + ", alpha=" + this.alpha + '}';
        }
    }
}
