package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.MessageCursorAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.gcm.PushAction;
import uk.co.beldanor.lib.utils.Analytics;

/**
 * The push message inbox, newest first. A tap opens the message or the receipt by the row's push
 * action; a long press offers to delete the message.
 */
public class MessageHistoryListActivity extends AmberListActivity implements AdapterView.OnItemLongClickListener {

	private Cursor mCursor;

	public static void show(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, MessageHistoryListActivity.class));
		pActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_message_history);
		bootstrapDrawer().setTitle(R.string.nav_message_history);

		mCursor = DataBaseHelper.getDB().query("message_history", null, null, null, null, null, "received_time DESC");
		startManagingCursor(mCursor);
		getListView().setEmptyView(findViewById(R.id.txt_empty));
		getListView().setAdapter(new MessageCursorAdapter(this, mCursor, true, new HashSet<Long>()));
		getListView().setOnItemLongClickListener(this);

		Analytics.logEvent(Analytics.INBOX_VIEWED);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MessageCursorAdapter.ViewHolder holder = (MessageCursorAdapter.ViewHolder) v.getTag();
		if (holder.getAction() == PushAction.SHOW_RECEIPT) {
			startActivity(ReceiptActivity.getIntent(id));
		} else {
			startActivity(MessageActivity.getIntent(id));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.lb_delete_message)
				.setMessage(R.string.msg_delete_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AmberDataHelper.deleteMessage(id);
						mCursor.requery();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		HomeActivity.showOnTop(this);
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}
}
