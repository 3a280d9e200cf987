/*
 * Loads the members of one group from the server and sends that group's edit and invite requests,
 * each as an AsyncTask whose background step makes the HTTP call and whose onPostExecute handles
 * the reply on the main thread. setGroup, and for invites setBook, must be called first, and C3
 * must have run so that mediator is set. Every reply passes the same steps: a shape check, an
 * "error" key check that hands the code and message to the mediator, then the success path.
 * Fetched members go into the group in a fixed order: the current user if an owner, other owners,
 * invites, then subscribers.
 */
package com.tordenex.groups.members;

import android.os.AsyncTask;
import android.util.Log;

import app.common.net.HttpClient;
import app.ui.dialog.LoadingDialog;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.GroupMember;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.main.api.ApiUrls;

import f.a.a.a.b.g_2;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service calls for viewing and editing the members of a group.
 */
public class MyGroupEditProxy extends f.a.a.a.c.e.a_2 implements g_2, Observer {

    /**
     * Only sendInviteRequest reads book, which needs it for the invite URL; group supplies the id
     * for every request and receives the parsed members and title.
     */
    private Book book;
    private Group group;
    /**
     * Assigned only in C3, so parseOwners and handleErrorResponse need C3 to have run before they
     * are reached.
     */
    private f.a.a.a.c.b.a_2 mediator;

    public MyGroupEditProxy(String mProxyName) {
        super(mProxyName);
    }

    @Override
    protected void C3(String mNotification) {
        super.C3(mNotification);
        mediator = OpenPageFacade.getInstance();
    }


    /**
     * Without a group the background step returns null, which handleFetchResponse rejects, so no
     * notification is sent at all.
     */
    public void fetchGroupMembers() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                if (group == null) {
                    return null;
                }

                String url = ApiUrls.getGroupUrl(group.getId());
                HttpClient client = new HttpClient();

                return client.get(url);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The returned status is ignored here; success is signalled only by the
                // notification that parseGroupResponse sends.
                handleFetchResponse(result);
            }
        }.execute();

    }

    /**
     * Each invite gets role "rejected" or "pending" from its "rejected" flag. A JSONException,
     * such as an entry without "rejected", ends this loop early: invites already added stay and
     * the rest are dropped, while the owner and subscriber sections are still parsed.
     */
    private void parseInvitedMembers(JSONObject response, ArrayList<GroupMember> members) {
        if (response.has("invitedMembers")) {
            try {
                JSONArray inviteArray = response.getJSONArray("invitedMembers");

                for (int i = 0; i < inviteArray.length(); i++) {
                    JSONObject object = (JSONObject) inviteArray.get(i);
                    GroupMember member = new GroupMember();
                    member.fromJson(object);
                    boolean rejected = object.getBoolean("rejected");
                    if (rejected) {
                        member.setRole("rejected");
                    } else {
                        member.setRole("pending");
                    }
                    // The image URL is set to the name of the array the entry came from, as in the
                    // owner and subscriber sections.
                    member.setImageUrl("invitedMembers");

                    members.add(member);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owners get role "joined". Example: owners [A, U, B] with U as the current user are added as
     * [U, A, B], since U is inserted at index 0 and the others are appended.
     */
    private void parseOwners(JSONObject response, ArrayList<GroupMember> members) {
        if (response.has("owners")) {
            // Needs mediator to be set and a current user with an id. Every owner's id is compared
            // by calling equals on it, so an owner whose getId returns null throws here.
            UserProxy user = (UserProxy) mediator.O3("USER_PROXY");
            String userId = user.getProfile().getUserId();

            try {
                JSONArray inviteArray = response.getJSONArray("owners");

                for (int i = 0; i < inviteArray.length(); i++) {
                    JSONObject object = (JSONObject) inviteArray.get(i);
                    GroupMember member = new GroupMember();
                    member.fromJson(object);
                    member.setRole("joined");
                    member.setImageUrl("owners");
                    String memberId = member.getId();
                    // The current user is listed first
                    if (memberId.equals(userId)) {
                        members.add(0, member);
                    } else {
                        members.add(member);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribers also get role "joined" and are appended after owners and invites, in reply
     * order.
     */
    private void parseSubscribers(JSONObject response, ArrayList<GroupMember> members) {
        if (response.has("subscribers")) {
            try {
                JSONArray inviteArray = response.getJSONArray("subscribers");

                for (int i = 0; i < inviteArray.length(); i++) {
                    JSONObject object = (JSONObject) inviteArray.get(i);
                    GroupMember member = new GroupMember();
                    member.fromJson(object);
                    member.setRole("joined");
                    member.setImageUrl("subscribers");

                    members.add(member);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The group changes only when the reply passes the shape check, has no "error" key and is
     * parsed without any exception; a non-object array entry, for example, throws
     * ClassCastException, which is caught here, so the group stays as it was and false is
     * returned.
     */
    protected boolean handleFetchResponse(String result) {
        boolean status = false;
        if (isValidJsonResponse(result)) {
            try {
                JSONObject response = new JSONObject(result);
                if (!handleErrorResponse(response)) {
                    parseGroupResponse(response);
                    status = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return status;
    }

    /**
     * Sections are parsed in this order, so a reply with owners [U, A], one pending invite P and
     * subscribers [S] gives [U, A, P, S].
     */
    private void parseGroupResponse(JSONObject response) {
        ArrayList<GroupMember> members = new ArrayList<>();

        parseOwners(response, members);

        parseInvitedMembers(response, members);

        parseSubscribers(response, members);

        // The list replaces the group's previous members, and a reply without "title" sets the
        // title to an empty string.
        group.setGroups(members);
        group.setTitle(response.optString("title"));

        z3("ALL_GROUP_MEMBERS_FETCHED");
    }

    /**
     * Only text that starts with "{" and ends with "}" passes; "[]", null, blank text and " {}"
     * with a leading space are all rejected, because the brace checks run on the untrimmed string.
     */
    protected boolean isValidJsonResponse(String result) {
        return !(result == null
                || result.trim().length() <= 0
                || (!result.startsWith("{") || !result.endsWith("}")));
    }

    /**
     * Any reply with an "error" key counts as an error, whatever its value; an open loading dialog
     * is closed first so it does not stay on screen.
     */
    private boolean handleErrorResponse(JSONObject response) throws JSONException {
        if (response.has("error")) {
            if (LoadingDialog.getInstance() != null) {
                LoadingDialog.getInstance().dismiss();
            }

            // A non-numeric "error" makes getInt throw, which callers catch and treat as neither
            // success nor a reported error; a missing message is passed on as an empty string.
            int errorCode = response.getInt("error");
            String message = response.optString("message");

            mediator.R3("INITIALIZE_EXCEPTION_HANLDER", errorCode, message);
            return true;
        }
        return false;
    }

    /**
     * Produces {"userEmails":[...]} with the addresses in list order.
     */
    private String buildEmailsJson(ArrayList<String> emailList) {
        JSONObject json = new JSONObject();
        JSONArray emails = new JSONArray(emailList);
        try {
            json.put("userEmails", emails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * The body carries the new title, the full owner and subscriber lists, removed users, removed
     * invites and the given date under "lastModifiedTime".
     */
    private String buildEditGroupJson(String groupName, ArrayList<String> ownerList,
                                      ArrayList<String> subscriberList,
                                      ArrayList<String> deletedUserList,
                                      ArrayList<String> deletedInvitedUserList, String date) {
        JSONObject json = new JSONObject();

        try {
            json.put("title", groupName);
            JSONArray owarray = new JSONArray(ownerList);
            json.put("owners", owarray);
            JSONArray subarray = new JSONArray(subscriberList);
            json.put("subscribers", subarray);
            JSONArray delarray = new JSONArray(deletedUserList);
            json.put("deletedUsers", delarray);
            JSONArray invarray = new JSONArray(deletedInvitedUserList);
            json.put("deletedInvites", invarray);
            json.put("lastModifiedTime", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public void editGroup(final String groupName,
                          final ArrayList<String> ownerList,
                          final ArrayList<String> subscriberList,
                          final ArrayList<String> deletedUserList,
                          final ArrayList<String> deletedInvitedUserList,
                          final String date) {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                if (group == null) {
                    return null;
                }

                String url = ApiUrls.getGroupUrl(group.getId());
                HttpClient client = new HttpClient();

                String json = buildEditGroupJson(groupName, ownerList, subscriberList, deletedUserList,
                        deletedInvitedUserList, date);

                String response = client.put(url, json, null);

                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null or badly shaped reply ends here with no notification, so callers waiting
                // for success or error hear nothing.
                boolean isValid = isValidJsonResponse(result);
                if (isValid) {
                    Log.d("Result==", result);
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean error = handleErrorResponse(response);
                        if (!error) {
                            z3("SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST");
                        } else {
                            z3("MY_GROUP_EDIT_UPDATE_SERVER_ERRORS");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Needs both book and group; if either is missing the request is not sent and no notification
     * follows. onlyLoadSharedPeople is passed unchanged with the success or error notification.
     */
    public void sendInviteRequest(final ArrayList<String> emailList, final boolean onlyLoadSharedPeople) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                if (book == null || group == null) {
                    return null;
                }

                String url = ApiUrls.getGroupInviteUrl(book.getBookId(), group.getId());
                HttpClient client = new HttpClient();

                String json = buildEmailsJson(emailList);
                String response = client.post(url, json, null);
                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                boolean isValid = isValidJsonResponse(result);
                if (isValid) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean error = handleErrorResponse(response);
                        if (!error) {
                            A3("SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
                                    onlyLoadSharedPeople);
                        } else {
                            A3("MY_GROUP_EDIT_INVITE_SERVER_ERRORS", onlyLoadSharedPeople);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    public void setBook(Book book) {
        this.book = book;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Observer callbacks are accepted but do nothing.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
