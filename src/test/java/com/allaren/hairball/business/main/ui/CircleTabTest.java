/*
 * Drives the main screen's circles tab under Robolectric against a shared test backend, seeding
 * users, circles, posts and joins through backend paths before any activity is built. Small
 * helpers build token-carrying request bodies (call), create circles (newCircle), read a user's
 * joined list back from the server (joinedNames) and find shown text views by exact text (find).
 * Each test opens MainActivity, switches to the circles tab and polls with TestBackend.waitFor for
 * asynchronous loads before asserting on views, on intents MainActivity tried to start, or on
 * server state. Sort and search screens are built by hand from those intents, and every controller
 * is paused, stopped and destroyed at the end.
 */
package com.allaren.hairball.business.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.util.RxBus;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.business.circle.manager.CircleUpdateManager;
import com.allaren.hairball.business.circle.ui.CircleSortActivity;
import com.allaren.hairball.business.discover.ui.SearchCircleActivity;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The circles tab with its joined circles, new-post counts, sort screen (reorder, quit) and search. */
@RunWith(RobolectricTestRunner.class)
public class CircleTabTest {

    /**
     * Runs once before the class's tests so that the static helpers below, which all send requests
     * through TestBackend, have a running backend.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Builds a body holding the user's token plus alternating key/value pairs and sends it to
     * path. For example, call(u, "group/join", "groupId", 7) sends {token, groupId=7}. Keys must
     * be Strings and kv must have an even length, or the loop reads past the array's end.
     */
    static Object call(User u, String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", u.getToken());
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return TestBackend.call(path, body);
    }

    /**
     * Creates a circle with kind 1, isAudit 0, an empty image and an intro made of a fixed prefix
     * plus the name. It returns the integer id field of the server's JSON reply, which later calls
     * use as groupId.
     */
    static int newCircle(User owner, String name) {
        return ((JSONObject) call(owner, "group/add", "name", name, "intro", "简介" + name, "kind", 1, "isAudit", 0, "img", "")).getIntValue("id");
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals text
     * exactly and which isShown(), or null when none matches. A matching view under a GONE or
     * INVISIBLE ancestor is skipped and the search goes on, so hidden copies of a label are not
     * returned.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Reads the first page, up to 50 entries, of the user's joined circles straight from the
     * server and keeps their names in server order. The drag test compares that order before and
     * after a move.
     */
    private static List<String> joinedNames(User u) {
        JSONArray list = ((JSONObject) call(u, "group/user/joined", "pageNum", 1, "pageSize", 50)).getJSONArray("list");
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.getJSONObject(i).getString("name"));
        return out;
    }

    /**
     * Builds MainActivity through setup and window focus, waits until the circles tab label is
     * shown in the decor view, then clicks it. The caller owns the returned controller and must
     * tear it down.
     */
    private ActivityController<MainActivity> openCircleTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        View root = main.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> find(root, "圈子") != null);
        find(root, "圈子").performClick();
        return main;
    }

    @Test
    public void memberSeesJoinedCirclesCountsAndQuitsOneInSortScreen() {
        // The member lists circle a's posts before the owner adds one there. Later the test
        // expects a new-post count of 1 for a and 0 for b, the circle with no new post.
        User owner = TestBackend.signIn("13907180001", "pw123456");
        int a = newCircle(owner, "猫咪日常");
        int b = newCircle(owner, "狗狗乐园");
        User member = TestBackend.signIn("13907180002", "pw123456");
        call(member, "group/join", "groupId", a);
        call(member, "group/join", "groupId", b);
        call(member, "group/content/list/get", "groupId", a, "pageNum", 1, "pageSize", 10);
        call(owner, "group/content/add", "groupId", a, "title", "新帖子");

        ActivityController<MainActivity> main = openCircleTab();
        View root = main.get().getWindow().getDecorView();
        // the tab strip (the recommend page lists every circle, joined or not)
        View tabs = root.findViewById(R.id.tab_circle_sliding);
        TestBackend.waitFor(() -> find(tabs, "猫咪日常") != null && find(tabs, "狗狗乐园") != null);
        assertTrue(TestBackend.texts(tabs).contains("推荐"));

        find(root, "排序").performClick();
        // Robolectric does not start the sort screen by itself. The test takes the intent
        // MainActivity asked for and parcels it, so the sort screen gets copies of the extras as
        // it would on a device.
        Intent sortIntent = parcelled(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(CircleSortActivity.class.getName(), sortIntent.getComponent().getClassName());
        // CircleUpdateManager is a singleton filled asynchronously, so the count for a is polled;
        // b's count is read only once a's has arrived.
        TestBackend.waitFor(() -> CircleUpdateManager.getInstance().getCount(a) == 1);
        assertEquals(0, CircleUpdateManager.getInstance().getCount(b));

        ActivityController<CircleSortActivity> sort = Robolectric.buildActivity(CircleSortActivity.class, sortIntent).setup().windowFocusChanged(true);
        RecyclerView grid = sort.get().findViewById(R.id.recycler_view);
        // At least two laid-out cells are needed before cellOf can find circle b's cell.
        TestBackend.waitFor(() -> grid.getChildCount() >= 2);
        // Edit mode is switched on, then pending main-thread work is run before a cell is touched.
        sort.get().findViewById(R.id.btn_edit).performClick();
        ShadowIdle.idle();
        View dogCell = cellOf(grid, "狗狗乐园");
        // A DOWN and UP pair at (1,1) inside circle b's cell, with one timestamp, acts as a tap in
        // edit mode. The test then waits until the server no longer lists b for the member and b's
        // tab has left the strip, while a's tab stays.
        long t = SystemClock.uptimeMillis();
        dogCell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        dogCell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestBackend.waitFor(() -> !joinedNames(member).contains("狗狗乐园"));
        TestBackend.waitFor(() -> find(tabs, "狗狗乐园") == null);
        assertTrue(find(tabs, "猫咪日常") != null);

        // The sort screen is still alive here; the search label on the main screen must start
        // SearchCircleActivity, which is checked by class name only.
        find(root, "搜索圈子").performClick();
        assertEquals(SearchCircleActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        sort.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The member quit the last circle elsewhere: the tab's next reload drops its page and hides the sort button. */
    @Test
    public void reloadAfterQuittingTheLastCircleEmptiesTheTab() {
        User owner = TestBackend.signIn("13907180041", "pw123456");
        int a = newCircle(owner, "最后一圈");
        User member = TestBackend.signIn("13907180042", "pw123456");
        call(member, "group/join", "groupId", a);
        ActivityController<MainActivity> main = openCircleTab();
        View root = main.get().getWindow().getDecorView();
        View tabs = root.findViewById(R.id.tab_circle_sliding);
        TestBackend.waitFor(() -> find(tabs, "最后一圈") != null);
        // The quit goes straight to the server, so the tab keeps showing the circle until the bus
        // event below makes it reload.
        call(member, "group/quit", "groupId", a);
        // the app's "reload the circle list" signal (type 6, as after joining from a banner)
        RxBus.getInstance().post(new CircleInfoChangeEvent(6, a, "test"));
        TestBackend.waitFor(() -> find(tabs, "最后一圈") == null);
        // With no joined circle left, the sort button becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btn_sort).getVisibility());
        main.pause().stop().destroy();
    }

    /** Each joined circle's page opens, also when the pager rebuilds a page it let go of (a tall screen lays out its footer too). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h2000dp")
    public void eachJoinedCirclePageOpensAgain() {
        // Each circle gets one post with a single image, titled with the circle's name plus a
        // suffix, so every page can be recognised by its post title.
        User owner = TestBackend.signIn("13907180021", "pw123456");
        String[] names = {"页甲", "页乙", "页丙"};
        User member = TestBackend.signIn("13907180022", "pw123456");
        for (String name : names) {
            int id = newCircle(owner, name);
            call(owner, "group/content/add", "groupId", id, "title", name + "帖",
                    "imgs", JSONArray.parseArray("[{\"fileUrl\":\"http://127.0.0.1:1/p.jpg\",\"fileType\":\"jpg\",\"width\":400,\"height\":300}]"));
            call(member, "group/join", "groupId", id);
        }
        ActivityController<MainActivity> main = openCircleTab();
        View root = main.get().getWindow().getDecorView();
        View tabs = root.findViewById(R.id.tab_circle_sliding);
        TestBackend.waitFor(() -> find(tabs, "页丙") != null);
        // The clicks jump from the last page to the recommend page and back to the third and then
        // the first page. On each circle page the test waits for that circle's post title; the
        // recommend page is only clicked.
        for (String name : new String[]{"页甲", "页乙", "页丙", "推荐", "页丙", "页甲"}) {
            find(tabs, name).performClick();
            if (!name.equals("推荐")) TestBackend.waitFor(() -> find(root, name + "帖") != null);
        }
        main.pause().stop().destroy();
    }

    /** Search by part of a name: Enter searches (no newline), a result row opens the circle. */
    @Test
    public void searchFindsACircleByPartOfItsName() {
        User owner = TestBackend.signIn("13907180031", "pw123456");
        newCircle(owner, "读书小组");
        ActivityController<MainActivity> main = openCircleTab();
        find(main.get().getWindow().getDecorView(), "搜索圈子").performClick();
        ActivityController<SearchCircleActivity> search = Robolectric.buildActivity(SearchCircleActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().windowFocusChanged(true);
        android.widget.EditText box = search.get().findViewById(R.id.et_discover_search);
        // The search box is expected to take focus by itself before any text is typed.
        TestBackend.waitFor(() -> box.hasFocus());
        box.setText("读书");
        // Enter is sent as a DOWN/UP key pair. The assert after it checks that the text is
        // unchanged before results are awaited.
        box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals("读书", box.getText().toString());
        View root = search.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> find(root, "读书小组") != null);
        View row = find(root, "读书小组");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        assertEquals("com.allaren.hairball.business.circle.ui.CircleDetailActivity",
                shadowOf(search.get()).getNextStartedActivity().getComponent().getClassName());
        search.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A drag in the sort screen is kept by the server: the next load shows the new order. */
    @Test
    public void dragOrderIsSavedOnTheServer() throws Exception {
        User owner = TestBackend.signIn("13907180011", "pw123456");
        int a = newCircle(owner, "排序甲");
        int b = newCircle(owner, "排序乙");
        User member = TestBackend.signIn("13907180012", "pw123456");
        call(member, "group/join", "groupId", a);
        call(member, "group/join", "groupId", b);
        // Server order before the drag; afterwards the first two names are expected swapped.
        List<String> before = joinedNames(member);

        ActivityController<MainActivity> main = openCircleTab();
        View root = main.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> find(root, "排序甲") != null);
        find(root, "排序").performClick();
        ActivityController<CircleSortActivity> sort = Robolectric.buildActivity(CircleSortActivity.class,
                parcelled(shadowOf(main.get()).getNextStartedActivity())).setup().windowFocusChanged(true);
        RecyclerView grid = sort.get().findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> grid.getChildCount() >= 2);
        // its blurred background draws the screen below it
        sort.get().getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
        sort.get().findViewById(R.id.btn_edit).performClick();
        ShadowIdle.idle();
        // the drag: ItemTouchHelper moves the first cell onto the second
        ItemTouchHelper helper = null;
        for (int i = 0; i < grid.getItemDecorationCount(); i++)
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) grid.getItemDecorationAt(i);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(helper)).onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(1));
        ShadowIdle.idle();
        // A second click on edit leaves edit mode; only after that is the swapped order polled
        // from the server.
        sort.get().findViewById(R.id.btn_edit).performClick();

        TestBackend.waitFor(() -> joinedNames(member).get(0).equals(before.get(1)));
        assertEquals(before.get(0), joinedNames(member).get(1));
        sort.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The intent as another activity receives it: its extras are parcelled copies, not the sender's list. */
    public static Intent parcelled(Intent in) {
        android.os.Parcel p = android.os.Parcel.obtain();
        in.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent out = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return out;
    }

    /**
     * Checks only laid-out grid children for a CircleSortView whose entity name matches, and
     * returns that inner view rather than the row. It throws AssertionError when no bound cell
     * matches.
     */
    private static View cellOf(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View sv = grid.getChildAt(i).findViewById(R.id.sort_view);
            if (sv instanceof com.allaren.hairball.business.circle.view.CircleSortView
                    && name.equals(((com.allaren.hairball.business.circle.view.CircleSortView) sv).getEntity().getName())) return sv;
        }
        throw new AssertionError("no cell " + name);
    }

    static final class ShadowIdle {
        /**
         * Advances the main looper by 500 ms and runs every task due in that window.
         */
        static void idle() {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
