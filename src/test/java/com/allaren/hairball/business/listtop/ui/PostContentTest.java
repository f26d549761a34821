/*
 * Drives the circle post composer and the question/vote screen end to end. Each test opens screens
 * through one helper that records their controllers, and `closeAll` tears them down. Screens are
 * chained by capturing the next started intent, building the target from it, and feeding its
 * result back with `receiveResult`. Published posts are checked by listing the circle on the
 * server. Question and vote results are checked by unparcelling the returned entity.
 */
package com.allaren.hairball.business.listtop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.common.ui.HostMediaStore;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.business.tag.ui.TagTest;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.utils.status.PublishTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Compose a circle post (pictures, link, tags, drafts) and publish it through PublishTask; ask a question or start a vote. */
@RunWith(RobolectricTestRunner.class)
public class PostContentTest {

    /**
     * These are static, so they outlive a single test instance. The circle and tag are made once
     * per class run and reused. The user is signed in again before every test.
     */
    private static User user;
    private static int circleId;
    private static LabelBean label;
    /**
     * Controllers in the order the screens were opened. Each test instance gets its own list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Before
    public void signedInWithACircleAndATag() {
        user = TestBackend.signIn("13900078001", "pass1234");
        // The check is 0 because an int field starts at 0, so only the first test creates the
        // circle and tag. The same map is then reused for `label/add`, with only the name changed.
        if (circleId == 0) {
            Map<String, Object> body = new HashMap<>();
            body.put("token", user.getToken());
            body.put("name", "发帖测试圈");
            body.put("intro", "圈子介绍");
            circleId = ((JSONObject) TestBackend.call("group/add", body)).getIntValue("id");
            body.put("name", "发帖标签");
            // The response is serialised back to a string and parsed as `LabelBean`, so the typed
            // tag can be put into the tag screen's result later.
            label = JSON.parseObject(JSON.toJSONString(TestBackend.call("label/add", body)), LabelBean.class);
        }
        HostMediaStore.install();
    }

    /**
     * The screen is set up with window focus and recorded for `closeAll`, then the
     * `TestBackend.waitFor` call runs before the activity is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        opened.add(c);
        TestBackend.waitFor(() -> true);
        return c.get();
    }

    private void closeAll() {
        // Controllers are torn down newest first, so a picker is destroyed before the composer
        // that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    private PostContentActivity openComposer() {
        return open(PostContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PostContentActivity.class).putExtra("id", circleId));
    }

    /**
     * Opens the tag screen from the "添加标签" entry, checks that it is `SelectTagActivity`, and
     * answers with `RESULT_OK` and the one class tag under "data". No tag screen is ever built.
     */
    private static void giveTag(PostContentActivity post) {
        ArrayList<LabelBean> tags = new ArrayList<>();
        tags.add(label);
        TagTest.withText(post.findViewById(R.id.auto_line_post_content_tag), "添加标签").performClick();
        Intent toTags = shadowOf(post).getNextStartedActivity();
        assertEquals(com.allaren.hairball.business.tag.ui.SelectTagActivity.class.getName(), toTags.getComponent().getClassName());
        shadowOf(post).receiveResult(toTags, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("data", tags));
    }

    /**
     * Writes a black RGB JPEG of w by h pixels under the app cache's `DCIM/Camera`, creating the
     * folders first. The test registers the file with `HostMediaStore`.
     */
    static File picture(String name, int w, int h) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static JSONArray circlePosts() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("groupId", String.valueOf(circleId));
        body.put("pageNum", "1");
        body.put("pageSize", "20");
        return ((JSONObject) TestBackend.call("group/content/list/get", body)).getJSONArray("list");
    }

    /**
     * Scans only page one of 20 posts and returns the first post whose title matches, or null. A
     * post past the twentieth would not be found.
     */
    private static JSONObject postTitled(String title) {
        for (Object o : circlePosts()) {
            if (title.equals(((JSONObject) o).getString("title"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    public void writeTitlePickPictureTagAndPublish() throws IOException {
        HostMediaStore.addImage(picture("a.jpg", 400, 300), "image/jpeg");
        PostContentActivity post = openComposer();
        ((EditText) post.findViewById(R.id.et_post_content_title)).setText("第一篇图片帖");
        post.findViewById(R.id.btn_add_picture_big).performClick();

        Intent toPicker = shadowOf(post).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), toPicker.getComponent().getClassName());
        PictureActivity picker = open(PictureActivity.class, toPicker);
        TestBackend.waitFor(() -> picker.findViewById(R.id.aiv_chose_photo) != null);
        picker.findViewById(R.id.aiv_chose_photo).performClick();
        picker.findViewById(R.id.tv_chose_photo_continue).performClick();
        TestBackend.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's own result intent is handed to the composer. The composer shows the picked
        // photo only after this call.
        shadowOf(post).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestBackend.waitFor(() -> post.findViewById(R.id.iv_post_content_photo) != null);

        giveTag(post);
        post.findViewById(R.id.tv_commit).performClick();
        TestBackend.waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // The circle screen hands the result to a PublishTask (request 8): upload, then group/content/add.
        new PublishTask(null).startFromIntent(shadowOf(post).getResultIntent());
        // `postTitled` makes a fresh server call each time. The waits retry until the upload and
        // `group/content/add` have finished.
        TestBackend.waitFor(() -> postTitled("第一篇图片帖") != null);
        JSONObject media = postTitled("第一篇图片帖").getJSONArray("imgs").getJSONObject(0);
        assertTrue(media.getString("fileUrl"), media.getString("fileUrl").contains("/files/"));
        assertEquals(label.getName(), postTitled("第一篇图片帖").getJSONArray("labels").getJSONObject(0).getString("name"));
        closeAll();
    }

    /** A picker row that showed a GIF and is bound again to a still picture loses the GIF badge. */
    @Test
    public void recycledPickerRowDropsTheGifBadge() throws IOException {
        HostMediaStore.addImage(picture("still.jpg", 300, 200), "image/jpeg");
        HostMediaStore.addImage(picture("moving.gif", 300, 200), "image/gif");
        PostContentActivity post = openComposer();
        post.findViewById(R.id.btn_add_picture_big).performClick();
        PictureActivity picker = open(PictureActivity.class, shadowOf(post).getNextStartedActivity());
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 2);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        // The test relies on the last adapter item being the still picture and the one before it
        // the GIF. One holder is created and bound first to the GIF, then to the still, as a
        // recycled row would be. The badge text must be gone after the second bind.
        int still = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder row = adapter.createViewHolder(grid, adapter.getItemViewType(still));
        adapter.bindViewHolder(row, still - 1);
        assertTrue(TestBackend.texts(row.itemView).contains("GIF"));
        adapter.bindViewHolder(row, still);
        assertFalse(TestBackend.texts(row.itemView).contains("GIF"));
        closeAll();
    }

    /** A 3 GB video (MediaStore's size is a long) is refused as over the 100 MB limit, not handed on. */
    @Test
    public void videoOfThreeGigabytesIsRefusedAsOversize() throws IOException {
        // `3L << 30` is 3,221,225,472 bytes, which is above `Integer.MAX_VALUE` (2,147,483,647).
        // The size only fits in a long, so a narrowing read would go wrong here.
        HostMediaStore.addVideo(picture("long.mp4", 20, 20), 5400000, 3L << 30);
        PostContentActivity post = openComposer();
        post.findViewById(R.id.btn_add_video_big).performClick();
        PictureActivity picker = open(PictureActivity.class, shadowOf(post).getNextStartedActivity());
        TestBackend.waitFor(() -> picker.findViewById(R.id.aiv_chose_photo) != null);
        picker.findViewById(R.id.aiv_chose_photo).performClick();
        assertTrue(TestBackend.texts(ShadowToast.getLatestToast().getView())
                .contains(picker.getString(R.string.toast_post_comment_video_oversize)));
        closeAll();
    }

    @Test
    public void linkFromAddLinkIsParsedByTheStandInAndPostsWithoutTitle() {
        PostContentActivity post = openComposer();
        post.findViewById(R.id.btn_add_music_big).performClick();
        Intent toLink = shadowOf(post).getNextStartedActivity();
        AddLinkActivity addLink = open(AddLinkActivity.class, toLink);
        // The page URL is the backend base URL with "api-client/" removed, plus the circle share
        // path and id. The circle's name is the title expected from the analysis.
        String page = TestBackend.start().getBaseUrl().replace("api-client/", "") + "share/group?id=" + circleId;
        ((EditText) addLink.findViewById(R.id.et_add_music)).setText(page);
        addLink.findViewById(R.id.btn_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(addLink).getResultCode());
        shadowOf(post).receiveResult(toLink, Activity.RESULT_OK, shadowOf(addLink).getResultIntent());

        // content/getAnalysis fetches the page: its title (the circle's name) becomes the description.
        TestBackend.waitFor(() -> TagTest.withText(post.findViewById(R.id.recycler_main), "发帖测试圈") != null);
        giveTag(post);
        post.findViewById(R.id.tv_commit).performClick();
        TestBackend.waitFor(post::isFinishing);
        new PublishTask(null).startFromIntent(shadowOf(post).getResultIntent());
        // Returns the description check for the first post whose first media item has this link.
        // Otherwise it returns false, so `waitFor` polls again until that post is listed.
        TestBackend.waitFor(() -> {
            for (Object o : circlePosts()) {
                JSONObject media = ((JSONObject) o).getJSONArray("imgs").getJSONObject(0);
                if (page.equals(media.getString("linkUrl"))) {
                    return "发帖测试圈".equals(media.getString("description"));
                }
            }
            return false;
        });
        closeAll();
    }

    /** The result's entity as the caller gets it: through a parcel. */
    private static PostContentEntity delivered(Intent result) {
        // The intent goes through a real `Parcel` write and read, so the entity is rebuilt from
        // bytes as the receiving screen would get it. The extras class loader must be set before
        // `getParcelableExtra`, or `PostContentEntity` could not be resolved.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        parcel.setDataPosition(0);
        Intent copy = parcel.readParcelable(Intent.class.getClassLoader());
        copy.setExtrasClassLoader(PostContentEntity.class.getClassLoader());
        return copy.getParcelableExtra("data");
    }

    @Test
    public void askQuestionWithPhotoOrStartVote() throws IOException {
        HostMediaStore.addImage(picture("q.jpg", 300, 200), "image/jpeg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostQuestionsActivity.class).putExtra("circle_id", circleId);
        PostQuestionsActivity ask = open(PostQuestionsActivity.class, intent);
        // Committing with no text must show the toast and keep the screen open.
        ask.findViewById(R.id.tv_commit).performClick();
        assertTrue(TestBackend.texts(ShadowToast.getLatestToast().getView()).contains("请输入一个完整的问题"));
        assertFalse(ask.isFinishing());

        ((EditText) ask.findViewById(R.id.et_content)).setText("晚饭吃什么");
        ask.findViewById(R.id.iv_post_photo).performClick();
        Intent toPicker = shadowOf(ask).getNextStartedActivity();
        PictureActivity picker = open(PictureActivity.class, toPicker);
        TestBackend.waitFor(() -> picker.findViewById(R.id.aiv_chose_photo) != null);
        picker.findViewById(R.id.aiv_chose_photo).performClick();
        TestBackend.waitFor(picker::isFinishing);
        shadowOf(ask).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ask.findViewById(R.id.tv_commit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        PostContentEntity asked = delivered(shadowOf(ask).getResultIntent());
        assertEquals(2, asked.getType());
        // The test expects a question mark to be appended to the typed text and type 2 for a
        // question. The vote below expects type 3.
        assertEquals("晚饭吃什么?", asked.getTitle());
        assertTrue(asked.getImgs().get(0).getCacheFilePath().endsWith(".jpg"));

        // A second screen is opened from the same intent, so the vote starts from an empty form.
        PostQuestionsActivity vote = open(PostQuestionsActivity.class, intent);
        ((EditText) vote.findViewById(R.id.et_content)).setText("周末去哪");
        vote.findViewById(R.id.btn_vote).performClick();
        RecyclerView rows = vote.findViewById(R.id.rv_vote);
        // The vote list is expected to show four rows. Rows 1 and 2 hold option inputs and row 3
        // holds the permission choice. Only two options are filled, so the entity carries exactly
        // two votes.
        TestBackend.waitFor(() -> rows.getChildCount() == 4);
        ((EditText) rows.getChildAt(1).findViewById(R.id.et_vote_option)).setText("爬山");
        ((EditText) rows.getChildAt(2).findViewById(R.id.et_vote_option)).setText("看电影");
        rows.getChildAt(3).findViewById(R.id.rb_vote_permission_member).performClick();
        vote.findViewById(R.id.tv_commit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(vote).getResultCode());
        PostContentEntity voted = delivered(shadowOf(vote).getResultIntent());
        assertEquals(3, voted.getType());
        assertEquals("周末去哪?", voted.getTitle());
        assertEquals("看电影", voted.getVotes().get(1).getText());
        assertEquals(2, voted.getVotes().size());
        // Choosing the members-only button is expected to give permission 2.
        assertEquals(2, voted.getPermission());
        closeAll();
    }
}
