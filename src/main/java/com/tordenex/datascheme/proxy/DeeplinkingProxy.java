package com.tordenex.datascheme.proxy;

import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.BookshelfController;

import app.common.net.HttpClient2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "DEEPLINKING_PROXY": holds the deep link being handled (DeeplinkData) until the bookshelf opens
 * its screen and removes the proxy.
 */
public class DeeplinkingProxy extends f.a.a.a.c.e.a_2 implements f.a.a.a.b.g_2 {

    public DeeplinkingProxy(DeeplinkData dataScheme) {
        super("DEEPLINKING_PROXY", dataScheme);
    }

    public DeeplinkData getDataScheme() {
        return (DeeplinkData) getData();
    }

    /**
     * Asks the server about a group invite. A valid invite names the book and the group: the link
     * then opens the book's groups, or the redeem screen when the book is not on the shelf, and
     * "successfullyValidateInvite" is sent. Otherwise "validate_invite_unsuccessfull" is sent,
     * after the server's error goes to the error handler. A link that reaches the open bookshelf
     * is checked once per shelf refresh; an answer that comes after the bookshelf has ended the
     * link (this proxy removed or replaced) is dropped.
     */
    public void validateInvite(final String inviteCode) {
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new HttpClient2().get(ApiUrls.getUserInviteUrl(inviteCode));
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (y3().O3("DEEPLINKING_PROXY") != DeeplinkingProxy.this) {
                    return;
                }
                JSONObject invite = null;
                try {
                    invite = response == null ? null : new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (invite == null || invite.has("error")) {
                    if (invite != null) {
                        B3("INITIALIZE_EXCEPTION_HANLDER", invite.optString("error"), invite.optString("message"));
                    }
                    z3("validate_invite_unsuccessfull");
                    return;
                }
                DeeplinkData dataScheme = getDataScheme();
                String bookId = invite.optString("bookId", dataScheme.getBookId());
                dataScheme.setBookId(bookId);
                dataScheme.setGroupId(invite.optString("groupId", dataScheme.getGroupId()));
                BookshelfController library = (BookshelfController) y3().O3("LIBRARY_PROXY");
                boolean onShelf = library != null && bookId != null && library.findBookById(bookId) != null;
                dataScheme.setScreenName(onShelf ? "myGroupsActivity" : "redeemScreen");
                z3("successfullyValidateInvite");
            }
        }.execute();
    }
}
