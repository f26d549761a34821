/*
 * Static string, URL and clipboard helpers whose only state is a set of compiled regex constants.
 * The string-based thumbnail helpers mostly end in getThumbnailUrlWithSize. It rewrites only URLs
 * matched by appHostPattern, using isNotAppUrl, by putting a size tag before the file suffix and
 * adding a quality query. getThumbUrl and getThumbUrls instead pass MediaBean fields to
 * ImageUrlBuilder through buildThumbUrl. getClipboardText and copyToClipboard are the shared
 * clipboard access that parseInviteFromClipboard and buildInviteText build on. The other methods
 * are separate text checks and conversions.
 */
package com.allaren.hairball.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.allaren.hairball.App;
import com.allaren.hairball.business.common.PerfTimer;
import com.allaren.hairball.component.imageloader.ImageUrlBuilder;
import com.allaren.hairball.component.route.action.CircleInviteAction;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.model.entity.MediaBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static final Pattern numberPattern = Pattern.compile("\\d{4,13}");//4到13位数字

    /**
     * The last character class leaves out . , ; : ! and ?, so a URL at the end of a sentence is
     * matched without the punctuation after it.
     */
    public static final Pattern urlPattern = Pattern.compile(
            "http(s?)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]",
            Pattern.CASE_INSENSITIVE); //网址

    private static final Pattern newlinePattern = Pattern.compile("\\r|\\n");//换行

    private static final Pattern emojiPattern = Pattern.compile(
            "[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");//emoji表情

    /**
     * Only the start is anchored, so anything may follow the listed host suffix. isAppUrl relies
     * on find, and the leading ^ ties the match to the start of the URL.
     */
    private static final Pattern appHostPattern = Pattern.compile(
            "^http[s]?://(.*)\\.(alpha|bravo|charlie|delta|echo|foxtrot)\\.example",
            Pattern.CASE_INSENSITIVE);

    /**
     * 移除换行符
     */
    @CheckResult
    public static CharSequence removeLineBreaks(CharSequence src) {
        // Null and empty input come back unchanged. Otherwise every CR and LF is removed, so the
        // lines are joined with nothing between them.
        if (!TextUtils.isEmpty(src)) {
            return newlinePattern.matcher(src).replaceAll("");
        }

        return src;
    }

    /**
     * 格式化显示数字
     *
     * @param num 数字
     * @return 小于1000直接返回
     */
    public static String formatCount(int num) {
        // Negative counts show as 0. From 1000 up the value is cut to whole thousands, so 1999
        // gives 1k+ and 25400 gives 25k+.
        num = Math.max(num, 0);
        if (num >= 1000) {
            return String.format("%sk+", String.valueOf(num / 1000));
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * 拼接缩略图地址
     */
    @CheckResult
    public static String buildThumbUrl(int width, int height, boolean cropMode, int mediaWidth,
            int mediaHeight, String mediaUrl, boolean isGif) {
        // A long image is more than 2.5 times as tall as it is wide; 400x1200 has a ratio of 3. A
        // zero media size skips this check.
        if (mediaWidth > 0 && mediaHeight > 0 &&
                mediaHeight / (float) mediaWidth > 2.5f) { //长图
            // Forces a crop and raises the target height to at least width / UiUtils.screenScale.
            height = Math.max(height, (int) (width / UiUtils.screenScale));
            cropMode = true;
        }
        // The PerfTimer calls only time the build in laps. The returned value comes from
        // ImageUrlBuilder alone.
        PerfTimer.getInstance().start("createThumbUrl");
        ImageUrlBuilder urlBuilder = new ImageUrlBuilder(mediaUrl).setRequestSize(mediaWidth, mediaHeight)
                .setTargetSize(width, height).setCropMode(cropMode).setOriginal(isGif);
        PerfTimer.getInstance().lap("build calculate");
        String url = urlBuilder.toUrl();
        PerfTimer.getInstance().lap("calculate image url");
        PerfTimer.getInstance().stop(mediaUrl);
        return url;
    }

    /**
     * 获取剪切板文本
     */
    @Nullable
    public static String getClipboardText(Context context) {
        if (context == null) {
            return null;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }

        // A null or empty primary clip means there is nothing to read. Only the first item is
        // used, and its getText is null for non-text items, which gives null here.
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }

        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();

        return text == null ? null : text.toString();
    }

    /**
     * 获取缩略图地址
     */
    @CheckResult
    public static String getThumbUrl(@Nullable MediaBean media, int width, int height,
            boolean cropMode) {
        // A null media gives an empty string rather than null, so getThumbUrls puts an empty
        // string in place of a null entry.
        if (media == null) {
            return "";
        }

        // The thumbnail uses the cover URL together with the media's own dimensions, which feed
        // the long-image check in buildThumbUrl.
        return buildThumbUrl(width, height, cropMode, media.getWidth(), media.getHeight(),
                media.getCover(), media.isGif());
    }

    /**
     * 获取缩略图地址
     */
    public static String getThumbUrlForView(MediaBean media, View view,
            boolean cropMode) {
        // Layout width and height are passed as they are, so MATCH_PARENT or WRAP_CONTENT arrive
        // as negative sizes. The view must already have LayoutParams.
        return getThumbUrl(media, view.getLayoutParams().width, view.getLayoutParams().height,
                cropMode);
    }

    @CheckResult
    @Nullable
    public static String getOrigin(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // For http(s) input the slash search starts at index 8, past the scheme's own slashes. As
        // a result, an https URL keeps its scheme and host and loses everything from the path
        // slash on. Other strings are cut at their first slash, and a string with no slash is
        // returned whole.
        int slashIndex = url.startsWith("http") && url.length() > 8 ? url.indexOf('/', 8)
                : url.indexOf('/');
        if (slashIndex < 0) {
            return url;
        } else {
            return url.substring(0, slashIndex);
        }
    }

    /**
     * 为地址追加图片质量参数
     *
     * @param imageUrl 原图地址
     * @param quality 图片质量，范围为[0,100]
     */
    @CheckResult
    public static String appendQuality(String imageUrl, int quality) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // Empty input gives null, and URLs outside appHostPattern come back untouched. A URL
        // already holding ?quality= is not changed, so repeated calls add the parameter at most
        // once.
        return isNotAppUrl(imageUrl) ? imageUrl :
                (imageUrl.contains("?quality=") ? imageUrl : imageUrl + "?quality=" + quality);
    }

    /**
     * 获取最佳缩略图地址，不裁剪
     *
     * @param imageUrl 原图地址
     * @param maxW 最大宽度
     * @param maxH 最大高度
     * @param quality 图片质量，范围为[0,100]
     */
    @CheckResult
    public static String getThumbnailUrl(String imageUrl, int maxW, int maxH, int quality) {
        // Passes cropMode false, so the inserted size tag has the form =WxH)_ with no C.
        return getThumbnailUrlWithSize(imageUrl, maxW, maxH, quality, false);
    }

    /**
     * 裁剪原图获取缩略图地址
     *
     * @param imageUrl 原图地址
     * @param w 图片的原宽
     * @param h 图片的原高
     * @param tw 裁剪后，目标的宽
     * @param th 裁剪后，目标的高
     * @param quality 图片质量，范围为[0,100]
     */
    @CheckResult
    public static String getCroppedThumbnailUrl(String imageUrl, int w, int h, int tw, int th,
            int quality) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        // Only app-hosted http(s) URLs with positive source sizes and no quality parameter yet are
        // rewritten. Anything else is returned as given.
        if (!isHttpUrl(imageUrl) || !isAppUrl(imageUrl) || imageUrl.contains("?quality=") ||
                h <= 0 || w <= 0) {
            return imageUrl;
        }

        // Without a usable target size this falls back to the uncropped thumbnail at the source
        // size.
        if (th <= 0 || tw <= 0) {
            return getThumbnailUrl(imageUrl, w, h, quality);
        }

        int cx = 0;
        int cy = 0;

        StringBuilder sb = new StringBuilder(imageUrl);

        // URLs ending in unknown get only the quality parameter and no size tag. The same happens
        // below for a URL with no dot.
        if (imageUrl.endsWith("unknown")) {
            sb.append("?quality=").append(quality);
            return sb.toString();
        }

        int suffixIndex = sb.lastIndexOf(".");
        if (suffixIndex < 0) {
            sb.append("?quality=").append(quality);
            return sb.toString();
        }

        // A source larger than the target in either dimension is scaled by the larger of the two
        // ratios. This keeps the aspect ratio and makes one side equal its target. For example,
        // 2000x1000 into 200x200 has a width ratio of 10 against a height ratio of 5, giving
        // 200x100.
        if (w > tw || h > th) {//先缩小到比目标大的尺寸，然后再裁剪
            if (w * 1.0f / tw > h * 1.0f / th) {
                h = Math.max(1, (int) (tw * 1.0f / w * h));
                w = tw;
            } else {
                w = Math.max(1, (int) (th * 1.0f / h * w));
                h = th;
            }
        }

        // These are integer divisions. With 200x100 against a 200x200 target they are 1 and 2, so
        // the height branch runs and cy becomes (200 - 100) / 2 = 50.
        int tWRatio = tw / w;
        int tHRatio = th / h;

        if (tWRatio > tHRatio) {//适配宽度
            cx = (int) ((h * 1.0f / th * tw - w) / 2);
            cy = 0;
        } else if (tWRatio < tHRatio) {//适配高度
            cx = 0;
            cy = (int) ((w * 1.0f / tw * th - h) / 2);
        } else {
            // Equal integer ratios fall back to the uncropped thumbnail at the scaled size. This
            // includes a scaled source that already matches the target.
            return getThumbnailUrl(imageUrl, w, h, quality);
        }

        // A zero offset on both axes also means no crop tag is written.
        if (cx == 0 && cy == 0) {
            return getThumbnailUrl(imageUrl, w, h, quality);
        }

        // The crop tag goes before the last dot, so name.jpg becomes name=C200x100+0+50.jpg.
        // Unlike getThumbnailUrlWithSize, ?quality= is appended here even when quality is 0.
        sb.insert(suffixIndex,
                String.format(Locale.getDefault(), "=C%dx%d+%d+%d", w, h, cx, cy));

        return sb.append("?quality=").append(quality).toString();
    }

    @CheckResult
    public static String getThumbnailUrlWithSize(String imageUrl, int maxW, int maxH, int quality,
            boolean cropMode) {
        // isNotAppUrl rejects null and empty input before contains is called. A URL that already
        // has a quality parameter is returned as it is.
        if (isNotAppUrl(imageUrl) || imageUrl.contains("?quality=")) {
            return imageUrl;
        }
        StringBuilder sb = new StringBuilder(imageUrl);
        // A URL that already holds ?imageMogr2 gets a /thumbnail/WxH> step, plus /qualityN when
        // quality is positive. No slash is doubled if the URL already ends in one.
        if (imageUrl.indexOf("?imageMogr2") >= 0) { //已处理过的七牛云地址
            if (imageUrl.endsWith("/")) {
                sb.append("thumbnail/");
            } else {
                sb.append("/thumbnail/");
            }
            sb.append(maxW).append("x").append(maxH).append(">");
            if (quality > 0) {
                sb.append("/quality").append(quality);
            }
        } else {
            //以unknown结尾的地址不处理
            if (!imageUrl.endsWith("unknown")) {
                int suffixIndex = sb.lastIndexOf(".");
                // The dot must be among the last seven characters to count as a suffix; in a
                // 20-character URL its index must be 13 or more. Non-positive sizes skip the size
                // tag but still allow the quality parameter.
                if (maxW > 0 && maxH > 0 && suffixIndex >= 0
                        && suffixIndex > imageUrl.length() - 8) { //末尾长度不超过8才可能是图片
                    //追加缩略图
                    sb.insert(suffixIndex,
                            "=" + (cropMode ? "C" : "") + maxW + "x" + maxH + (cropMode ? "" : ")_"));
                }
            }
            // Quality of 0 or below adds nothing, so the input can come back unchanged.
            if (quality > 0) {
                sb.append("?quality=");
                sb.append(quality);
            }
        }

        return sb.toString();
    }

    @CheckResult
    public static String getViewThumbnailUrl(String url, View targetView) {
        // A missing view or missing LayoutParams throws instead of giving a URL.
        if (targetView == null) {
            throw new NullPointerException("view 为null");
        }
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        if (layoutParams == null) {
            throw new NullPointerException("找不到LayoutParams");
        } else if (layoutParams.width > 0 || layoutParams.height > 0) {
            return CommonUtils.getThumbnailUrl(url, layoutParams.width, layoutParams.height, 75);
        }
        throw new IllegalStateException("宽高都必须固定才能使用");
    }

    /**
     * 生成并复制圈子邀请内容
     */
    public static String buildInviteText(@NonNull String circleName, @NonNull String inviteCode,
            @NonNull String userCode, @NonNull String nickname) {
        // The invite code is wrapped in € characters. userCode must have at least four characters,
        // or substring throws.
        StringBuilder sb = new StringBuilder();
        sb
                .append("我是")
                .append(nickname)
                .append(", 邀请你加入毛球“")
                .append(circleName)
                .append("”圈子，我的邀请码")
                .append("€")
                .append(inviteCode)
                .append("€")
                .append("，复制这条信息打开毛球APP，玩圈子，赚奖励。未安装app请点击链接进行下载。")
                .append("http://bravo.example/m/download?c=")
                .append(userCode.substring(0, 4))
                .append("。");

        String inviteText = sb.toString();
        // Copying to the clipboard through App.appContext is a side effect. The text is returned
        // whether or not the copy worked.
        copyToClipboard(App.appContext, inviteText);
        return inviteText;
    }

    /**
     * 获取缩略图地址
     */
    @CheckResult
    public static ArrayList<String> getThumbUrls(@Nullable List<? extends MediaBean> mediaList,
            int width, int height, boolean cropMode) {
        ArrayList<String> list;
        // Null or empty input gives an empty list. Null entries become empty strings, so output
        // size and order match the input.
        if (mediaList == null || mediaList.size() == 0) {
            list = new ArrayList<>(0);
        } else {
            list = new ArrayList<>(mediaList.size());
            for (MediaBean media : mediaList) {
                list.add(getThumbUrl(media, width, height, cropMode));
            }
        }
        return list;
    }

    /**
     * 拷贝到剪贴板
     */
    public static boolean copyToClipboard(Context context, String text) {
        if (context == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }

        // The clip has no label. A true result means only that setPrimaryClip was called.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));

        return true;
    }

    /**
     * 从剪切板解析出{@link CircleInviteActionBean}
     */
    @Nullable
    public static CircleInviteActionBean parseInviteFromClipboard(Context context) {
        if (context == null) {
            return null;
        }

        String text = getClipboardText(context);
        if (text == null) {
            return null;
        }

        try {
            if (text.startsWith(CircleInviteAction.urlPrefix)) {

                // The clipboard is cleared as soon as the prefix matches and before parsing, so an
                // invite that then fails to parse is thrown away too.
                copyToClipboard(context, "");

                // The bean is parsed from JSON in the params query parameter. A missing or
                // malformed value ends in an exception that the catch turns into null; a bean
                // failing checkLegal also gives null.
                String json = Uri.parse(text).getQueryParameter("params");
                CircleInviteActionBean bean = JSON.parseObject(json, CircleInviteActionBean.class);
                if (bean.checkLegal()) {
                    return bean;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * 保留数字和字符
     */
    @CheckResult
    public static CharSequence stripNonAlphanumeric(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            // Keeps ASCII digits and letters, CJK ideographs from U+4E00 to U+9FA5, and the |
            // character. Inside the brackets, | is a literal character, not alternation.
            return text.toString().replaceAll("[^0-9a-zA-Z|\u4e00-\u9fa5]", "");
        }

        return text;
    }

    /**
     * 获取图片方形缩略图地址
     *
     * @param originUrl 原图地址
     * @param size 目标大小
     */
    @CheckResult
    public static String getSquareThumbUrl(String originUrl, int size) {
        return CommonUtils.getThumbnailUrl(originUrl, size, size, 75);
    }

    /**
     * 是否为http或https地址
     */
    @CheckResult
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        } else {
            url = url.toLowerCase();
            return url.startsWith("http://") || url.startsWith("https://");
        }
    }

    /**
     * 是否为应用内url
     */
    @CheckResult
    public static boolean isAppUrl(String url) {
        // Passing null throws from matcher; isNotAppUrl checks for empty input before calling
        // this.
        return appHostPattern.matcher(url).find();
    }

    /**
     * 将.webp后缀的地址转为.gif后缀
     */
    @CheckResult
    public static String webpToGif(String url) {
        if (isNotAppUrl(url)) {
            return url;
        }
        int len = url.length();
        if (len <= 5) { //.webp这个后缀长度为5，这里小于等于5过滤掉
            return url;
        }

        String subPostfix = url.substring(len - 5);
        // Only an exact lower-case .webp ending is swapped, so a.webp becomes a.gif while .WEBP is
        // left as it is.
        if (".webp".equals(subPostfix)) {
            return url.substring(0, len - 5) + ".gif";
        }
        return url;
    }

    /**
     * 移除emoji表情
     */
    @CheckResult
    public static String removeEmoji(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Each match of emojiPattern is replaced with nothing. Null and empty text come back
            // unchanged.
            return emojiPattern.matcher(text).replaceAll("");
        } else {
            return text;
        }
    }

    @CheckResult
    public static int parseIntSafe(String targetText) {
        // -1 marks empty, null or unparsable text, including numbers outside the int range. A
        // literal -1 in the text therefore cannot be told apart from a failure.
        int result = -1;
        if (!TextUtils.isEmpty(targetText)) {
            try {
                result = Integer.parseInt(targetText);
            } catch (NumberFormatException e) {
                //ignore
            }
        }

        return result;
    }

    /**
     * 将字符数字化
     *
     * @return 文本为空或没有任何数字时返回-1
     */
    @CheckResult
    public static int parseDigitsOrMinusOne(String targetText) {
        if (TextUtils.isEmpty(targetText)) {
            return -1;
        } else {
            // Every non-digit is dropped before parsing, so a12b3 gives 123 and -5 gives 5. Text
            // with no digits becomes empty and gives -1.
            return parseIntSafe(targetText.replaceAll("[^0-9]", ""));
        }
    }

    /**
     * 从文本中提取http连接
     */
    @Nullable
    public static String extractUrl(String text) {
        if (!TextUtils.isEmpty(text)) {
            Matcher matcher = urlPattern.matcher(text);
            // Only the first match in the text is returned.
            if (matcher.find()) {
                return matcher.group();
            }
        }

        return null;
    }

    /**
     * 日期转化横杠为斜杠
     */
    public static String dashToSlash(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        // Null or empty input gives an empty string. Otherwise each hyphen becomes a slash, so
        // a-b-c gives a/b/c.
        return date.replaceAll("-", "/");
    }

    /**
     * 参考{@link String#trim()}，只不过将判断条件由ascii<=32，修改为Character.isWhitespace(ascii)
     */
    public static String trimWhitespace(String s) {
        if (s == null) {
            return "";
        }

        int st = 0;
        int len = s.length();
        char[] val = s.toCharArray();

        // The two indices close in from both ends using Character.isWhitespace, so a full-width
        // space U+3000 is trimmed where String.trim would keep it. Null gives an empty string, and
        // input that needs no trimming is returned as the same instance.
        while ((st < len) && Character.isWhitespace(val[st])) {
            st++;
        }
        while ((st < len) && Character.isWhitespace(val[len - 1])) {
            len--;
        }
        return ((st > 0) || (len < s.length())) ? s.substring(st, len) : s;
    }

    /**
     * 参考{@link String#isEmpty()}, 只不过判断语句中加入了{@link Character#isWhitespace(char)}
     *
     * @return true表示这是一个空白文本.
     * @see #trimWhitespace(String)
     */
    public static boolean isBlank(String s) {
        // Null and empty strings count as blank. Any char that is not Character.isWhitespace makes
        // the string non-blank.
        if (s != null && s.length() != 0) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isNotAppUrl(String url) {
        // Null or empty counts as not an app URL, so callers can rely on this check without their
        // own null guard.
        return TextUtils.isEmpty(url) || !isAppUrl(url);
    }

}
