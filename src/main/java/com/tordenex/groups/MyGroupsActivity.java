/*
 * Shows the groups for one book, with a header of book details, group and pending-invite counts,
 * and buttons to join with a code or create a group. onCreate reads the role, then initView
 * registers MyGroupsCommand on the shared facade and sends a notification carrying this activity.
 * groupsController is set only in onResult, and setupViews uses it right after sendNotification,
 * so the code relies on that callback having run by then. Each row's buttons or popup menu lead to
 * edit, leave, delete, join or reject actions on the controller, and leave and delete go through a
 * yes/no dialog first. refreshViews redraws the list and counts after data changes.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.download2.AppConstants;
import app.download2.StoragePaths;
import app.ui.dialog.LoadingDialog;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.components.JoinGroupDialog;
import com.tordenex.groups.command.MyGroupsCommand;
import com.tordenex.groups.mediator.MyGroupsMediatorContract;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import f.a.a.a.b.c_2;
import com.tordenex.main.mediator.OpenPageFacade;

import java.util.ArrayList;
import java.util.HashMap;

public class MyGroupsActivity extends BaseActivity implements ResultCallback, android.view.View.OnClickListener {

    private Book book;
    private OpenPageFacade mediator;
    private GroupsAdapter groupsAdapter;
    private MyGroupsMediatorContract groupsController;
    private RelativeLayout noInternetLayout;
    /**
     * Role id string from the launching intent. The value "2" unlocks create, edit and delete; any
     * other value gets only the leave option.
     */
    private String role;

    class PopupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The popup closes before the action runs, and its dismiss listener also nulls
            // popupWindow and popupListView.
            if(popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // the popup list carries the group id as its tag
            String tag_data = (String) ((View) view.getParent()).getTag();
            // The row tag is cast to Integer and must be one of the string-resource ids that
            // buildMenuItems stores under "id". Any other value falls to the default case and
            // nothing happens.
            handleMenuAction((Integer) view.getTag(), tag_data);
        }

        /**
         * Menu ids are string resource ids. Leave and delete pass the same id through
         * showConfirmDialog, which handleDialogAction later matches; edit, join and reject act at
         * once.
         */
        private void handleMenuAction(int menu, String tag_data) {
            switch(menu) {
                case R.string.MYGROUP_EDIT_ID:
                    editGroup(tag_data);
                    break;
                case R.string.MYGROUP_LEAVE_GROUP:
                    showConfirmDialog(menu,getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE), getString(R.string.COMMON_LEAVE_TITLE),tag_data);
                    break;
                case R.string.MYGROUP_DELETE_ID:
                    showConfirmDialog(menu,getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE),getString(R.string.COMMON_DELETE_TITLE),tag_data);
                    break;
                case R.string.MYGROUP_JOIN_GROUP:
                    requestJoin(tag_data,false);
                    break;
                case R.string.MYGROUP_REJECT_INVITE:
                    rejectInvite(tag_data);
                    break;
                default:
                    break;
            }
        }
    }

    // Shows the popup over the view when the list would not fit below it
    private void showPopupAbove(View view, PopupWindow popupWindow) {
        // For example, with a 1920 px screen, a view at y=1500 that is 100 px tall and a 400 px
        // list, 1600 + 400 = 2000 exceeds 1920, so the popup is placed at the view's own top. With
        // y=200 it would be placed at 200 + 100 − 10 = 290, overlapping the view's bottom by 10
        // px.
        int x, y;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        x = location[0];
        y = location[1];
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        int viewTop = view.getMeasuredHeight() + y;
        int listHeight = ContextMenuPopup.getListHeight();
        if (viewTop+listHeight > screenHeight) {
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        } else {
            y = y + view.getMeasuredHeight() - 10;
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * The flag picks the dialog mode: false here for create, and true in openJoinGroup for joining
     * with a code.
     */
    private void openCreateGroup() {
        JoinGroupDialog joinGroupDialog = new JoinGroupDialog(this, false);
    }

    private void openJoinGroup() {
        JoinGroupDialog joinGroupDialog = new JoinGroupDialog(this, true);
    }

    /**
     * The positive button cancels the dialog and then passes the original menu or button id, with
     * the group id, to handleDialogAction. The negative button only cancels.
     */
    private void showConfirmDialog(final int id,String message,String title,final String groupId){

         final AlertDialog.Builder alert = new AlertDialog.Builder(
                MyGroupsActivity.this);
        alert.setMessage(message).setTitle(title);
        alert.setNegativeButton(R.string.COMMON_BTN_NO,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.setPositiveButton(R.string.COMMON_BTN_YES,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        handleDialogAction(id, groupId);
                    }
                });
        alert.show();
    }

    /**
     * A tag must split into at least an invite flag and a group id; for example, "true_42" gives
     * ["true", "42"].
     */
    protected boolean isValidTag(String[] tag_details) {
        return (tag_details != null && tag_details.length >= 2);
    }

    private ListView popupListView = null;
    private PopupWindow popupWindow = null;

    /**
     * Only one popup is tracked at a time. The new window and its ListView replace the fields, the
     * group id is kept as the list's tag for PopupItemClickListener, and dismissing clears both
     * fields.
     */
    private PopupWindow createPopup(
            ArrayList<HashMap<String, Object>> menuItems, String tagData) {
        popupWindow = ContextMenuPopup.createPopupWindow(menuItems, MyGroupsActivity.this,
                popupListView = new ListView(this));
        popupListView.setTag(tagData);
        popupListView.setOnItemClickListener(new PopupItemClickListener());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
                popupListView = null;
            }
        });
        return popupWindow;
    }


    /**
     * Builds menu entries as maps with an "id", used as the action key, and a display "label".
     * inviteType "true" gives join and reject; otherwise role "2" gives edit and delete, and every
     * other role gives leave alone. Edit and delete take their labels from strings separate from
     * their id strings.
     */
    private ArrayList<HashMap<String, Object>> buildMenuItems(String inviteType) {
        HashMap<String, Object> item1;
        HashMap<String, Object> item2;
        ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();

        if (inviteType != null && inviteType.equals("true")) {
            item1 = new HashMap<String, Object>();
            item1.put("id", R.string.MYGROUP_JOIN_GROUP);
            item1.put("label", getResources().getString(
                    R.string.MYGROUP_JOIN_GROUP));
            menuItems.add(item1);

            item2 = new HashMap<String, Object>();
            item2.put("id", R.string.MYGROUP_REJECT_INVITE);
            item2.put("label", getResources().getString(
                    R.string.MYGROUP_REJECT_INVITE));
            menuItems.add(item2);

        } else {
            if (role.equals("2")) {
                item1 = new HashMap<String, Object>();
                item1.put("id", R.string.MYGROUP_EDIT_ID);
                item1.put("label", getResources().getString(
                        R.string.MYGROUP_EDIT));
                menuItems.add(item1);

                item2 = new HashMap<String, Object>();
                item2.put("id", R.string.MYGROUP_DELETE_ID);
                item2.put("label", getResources().getString(
                        R.string.MYGROUP_DELETE));
                menuItems.add(item2);

            } else {
                item1 = new HashMap<String, Object>();
                item1.put("id", R.string.MYGROUP_LEAVE_GROUP);
                item1.put("label", getResources().getString(
                        R.string.MYGROUP_LEAVE_GROUP));
                menuItems.add(item1);
            }
        }
        return menuItems;
    }

    /**
     * Both menu ids and row button ids reach here, because showConfirmDialog is called from
     * handleMenuAction with R.string ids and from handleItemClick with R.id ids.
     */
    private void handleDialogAction(int id, String groupId) {
        switch (id) {
            case R.string.MYGROUP_DELETE_ID:
            case R.id.txt_delete_btn:
                deleteGroup(groupId);
                break;
            case R.string.MYGROUP_LEAVE_GROUP:
            case R.id.txt_leave_btn:
                leaveGroup(groupId);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: views must be bound before the header data, cover and adapter use them. book
     * and groupsController must already be set, since bindHeaderData and loadCover read book, and
     * reloadGroups and refreshViews use the controller.
     */
    private void setupViews() {
        bindViews();
        bindHeaderData();
        loadCover();
        setupActionBar();
        groupsController.reloadGroups();
        refreshViews();
    }

    private TextView bookAuthorView;
    private TextView pendingInvitesView;
    private LinearLayout pendingInvitesLayout;
    private ImageView coverImage;
    private TextView bookTitleView;
    private TextView groupCountView;
    private Button haveCodeButton;
    private Button createButton;

    /**
     * In landscape only the count and the two buttons sit in the list header; the cover, title,
     * author and pending invites are found in the activity layout instead.
     */
    private void setupLandscapeHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.my_groups_header_landscape, null);
        groupList.addHeaderView(headerView, "", true);
        groupCountView = (TextView)headerView.findViewById(R.id.txtGroupNumbers);
        haveCodeButton = (Button) headerView.findViewById(R.id.btn_haveAGroupCode);
        createButton = (Button) headerView.findViewById(R.id.btn_createGroup);

        coverImage = (ImageView)findViewById(R.id.img_book_cover);
        bookTitleView = (TextView)findViewById(R.id.txt_book_title_overview);
        bookAuthorView = (TextView)findViewById(R.id.txt_book_author_overview);
        pendingInvitesView = (TextView)findViewById(R.id.txtPendingInvites);
        pendingInvitesLayout = (LinearLayout)findViewById(R.id.pendingInvitesLayout);
        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
    }

    /**
     * In portrait every header view, including the cover and book details, sits inside the
     * scrolling list header.
     */
    private void setupPortraitHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.my_groups_header_portrait, null);
        groupList.addHeaderView(headerView, "", true);
        coverImage = (ImageView)headerView.findViewById(R.id.img_book_cover);
        bookTitleView = (TextView)headerView.findViewById(R.id.txt_book_title_overview);
        bookAuthorView = (TextView)headerView.findViewById(R.id.txt_book_author_overview);
        groupCountView = (TextView)headerView.findViewById(R.id.txtGroupNumbers);
        pendingInvitesView = (TextView)headerView.findViewById(R.id.txtPendingInvites);
        pendingInvitesLayout = (LinearLayout)headerView.findViewById(R.id.pendingInvitesLayout);

        haveCodeButton = (Button) headerView.findViewById(R.id.btn_haveAGroupCode);
        createButton = (Button) headerView.findViewById(R.id.btn_createGroup);
    }

    private void bindViews() {
        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
        groupList = (ListView) findViewById(R.id.list_groups);
        emptyView = (TextView)findViewById(R.id.txt_no_data_found);
        // Any orientation other than portrait, including undefined, uses the landscape header.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            setupPortraitHeader();
        } else {
            setupLandscapeHeader();
        }
    }

    private void leaveGroup(final String groupId) {
    	groupsController.leaveGroup(groupId);
    }

    /**
     * tag is the split row tag: tag[0] is the invite flag and tag[1] the group id. The popup icon
     * builds its menu from both parts. The other buttons use only the id and branch on the view
     * id, with leave and delete confirmed first.
     */
    private void handleItemClick(View view,String[] tag) {
        String groupId = tag[1];
        int resId = view.getId();
        switch(resId) {
            case R.id.txt_edit_btn:
                editGroup(groupId);
                break;
            case R.id.txt_leave_btn:
                showConfirmDialog(resId,getString(R.string.MYGROUP_LEAVE_GROUP_MESSAGE),getResources().getString(R.string.COMMON_LEAVE_TITLE),groupId);
                break;
            case R.id.txt_delete_btn:
                showConfirmDialog(resId,getString(R.string.MYGROUP_DELETE_GROUP_MESSAGE),getResources().getString(R.string.COMMON_DELETE_TITLE),groupId);
                break;
            case R.id.txt_reject_btn:
                rejectInvite(groupId);
                break;
            case R.id.txt_joinGroup_btn:
                requestJoin(groupId,false);
                break;
            case R.id.img_popupwindow:
                PopupWindow popupWindow = createPopup(buildMenuItems(tag[0]),tag[1]);
                showPopupAbove(view, popupWindow);
                break;
        }
    }

    /**
     * Reject and join share respondToInvite: the first flag is false for reject and true for join.
     */
    private void rejectInvite(final String groupId) {
    	groupsController.respondToInvite(groupId,false ,false);
    }

    private void requestJoin(final String groupId,boolean isNavigatedFromDeeplink) {
        groupsController.respondToInvite(groupId,true,isNavigatedFromDeeplink);
    }

    /**
     * The controller is told which group is selected before the edit screen starts. Request code 7
     * is what onActivityResult checks before refetching groups.
     */
    private void editGroup(final String groupId) {
        if (NetworkUtil.isNetworkAvailable(getBaseContext())) {
            groupsController.selectGroup(groupId);
            Intent i = new Intent(this, MyGroupEditActivity.class);
            startActivityForResult(i, 7);
        } else {
            showNoInternet();
        }
    }

    /**
     * Without a network, the no-internet layout and alert are shown instead of calling the
     * controller.
     */
    private void deleteGroup(String groupId) {
        if (NetworkUtil.isNetworkAvailable(getBaseContext())) {
            groupsController.deleteGroup(groupId);
        } else {
            showNoInternet();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.blank_logo);
        actionBar.setTitle(getResources().getString(
                R.string.MYGROUP_ACTIONBAR_TITLE));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    private void initView() {
        // The action-bar feature has to be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.my_groups_activity);

        mediator = com.tordenex.main.mediator.OpenPageFacade.getInstance();
        MyGroupsCommand c = new MyGroupsCommand();
        // The same command name is removed again in onDestroy.
        mediator.registerCommand("INITIALIZE_MY_GROUP", c);
        mediator.sendNotification("INITIALIZE_MY_GROUP", this);
        setupViews();
    }

    private ListView groupList;
    private TextView emptyView;


    /**
     * Called by refreshViews once the adapter exists. It closes the loading dialog if one exists
     * and tells the list to redraw from the adapter's data.
     */
    private void refreshAfterLoad() {
        if (LoadingDialog.getInstance() != null) {
            LoadingDialog.getInstance().dismiss();
        }
        groupsAdapter.notifyDataSetChanged();
    }

    private void loadCover() {

        // Passes the overview dimensions and the no_cover drawable to the image loader; nothing is
        // loaded when coverImage was not found.
        int width = this.getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);
        if (coverImage != null) {
            String bookID = book.getBookId();
            String imagePath = StoragePaths.getInstance().getCoverPath(bookID);
            Bitmap coverBitmap = AppUtils.getImageLoader().loadImage(imagePath,
                            this, R.drawable.no_cover,
                            width, height);
            coverImage.setImageBitmap(coverBitmap);
        }

    }

    private void updateCountViews() {
        int groupCount = groupsController.getGroupCount();
        // With 3 groups, the label reads the groups string followed by " (3)".
        groupCountView.setText(getResources().getString(R.string.FEEDS_FILTER_GROUPS) + " " +"("+ groupCount + ")");


        int pendingInvites = book.getPendingInvites();
        // A zero or negative count hides the invite row with INVISIBLE, so the row keeps its space
        // in the header.
        if(pendingInvites <= 0){
            pendingInvitesLayout.setVisibility(LinearLayout.INVISIBLE);
        } else {
            pendingInvitesLayout.setVisibility(LinearLayout.VISIBLE);
            pendingInvitesView.setText(pendingInvites + " " +getResources().getString(R.string.MYGROUP_PENDING_INVITES));
        }
    }

    private void setupAdapter() {
        // Row taps come back through onTagClick. Only a String tag that splits on "_" into at
        // least two parts is passed on; anything else is ignored.
        groupsAdapter = new GroupsAdapter(this, groupsController.getGroups(), role) {
            @Override
            public void onTagClick(View view) {
                Object tag_data = view.getTag();
                String[] tag_details;
                if (tag_data != null && tag_data instanceof String) {
                    tag_details = ((String) tag_data).split("_");
                    if (isValidTag(tag_details)) {
                        handleItemClick(view, tag_details);
                    }
                }


            }
        };
        groupList.setAdapter(groupsAdapter);
    }

    private void bindHeaderData() {
        bookTitleView.setText(book.getTitle());
        String author = book.getAuthor();
        // The author is trimmed and prefixed with the "by" string only when text remains. So "
        // Smith " becomes "<by> Smith", a blank author shows as an empty string, and null is
        // passed through as is.
        if (author != null && (author = author.trim()).length() > 0) {
            author = getResources().getString(R.string.COMMON_BY) + " "
                    + author;
        }
        bookAuthorView.setText(author);
        haveCodeButton.setOnClickListener(this);
        // Only role "2" sees the create button, and the code button's colour changes with it: dark
        // grey beside create, orange when shown alone.
        if(createButton != null) {
            if(role.equals("2")){
                createButton.setVisibility(View.VISIBLE);
                createButton.setOnClickListener(this);
                haveCodeButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
            }else{
                createButton.setVisibility(View.GONE);
                haveCodeButton.setBackgroundColor(getResources().getColor(R.color.orange));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 comes from editGroup; groups are refetched whatever the result code.
        if(requestCode == 7){
            fetchGroups();
        }
    }

    public void showNoInternet() {
        noInternetLayout.setVisibility(View.VISIBLE);
        AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET), getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
    }

    public void deleteGroupRemote(String groupId) {
        groupsController.createGroup(groupId);
    }

    public void fetchGroups() {
        groupsController.refreshGroups();
    }

    @Override
    public void onResult(c_2 c) {
        // Runs during initView's notification. role is already set here because onCreate reads it
        // before calling initView.
        groupsController = (MyGroupsMediatorContract) c;
        groupsController.setFilterText(role);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // GROUP_DATA_FETCHED is always saved as true, so onCreate skips fetchGroups after
        // recreation. START_LOADER records whether the loading dialog was showing.
        outState.putBoolean("GROUP_DATA_FETCHED", true);
        if(LoadingDialog.getInstance() != null)
            outState.putBoolean("START_LOADER", LoadingDialog.getInstance().isShowing());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading dialog is shown before anything loads; refreshAfterLoad dismisses it.
        LoadingDialog.show(this);
        role = getIntent().getStringExtra(AppConstants.roleIdKey);
        initView();

        // A deep link sends a join request for the given group instead of fetching. The flag is
        // set back to false on this intent, so another pass through onCreate with it fetches
        // normally.
        if(getIntent().hasExtra("isFromDeeplinking") && getIntent().getBooleanExtra("isFromDeeplinking",false)) {
            getIntent().putExtra("isFromDeeplinking", false);
            requestJoin(getIntent().getStringExtra("groupId"),true);
        } else{
            if(savedInstanceState == null  || !savedInstanceState.getBoolean("GROUP_DATA_FETCHED")) {
                fetchGroups();
            }
        }

        // If the loader was showing when state was saved, its loading message is shown again.
        if(savedInstanceState!=null){
            if(savedInstanceState.getBoolean("START_LOADER"))
                LoadingDialog.getInstance().showMessage(getString(R.string.READER_LOADING_CONTENT),"",Boolean.FALSE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingDialog.getInstance().dismiss();
        // Unregisters the command from initView, along with the proxy and mediator entries by
        // name, from the shared facade instance.
        mediator.removeCommand("INITIALIZE_MY_GROUP");
        mediator.removeProxy("MY_GROUP_PROXY");
        mediator.removeMediator("MyGroupsMediator");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_createGroup:
                openCreateGroup();
                break;
            case R.id.btn_haveAGroupCode:
                openJoinGroup();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A loading dialog that exists but is hidden is shown again each time the screen resumes.
        if(LoadingDialog.getInstance()!=null && !LoadingDialog.getInstance().isShowing()){
            LoadingDialog.show(this);
        }
    }


    public void refreshGroup(String groupId){
        groupsController.joinGroup(groupId);
    }


    /**
     * The first call creates and attaches the adapter; later calls dismiss the loader and redraw.
     * The empty-state text shows only when the controller reports zero groups.
     */
    public void refreshViews() {
        if(groupsAdapter!=null){
            refreshAfterLoad();
        }else{
            setupAdapter();
        }
        if(groupsController.getGroupCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        updateCountViews();
    }

    /**
     * Must be called before setupViews, which reads the title, author, cover path and pending
     * invites from this book.
     */
    public void setBook(Book book) {
        this.book = book;
    }
}
