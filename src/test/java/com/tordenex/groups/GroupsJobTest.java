/*
 * Robolectric tests of My groups against the stub server. Each test logs in one account and
 * reaches MyGroupsActivity from the shelf, either through the book's popup menu or through an
 * invitation link. It then takes the MyGroupsMediatorImpl from OpenPageFacade into groupsMediator.
 * titles and members read the current state from that mediator, so the assertions do not depend on
 * list rendering. The remaining helpers find rows by tag, popup menus by searching their content
 * view, and menu entries by tag or text. The tall screen qualifier gives the lists room to lay out
 * their rows, and the helpers only look through rows that have been laid out.
 */
package com.tordenex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.mediator.MyGroupsMediatorImpl;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.main.mediator.OpenPageFacade;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * My groups of a book, opened from the book's menu on the shelf: a teacher creates, edits, invites
 * to and deletes groups; a student answers an invitation, joins by code and leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GroupsJobTest {

    /**
     * Starts the test server for each test; its url is what the app logs in against.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Set by openMyGroups or by the invitation test once MyGroupsActivity exists. Until then it is
     * null, and titles and members would fail.
     */
    private MyGroupsMediatorImpl groupsMediator;

    @Test
    public void teacherCreatesEditsInvitesToAndDeletesGroups() {
        // Logs in with the teacher account and opens My groups for book b100.
        MyGroupsActivity groups = openMyGroups("bob@example.com", "bob-pass", "b100");
        assertEquals(List.of("Biology study group"), titles());

        groups.findViewById(R.id.btn_createGroup).performClick();
        enterInDialog("Lab team");
        // A newly created group is listed first.
        assertTrue(AppRun.waitFor(() -> titles().equals(List.of("Lab team", "Biology study group")), 10000));
        // The new group's id is kept so its row tag can be built for the delete at the end.
        String labId = groupsMediator.getGroups().get(0).getId();

        // Edit: the members come from the server; remove Alice and rename the group.
        rowMenu(groups, "false_g501", R.string.MYGROUP_EDIT);
        // The edit screen is started for a result; its intent is kept to deliver the result later.
        Intent editIntent = shadowOf(groups).getNextStartedActivityForResult().intent;
        MyGroupEditActivity edit = Robolectric.buildActivity(MyGroupEditActivity.class, editIntent).setup().get();
        // The members are loaded from the server after the edit screen opens, so the test waits
        // for all three.
        assertTrue(AppRun.waitFor(() -> members().size() == 3, 10000));
        assertEquals(List.of("bob@example.com joined", "carol@example.com pending", "alice@example.com joined"), members());
        // Marks a member for removal; nothing is sent until Done is pressed.
        memberToggle(edit, "alice@example.com", R.id.user_remove).performClick();
        ((EditText) edit.findViewById(R.id.group_name)).setText("Biology club");
        edit.findViewById(R.id.btn_done).performClick();
        // The rename and the removal are both checked on the mediator's selected group once the
        // server has answered.
        assertTrue(AppRun.waitFor(() -> groupsMediator.getSelectedGroup().getTitle().equals("Biology club")
                && members().equals(List.of("bob@example.com joined", "carol@example.com pending")), 10000));

        // Invite by e-mail: the server mails the invitee and the member list shows the invitation.
        edit.findViewById(R.id.txt_invite_members).performClick();
        // The invite screen is started with a plain startActivity, not for a result.
        MyGroupInviteMemberActivity invite = Robolectric.buildActivity(MyGroupInviteMemberActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ((EditText) invite.findViewById(R.id.edt_invite_id)).setText("dave@example.com");
        // The address is added to the pending list first; Done then sends the invitation.
        invite.findViewById(R.id.btn_add_members).performClick();
        invite.findViewById(R.id.btn_done).performClick();
        assertTrue(AppRun.waitFor(() -> invite.isFinishing() && members().contains("dave@example.com pending"), 10000));
        // The stub server records sent mail; exactly one message must go to the invitee.
        assertEquals(1, StubServer.mailTo("dave@example.com").size());

        edit.finish();
        // Even a cancelled result makes the list reload, as the wait for the new title shows.
        shadowOf(groups).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.waitFor(() -> titles().contains("Biology club"), 10000));

        rowMenu(groups, "false_" + labId, R.string.MYGROUP_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> titles().equals(List.of("Biology club")), 10000));
    }

    @Test
    public void studentLeavesAGroupAndJoinsItByCode() {
        // Logs in with the student account, who is already a member of the group.
        MyGroupsActivity groups = openMyGroups("alice@example.com", "alice-pass", "b100");
        assertEquals(List.of("Biology study group"), titles());

        rowMenu(groups, "false_g501", R.string.MYGROUP_LEAVE_GROUP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> titles().isEmpty(), 10000));

        // A code with other characters than letters, digits and '-' is refused on the spot.
        groups.findViewById(R.id.btn_haveAGroupCode).performClick();
        // A space is not a letter, digit or '-', so this code is refused without a server request,
        // and only a toast appears.
        enterInDialog("BIO 2024");
        assertEquals(groups.getString(R.string.MYGROUP_INVALID_CHARACTER), ShadowToast.getTextOfLatestToast());

        groups.findViewById(R.id.btn_haveAGroupCode).performClick();
        // The same code with a '-' is accepted, and joining brings the group back.
        enterInDialog("BIO-2024");
        assertTrue(AppRun.waitFor(() -> titles().equals(List.of("Biology study group")), 10000));
    }

    /**
     * A link with an unknown invitation code is refused. The link in the invitation mail, opened
     * while the shelf is open, brings the shelf back; the server names the invitation's book and
     * group, and My groups opens, which accepts.
     */
    @Test
    public void studentAcceptsAnInvitationFromItsLink() {
        // Carol has seen the bookshelf's help overlay before.
        AppUtils.setOverlayShown(RuntimeEnvironment.getApplication(), true);
        ActivityController<BookshelfActivity> shelf = AppRun.logInController(server.url(), "carol@example.com", "carol-pass");
        // Nothing happens until the shelf resumes below and handles the pending link.
        AppRun.openLink("ereader://open?#invite/invite/NO-SUCH-CODE");
        shelf.pause().resume();
        String invalid = shelf.get().getString(R.string.SERVICE_ERROR_INVALID_INVITE);
        // An unknown code only shows the error toast; no screen opens.
        assertTrue(AppRun.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 20000));

        AppRun.openLink("ereader://open?#invite/invite/BIO-2024");
        shelf.pause().resume();
        // A valid code opens My groups for the group the server named.
        Intent next = AppRun.nextStarted(shelf.get(), 20000);
        assertEquals(MyGroupsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g501", next.getStringExtra("groupId"));

        Robolectric.buildActivity(MyGroupsActivity.class, next).setup();
        // The mediator is taken after setup, as in openMyGroups, so titles reads this screen's
        // groups.
        groupsMediator = (MyGroupsMediatorImpl) OpenPageFacade.getInstance().retrieveMediator("MyGroupsMediator");
        assertTrue(AppRun.waitFor(() -> titles().equals(List.of("Biology study group")), 10000));
    }

    /** Logs in, opens the book's menu on the shelf, picks "My groups" and waits for the list. */
    private MyGroupsActivity openMyGroups(String user, String password, String bookId) {
        BookshelfActivity shelf = AppRun.logIn(server.url(), user, password);
        // Each book's menu button carries the tag "moreBtn_" followed by the book id.
        shelf.getWindow().getDecorView().findViewWithTag("moreBtn_" + bookId).performClick();
        pick(latestPopupList(), shelf.getString(R.string.BOOKSHELF_MY_GROUPS_OPTION));
        // Builds My groups from the intent the shelf started, waiting up to 10 seconds for it.
        MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class, AppRun.nextStarted(shelf, 10000))
                .setup().get();
        groupsMediator = (MyGroupsMediatorImpl) OpenPageFacade.getInstance().retrieveMediator("MyGroupsMediator");
        // The result is not checked here; callers assert on the titles themselves.
        AppRun.waitFor(() -> groupsMediator.getGroupCount() > 0, 10000);
        return groups;
    }

    /**
     * Titles in the mediator's order, which is the order the tests compare against.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Group g : groupsMediator.getGroups()) {
            out.add(g.getTitle());
        }
        return out;
    }

    /**
     * Each entry is "<email> <role>"; a selected group whose members are not loaded yet gives an
     * empty list.
     */
    private List<String> members() {
        List<String> out = new ArrayList<>();
        if (groupsMediator.getSelectedGroup().getGroups() != null) {
            for (GroupMember m : groupsMediator.getSelectedGroup().getGroups()) {
                out.add(m.getEmail() + " " + m.getRole());
            }
        }
        return out;
    }

    private static void enterInDialog(String text) {
        // Takes the most recent dialog, so it must be called right after the click that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_code)).setText(text);
        dialog.findViewById(R.id.btn_done).performClick();
    }

    /** Opens a group row's menu (the row's tag is "<invited>_<groupId>") and picks an entry. */
    private static void rowMenu(Activity groups, String rowTag, int label) {
        // Waits up to 5 seconds for the row; if it never appears, the click on the next line fails
        // on null.
        AppRun.waitFor(() -> groups.getWindow().getDecorView().findViewWithTag(rowTag) != null, 5000);
        groups.getWindow().getDecorView().findViewWithTag(rowTag).performClick();
        pick(latestPopupList(), groups.getString(label));
    }

    private static View memberToggle(Activity edit, String email, int id) {
        ListView list = edit.findViewById(R.id.list_invites);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each toggle's tag is its GroupMember, which is how the row for an address is found.
            View toggle = list.getChildAt(i).findViewById(id);
            if (toggle != null && ((GroupMember) toggle.getTag()).getEmail().equals(email)) {
                return toggle;
            }
        }
        // No laid-out row for the address fails the test.
        throw new AssertionError("no row for " + email);
    }

    private static ListView latestPopupList() {
        // Fixed 200 ms pause so the popup opened by the last click has been shown.
        AppRun.waitFor(() -> false, 200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return findList(popup.getContentView());
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null if there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pick(ListView menu, String label) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // An entry matches either by its tag or, when the row is a TextView, by its text.
            if (label.equals(row.getTag()) || (row instanceof TextView && label.equals(((TextView) row).getText().toString()))) {
                // The row index doubles as the item id.
                menu.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the menu");
    }
}
