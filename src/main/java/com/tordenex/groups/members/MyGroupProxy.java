/*
 * Creates, joins, leaves and deletes a book's groups, answers invites and fetches the groups the
 * user subscribes to. Each public action sends its HTTP request in an AsyncTask and handles the
 * reply on the main thread: the reply is checked for shape and an "error" key, and the Book model
 * is updated. The groups JSON is then saved through bookGroupWriter and a notification is sent.
 * When the book's detail status is 0, the book detail file is also rewritten in a BackgroundTask,
 * so the model, the group store and that file are kept in step. setBook must be called before any
 * action; joinGroup and fetchSubscribedGroups read book without checking it.
 */
package com.tordenex.groups.members;

import android.os.AsyncTask;

import app.common.net.HttpClient;
import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BookGroupWriter;
import com.tordenex.main.OpenPageDatabaseHelper;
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
 * Service calls for creating, joining, leaving and deleting groups of a book.
 */
public class MyGroupProxy extends f.a.a.a.c.e.a_2 implements g_2, Observer {

    /**
     * The target of every update; actions started before setBook either send nothing or, in
     * joinGroup and fetchSubscribedGroups, fail in the background step.
     */
    private Book book;

    /**
     * All three are taken from singletons when the proxy is built, so they are ready before C3
     * runs.
     */
    private final f.a.a.a.c.b.a_2 mediator = OpenPageFacade.getInstance();
    private final StoragePaths storagePaths = StoragePaths.getInstance();
    private BookGroupWriter bookGroupWriter = OpenPageDatabaseHelper.getInstance();

    public MyGroupProxy(String mProxyName) {
        super(mProxyName);
    }

    @Override
    protected void C3(String mNotification) {
        super.C3(mNotification);
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * With deepLinking, only a reply that passes isJoinFailed's stricter success check leads to a
     * notification, and the book is not updated. Otherwise handleInviteResponse updates the book
     * without checking for a success flag.
     */
    public void respondToInvite(final String groupCode, final boolean accept, final boolean deepLinking) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                if (book == null) {
                    return null;
                }


                String bookId = book.getBookId();

                String url = ApiUrls.getInviteAcceptUrl(bookId, groupCode);
                HttpClient client = new HttpClient();

                String json = buildAcceptJson(accept);
                String response = client.post(url, json, null);
                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (deepLinking) {
                    boolean joinFailt = isJoinFailed(result);

                    if (!joinFailt) {
                        z3("successfully_joined_group_from_deeplinking");
                    }
                } else {

                    handleInviteResponse(result, groupCode, accept);
                }
            }
        }.execute();
    }

    /**
     * The URL uses only groupId, but a missing book still stops the request because
     * handleRemoveResponse needs the book to drop the group.
     */
    public void deleteGroup(final String groupId) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                if (book == null) {
                    return null;
                }


                String url = ApiUrls.getGroupUrl(groupId);
                HttpClient client = new HttpClient();

                String response = client.delete(url, null);
                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                boolean success = handleRemoveResponse(result, groupId);
                if (success) {
                    A3("group_deleted_successfully", groupId);
                }
            }
        }.execute();
    }

    /**
     * The exit request has no body; the reply goes through the same removal handling as
     * deleteGroup.
     */
    public void leaveGroup(final String groupId) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                if (book == null) {
                    return null;
                }


                String bookId = book.getBookId();
                String url = ApiUrls.getExitGroupUrl(bookId, groupId);
                HttpClient client = new HttpClient();

                String response = client.post(url, null, null);
                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                boolean success = handleRemoveResponse(result, groupId);
                if (success) {
                    A3("group_left_successfully", groupId);
                }
            }
        }.execute();
    }

    /**
     * Returns true only for a well-formed reply without "error" while a book is set. Accepting
     * stores the reply as a joined group. Rejecting removes the pending invite by its code and
     * saves the remaining groups before notifying.
     */
    protected boolean handleInviteResponse(String result, String groupCode, boolean accept) {
        boolean status = false;
        if (isValidJsonResponse(result)) {
            try {
                JSONObject response = new JSONObject(result);
                boolean error = handleErrorResponse(response);
                if (!error && book != null) {
                    if (accept) {
                        storeGroupResponse(response, true);
                    } else {
                        // reject
                        book.removePendingMember(groupCode, accept);
                        bookGroupWriter.saveGroups(book.getBookId(), book.getMemberGroupsJson().toString());
                        A3("successfully_invite_rejected", groupCode);
                    }
                    status = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * Needs no "error" key, an explicit success flag and a set book. The result is whatever
     * book.removeMember returns, so callers announce the removal only when the book really held
     * that group.
     */
    protected boolean handleRemoveResponse(String result, String groupId) {
        boolean status = false;
        if (isValidJsonResponse(result)) {
            try {
                JSONObject response = new JSONObject(result);
                boolean error = handleErrorResponse(response);
                if (!error && isSuccessful(response) && book != null) {

                    status = book.removeMember(groupId);
                    if (status) {
                        // The book detail file is rewritten in the background only when the
                        // detail status is 0. The group database is saved whenever the book
                        // actually removed the group.
                        if(book.getDetailStatus() == 0) {
                            removeGroupAsync(groupId);
                        }
                        bookGroupWriter.saveGroups(book.getBookId(), book.getMemberGroupsJson().toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * book is read in the background step without a null check, unlike the other actions.
     */
    public void joinGroup(final String groupCode) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                String url = ApiUrls.getJoinGroupUrl(book.getBookId(), groupCode);
                HttpClient client = new HttpClient();
                String response = client.post(url, null, null);
                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isValidJsonResponse(result)) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean error = handleErrorResponse(response);
                        if (!error && book != null) {
                            // The code used to join is added to the reply, so it is carried
                            // through the same storeGroupResponse path as an accepted invite.
                            response.put("groupCode", groupCode);
                            storeGroupResponse(response, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs on the main thread. With detail status 0, the reply is also appended to the book detail
     * file in the background. join updates an existing entry or converts an invite; otherwise the
     * reply becomes a new group. A missing "id" is passed on as an empty string.
     */
    protected void storeGroupResponse(JSONObject response, boolean join) {
        if(book.getDetailStatus() == 0) {
            cacheGroupsAsync(response);
        }
        if (join) {
            upsertGroup(response);
            mediator.Q3("SUCCESSFULLY_JOINED_GROUP", response.optString("id"));
        } else {
            Group group = new Group();
            group.populate(response);
            // The new group is active only when the current bookshelf appears among its owners.
            group.setActive(containsBookshelfId(group.getOwners()));
            book.addMember(group);
            bookGroupWriter.saveGroups(book.getBookId(), book.getMemberGroupsJson().toString());
            mediator.Q3("SUCCESSFULLY_GROUP_CREATED", response.optString("id"));
        }
    }

    /**
     * True when any owner entry's "id" equals AppGlobals.currentBookshelfId. Entries that are
     * not objects or lack an "id" are skipped, and an empty array gives false.
     */
    private boolean containsBookshelfId(JSONArray groupsJson) {
        for (int i = 0; i < groupsJson.length(); i++) {
            try {
                JSONObject groupJson = groupsJson.getJSONObject(i);
                if (groupJson.getString("id").equals(AppGlobals.currentBookshelfId)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A group already in the book is reparsed in place. Otherwise removePendingMember tries to turn a
     * matching invite into membership, and the group is added as new only if that finds nothing.
     */
    protected void upsertGroup(JSONObject response) {
        // bookGroups starts empty and is filled by replaceGroupInBook. Example: with book groups
        // [G1, G2] and a reply for G2, it holds [G1 json, reply]. With a reply for G3 it holds [G1
        // json, G2 json], and the new group's JSON is appended after them.
        JSONArray bookGroups = new JSONArray();
        boolean replaced = replaceGroupInBook(bookGroups, response);

        if(!replaced) {
            Group group = new Group();
            group.populate(response);

            group.setActive(containsBookshelfId(group.getOwners()));
            boolean updated = book.removePendingMember(group.getId(), true);
            if (!updated) {
                book.addMember(group);
            }
            bookGroups.put(group.toJson());
        }

        // The saved JSON is the getGroupsJson entries, plus the group added or accepted, followed by
        // every getPendingMembers entry.
        appendBookGroups(bookGroups);
        bookGroupWriter.saveGroups(book.getBookId(), bookGroups.toString());
    }

    /**
     * Entries of getGroupsJson are Group objects and are cast directly. The match uses the reply's
     * "id", or an empty string when it has none. Every entry with a matching id is repopulated,
     * and the raw reply is written in its place.
     */
    private boolean replaceGroupInBook(JSONArray bookGroups, JSONObject replacement) {
        boolean replaced = false;
        org.json.JSONArray groups = book.getGroupsJson();
        if (groups != null) {
            String searchId = replacement.optString("id");
            for (int i = 0; i < groups.length(); i++) {
                Group group = (Group) groups.opt(i);
                if (group.getId().equals(searchId)) {
                    group.populate(replacement);
                    bookGroups.put(replacement);
                    replaced = true;
                } else {
                    bookGroups.put(group.toJson());
                }
            }
        }
        return replaced;
    }

    /**
     * Pending groups are always appended after the joined ones, so upsertGroup's saved array ends
     * with them.
     */
    private void appendBookGroups(JSONArray target) {
        ArrayList<Group> groups = book.getPendingMembers();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                target.put(groups.get(i).toJson());
            }
        }
    }

    /**
     * Runs the file update in the background so the main-thread caller does not wait for the file
     * to be read and written.
     */
    private void cacheGroupsAsync(final JSONObject response) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveGroupsToStorage(response);
                return null;
            }
        }.execute();
    }

    /**
     * Adds the group to the stored book details, or to the given contents when passed.
     */
    protected String saveGroupsToStorage(JSONObject response, String ... cache) {
        // With a cache string, the group is added to that text and nothing is written; without
        // one, the book detail file is read and rewritten. It returns null when the JSON has no
        // "groups" array, when the group is already listed, or on any exception, including an
        // unreadable file.
        try {
            String path = null;
            String contents = null;
            if(cache != null && cache.length > 0) {
                contents = cache[0];
            } else {
                path = storagePaths.getBookDetailPath(book.getBookId());
                contents = AppUtils.getInstance().readFile(path);
            }
            JSONObject json = new JSONObject(contents);
            JSONArray groups = json.optJSONArray("groups");
            if(groups != null && !containsGroup(groups, response)) {
                groups.put(response);
                contents = json.toString();
                if(cache == null || cache.length <= 0) {
                    AppUtils.getInstance().writeFile(path, contents);
                }
                return contents;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ids are compared as strings, and a blank id never matches. A reply without "id" is therefore
     * appended again on each call.
     */
    private boolean containsGroup(JSONArray groups, JSONObject group) {
        String groupId = group.optString("id");
        for(int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if(g == null) {
                continue;
            }
            if(groupId.trim().length() > 0 && g.optString("id").equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    private void removeGroupAsync(final String groupId) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                removeGroupFromStorage(groupId);
                return null;
            }
        }.execute();
    }

    /**
     * Reads the book detail file, replaces its "groups" with the filtered array and writes the
     * file back. If there is no "groups" array, the file is left untouched and null is returned.
     */
    protected String removeGroupFromStorage(String groupId) {
        try {
            String path = storagePaths.getBookDetailPath(book.getBookId());
            String contents = AppUtils.getInstance().readFile(path);
            JSONObject json = new JSONObject(contents);
            JSONArray groups = json.optJSONArray("groups");
            if (groups != null) {
                json.put("groups", filterOutGroup(groups, groupId));
                contents = json.toString();
                AppUtils.getInstance().writeFile(path, contents);
                return contents;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new array rather than removing in place. Entries that are not JSON objects are
     * dropped along with the matching group.
     */
    private JSONArray filterOutGroup(JSONArray groups, String groupId) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) {
                continue;
            }
            if (groupId.trim().length() > 0 && !g.optString("id").equals(groupId)) {
                filtered.put(g);
            }
        }
        return filtered;
    }

    /**
     * Starts as failed and clears only for a well-formed reply with no "error" key and an explicit
     * success flag; a parse failure also counts as failed.
     */
    private boolean isJoinFailed(String result){
        boolean failed = true;
        if (isValidJsonResponse(result)) {
            try {
                JSONObject response = new JSONObject(result);
                boolean error = handleErrorResponse(response);
                if (!error ) {
                    failed = !isSuccessful(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return failed;
    }

    /**
     * Either "status" or the key named by AppConstants.successValue must be true. optBoolean also
     * accepts the string "true", and a missing key or any other value counts as not successful.
     */
    protected boolean isSuccessful(JSONObject response) {
        if (response.has("status") && response.optBoolean("status")) {
            return true;
        }

        if (response.has(AppConstants.successValue) && response.optBoolean(AppConstants.successValue)) {
            return true;
        }

        return false;
    }


    /**
     * Any reply with an "error" key counts as an error. A non-numeric code makes getInt throw, so
     * the caller's catch ends handling without a notification.
     */
    private boolean handleErrorResponse(JSONObject response) throws JSONException {
        if (response.has("error")) {
            int errorCode = response.getInt("error");
            String message = response.optString("message");

            mediator.R3("INITIALIZE_EXCEPTION_HANLDER", errorCode, message);
            return true;
        }

        return false;
    }

    /**
     * Accepts text starting with "{" or "[" without checking how it ends. Null, blank or
     * leading-whitespace text is rejected, so a null reply from a skipped request leads to
     * nothing.
     */
    protected boolean isValidJsonResponse(String result) {
        return !(result == null
                || result.trim().length() <= 0
                || (!result.startsWith("{") && !result.startsWith("[")));
    }


    private String buildAcceptJson(boolean isAccepted) {
        JSONObject json = new JSONObject();
        try {
            json.put("accept", isAccepted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Sends the title together with the current timestamp as "lastModifiedTime".
     */
    private String buildTitleJson(String title) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("lastModifiedTime", AppUtils.getCurrentTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * The requested title overwrites any "title" in the reply before it is stored as a newly
     * created group with join set to false.
     */
    public void createGroup(final String title) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {

                if (book == null) {
                    return null;
                }

                String bookId = book.getBookId();

                String url = ApiUrls.getBookGroupUrl(bookId);
                HttpClient client = new HttpClient();

                String json = buildTitleJson(title);
                String response = client.post(url, json, null);

                return response;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isValidJsonResponse(result)) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean error = handleErrorResponse(response);
                        if (!error && book != null) {
                            response.put("title", title);

                            storeGroupResponse(response, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();


    }

    /**
     * The book is read in the background step without a null check. The query parameter "groups"
     * is appended with an empty value.
     */
    public void fetchSubscribedGroups() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                HttpClient client = new HttpClient();
                String url = ApiUrls.getGroupsUrl(book.getBookId());
                url += "?groups=";
                return client.get(url);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                boolean fetchSuccess = isValidJsonResponse(result);
                if(fetchSuccess) {
                    // Stays empty when the reply has an "error" key, has no "subscribedGroups"
                    // array or cannot be parsed; saveSubscribedGroups still runs with it.
                    String data = "";
                    try {
                        JSONObject response = new JSONObject(result);
                        if(!handleErrorResponse(response)) {
                            JSONArray array = response.optJSONArray("subscribedGroups");
                            if (array != null) {
                                data = array.toString();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    saveSubscribedGroups(data);
                }
            }
        }.execute();
    }

    /**
     * Passing null as the owned list means owned groups are never parsed on this path and the
     * pending invite count is always reset to 0.
     */
    protected void saveSubscribedGroups(String subscribed) {
        saveGroupList(null, subscribed);
        z3("ALL_GROUPS_DETAIL_FETCHED");
    }

    /**
     * Precedence: owned alone wins over subscribed alone, and when both are non-empty they are
     * merged. If neither list is usable, an empty string is saved. The pending invite count is reset
     * to 0 whenever the owned list is missing or empty.
     */
    private void saveGroupList(String owned, String subscribed) {
        // Each list is parsed first only to test whether it is a non-empty array. Unparseable text
        // such as an empty string leaves the array null instead of throwing, and book.parseGroups
        // then gets only text that passed that test.
        JSONArray subscribedGroups = null;
        JSONArray ownedGroups = null;

        try {
            subscribedGroups = new JSONArray(subscribed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ownedGroups = new JSONArray(owned);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        String subscribedResult = "";
        String ownedResult = "";
        if (isValidJsonResponse(subscribed) && subscribedGroups != null && subscribedGroups.length() > 0) {
            subscribedResult = book.parseGroups(subscribed, false);
        }

        String result = subscribedResult;

        // Example: called from saveSubscribedGroups with subscribed "[{...}]", owned is null, so
        // result stays the subscribed parse result and pending invites become 0.
        if (isValidJsonResponse(owned) && ownedGroups != null && ownedGroups.length() > 0) {
            ownedResult = book.parseGroups(owned, true);
            result = ownedResult;
        } else if (ownedGroups == null || ownedGroups.length() <= 0) {
            book.setPendingInvites(0);
        }

        // When both lists are present, owned groups are merged in front of subscribed ones
        if (isValidJsonResponse(owned) && isValidJsonResponse(subscribed)
                && subscribedGroups != null && subscribedGroups.length() > 0
                && ownedGroups != null && ownedGroups.length() > 0) {

            // The merge keeps the text between the first "[" and the last "]" of each parse
            // result. Owned "[a]" and subscribed "[b]" become "[a,b]".
            String subscribedArray = subscribedResult.substring(subscribedResult.indexOf("[") + 1,
                    subscribedResult.lastIndexOf("]"));
            String ownedArray = ownedResult.substring(ownedResult.indexOf("[") + 1, ownedResult.lastIndexOf("]"));

            result = "[" + ownedArray + "," + subscribedArray + "]";
        }

        // The result replaces the stored groups for the book, and is saved even when it is an
        // empty string.
        bookGroupWriter.saveGroups(book.getBookId(), result);
    }

    /**
     * Observer callbacks are accepted but do nothing.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
