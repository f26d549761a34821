/*
 * Drives circle invites end to end against the backend started once for the class. Each screen is
 * a Robolectric activity built by hand. The flow first fetches a real invite code for a signed-in
 * inviter and signs a friend in, then wraps the code in a type 303 link on the clipboard. The
 * tests then check three things: bringing the list screen up starts the invite screen, redeeming
 * updates both users' pages, and the help dialog refuses one's own code and one already used. The
 * user signed in last is the one the screens act as, until the session is switched by hand.
 */
package com.allaren.hairball.business.circle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.hairball.R;
import com.allaren.hairball.TestBackend;
import com.allaren.hairball.data.UserSession;
import com.allaren.hairball.model.entity.CircleInviteActionBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.widget.dialog.InviteHelpDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Circle invites - clipboard invite on return to the front, redeeming it, the inviter's page and invitee list. */
@RunWith(RobolectricTestRunner.class)
public class CircleInviteTest {

    @BeforeClass
    public static void backend() {
        // Runs once before any test in the class, since every helper below goes through
        // TestBackend.
        TestBackend.start();
    }

    /**
     * Asks the backend for the user's own invite page and returns its inviteCode field;
     * package-visible so other tests in this package can reuse it.
     */
    static String inviteCode(User user) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", user.getToken());
        return ((JSONObject) TestBackend.call("group/other/invite/page", body)).getString("inviteCode");
    }

    /**
     * Sets the application clipboard's primary clip to unlabelled plain text, which is what the
     * next screen brought up reads.
     */
    private static void clip(String text) {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first dialog shown so far whose class matches (isInstance also accepts
     * subclasses) and fails the test when there is none.
     */
    static Dialog shown(Class<?> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d)) return d;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    static String toast() {
        // Null when no toast has been shown, so waitFor can keep polling; otherwise the strings
        // TestBackend.texts collects from the toast's view, joined with single spaces.
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.join(" ", TestBackend.texts(t.getView()));
    }

    @Test
    public void clipboardInviteIsRedeemedAndTheInviterSeesTheFriend() {
        User inviter = TestBackend.signIn("13922000001", "pw123456");
        String code = inviteCode(inviter);
        User friend = TestBackend.signIn("13922000002", "pw123456");
        // The link's params JSON carries the code, the inviter name and the two awards;
        // inviteeAward 5 and firstAward 10 are the values the dialog and both award views are
        // later checked against.
        clip("hairball://app.example?type=303&params={\"inviteCode\":\"" + code + "\",\"inviteName\":\"老王\",\"inviteeAward\":5,\"firstAward\":10}");

        // the app comes to the front: the clipboard invite opens the invite screen
        ActivityController<CircleAllListActivity> front = Robolectric.buildActivity(CircleAllListActivity.class).setup();
        // Setting up the list screen is enough to act on the clipboard; Robolectric only records
        // the started intent, so the invite screen is built from it by hand.
        Intent next = shadowOf(front.get()).getNextStartedActivity();
        assertEquals(CircleInviteActivity.class.getName(), next.getComponent().getClassName());
        CircleInviteActionBean bean = next.getParcelableExtra("data");
        assertEquals(code, bean.getInviteCode());

        ActivityController<CircleInviteActivity> c = Robolectric.buildActivity(CircleInviteActivity.class, next).setup();
        CircleInviteActivity screen = c.get();
        // A six-character code in the view shows the friend's own invite page has loaded before
        // the dialog is looked up.
        TestBackend.waitFor(() -> code.length() > 0 && text(screen, R.id.tv_invite_code).length() == 6);
        Dialog dialog = shown(com.allaren.hairball.widget.dialog.CircleInviteDialog.class);
        // The dialog joins the inviter name and the invitee award, 老王 and 5, so a swapped field
        // would fail here.
        assertTrue(TestBackend.texts(dialog.getWindow().getDecorView()).toString().contains("老王 邀你领取 5 MQT"));
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming redeems the code on the backend; the dialog closing marks the reply having
        // arrived.
        TestBackend.waitFor(() -> !dialog.isShowing());
        assertEquals("领取成功", toast());
        // The friend's award view now shows the 5 from the link.
        assertEquals("5", text(screen, R.id.tv_award));
        c.pause().stop().destroy();
        front.pause().stop().destroy();

        // the inviter's page: own code, award, the friend in the first level
        UserSession.setCurrentUser(inviter);
        // Built without the data extra that the first invite screen received.
        ActivityController<CircleInviteActivity> mine = Robolectric.buildActivity(CircleInviteActivity.class).setup();
        CircleInviteActivity page = mine.get();
        TestBackend.waitFor(() -> code.equals(text(page, R.id.tv_invite_code)));
        // The inviter's 10 matches firstAward in the clipped link.
        assertEquals("10", text(page, R.id.tv_award));
        android.view.ViewGroup level1 = page.findViewById(R.id.avatar_layout_1);
        // Child 3 of the first-level avatar row is the count; 1人 means only the friend was
        // counted, and a positive height shows it was laid out, not just filled in.
        assertEquals("1人", ((TextView) level1.getChildAt(3)).getText().toString());
        assertTrue(level1.getChildAt(3).getHeight() > 0);
        // Clicking the count opens the invitee list, whose intent is again taken from the shadow
        // and built by hand.
        level1.getChildAt(3).performClick();
        Intent list = shadowOf(page).getNextStartedActivity();
        ActivityController<InviteUserListActivity> lc = Robolectric.buildActivity(InviteUserListActivity.class, list).setup();
        View root = lc.get().getWindow().getDecorView();
        TestBackend.waitFor(() -> TestBackend.texts(root).contains(friend.getNickName()));
        assertTrue(TestBackend.texts(root).contains("一级邀请好友"));
        lc.pause().stop().destroy();
        mine.pause().stop().destroy();
    }

    @Test
    public void clipboardParserTakesOnlyLegalInvitesAndUsesTheClipOnce() {
        // The parser is called directly on the application context, with no activity running.
        Context app = RuntimeEnvironment.getApplication();
        clip("今天天气不错");
        // Text that is not an invite link yields null and the clipboard keeps it.
        assertNull(CommonUtils.parseInviteFromClipboard(app));
        assertEquals("今天天气不错", CommonUtils.getClipboardText(app));

        // A five-character code is refused too, but unlike plain text the clip is emptied
        // afterwards.
        clip("hairball://app.example?type=303&params={\"inviteCode\":\"ABC12\",\"inviteName\":\"小李\"}");
        assertNull(CommonUtils.parseInviteFromClipboard(app));
        assertEquals("", CommonUtils.getClipboardText(app));

        // A six-character code with a fractional award is accepted, and 2.5 comes back as a float
        // rather than rounded.
        clip("hairball://app.example?type=303&params={\"inviteCode\":\"ABC123\",\"inviteName\":\"小李\",\"inviteeAward\":2.5}");
        CircleInviteActionBean bean = CommonUtils.parseInviteFromClipboard(app);
        assertEquals("ABC123", bean.getInviteCode());
        assertEquals(2.5f, bean.getInviteeAward(), 0f);
        // A second parse returns null: a successful parse uses up the clip.
        assertNull(CommonUtils.parseInviteFromClipboard(app));
    }

    @Test
    public void helpDialogRefusesOwnCodeAndTakesTheServersAlreadyReceived() {
        // The inviter owns the code; me is signed in last and is the one trying codes in the help
        // dialog.
        User inviter = TestBackend.signIn("13922000004", "pw123456");
        String code = inviteCode(inviter);
        User me = TestBackend.signIn("13922000005", "pw123456");
        ActivityController<CircleInviteActivity> c = Robolectric.buildActivity(CircleInviteActivity.class).setup();
        CircleInviteActivity screen = c.get();
        // The screen shows me's own code; six characters mean it has loaded.
        TestBackend.waitFor(() -> text(screen, R.id.tv_invite_code).length() == 6);
        TextView help = screen.findViewById(R.id.btn_help_friend);
        // The help button's colour is kept so the test can see it change once an invite counts as
        // received.
        int open = help.getCurrentTextColor();
        // meanwhile the code is redeemed elsewhere
        Map<String, Object> body = new HashMap<>();
        body.put("token", me.getToken());
        body.put("inviteCode", code);
        // Me redeems the inviter's code directly on the backend, so the open screen has not seen
        // it.
        TestBackend.call("group/other/invite/entry", body);

        help.performClick();
        Dialog dialog = shown(InviteHelpDialog.class);
        EditText input = dialog.findViewById(R.id.et_invite_code);
        // Entering the code the screen itself shows is refused with a toast and the dialog stays
        // open for another try.
        input.setText(text(screen, R.id.tv_invite_code));
        dialog.findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(() -> "不能填写自己的邀请码".equals(toast()));
        assertTrue(dialog.isShowing());

        // Sending the already-redeemed code still closes the dialog and recolours the help button,
        // so the server's already-received reply is treated as received.
        input.setText(code);
        dialog.findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(() -> !dialog.isShowing());
        assertNotEquals(open, help.getCurrentTextColor());
        // A further click is refused with a toast straight away, with no wait, instead of opening
        // the dialog.
        help.performClick();
        assertEquals("不能重复领取", toast());
        c.pause().stop().destroy();
    }
}
