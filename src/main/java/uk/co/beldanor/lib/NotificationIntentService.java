package uk.co.beldanor.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.gcm.PushAction;
import uk.co.beldanor.lib.gcm.PushNotificationType;
import uk.co.beldanor.lib.services.ReminderService;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

/**
 * Receives GCM callbacks. Each push is saved to the database on a background task and only then
 * shown as a notification.
 */
public class NotificationIntentService extends GCMBaseIntentService {
	private static final int NOTIFY_ID = 528;
	private static final String TAG = "GCMIntentService";
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final int DELAY = 10 * 60 * 1000;

	public NotificationIntentService() {
		// The sender ID is read from settings when the service is constructed, so settings must be
		// ready by then.
		super(AmberApp.getSettings().getGCMSender());
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private void generateNotification(Context context, NotificationMessage pushMessage) {
		// A null message produces no notification at all.
		if (pushMessage == null) {
			return;
		}
		
		String title = context.getString(R.string.app_name);
		Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_small_notification_taxi)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
		// Falls back to the application name when the push carries no title.
		if (pushMessage.getTitle() != null) {
			title = pushMessage.getTitle();
		}
		// The message text is rendered as HTML. A null message shows empty text rather than
		// failing.
		mBuilder.setContentTitle(title)
				.setContentText(pushMessage.getMessage() != null ? Html.fromHtml(pushMessage.getMessage()) : "").setAutoCancel(true)
				.setSound(defaultSoundUri);

		DataBaseHelper.getDB().query("message_history", new String[] { "count(*)" }, "is_read = 0", null, null, null, null).close();
		
		PendingIntent resultPendingIntent;
		// Receipt pushes open the receipt screen; every other action, and a push of no known type,
		// opens the message screen.
		if (pushMessage.getType() == null || pushMessage.getType().getAction() != PushAction.SHOW_RECEIPT) {
			Intent notificationIntent = MessageActivity.getIntent(pushMessage.getDbId());
			
			// Reuses an existing instance on top of the task instead of stacking another copy of
			// the screen.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("fromNotification", true);
			// The stack builder object will contain an artificial back stack for the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out of
			// your application to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(MessageActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(notificationIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
			// extras of the same PendingIntent. A tap therefore opens the newest message.
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent notificationIntent = ReceiptActivity.getIntent(pushMessage.getDbId());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("fromNotification", true);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(ReceiptActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(notificationIntent);
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID makes each new push replace the previous notification instead of adding
		// another.
		mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

	}

	/**
	 * Schedules a reminder through ReminderService ten minutes after the given time.
	 */
	public static void generateNotificationInTime(Context context, String text, long time, String bookingRef) {
		String title = context.getString(R.string.app_name);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// The alarm fires ten minutes after the given wall-clock time. For example, time 1,000,000
		// gives when 1,600,000.
		long when = time + DELAY;

		Intent intent = new Intent(context, ReminderService.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("bookingRef", bookingRef);
		// The booking reference gives each booking its own PendingIntent, since extras do not
		// count for its identity; a later reminder for the same booking replaces the pending one.
		PendingIntent pendingIntent = PendingIntent.getService(context, String.valueOf(bookingRef).hashCode(), intent, 0);
		alarmManager.set(AlarmManager.RTC, when, pendingIntent);

	}

	/**
	 * Method called on device registered
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		Timber.tag(TAG).i("Device registered: regId = " + regId);
		// Server registration is done before the completion broadcast, so listeners see the
		// finished state.
		AmberGCMUtilites.register(context, regId);
		AmberGCMUtilites.notifyGCMRegistrationComplete(context);
	}

	/**
	 * Method called on device unregistered
	 * */
	@Override
	protected void onUnregistered(Context context, String regId) {
		Timber.tag(TAG).i("Device unregistered");

		// Only asks the server to drop the device if a server-side registration was recorded.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			AmberGCMUtilites.unregister(context, regId);
		} else {
			Timber.tag(TAG).i("Ignoring unregister callback");
		}
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String additionalInfo = intent.getStringExtra("additional_info");
		Timber.tag(TAG).i("additionalInfo: " + additionalInfo);
		// Pushes with neither extra are ignored entirely.
		if (additionalInfo != null || intent.getStringExtra("message") != null) {
			try {
				Gson gson = new Gson();
				// Gson returns null for null input and throws on malformed JSON. Both cases end in
				// the catch block, which reads the legacy flat extras.
				NotificationMessage pushMessage = gson.fromJson(additionalInfo, NotificationMessage.class);
				if (pushMessage == null) {
					// No additional info: fall back to the old message format
					throw new IllegalArgumentException("additional_info missing");
				}
				Timber.tag(TAG).i("Received message: " + pushMessage);
				new SaveToDbAndVisualizeNotificationAsyncTask(context).execute(pushMessage);
			} catch (Exception e) {
				Timber.e(e);
				// In the legacy format the type is always UNKNOWN, and any of these fields may be
				// null.
				NotificationMessage pushMessage = new NotificationMessage(PushNotificationType.UNKNOWN,
					intent.getStringExtra("title"),
					intent.getStringExtra("message"),
					intent.getStringExtra("car"),
					intent.getStringExtra("number_plate_label"),
					intent.getStringExtra("amount"),
					intent.getStringExtra("cardId"),
					intent.getStringExtra("booking_reference")
				);
				Timber.tag(TAG).i("Received OLD message: " + pushMessage);
				new SaveToDbAndVisualizeNotificationAsyncTask(context).execute(pushMessage);
			}
		}
	}

	/**
	 * Method called on Error
	 */
	@Override
	protected void onError(Context context, String errorId) {
		// Both events can be logged for the same error.
		if (!GCMRegistrar.isRegistered(getApplicationContext())) {
				Analytics.logEvent("PUSH_REGISTRATION_FAIL");
		}
		Analytics.logEvent("ERROR_UPDATING_API_DEVICE_TOKEN");
		Timber.tag(TAG).i("Received error: " + errorId);
	}

	/**
	 * Method called on on Recoverable Error
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Timber.tag(TAG).i("Received recoverable error: " + errorId);
		// Retry behaviour is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public class SaveToDbAndVisualizeNotificationAsyncTask extends AsyncTask<NotificationMessage, Void, NotificationMessage> {

		private final String LOG_TAG = SaveToDbAndVisualizeNotificationAsyncTask.class.getSimpleName();

		private final Context mContext;

		public SaveToDbAndVisualizeNotificationAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected NotificationMessage doInBackground(NotificationMessage... params) {
			// Only the first parameter is processed; any others are ignored.
			if (params != null && params[0] != null) {
				NotificationMessage message = params[0];
				// Booking state is updated before the message row is inserted.
				if (PushNotificationType.BOOKING_CANCEL.equals(message.getType())) {
					AmberDataHelper.markBookingCanceled(message.getBookingReference());
				}
				if (PushNotificationType.BOOKING_COMPLETE.equals(message.getType())) {
					AmberDataHelper.markBookingComplete(message.getBookingReference());
				}
				return AmberDataHelper.insertMessage(message);
			}
			return null;
		}

		@Override
		protected void onPostExecute(NotificationMessage result) {
			super.onPostExecute(result);
			// A negative database ID counts as a failed save. The notification is shown only after
			// a successful insert, so its tap target ID exists.
			if (result != null && result.getDbId() >= 0) {
				generateNotification(mContext, result);
				AmberGCMUtilites.notifyNotificationReceived(mContext);
			} else {
				AmberLog.e(LOG_TAG, "savedMessage == null");
			}
		}

	}
}
