/*
 * Shows one stored push-message receipt. The intent carries the message's row id, and a cursor
 * loader reads that row from message_history in the background. onLoadFinished fills in the
 * amount, the card or cash text, the car and plate, the date and an optional booking reference,
 * then marks the message as read on a separate thread. onNewIntent restarts the same loader with
 * the new id, so a screen that is already open switches to the new receipt. Done, Back and Up all
 * leave with the same slide animation.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

public class ReceiptActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG_TAG = ReceiptActivity.class.getSimpleName();

	public static final String MESSAGE_ID = "message_id";

	/** Loader identifiers. */
	public static final int MESSAGE_LOADER = 159;

	public static final int REQUEST_CODE = 822;

	private FrameLayout mRootView;

	private ActionBar mActionBar;

	/**
	 * The id is stored as a long extra under MESSAGE_ID. onCreate and onNewIntent read it back
	 * with -1 as the default when it is missing.
	 */
	public static Intent getIntent(long pushMessageId) {
		Intent intent = new Intent(AmberApp.getInstance(), ReceiptActivity.class);
		intent.putExtra(MESSAGE_ID, pushMessageId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch from history goes to SplashActivity instead. Returning before setContentView
		// means none of the views or loaders below are set up for this instance.
		if (UiUtils.isIntentFromHistory(getIntent())) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_receipt);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.lt_custom_abs_normal);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_receipt);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// The content frame is the root that UiUtils.setText searches for view ids in
		// onLoadFinished.
		mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

		Bundle args = new Bundle();
		// A missing extra becomes -1, which onCreateLoader rejects by logging and returning null.
		args.putLong(MESSAGE_ID, getIntent().getLongExtra(MESSAGE_ID, -1));
		getSupportLoaderManager().initLoader(MESSAGE_LOADER, args, this);

		// The notification flag only affects analytics, not what the receipt shows.
		if (getIntent().getBooleanExtra("fromNotification", false)) {
			Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the Action Bar.
				NavUtils.navigateUpFromSameTask(this);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Takes a View so it fits a click-handler signature, and finishes with the same animation as
	 * Back and Up.
	 */
	public void onDone(View view) {
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle args = new Bundle();
		args.putLong(MESSAGE_ID, intent.getLongExtra(MESSAGE_ID, -1));
		// restartLoader is used instead of initLoader because initLoader would keep the existing
		// loader and its old message id.
		getSupportLoaderManager().restartLoader(MESSAGE_LOADER, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == MESSAGE_LOADER) {
			final long messageId = args.getLong(MESSAGE_ID, -1);
			// Any negative id, including the -1 default, gets no loader, and the method falls
			// through to return null.
			if (messageId >= 0) {
				return new SimpleCursorLoader(this) {
					@Override
					public Cursor loadInBackground() {
						// The id is passed as a bound selection argument, converted to a string,
						// so the query matches at most the one row with that _id.
						return DataBaseHelper.getDB().
								query("message_history",
										new String[]{
												"_id",
												"message",
												"car",
												"number_plate_label",
												"amount",
												"cardId",
												"received_time",
												"booking_reference"
										},
										"_id = ?", new String[] {
												messageId + ""
										}, null, null, null);
					}
				};
			}
			else
				AmberLog.e(LOG_TAG, "MessageId in onCreateLoader == "+messageId);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// An empty or multi-row cursor is only logged; the method does not return and goes on
		// reading columns.
		if (c.getCount() != 1 || !c.moveToFirst()) {
			AmberLog.e(LOG_TAG, "Cursor should contain only one row, "+ c.getCount() + " found instead or can't move to the first item.");
		}

		String amount = DbUtils.getString(c, "amount");
		String cardId = DbUtils.getString(c, "cardId");
		String timestamp = DbUtils.getString(c, "received_time");

		// The booking reference views are made visible only for a non-empty value, and any
		// exception here is logged so the rest of the receipt still fills in.
		try {
			String bookingReference = DbUtils.getString(c, "booking_reference");
			if (bookingReference != null && bookingReference.length() > 0) {
				findViewById(R.id.label_receipt_reference).setVisibility(View.VISIBLE);
				findViewById(R.id.txt_receipt_reference).setVisibility(View.VISIBLE);
				UiUtils.setText(mRootView, R.id.txt_receipt_reference, bookingReference);
			}
		} catch (Exception e) {
			Timber.tag(LOG_TAG).e(e.getMessage());
		}

		if (amount != null && amount.length() > 0) {
			try {
				Locale locale = getResources().getConfiguration().locale;
				NumberFormat format = NumberFormat.getInstance(locale);
				// Parsing uses the device locale, so "12,5" under a locale with a decimal comma
				// gives 12.5. A string with no leading number throws ParseException, and the catch
				// then hides the amount view.
				Number number = format.parse(amount);
				if (number != null) {
					// Prints two decimals, e.g. a parsed 12.5 shows as 12.50 and 0.5 as 0.50 after
					// the currency symbol.
					UiUtils.setText(mRootView, R.id.amount, getString(R.string.currency_symbol) + new DecimalFormat("0.00").format(number));
				}
			} catch (Exception e) {
				Timber.tag(LOG_TAG).e(e.getMessage());
				findViewById(R.id.amount).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.amount).setVisibility(View.GONE);
		}

		if (cardId != null && cardId.length() > 0) {
			// With cardId "visa" the line reads the amount_debited text followed by " VISA CARD".
			UiUtils.setText(mRootView, R.id.textBusinessCard, getString(R.string.amount_debited)+ " " + cardId.toUpperCase() + " CARD");
		} else {
			// No card id is treated as a cash payment: the debited label changes, and the card and
			// receipt-sent lines are hidden.
			UiUtils.setText(mRootView, R.id.textDebited, getString(R.string.receipt_label_cash));
			findViewById(R.id.textBusinessCard).setVisibility(View.GONE);
			findViewById(R.id.textReceiptSent).setVisibility(View.GONE);
		}

		String car = DbUtils.getString(c, "car");
		String plate = DbUtils.getString(c, "number_plate_label");
		// Car "Golf" and plate "ab12cde" give "Golf AB12CDE"; a null part is left out.
		UiUtils.setText(mRootView, R.id.txt_receipt_car, (car != null ? car + " " : "") + (plate != null ? plate.toUpperCase() : ""));

		if (timestamp != null) {
			final Calendar timestampCalendar = Calendar.getInstance();
			// received_time is read as milliseconds since the epoch, stored as a string.
			timestampCalendar.setTimeInMillis(Long.valueOf(timestamp));
			String timestampString = UiUtils.getDateWithDayOfWeek(timestampCalendar.getTime());
			UiUtils.setText(mRootView, R.id.dateReceipt, timestampString);
		}

		// The id comes from the loaded row, and the read flag is written on a new thread so the
		// database update stays off the main thread.
		final long messageId = DbUtils.getLong(c, "_id");
		new Thread(new Runnable() {
			@Override
			public void run() {
				AmberDataHelper.updateMessageAsRead(messageId);
			}
		}).start();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}

	/**
	 * A denied permission changes nothing on this screen.
	 */
	@Override
	public void onPermissionDenied(String permission) {
	}
}
