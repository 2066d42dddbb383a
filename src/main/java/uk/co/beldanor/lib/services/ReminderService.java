package uk.co.beldanor.lib.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.MessageActivity;

/**
 * Shows a reminder notification built from the title, text and bookingRef extras. Tapping it opens
 * LeaveFeedbackActivity for that booking.
 */
public class ReminderService extends IntentService {

    /**
     * The id is fixed, so a new reminder replaces the one already shown instead of adding another.
     */
    private static final int NOTIFY_ID = 1;

    public ReminderService() {
        // Service name is used as the worker thread name
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Missing extras arrive as null. The notification is still posted, just without that title
        // or text.
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String reference = intent.getStringExtra("bookingRef");

        Uri alarmSound;
        NotificationCompat.Builder mBuilder;

        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_small_notification_taxi)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(alarmSound);

        Intent notificationIntent = new Intent(this, LeaveFeedbackActivity.class);
        notificationIntent.putExtra("bookingRef", reference);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MessageActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
        // extras, so a tap always carries the most recent booking reference.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFY_ID allows updating the notification later on.
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }
}
