package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Shows one stored push message and marks it read.
 */
public class MessageActivity extends AmberActivity {

	public static final String MESSAGE_ID = "message_id";

	public static Intent getIntent(long messageId) {
		Intent intent = new Intent(AmberApp.getInstance(), MessageActivity.class);
		intent.putExtra(MESSAGE_ID, messageId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_message);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_message);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		showMessage();
		if (getIntent().getBooleanExtra("fromNotification", false)) {
			Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showMessage();
	}

	private void showMessage() {
		long id = getIntent().getLongExtra(MESSAGE_ID, -1);
		Cursor c = DataBaseHelper.getDB().query("message_history", null, "_id = ?",
				new String[]{String.valueOf(id)}, null, null, null);
		if (c.moveToFirst()) {
			View root = findViewById(android.R.id.content);
			String title = DbUtils.getString(c, "title");
			String message = DbUtils.getString(c, "message");
			((TextView) findViewById(R.id.message_title)).setText(title != null ? Html.fromHtml(title) : "");
			((TextView) findViewById(R.id.message_text)).setText(message != null ? Html.fromHtml(message) : "");
			String car = DbUtils.getString(c, "car");
			String plate = DbUtils.getString(c, "number_plate_label");
			UiUtils.setText(root, R.id.message_car, (car != null ? car + " " : "") + (plate != null ? plate.toUpperCase() : ""));
			UiUtils.setText(root, R.id.message_received_datetime, UiUtils.formatMessageTime(DbUtils.getLong(c, "received_time")));
			AmberDataHelper.updateMessageAsRead(id);
		}
		c.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}
}
