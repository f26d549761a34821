/*
 * Describes an available app update: the latest and lowest supported version strings, a download
 * URL, a size and release text. The integer codes for both versions are parsed on demand by
 * VersionUpdateHelper.parseVersionCode, with -1 as the fallback, and then cached. Each code is
 * compared with the installed version code from AppUtils to decide whether an update is offered
 * and whether it is forced. The derived codes and the displayIgnore flag are excluded from JSON
 * output.
 */
package com.allaren.hairball.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.App;
import com.allaren.hairball.utils.VersionUpdateHelper;

import java.io.Serializable;

public class VersionUpdateResponse implements Serializable {

    private String lowest;
    @JSONField(serialize = false)
    private int lowestCode;
    private int size;
    private String text;
    private String url;
    private String version;
    @JSONField(serialize = false)
    private int versionCode;
    @JSONField(serialize = false)
    private boolean displayIgnore = true;

    public String getLowest() {
        return this.lowest;
    }

    public int getLowestCode() {
        // Zero means not yet computed. An unparsable string caches -1, but a string that parses to
        // 0 is parsed again on every call.
        if (this.lowestCode == 0) {
            this.lowestCode = VersionUpdateHelper.parseVersionCode(this.lowest, -1);
        }
        return this.lowestCode;
    }

    public int getSize() {
        return this.size;
    }

    public String getText() {
        return this.text;
    }

    public String getUrl() {
        return this.url;
    }

    public String getVersion() {
        return this.version;
    }

    public int getVersionCode() {
        if (this.versionCode == 0) {
            this.versionCode = VersionUpdateHelper.parseVersionCode(this.version, -1);
        }
        return this.versionCode;
    }

    public boolean isForceUpdate() {
        // Forced when the lowest supported code is above the installed one. For example, a lowest
        // code of 5 with installed code 4 gives true, and an unparsable lowest string (-1) never
        // forces an update.
        return getLowestCode() > AppUtils.getVersionCode(App.appContext);
    }

    public boolean isLeftBtnGone() {
        return this.displayIgnore;
    }

    public boolean isNeedUpdate() {
        // Uses the same comparison as isForceUpdate, but against the latest version code: for
        // example, version code 7 with installed code 6 means an update is offered.
        return getVersionCode() > AppUtils.getVersionCode(App.appContext);
    }

    public void setLeftBtnGone(boolean displayIgnore) {
        this.displayIgnore = displayIgnore;
    }

    public void setLowest(String lowest) {
        this.lowest = lowest;
    }

    /**
     * A non-zero value set here skips parsing in getLowestCode; setVersionCode works the same way
     * for getVersionCode.
     */
    public void setLowestCode(int lowestCode) {
        this.lowestCode = lowestCode;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "VersionUpdateResponse{size=" + this.size + ", text='" + this.text + '\'' + ", lowest='" + this.lowest + '\'' + ", version='" + this.version + '\'' + ", url='" + this.url + '\'' + ", versionCode=" + this.versionCode + ", lowestCode=" + this.lowestCode + ", displayIgnore=" + this.displayIgnore + '}';
    }
}
