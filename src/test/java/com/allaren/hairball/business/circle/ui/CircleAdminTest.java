/*
 * Drives the circle info screen and the screens it opens, using Robolectric against the running
 * TestBackend, and checks each admin action both in the UI and through direct backend calls. Each
 * test signs users in and builds a circle with the CircleDetailTest helpers. It then opens
 * CircleInfoActivity with that circle's details and follows the intents it starts into child
 * screens through next. Results from child screens are handed back by hand with receiveResult.
 * Backend state is polled with TestBackend.waitFor because the screens load asynchronously. Every
 * controller a test opens is paused, stopped and destroyed at its end, in reverse order of
 * opening.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Circle admin - join rule, applications, managers, removing members, operation log; role checks. */
@RunWith(RobolectricTestRunner.class)
public class CircleAdminTest {

    @BeforeClass
    public static void backend() {
        // Starts the backend once, before any test in the class runs.
        TestBackend.start();
    }

    /**
     * Builds the info screen from group/details/get, fetched as the viewer. The reply is turned
     * back into JSON and parsed into a CircleBasicInformationBean, which is passed as the "entity"
     * extra. The screen is set up and given window focus, so its first loads are already under way
     * when this returns.
     */
    private static ActivityController<CircleInfoActivity> info(User viewer, int id) {
        CircleBasicInformationBean bean = JSON.parseObject(JSON.toJSONString(CircleDetailTest.call(viewer, "group/details/get", "groupId", id)), CircleBasicInformationBean.class);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CircleInfoActivity.class).putExtra("entity", bean);
        return Robolectric.buildActivity(CircleInfoActivity.class, in).setup().windowFocusChanged(true);
    }

    /**
     * Pops the intent the from screen started last, asserts that it targets type, and builds that
     * screen from the intent after CircleTabTest.parcelled. With no new start, in is null and the
     * assert line throws.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent in = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(type, com.allaren.hairball.business.main.ui.CircleTabTest.parcelled(in)).setup().windowFocusChanged(true);
    }

    /**
     * Collects the role value of each member row on the first page of group/users, in server
     * order. The tests use its size as the member count, so the page size of 20 caps it.
     */
    private static List<Integer> roles(User u, int id) {
        JSONArray list = ((JSONObject) CircleDetailTest.call(u, "group/users", "groupId", id, "pageNum", 1, "pageSize", 20)).getJSONArray("list");
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.getJSONObject(i).getIntValue("role"));
        return out;
    }

    /**
     * Clicks confirm on the most recently shown dialog. Call it right after the click that opens
     * the confirmation, or an older dialog gets the click.
     */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void ownerSetsRuleAgreesAppliesManagesAndReadsLog() {
        User owner = TestBackend.signIn("13907183001", "pw123456");
        int id = CircleDetailTest.newCircle(owner, "管理圈", 0);
        User member = TestBackend.signIn("13907183002", "pw123456");
        // The circle is created with isAudit 0, so this join takes effect at once; the member is
        // later counted among three.
        CircleDetailTest.call(member, "group/join", "groupId", id);
        // signing in again gives the owner a new token
        ActivityController<CircleInfoActivity> info = info(TestBackend.signIn("13907183001", "pw123456"), id);
        View root = info.get().getWindow().getDecorView();
        // "不需要验证" is the join rule shown for a circle created with audit 0; seeing it also means
        // the details have loaded.
        TestBackend.waitFor(() -> TestBackend.texts(root).contains("不需要验证"));
        info.get().findViewById(R.id.tv_circle_condition).performClick();
        ActivityController<CircleRuleEditActivity> rule = next(info.get(), CircleRuleEditActivity.class);
        // Picks the rule that requires approval, then saves it; saving sets the result that the
        // info screen reads.
        rule.get().findViewById(R.id.layout_need_rule).performClick();
        rule.get().findViewById(R.id.btn_title_save).performClick();
        // Robolectric does not deliver activity results by itself, so the rule screen's result
        // code and intent are fed to the info screen here. The request intent only has to name the
        // rule screen.
        shadowOf(info.get()).receiveResult(new Intent(info.get(), CircleRuleEditActivity.class),
                shadowOf(rule.get()).getResultCode(), shadowOf(rule.get()).getResultIntent());
        // Passes only once the backend reports audit true for the circle, which shows the save
        // reached the server.
        TestBackend.waitFor(() -> ((JSONObject) CircleDetailTest.call(owner, "group/details/get", "groupId", id)).getBooleanValue("audit"));

        User applicant = TestBackend.signIn("13907183003", "pw123456");
        // Approval is now on, so this join becomes an application rather than membership.
        CircleDetailTest.call(applicant, "group/join", "groupId", id);
        // The return value is ignored. The owner is signed in again after the applicant, so the
        // owner's sign-in is the latest one before the screens act.
        TestBackend.signIn("13907183001", "pw123456");
        info.get().findViewById(R.id.tv_circle_apply).performClick();
        ActivityController<CircleMemberActivity> applies = next(info.get(), CircleMemberActivity.class);
        View applyRoot = applies.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> CircleDetailTest.find(applyRoot, "用户3003") != null);
        // tv_sub on the applicant's row approves the application. The wait below then sees three
        // members: the owner, the first member and the applicant.
        CircleDetailTest.itemOf(CircleDetailTest.find(applyRoot, "用户3003")).findViewById(R.id.tv_sub).performClick();
        TestBackend.waitFor(() -> roles(owner, id).size() == 3);

        // Lets queued main-thread work run for up to 500 ms, so the next click reaches a settled
        // screen.
        CircleDetailTest.idle();
        info.get().findViewById(R.id.tv_circle_member).performClick();
        ActivityController<CircleMemberActivity> members = next(info.get(), CircleMemberActivity.class);
        View memberRoot = members.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> CircleDetailTest.find(memberRoot, "用户3002") != null);
        // tv_add_role on the first member's row asks for confirmation. After confirm, a role of 2
        // must appear among the members.
        CircleDetailTest.itemOf(CircleDetailTest.find(memberRoot, "用户3002")).findViewById(R.id.tv_add_role).performClick();
        confirm();
        TestBackend.waitFor(() -> roles(owner, id).contains(2));
        CircleDetailTest.idle();
        // Kicking the applicant is confirmed the same way. The count drops back to 2, and the row
        // must also leave the list, which refreshes after the server does.
        CircleDetailTest.itemOf(CircleDetailTest.find(memberRoot, "用户3003")).findViewById(R.id.tv_kick_out).performClick();
        confirm();
        TestBackend.waitFor(() -> roles(owner, id).size() == 2);
        TestBackend.waitFor(() -> CircleDetailTest.find(memberRoot, "用户3003") == null);

        CircleDetailTest.idle();
        info.get().findViewById(R.id.tv_circle_operation_log).performClick();
        ActivityController<CircleOperationLogActivity> log = next(info.get(), CircleOperationLogActivity.class);
        View logRoot = log.get().getWindow().getDecorView();
        // The log is read as one joined string; it must mention the member whose role changed.
        TestBackend.waitFor(() -> TestBackend.texts(logRoot).toString().contains("用户3002"));
        log.pause().stop().destroy();
        members.pause().stop().destroy();
        applies.pause().stop().destroy();
        rule.pause().stop().destroy();
        info.pause().stop().destroy();
    }

    /** The owner reads the intro and edits it. */
    @Test
    public void ownerReadsAndEditsTheIntro() {
        User owner = TestBackend.signIn("13907183021", "pw123456");
        int id = CircleDetailTest.newCircle(owner, "简介圈", 0);
        ActivityController<CircleInfoActivity> info = info(owner, id);
        View root = info.get().getWindow().getDecorView();
        // "简介" is the intro that newCircle sets, so its presence means the details are shown.
        TestBackend.waitFor(() -> CircleDetailTest.find(root, "简介") != null);
        info.get().findViewById(R.id.layout_des_master).performClick();
        ActivityController<CircleTextEditActivity> edit = next(info.get(), CircleTextEditActivity.class);
        android.widget.EditText box = edit.get().findViewById(R.id.et_body);
        // The edit screen opens pre-filled with the current intro.
        assertEquals("简介", box.getText().toString());
        box.setText("新的简介");
        edit.get().findViewById(R.id.btn_title_save).performClick();
        // The edit result is delivered by hand, as with the rule screen.
        shadowOf(info.get()).receiveResult(new Intent(info.get(), CircleTextEditActivity.class),
                shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        // Waits for the server to hold the new intro. The screen is then checked without waiting,
        // so it must already show the new text by that point.
        TestBackend.waitFor(() -> "新的简介".equals(((JSONObject) CircleDetailTest.call(owner, "group/details/get", "groupId", id)).getString("intro")));
        assertTrue(CircleDetailTest.find(root, "新的简介") != null);
        edit.pause().stop().destroy();
        info.pause().stop().destroy();
    }

    /** A plain member sees no admin rows and gets no admin actions on the member list. */
    @Test
    public void plainMemberHasNoAdminActions() {
        User owner = TestBackend.signIn("13907183011", "pw123456");
        // Created with isAudit 1, so the join below is an application that the owner approves
        // through the backend.
        int id = CircleDetailTest.newCircle(owner, "普通圈", 1);
        User member = TestBackend.signIn("13907183012", "pw123456");
        CircleDetailTest.call(member, "group/join", "groupId", id);
        // Approves the first entry of group/audit/list, which is the only pending application
        // here.
        CircleDetailTest.call(owner, "group/audit/agree", "groupId", id, "auditId",
                ((JSONObject) CircleDetailTest.call(owner, "group/audit/list", "groupId", id, "pageNum", 1, "pageSize", 20)).getJSONArray("list").getJSONObject(0).getIntValue("id"));

        ActivityController<CircleInfoActivity> info = info(member, id);
        // For a plain member the log and application rows are GONE, and clicking the join-rule row
        // starts nothing.
        assertEquals(View.GONE, info.get().findViewById(R.id.tv_circle_operation_log).getVisibility());
        assertEquals(View.GONE, info.get().findViewById(R.id.tv_circle_apply).getVisibility());
        info.get().findViewById(R.id.tv_circle_condition).performClick();
        assertNull(shadowOf(info.get()).getNextStartedActivity());

        info.get().findViewById(R.id.tv_circle_member).performClick();
        ActivityController<CircleMemberActivity> members = next(info.get(), CircleMemberActivity.class);
        View memberRoot = members.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> CircleDetailTest.find(memberRoot, "用户3011") != null);
        // The owner's row carries the "圈主" label.
        assertTrue(TestBackend.texts(memberRoot).contains("圈主"));
        assertNotNull(CircleDetailTest.find(memberRoot, "用户3012"));
        View ownRow = CircleDetailTest.itemOf(CircleDetailTest.find(memberRoot, "用户3012"));
        View kick = ownRow.findViewById(R.id.tv_kick_out);
        // The member's own row has either no kick button or one without a click listener; both
        // layouts pass.
        assertTrue(kick == null || !kick.hasOnClickListeners());
        members.pause().stop().destroy();
        info.pause().stop().destroy();
    }
}
