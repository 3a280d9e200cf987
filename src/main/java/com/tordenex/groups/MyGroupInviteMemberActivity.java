/*
 * Collects email addresses to invite to the group and hands them to the shared mediator. Addresses
 * are checked against the platform email pattern, de-duplicated, and held in invitedEmails, which
 * the list adapter shows directly; removing a row through the adapter callback drops it from that
 * list. Done is enabled only while the list is non-empty, and cancel asks for confirmation before
 * discarding entered addresses. The activity registers itself with the mediator in onCreate and
 * unregisters in onDestroy.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.mediator.MyGroupsMediatorImpl;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.mediator.OpenPageFacade;

import java.util.ArrayList;

public class MyGroupInviteMemberActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**
	 * Backing list shared with the adapter; each change must be followed by notifyDataSetChanged.
	 */
	private final ArrayList<String> invitedEmails = new ArrayList<String>();

	
	private MemberListAdapter emailListAdapter;
	private ActionBar actionBar;
	private EditText emailInput;
	private Button addMembersButton;
	private Button cancelButton;
	private Button doneButton;
	private MyGroupsMediatorImpl myGroupsMediator; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is not closed by a touch outside it.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.my_groups_invite_member_activity);
		
		
		myGroupsMediator = (MyGroupsMediatorImpl) OpenPageFacade.getInstance().retrieveMediator(
				"MyGroupsMediator");
		
		myGroupsMediator.setInviteActivity(MyGroupInviteMemberActivity.this);
		
		initViews();
		
		
		

	}
	
	
	@Override
	protected void onDestroy() {
		Log.d("OnDestroy","inside of MyGroupInviteMemberActivity.................................................................");
		// Unregisters so the mediator no longer refers to this destroyed screen.
		myGroupsMediator.setInviteActivity(null);
		super.onDestroy();
	}
	
	
	
	/**
	 * Validates the entered e-mail address and adds it to the invite list.
	 */
	
	private void onAddEmail() {
		String email = emailInput.getText().toString().trim();
		// The address is trimmed before matching, so surrounding spaces do not make it invalid.
		final boolean iFlag =  Patterns.EMAIL_ADDRESS.matcher(email).matches();
		if (iFlag) {
				if (invitedEmails.contains(email)) {
					AppUtils.showToast(this,getString(R.string.MYGROUP_EMAIL_ADDED),Toast.LENGTH_SHORT);
				} else {
					invitedEmails.add(email);
					// The input is cleared only after a successful add, so invalid text stays for
					// correction.
					emailInput.setText("");
					emailListAdapter.notifyDataSetChanged();
					setEnabledWithAlpha(doneButton, true);
				}
			} else {
				AppUtils.showToast(this,getResources().getString(R.string.COMMON_INVALID_EMAIL),Toast.LENGTH_SHORT);
			}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
	}

	
	private void initViews() {
		actionBar = getActionBar();
		
		// The action bar is set up only when the window has one.
		if(actionBar != null)
			setupActionBar();
		
		addMembersButton = (Button) findViewById(R.id.btn_add_members);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		doneButton = (Button) findViewById(R.id.btn_done);
		emailInput = (EditText) findViewById(R.id.edt_invite_id);
		
		addMembersButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		
		emailListAdapter = new MemberListAdapter(this, invitedEmails) {
			@Override
			public void onMemberRemoved(String email) {
				super.onMemberRemoved(email);
				// The list is refreshed only if the email was actually present; emptying it
				// disables done.
				if (invitedEmails.remove(email)) {
					emailListAdapter.notifyDataSetChanged();

					if (invitedEmails.size() <= 0) {
						setEnabledWithAlpha(doneButton, false);
					}
				}
			}
		};
		
		ListView emailsList = (ListView) findViewById(R.id.listView_invite_members);
		emailsList.setAdapter(emailListAdapter);
		
		// Done starts disabled until the first address is added.
		setEnabledWithAlpha(doneButton, false);

	}

	private void saveInvites() {
		// Passes the live list itself, with the flag false, where the edit screen's resend passes
		// a copy with true.
		myGroupsMediator.inviteMembers(invitedEmails, false);
	}

	private void setupActionBar() {
		actionBar.setTitle(getString(R.string.MYGROUP_EDIT));
		actionBar.setIcon(null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	
	private void confirmDiscard() {
		
		String unSavedMessage = getResources().getString(R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String unSavedTitle = getResources().getString(R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);

		AlertDialog.Builder builder = new AlertDialog.Builder(MyGroupInviteMemberActivity.this);
		builder.setMessage(unSavedMessage)  
		.setTitle(unSavedTitle)
		.setNegativeButton(R.string.COMMON_CANCEL, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes only the dialog and keeps the entered addresses.
				dialog.cancel();
			}
		})		
		.setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Discard closes the dialog and then the whole screen.
						finish();
					}
				}).show();
	}
	
	
	public void setEnabledWithAlpha(View view, boolean enabled) {
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}
	
	/**
	 * method displays to the user 'no internet' dialog if device is not connected
	 */
	public void showNoInternet() {
		AppUtils.showAlert(this, getString(R.string.MYGROUP_NO_INTERNET), getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		}

		return true;
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		
		
		case R.id.btn_cancel:
			hideKeyboard();
			// Confirmation is asked only when addresses would be lost; an empty list closes at
			// once.
			if (invitedEmails.size() > 0) {
				confirmDiscard();
			} else {
				finish();
			}

			break;

		case R.id.btn_add_members:
			onAddEmail();
			break;

		case R.id.btn_done:
			hideKeyboard();
			// Done does not close the screen here; it only submits the list.
			saveInvites();
			break;
				
		}
	}
}
