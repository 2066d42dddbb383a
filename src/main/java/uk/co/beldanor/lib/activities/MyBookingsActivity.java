/*
 * Shows the locally stored booking history, newest first, through a cursor over the "history"
 * table, and lets the user pick a booking by long press and remove it from a contextual action
 * bar. Tapping a row opens that booking's details instead. Removal asks for confirmation twice. A
 * booking that is neither cancelled nor complete gets a cancel dialog that starts a
 * CancelationTask. Any other booking gets a dialog that only deletes its local row. The task's
 * callbacks lock the list with an overlay and, on a reply whose success is 1, delete the row whose
 * id was kept in cancelledId. The selection set is shared with the list adapter, which reads it
 * when views are redrawn.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.adapters.BookingsHistoryAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * A class representing the list of bookings that user has already been placed
 */
public class MyBookingsActivity extends AmberListActivity implements OnTaskExecutionListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * The contextual action mode while a selection is shown, otherwise null. onDestroyActionMode
	 * resets it, and onItemLongClick uses it to choose between refreshing the mode and starting a
	 * new one.
	 */
	ActionMode mMode;
	/**
	 * Ids chosen by long press. This same set instance is handed to the adapter, so changes here
	 * show up once the list redraws. Each long press clears it before adding, so it holds at most
	 * one id.
	 */
	private Set<Long> mSelected = new HashSet<Long>();
	private ListView mListView;
	private Cursor mCursor;                // recent bookings
	private CancelationTask mTask;
	/**
	 * -1 means no cancellation is pending. It is set when the cancel dialog opens, and read by
	 * cancelBooking and onTaskPostExecute. It is reset by the dialog's Cancel button, by a new
	 * long press and by a successful reply.
	 */
	private long cancelledId = -1; // id of the last canceled the booking
	private View mViewLocker;

	public static void show(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, MyBookingsActivity.class));
		pActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		 // Window features must be requested before the content view is set, or Android throws.
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.actv_my_bookings);
		
		// The spinner stays hidden until a cancellation task starts.
		setSupportProgressBarIndeterminateVisibility(false);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		new DrawerHelper(this, getSupportActionBar(), actionBar).setTitle(R.string.nav_my_bookings);

		mListView = getListView();
		initListView();
		initLockerView();
		
		Analytics.logEvent("RECENT_BOOKINGS_VIEWED");
	}

	/**
	 * Init transparent view which will prevent list from user interaction while we cancelling booking
	 */
	private void initLockerView() {
		mViewLocker = findViewById(R.id.view_lock);
		mViewLocker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View pV) {
				// Do nothing, we just want to prevent other activity below
			}
		});
	}

	/**
	 * Asks the user to cancel (if not yet canceled) or delete each booking selected by the user
	 * @param pMsgRes message resource (not used)
	 */
	private void deleteSelectedBookings(int pMsgRes) {
		
			// Each selected id is loaded from the database and routed by its state. Every branch
			// only opens a dialog, and none of them waits for an answer.
			for (long id : mSelected) {
				Booking booking = AmberDataHelper.getBookingFromDataBase(id);
				
				// Live bookings need the server to cancel them first. Bookings already cancelled
				// or complete only lose their local history row.
				if (!booking.isCanceled && !booking.isComplete) { // send request to server
					// The id is stored before the dialog opens, because the task's reply handler
					// deletes by cancelledId and not by the Booking it was given.
					cancelledId = booking._id;
					
					showCancelConfirmDialog(R.string.dlg_title_cancel_booking, R.string.msg_your_booking_will_be_cancelled, booking);
				} else {	// simply delete booking
					Crashlytics.log(Log.ERROR, "MyBookingsActivity", "Simple Delete");
					showDeleteOnlyConfirmDialog(R.string.lb_cannot_cancel, R.string.msg_cannot_cancel, id);
				}
			}
			// This runs right after the dialogs are shown, before the user answers. The dialog
			// handlers requery again after they delete.
			mCursor.requery();
	}

	/**
	 * OK deletes only the local history row for id, requeries so the list drops it, and shows a
	 * toast. Cancel leaves everything as it is.
	 */
	private void showDeleteOnlyConfirmDialog(int msgTitle, int msgContent, final long id) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(msgTitle).setMessage(msgContent).setCancelable(true);
		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AmberDataHelper.deleteBookingFromHistory(id);
				
				mCursor.requery();
				Toast.makeText(getApplicationContext(), R.string.msg_booking_has_been_deleted, Toast.LENGTH_SHORT).show();
			}
		});
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * OK hands the booking to cancelBooking. Cancel sets cancelledId back to -1, so a later
	 * cancelBooking call does nothing.
	 */
	private void showCancelConfirmDialog(int msgTitle, int msgContent, final Booking booking) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(msgTitle).setMessage(msgContent).setCancelable(true);
		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Crashlytics.log(Log.ERROR, "MyBookingsActivity", "CancelAllowed");
				cancelBooking(booking);
			}
		});
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelledId = -1;
			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * First confirmation step. OK runs deleteSelectedBookings before finishing the action mode.
	 * The order matters because finishing triggers onDestroyActionMode, which clears mSelected.
	 */
	private void showConfirmDialog(String msgTitle, String msgContent) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(msgTitle).setMessage(msgContent).setCancelable(true);
		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSelectedBookings(R.string.msg_deleted_booking);
				if (mMode != null) {
					mMode.finish();
				}
			}
		});
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	private void initListView() {
		// Reads all columns of every history row, ordered by bookingTime descending.
		// startManagingCursor ties the cursor's lifecycle to this activity.
		mCursor = DataBaseHelper.getDB().query("history", null, null, null, null, null, " bookingTime DESC");
		mListView.setAdapter(new BookingsHistoryAdapter(this, mCursor, true, mSelected, this));
		startManagingCursor(mCursor);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
		// A new long press drops any pending cancel id, redraws to clear old highlights, and
		// replaces the selection with this row's id.
		cancelledId = -1;
		mListView.invalidateViews();
		mSelected.clear();
		if (mSelected.isEmpty()) {
			mSelected.add(pId);

		} else {
			Toast.makeText(this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();
		}
		// Highlights the pressed row directly. The adapter applies the selection again on later
		// redraws.
		pView.setBackgroundResource(R.drawable.lv_item_selected);

		if (mSelected.size() == 0) {
			mMode.finish();
		} else if (mMode != null) {
			mMode.invalidate();
		} else {
			mMode = this.startSupportActionMode(new AnActionModeOfEpicProportions());
		}
		return true;
	}

	/**
	 * ActionMode, popup which allow user to delete chosen booking
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode pMode, Menu pMenu) {
			pMenu.add("Delete")
					.setIcon(R.drawable.ic_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode pMode, Menu pMenu) {
			// For example, one selected id gives "1 Selected".
			pMode.setTitle(mSelected.size() + " Selected");
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode pMode, MenuItem pItem) {

			// The item is matched by the title text added in onCreateActionMode, so the two
			// strings must stay identical.
			if (pItem.getTitle().equals("Delete")) {

				String mMessage = "booking";
				// A count of 1 gives "booking" and 2 gives "bookings". The word and the count fill
				// the message format string.
				if (mSelected.size() > 1) {
					mMessage = mMessage + "s";
				}
				showConfirmDialog(getString(R.string.lb_delete_now), String.format(
						getString(R.string.msg_deleting_recent_booking),
						mSelected.size(),
						mMessage));
			} else {
				Toast.makeText(MyBookingsActivity.this, "Got click: " + pItem, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode pMode) {
			// Runs however the mode ends. It clears the selection, redraws away the highlights,
			// and nulls mMode so the next long press starts a fresh mode.
			mSelected.clear();
			mListView.invalidateViews();
			mMode = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, HomeActivity is brought to the front.
		HomeActivity.showOnTop(this);
	}

	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
		if (pPosition >= 0) {
			// The booking id is taken from the adapter at this position and then loaded from the
			// database for the details screen.
			BookingDetailsActivity.show(this, AmberDataHelper.getBookingFromDataBase(mListView.getAdapter().getItemId(pPosition)));
		}
	}

	/**
	 * Attempt to cancel booking
	 * @param pBooking booking to be canceled
	 */
	public void cancelBooking(Booking pBooking) {
		// Proceeds only while a cancel dialog has recorded an id.
		if (cancelledId != -1) {
			mTask = new CancelationTask(this, this);
			mTask.execute(pBooking);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener#onTaskPreExecute()
	 */
	@Override
	public void onTaskPreExecute() {
		// Shows the overlay over the list and the spinner while the request runs.
		setUiEnabled(false);
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Change enabled state of the user interface while booking didn't cancelled
	 * @param pEnabled if <tt>true</tt> UI will be enabled, otherwise disabled (locker won't be acceptable to tocuh with this call)
	 */
	private void setUiEnabled(boolean pEnabled) {
		// The overlay has a no-op click listener, so while it is visible it takes the taps meant
		// for the list below.
		if (pEnabled) {
			mViewLocker.setVisibility(View.GONE);
		} else {
			mViewLocker.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTaskPostExecute(JSONObject pJson) {
		setSupportProgressBarIndeterminateVisibility(false);
		setUiEnabled(true);
		// optInt returns 0 for a missing or non-numeric value, so only an explicit 1 deletes the
		// row. Any other reply only unlocks the list, and cancelledId keeps its value.
		if ((pJson != null) && (pJson.optInt("success") == 1)) {
			AmberDataHelper.deleteBookingFromHistory(cancelledId);
			mCursor.requery();
			cancelledId = -1;
			showDialog(R.string.title_booking_cancelled, R.string.msg_your_booking_has_been_cancelled);
		}
	}

	private void showDialog(int pTitle, int pMsg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(pTitle).setMessage(pMsg).setCancelable(true);
		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);

	}

	@Override
	public void onPermissionDenied(String name) {
	}
}
