/*
 * Keeps the open book's annotations, bookmarks and group membership in step with the server.
 * refreshGroups joins the member group ids and calls fetchGroups, which requests group changes in
 * the background, merges them into the bookshelf and then calls sendLocalChanges. sendLocalChanges
 * collects local annotation and bookmark state, sendPayload builds the request body from it, and
 * syncData posts the body, or reads a saved response file instead. On the UI thread,
 * applySyncResponse hands the returned data to the annotation and library proxies and records it
 * in pendingChanges. syncFromScratch skips the group step and asks for everything from time "0".
 * initialize must run first, and annotationProxy is bound only by refreshGroups or
 * syncFromScratch.
 */
package com.tordenex.reader.assessment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.tordenex.main.AppGlobals;
import com.tordenex.main.ReaderSettings;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;

import framework.mvc.core.base.interfaces.UserIdAware;
import framework.mvc.core.base.patterns.proxy.BaseBridge;

import app.ui.dialog.LoadingDialog;
import app.common.net.HttpClient2;
import app.download2.StoragePaths;

import com.taldatra.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SyncController extends BaseBridge implements UserIdAware, Observer
{
    /**
     * Facade used to look up the other proxies and to broadcast notifications such as errors and
     * sync results.
     */
    private OpenPageFacade             proxies;
    private BookshelfController        libraryProxy;
    /**
     * Book open at initialize time; its version goes out as the bookVersion header and its group
     * list is rewritten by group sync.
     */
    private Book                       bookshelf;
    /**
     * Used only to persist the merged member-group JSON for the open book.
     */
    private OpenPageDatabaseHelper     settings;
    /**
     * Holds ["annotations","bookmarks"], set in initialize and sent with every sync request.
     */
    private JSONArray                  syncFilter;
    /**
     * Null until a sync response is applied or putPendingChange is called; applySyncResponse
     * replaces it with a fresh object each time.
     */
    private JSONObject                 pendingChanges       =null;

    /**
     * Assigned only in bindAnnotationProxy, so sendLocalChanges and applySyncResponse depend on
     * refreshGroups or syncFromScratch having run.
     */
    private FeedAnnotationController   annotationProxy;

    /**
     * Only forwards the name; proxies and settings are set up in initialize, not here.
     */
    public SyncController(final String paramStr)
    {
        super(paramStr);
    }

    /**
     * The groups argument is a comma-separated id list as built by refreshGroups; the request runs
     * off the UI thread and results are applied in onPostExecute.
     */
    private void fetchGroups(final String groups)
    {
        AsyncTask<Void, Void, Void> task= new AsyncTask<Void, Void, Void>()
        {
            JSONObject response =null;
            JSONArray unsubscribedGroups =null;

            @Override
            protected Void doInBackground(Void... arg0)
            {

                HttpClient2 httpClient = new HttpClient2();
                String context = null;
                try
                {
                    String lastSyncTime = libraryProxy.getBookPlan(AppGlobals.openBookId);
                    // Spaces and plus signs are percent-encoded because the time goes into a query
                    // string, so "a b+c" becomes "a%20b%2Bc".
                    lastSyncTime = lastSyncTime.replace(" ", "%20").replace("+", "%2B");
                    Log.d("reader:",ApiUrls.getGroupsUrl(AppGlobals.openBookId) + "?groups=" + groups + "&lastSyncTime=" + lastSyncTime);
                    Map<String,String> headers = new HashMap<String,String>();
                    headers.put("bookVersion", bookshelf.getVersion());
                    // lastSyncTime is appended only in reader mode; otherwise the server gets just
                    // the group ids.
                    context = httpClient.get(ApiUrls.getGroupsUrl(AppGlobals.openBookId) + "?groups=" + groups+(ReaderSettings.active ? "&lastSyncTime=" + lastSyncTime : ""), headers);
                    // Text before the first brace and after the last is dropped; with no braces
                    // substring throws and the catch below handles it.
                    response = new JSONObject(context.substring(context.indexOf("{"), context.lastIndexOf("}") + 1));
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    // Leaving response null makes onPostExecute skip all group handling, while
                    // local changes are still sent, with no session groups removed.
                    response=null;
                    sendLocalChanges(null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if(response!=null)
                {
                    String merged;
                    if(response.has("error")){
                        String errorCode=response.optString("error");
                        // Error code "6" is not treated as fatal: it skips the group update but
                        // still falls through to sending local changes.
                        if(!errorCode.equals("6")){
                            hideBusyIndicator();
                            proxies.sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, response.optString("message"));
                            return;
                        }
                    }else{
                        JSONArray subscribedGroups = null;
                        // updatedGroups is optional in the response and defaults to empty, whereas
                        // a missing subscribed or unsubscribed list leaves that variable null.
                        JSONArray updatedGroups = new JSONArray();
                        try {
                            unsubscribedGroups = response.getJSONArray("unsubscribedGroups");
                            subscribedGroups = response.getJSONArray("subscribedGroups");
                            if(response.has("updatedGroups")){
                                updatedGroups = response.getJSONArray("updatedGroups");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Group state is touched only when both required lists parsed and at least
                        // one of the three lists has entries.
                        if(subscribedGroups!=null && unsubscribedGroups!=null && (subscribedGroups.length()>0 || unsubscribedGroups.length()>0 || updatedGroups.length()>0)){

                            // Updated groups are applied to the existing Group objects before the
                            // merged member list is parsed and saved.
                            updateBooks(updatedGroups);
                            merged = mergeGroups(subscribedGroups, unsubscribedGroups);
                            bookshelf.parseGroups(merged,false);
                            settings.saveGroups(AppGlobals.openBookId, bookshelf.getMemberGroupsJson().toString());
                            proxies.sendNotification("updateGroups", response.toString());
                        }
                    }
                    // unsubscribedGroups is still null after an error "6" or a parse failure, in
                    // which case no session groups are stripped.
                    sendLocalChanges(unsubscribedGroups);
                }
                super.onPostExecute(result);
            }

        };
        task.execute();

    }

    /**
     * Mutates sessionGroup in place and returns it: for each removed id, every session whose
     * inSession is true loses that id from its "groups" array, so a session {inSession:true,
     * groups:["g1","g2"]} with removed ["g2"] ends with ["g1"]. A session lacking inSession
     * throws, and the remaining sessions are skipped for that removed id only.
     */
    private JSONArray filterSessionGroups(JSONArray sessionGroup,JSONArray removedGroups){
        for(int i=0;i<removedGroups.length();i++){
            String group= "";
            try {
                group = (String)removedGroups.get(i);
                for(int j=0;j<sessionGroup.length();j++){
                    JSONObject session = sessionGroup.getJSONObject(j);
                    if(session.getBoolean("inSession")){
                        JSONArray sessionGroups =(JSONArray) session.get("groups");
                        removeGroup(sessionGroups, group);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return sessionGroup;
    }
    private void bindAnnotationProxy()
    {
        annotationProxy = (FeedAnnotationController) this.proxies.retrieveProxy("ANNOTATION_PROXY");

    }
    /**
     * Builds the sync request body and always sends it as a partial sync through syncData.
     */
    private void sendPayload(final JSONArray syncs, final JSONArray deletes, JSONArray annotationIds, JSONArray bookmarks, String lastSyncTime)
    {
        JSONObject payload = new JSONObject();
        JSONObject payloadParent = new JSONObject();
        boolean isFirstLaunch = AppGlobals.isFirstLaunch;

        try {
            payload.put("lastSyncTime", lastSyncTime);
            payload.put("syncFilter", syncFilter);
            // Empty annotation and deletion lists are omitted, but existingAnnotations is always
            // sent.
            if(syncs.length()>0)
                payload.put("annotations", syncs);
            if(deletes.length()>0)
                payload.put("deletedAnnotations", deletes);

            payload.put("existingAnnotations", annotationIds);
            // Bookmarks go out only when the library reports changes: on first launch the list
            // passed in is used, otherwise index 0 of getBookmarkLists supplies the bookmarks and
            // index 1 the deleted ones.
            if(libraryProxy.isDirty()){
                if(isFirstLaunch)
                    payload.put("bookmarks", bookmarks);
                else{
                    ArrayList<JSONArray> bookmarkLists = libraryProxy.getBookmarkLists();
                    payload.put("bookmarks", bookmarkLists.get(0));
                    payload.put("deletedBookmarks", bookmarkLists.get(1));
                }
            }
            // The reader mode sends the payload wrapped as a string under "syncData".
            if(ReaderSettings.active)
            {
                payloadParent.put("syncData", payload.toString());
                payload = payloadParent;
            }
            // From here payloadParent holds whatever is sent, the wrapper in reader mode or the
            // plain payload otherwise; if a put throws before this line, the still-empty wrapper
            // is sent.
            payloadParent = payload;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        syncData(payloadParent,false);

    }
    private void hideBusyIndicator()
    {
        LoadingDialog.getInstance().dismiss();
    }

    /**
     * Removes only the first entry equal to group, shifting later entries down, then stops.
     */
    private void removeGroup(JSONArray groups,String group)
    {
        String groupString="";
        for(int i=0;i<groups.length();i++)
        {
            try {
                groupString = (String)groups.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(groupString.equals(group))
            {
                groups.remove(i);
                break;
            }
        }
    }

    /**
     * full chooses the notification after success: DATA_SYNCED for a sync from scratch,
     * SEND_SYNCED_DATA_TO_JS otherwise.
     */
    private void syncData(final JSONObject payload, final Boolean full)
    {
        AsyncTask<Void, Void, Void> task= new AsyncTask<Void, Void, Void>()
        {
            JSONObject response =null;
            @Override
            protected Void doInBackground(Void... arg0)
            {
                HttpClient2 httpClient =new HttpClient2();
                String fileResponse ="";
                String path =StoragePaths.getInstance().getSaveSyncPath(AppGlobals.openBookId);
                File file = new File(path);
                // flag records that the response came from the saved file, which decides the
                // fallback in the catch block.
                Boolean flag=false;
                try
                {
                    // A locally saved sync response is used instead of calling the server.
                    if(!file.exists())
                    {
                        Map<String,String> headers = new HashMap<String,String>();
                        headers.put("bookVersion", bookshelf.getVersion());
                        fileResponse =httpClient.post(ApiUrls.getSyncUrl(AppGlobals.openBookId), payload.toString(),null, headers);
                    }else{
                        flag=true;
                        fileResponse = AppUtils.getInstance().readSyncFile(path);
                    }

                    // Same brace trimming as in fetchGroups, so stray text around the JSON body is
                    // tolerated.
                    response = new JSONObject(fileResponse.substring(fileResponse.indexOf("{"), fileResponse.lastIndexOf("}") + 1));

                }
                catch (Exception e1)
                {
                    hideBusyIndicator();
                    e1.printStackTrace();
                    // For a saved file whose trimmed parse failed, the file is reread with
                    // readFile and parsed whole; if that fails too, response stays null.
                    if(flag)
                    {
                        String result = AppUtils.getInstance().readFile(path);
                        try {
                            response = new JSONObject(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            response = null;
                        }

                    }
                }
                finally
                {
                    // The saved file is deleted in every case, so it stands in for a server call
                    // at most once.
                    if(file.exists())
                        file.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if(response!=null)
                {
                    // Any error code stops processing here, unlike fetchGroups, which tolerates
                    // "6".
                    if(response.has("error")){
                        String errorCode= "";
                        Log.d("JSLog","got error--- remove busy cursor---");
                        errorCode=response.optString("error");
                        hideBusyIndicator();
                        proxies.sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, response.optString("message"));
                        return;
                    }
                    applySyncResponse(response);
                    // A full sync leaves the busy indicator up for whoever handles DATA_SYNCED; a
                    // partial one hides it here.
                    if(full)
                    {
                        sendNotification("DATA_SYNCED");
                    }
                    else
                    {
                        hideBusyIndicator();
                        sendNotification("SEND_SYNCED_DATA_TO_JS");
                    }
                }else{
                    // A null response, from a network or parse failure, is reported as
                    // ERROR_IN_SYNC.
                    hideBusyIndicator();
                    sendNotification("ERROR_IN_SYNC");
                }
                super.onPostExecute(result);
            }
        };
        task.execute();

    }

    /**
     * For each updated group, finds the existing Group with the same id in getGroupsJson and
     * repopulates it from the server object; ids with no match are ignored.
     */
    private void updateBooks(JSONArray updatedGroups){
        if(updatedGroups.length()<=0) return;
        JSONArray books = bookshelf.getGroupsJson();
        for(int i=0;i<updatedGroups.length();i++){
            try {
                JSONObject updatedGroup = updatedGroups.getJSONObject(i);
                String updatedGroupId=updatedGroup.getString("id");
                for(int j=0;j<books.length();j++){
                    Group group = (Group) books.get(j);
                    String groupId = group.getId();
                    if(updatedGroupId.equals(groupId)){
                        group.populate(updatedGroup);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * lastSyncTime is required: if it is missing, JSONException skips everything else and
     * pendingChanges stays empty.
     */
    private void applySyncResponse(final JSONObject response)
    {
        pendingChanges = new JSONObject();
        JSONArray annotations,bookmarks,deletedAnnotations;
        String lastSyncTime;
        try
        {
            lastSyncTime = response.getString("lastSyncTime");
            libraryProxy.saveLastSyncTime(AppGlobals.openBookId, lastSyncTime);
            annotations=new JSONArray();
            bookmarks=new JSONArray();
            deletedAnnotations=new JSONArray();
            if(response.has("annotations"))
            {
                annotations = response.getJSONArray("annotations");
                // Empty annotation lists are not recorded as pending, but syncAnnotations still
                // receives them.
                if(annotations.length()>0)
                    pendingChanges.put("annotations", annotations);
                annotationProxy.syncAnnotations(annotations);
            }
            if(response.has("bookmarks"))
            {
                bookmarks= response.getJSONArray("bookmarks");
                // Bookmarks are recorded and passed to the library whenever the key is present,
                // even if the list is empty.
                pendingChanges.put("bookmarks", bookmarks);
                libraryProxy.setBookshelfBooks(bookmarks, AppGlobals.openBookId, false);
            }
            if(response.has("deletedAnnotations"))
            {
                deletedAnnotations= response.getJSONArray("deletedAnnotations");
                if(deletedAnnotations.length()>0)
                    pendingChanges.put("deletedAnnotations", deletedAnnotations);
                annotationProxy.deleteAnnotations(deletedAnnotations);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * libraryProxy must be retrieved before bookshelf, which is read from it.
     */
    @Override
    protected void initialize(final String paramStr)
    {
        super.initialize(paramStr);
        settings = OpenPageDatabaseHelper.getInstance();
        proxies = OpenPageFacade.getInstance();
        libraryProxy = (BookshelfController) proxies.retrieveProxy("LIBRARY_PROXY");
        bookshelf = libraryProxy.getCurrentBook();
        syncFilter=new JSONArray();
        syncFilter.put("annotations");
        syncFilter.put("bookmarks");

    }

    @Override
    public void setUserId(final String paramStr)
    {
        super.userId = paramStr;
    }

    /**
     * Observer callback that ignores all updates.
     */
    @Override
    public void update(final Observable paramObservable,
                       final Object paramObject)
    {
    }

    /**
     * Requests every annotation and bookmark by sending lastSyncTime "0" with no local data and no
     * group refresh.
     */
    public void syncFromScratch()
    {
        bindAnnotationProxy();
        final boolean isFullSync=true;
        JSONObject payload=new JSONObject();

        try
        {
            payload.put("lastSyncTime", "0");
            payload.put("syncFilter", syncFilter);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        syncData(payload,isFullSync);
    }

    /**
     * groups lists unsubscribed ids to strip from in-session annotations before upload; bookmarks
     * are gathered only on first launch, since otherwise sendPayload takes them from the library.
     */
    protected void sendLocalChanges(JSONArray groups)
    {
        JSONArray syncs=annotationProxy.getExportableAnnotations();
        if(groups!=null && groups.length()>0){
            syncs = filterSessionGroups(syncs, groups);
        }
        boolean sendBookmarks = AppGlobals.isFirstLaunch;
        final JSONArray deletes=annotationProxy.getDeletedIds();
        final JSONArray existantAnnotationIds = annotationProxy.getAnnotationIds();
        JSONArray bookmarks = new JSONArray();
        if(sendBookmarks){
            bookmarks = libraryProxy.getBookmarksForSync();
        }
        // The time is not encoded here because it travels in the JSON body rather than the URL.
        String lastSyncTime=libraryProxy.getBookPlan(AppGlobals.openBookId);

        sendPayload(syncs, deletes, existantAnnotationIds, bookmarks, lastSyncTime);
    }


    /**
     * Starts from the current member objects, appends each subscribed group and removes the first
     * object whose id matches each unsubscribed id. With members [{id:a},{id:b}], subscribed
     * [{id:c}] and unsubscribed ["a"], the result is the list of b and c. ArrayList.toString joins
     * the objects' JSON text with ", " inside brackets, which still parses as a JSON array.
     */
    @SuppressLint("NewApi")
    protected String mergeGroups(JSONArray subscribedGroups,
                                 JSONArray unSubscribedGroups)
    {
        ArrayList<JSONObject> arrayList = bookshelf.getMemberJsonObjects();

        try
        {
            for (int i = 0; i < subscribedGroups.length(); i++)
            {
                arrayList.add((JSONObject) subscribedGroups.get(i));
            }
            for (int i = 0; i < unSubscribedGroups.length(); i++)
            {
                String group=unSubscribedGroups.getString(i);
                for (int j = 0; j < arrayList.size(); j++) {

                    JSONObject jsonObject = arrayList.get(j);
                    if (group.equals(jsonObject.get("id")))
                    {
                        arrayList.remove(jsonObject);
                        break;
                    }
                }

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return arrayList.toString();
    }
    /**
     * Returns null if no sync response has been applied and putPendingChange was never called.
     */
    public JSONObject getPendingChanges(){
        return pendingChanges;
    }
    /**
     * Creates the holder on first use; an existing key is overwritten.
     */
    public JSONObject putPendingChange(String key, JSONArray value){
        if(pendingChanges==null)
            pendingChanges= new JSONObject();
        try {
            pendingChanges.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pendingChanges;
    }
    /**
     * Entry point for a group refresh, which in turn uploads local changes and applies the
     * server's reply.
     */
    public void refreshGroups(){
        bindAnnotationProxy();
        // Ids are joined with commas, e.g. ["a","b"] gives "a,b". The trailing comma, if any,
        // is cut by length-1.
        JSONArray member = bookshelf.getMemberIds();
        String memberIds="";
        for(int i=0;i<member.length();i++){
            try {
                memberIds+=member.getString(i)+",";
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Guards the empty case, where length-1 would be -1 and substring would throw.
        if(memberIds.length()>0)
            memberIds=memberIds.substring(0, memberIds.length()-1);
        fetchGroups(memberIds);
    }


}
