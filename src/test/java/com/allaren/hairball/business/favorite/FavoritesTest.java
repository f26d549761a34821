/*
 * Walks the favourites flow: collect a jpg into a new folder, open it, remove the picture, rename
 * the folder, and find it in the user's folder list. Robolectric does not deliver activity results
 * between activities built apart. So open records the intent the caller started in the static
 * request field, and commitName hands the create screen's result back on that intent. Each step
 * checks the screen and also the folder as the backend reports it.
 */
package com.allaren.hairball.business.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.favorite.ui.CreateFavoritesActivity;
import com.allaren.hairball.business.favorite.ui.FavoriteDetailActivity;
import com.allaren.hairball.business.favorite.ui.SelectFavoritesActivity;
import com.allaren.hairball.business.favorite.ui.UserFavoriteListActivity;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** Collect a picture into a new folder, open the folder, remove the picture, rename the folder. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Returns the user's folders from the backend; the test reads index 0 as the folder it just
     * created.
     */
    private static JSONArray folders(User user) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        body.put("userId", user.getId());
        return (JSONArray) TestBackend.call("favorite/query", body);
    }

    /**
     * The text list as one string, so contains matches a substring of any visible text.
     */
    private static String screenText(Activity a) {
        return TestBackend.texts(a.getWindow().getDecorView()).toString();
    }

    /** Runs the started screen for a result and hands that result back, as the system does. */
    private static Intent request;

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // Kept in request so commitName can answer this same intent.
        Intent next = request = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().windowFocusChanged(true);
    }

    /**
     * Names the folder and submits, then waits for the create screen to finish itself before
     * reading its result code and intent and handing them to the caller.
     */
    private static void commitName(ActivityController<CreateFavoritesActivity> c, Activity caller, String name) {
        CreateFavoritesActivity create = c.get();
        ((EditText) create.findViewById(R.id.et_name)).setText(name);
        create.findViewById(R.id.btn_commit).performClick();
        TestBackend.waitFor(create::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        c.pause().stop().destroy();
    }

    @Test
    public void collectIntoNewFolderThenRemoveAndRename() {
        User me = TestBackend.signIn("13900260001", "pw123456");
        MediaBean media = new MediaBean();
        media.setUrl("http://img.example/cat.jpg");
        media.setFileType("jpg");
        media.setWidth(300);
        media.setHeight(200);

        Intent pick = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectFavoritesActivity.class);
        pick.putExtra("data", media);
        pick.putExtra("type", 0);
        ActivityController<SelectFavoritesActivity> sc = Robolectric.buildActivity(SelectFavoritesActivity.class, pick).setup().windowFocusChanged(true);
        SelectFavoritesActivity select = sc.get();
        // The create-folder entry starts the create screen for a result; once the name comes back,
        // the select screen files the picture and finishes.
        select.findViewById(R.id.ll_collect_create).performClick();
        commitName(open(select, CreateFavoritesActivity.class), select, "猫图");
        TestBackend.waitFor(select::isFinishing);
        sc.pause().stop().destroy();

        JSONObject folder = folders(me).getJSONObject(0);
        assertEquals("猫图", folder.getString("name"));
        // A count of 1 shows the picture went into the new folder.
        assertEquals(1, folder.getIntValue("count"));

        // The folder JSON is parsed into a FavoriteBean to pass as the detail screen's entity
        // extra.
        FavoriteBean bean = JSON.parseObject(folder.toJSONString(), FavoriteBean.class);
        Intent show = new Intent(select, FavoriteDetailActivity.class).putExtra("entity", bean);
        ActivityController<FavoriteDetailActivity> dc = Robolectric.buildActivity(FavoriteDetailActivity.class, show).setup().windowFocusChanged(true);
        FavoriteDetailActivity detail = dc.get();
        TestBackend.waitFor(() -> screenText(detail).contains("1条收藏"));
        // The remove button exists only once the row is bound, so the test waits for it before
        // clicking.
        TestBackend.waitFor(() -> detail.findViewById(R.id.btn_cancel_favorite) != null);
        detail.findViewById(R.id.btn_cancel_favorite).performClick();
        TestBackend.waitFor(() -> screenText(detail).contains("0条收藏"));
        // The server's count is checked too, not only the screen's label.
        TestBackend.waitFor(() -> folders(me).getJSONObject(0).getIntValue("count") == 0);

        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.iv_edit).getVisibility()); // a folder of one's own can be renamed
        detail.findViewById(R.id.iv_edit).performClick();
        commitName(open(detail, CreateFavoritesActivity.class), detail, "狗图");
        // The new name must show on the open detail screen right after the result comes back, and
        // on the server.
        assertTrue(screenText(detail), screenText(detail).contains("狗图"));
        assertEquals("狗图", folders(me).getJSONObject(0).getString("name"));
        dc.pause().stop().destroy();

        Intent mine = new Intent(detail, UserFavoriteListActivity.class).putExtra("id", me.getId());
        ActivityController<UserFavoriteListActivity> uc = Robolectric.buildActivity(UserFavoriteListActivity.class, mine).setup().windowFocusChanged(true);
        // On timeout the error is replaced by one carrying the list screen's text, so the failure
        // shows what was listed.
        try { TestBackend.waitFor(() -> screenText(uc.get()).contains("狗图")); } catch (AssertionError e) { throw new AssertionError(screenText(uc.get())); }
        uc.pause().stop().destroy();
    }
}
