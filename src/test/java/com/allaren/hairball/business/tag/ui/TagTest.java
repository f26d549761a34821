/*
 * Drives the tag screens under Robolectric against a backend started once for the class. Each test
 * signs in a different number, creates labels, circles and posts through TestBackend.call, then
 * builds the activity from a matching intent and inspects its view tree. All three tests share
 * withText, a search over visible text views, and addLabel, which turns a label/add reply into a
 * LabelBean. Results are passed on by hand: the select test hands CreateTagActivity's result to
 * SelectTagActivity through the shadow. Each controller is paused, stopped and destroyed at the
 * end.
 */
package com.allaren.hairball.business.tag.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.listtop.ui.DetailActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.request.LabelBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Choose tags (recommended and new ones) and read a tag's page. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /**
     * Runs before any test in the class, so the sign-in, label and post calls have a server to
     * reach.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** The first visible text view under root whose text contains text. */
    public static View withText(View root, String text) {
        // An invisible view hides its whole subtree, so an assertNull on this search passes both
        // when the text is missing and when it sits in a hidden branch.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // EditText is a TextView subclass, so it is excluded explicitly; otherwise the name typed
        // into the create screen's input could be found instead of the suggestion row. Matching
        // uses contains, so a longer text that holds the searched one also matches.
        if (root instanceof TextView && !(root instanceof EditText) && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        // Children are searched depth-first in index order, and the first match ends the search.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Creates a label owned by the user and converts the reply by serialising it to JSON and
     * parsing it back as a LabelBean, so the bean carries the id later sent in a post's labels.
     */
    static LabelBean addLabel(User user, String name) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("name", name);
        return JSON.parseObject(JSON.toJSONString(TestBackend.call("label/add", body)), LabelBean.class);
    }

    @Test
    public void pickARecommendedTagCreateANewOneAndSave() {
        User user = TestBackend.signIn("13900078101", "pass1234");
        // The label is created before the screen opens, so the recommended list the screen loads
        // can include it.
        addLabel(user, "推荐标签甲");
        // An empty list under "data" opens the screen with nothing chosen, so the first tap brings
        // the count to 1 of 8.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTagActivity.class)
                .putParcelableArrayListExtra("data", new ArrayList<LabelBean>());
        ActivityController<SelectTagActivity> select = Robolectric.buildActivity(SelectTagActivity.class, intent).setup().windowFocusChanged(true);
        SelectTagActivity screen = select.get();
        View recommend = screen.findViewById(R.id.layout_label_recommend);
        // Recommendations arrive asynchronously, so the test waits for the label to show before
        // checking the recommend area and tapping it.
        TestBackend.waitFor(() -> withText(recommend, "推荐标签甲") != null);
        assertNull(withText(recommend, "添加标签"));
        withText(recommend, "推荐标签甲").performClick();
        TextView count = screen.findViewById(R.id.tv_label_select_count);
        assertEquals("已选标签 (1/8)", count.getText().toString());

        screen.findViewById(R.id.layout_add_tag).performClick();
        // Robolectric does not launch the started activity. The intent is taken from the shadow to
        // build CreateTagActivity, and the same intent is reused when its result is delivered.
        Intent toCreate = shadowOf(screen).getNextStartedActivity();
        ActivityController<CreateTagActivity> create = Robolectric.buildActivity(CreateTagActivity.class, toCreate).setup().windowFocusChanged(true);
        CreateTagActivity creator = create.get();
        ((EditText) creator.findViewById(R.id.et_add_tag)).setText("新建标签乙");
        // Falls back to the whole window when the layout has no recycler_view. withText skips
        // EditText, so the typed name in the input is not mistaken for the suggestion row.
        View list = creator.findViewById(R.id.recycler_view) != null ? creator.findViewById(R.id.recycler_view) : creator.getWindow().getDecorView();
        TestBackend.waitFor(() -> withText(list, "新建标签乙") != null);
        View row = withText(list, "新建标签乙");
        // The matched text view may not be clickable itself, so the walk climbs through its
        // parents to the first one that has a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Picking the row finishes the creator. The test waits for that before it reads the result
        // code and intent.
        TestBackend.waitFor(creator::isFinishing);
        // Hands the creator's result to the select screen as onActivityResult would, which moves
        // the count from 1/8 to 2/8.
        shadowOf(screen).receiveResult(toCreate, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        assertEquals("已选标签 (2/8)", count.getText().toString());

        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric's Activity.onBackPressed ends in its own finish; the platform's ends in the activity's finish().
        screen.finish();
        // In the saved result the created label comes first, at index 0, and the recommended one
        // second; a created label with an id above zero shows the backend assigned it one.
        List<LabelBean> chosen = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("data");
        assertEquals("新建标签乙", chosen.get(0).getName());
        assertTrue(chosen.get(0).getId() > 0);
        assertEquals("推荐标签甲", chosen.get(1).getName());
        Map<String, Object> body = new HashMap<>();
        body.put("name", "新建标签乙");
        // A search by the new name returns exactly one label, so the label exists once on the
        // backend.
        assertEquals(1, ((JSONArray) TestBackend.call("label/searchLabels", body)).size());
        create.pause().stop().destroy();
        select.pause().stop().destroy();
    }

    @Test
    public void tagPageListsThePostsCarryingTheTag() throws java.io.IOException {
        User user = TestBackend.signIn("13900078102", "pass1234");
        LabelBean label = addLabel(user, "页面标签丙");
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("name", "标签页圈子");
        // group/add replies with an object whose id becomes the groupId of both posts below.
        int circle = ((JSONObject) TestBackend.call("group/add", body)).getIntValue("id");
        body.put("groupId", circle);
        JSONObject picture = new JSONObject();
        picture.put("fileType", "jpg");
        picture.put("fileUrl", com.allaren.image.ImageLibraryTest.uploadPng(40, 30));
        body.put("imgs", new JSONObject[]{picture});
        body.put("title", "带标签的帖子");
        body.put("labels", new int[]{label.getId()});
        TestBackend.call("group/content/add", body);
        // Both posts reuse the same body map and differ only in title and labels, so only the
        // first carries the label; the second must not appear on the tag page.
        body.put("title", "不带标签的帖子");
        body.put("labels", new int[0]);
        TestBackend.call("group/content/add", body);

        // The page receives the LabelBean that addLabel returned, under "data".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagDetailListActivity.class).putExtra("data", label);
        ActivityController<TagDetailListActivity> page = Robolectric.buildActivity(TagDetailListActivity.class, intent).setup().windowFocusChanged(true);
        View root = page.get().getWindow().getDecorView();
        // Waits for the tagged post, then checks that the untagged one is absent and that the
        // footer counts one item, matching the single tagged post.
        TestBackend.waitFor(() -> withText(root, "带标签的帖子") != null);
        assertNull(withText(root, "不带标签的帖子"));
        TestBackend.waitFor(() -> TestBackend.texts(root).contains("- 1条内容 -"));
        page.pause().stop().destroy();
    }

    @Test
    public void aTagOnThreePostsShowsUnderItsOwnNameOnThePost() {
        User user = TestBackend.signIn("13900078103", "pass1234");
        LabelBean label = addLabel(user, "猫咪日常");
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("name", "猫咪圈");
        body.put("groupId", ((JSONObject) TestBackend.call("group/add", body)).getIntValue("id"));
        body.put("imgs", JSONArray.parseArray("[{\"fileUrl\":\"http://127.0.0.1:1/c.jpg\",\"fileType\":\"jpg\",\"width\":400,\"height\":300}]"));
        body.put("labels", new int[]{label.getId()});
        // Three posts share the label; only the last reply, turned into a string, is kept as the
        // id to open.
        String id = null;
        for (int i = 0; i < 3; i++) {
            body.put("title", "猫咪帖" + i);
            id = String.valueOf(TestBackend.call("group/content/add", body));
        }
        // startById starts the detail screen from the application context, and the application
        // shadow captures that intent for the controller.
        DetailActivity.startById(RuntimeEnvironment.getApplication(), id);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, open).setup().windowFocusChanged(true);
        View root = detail.get().getWindow().getDecorView();
        // The tag shows on the post as its own name with a leading '#'; the second check confirms
        // the 编辑推荐 text is not shown.
        TestBackend.waitFor(() -> TestBackend.texts(root).contains("#猫咪日常"));
        assertFalse(TestBackend.texts(root).contains("编辑推荐"));
        detail.pause().stop().destroy();
    }
}
