/*
 * Receives Firebase Cloud Messaging callbacks, forwards refreshed tokens to SingletoneData, and
 * turns incoming data messages into a system notification. Each message is first offered to the
 * Webim SDK parser. Webim chat events either post a notification with localized text or cancel the
 * one shown. Any other message has its data keys copied into the public static messageBody fields
 * before a notification is built. The notification's Intent carries no extras, so the payload is
 * available only through those static fields, which keep their values between messages. Every
 * notification here is posted and cancelled under id 0, so at most one of them is visible at a
 * time.
 */
package ru.norvolin.medi.prod.pushnotification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;
import ru.norvolin.medi.prod.view.fragments.menu.QuestionFragment;
import ru.webim.android.sdk.Webim;
import ru.webim.android.sdk.WebimPushNotification;

public class MediFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Push Notification";

    /**
     * Keys looked up in the FCM data map; each one feeds one of the static messageBody fields
     * below.
     */
    public static final String OPEN_SCREEN_PUSH_DATA = "open_screen";
    public static final String TITLE_PUSH_DATA = "title";
    public static final String TEXT_PUSH_DATA = "body";
    public static final String TEASER_PUSH_DATA = "teaser_text";
    public static final String JOURNAL_ID_PUSH_DATA = "journal_id";
    public static final String PACIENT_ID_PUSH_DATA = "journal_pacient";

    /**
     * Same key as JOURNAL_ID_PUSH_DATA, so messageBodyHistoryId and messageBodyJournalId receive
     * the same value whenever that key is present.
     */
    public static final String HISTORY_ID_PUSH_DATA = "journal_id";
    public static final String HISTORY_CLINIC_PUSH_DATA = "journal_clinic";
    public static final String NOTIFI_CALLBACK_APPOINTMENT = "notifyCallbackAppointment";
    public static final String HISTORY_BEGIN_PUSH_DATA = "journal_begin";


    /**
     * Static state written by prepareDataRemoteMessage and onWebimPushMessage and read by
     * sendNotification; it is shared by every message received while the process lives.
     */
    public static String messageBodyOpenScreen = "";
    public static String messageBodyTitle = "";
    public static String messageBodyText = "";
    /**
     * Starts as the string "0" rather than empty until a message brings a journal_pacient value.
     */
    public static String messageBodyPacientId = "0";

    public static String messageBodyJournalId = "";
    public static String messageBodyHistoryId = "";
    public static String messageBodyHistoryClinic = "";
    public static String messageBodyHistoryBegin = "";
    public static String messageBodyHistoryTeaser = "";
    public static String messageBodyNotifyCallbackAppointment = "";

    /**
     * Срабатывает, когда обновляется токен
     */
    @Override
    public void onNewToken(String token) {
        // The token is logged twice, under the class tag and under TEST_PUSH.
        Log.d(TAG, "Refreshed token: " + token);
        Log.e("TEST_PUSH", token);
        // SingletoneData receives the new token together with this service as the Context.
        SingletoneData singletoneData = SingletoneData.getInstance();
        singletoneData.setToken(token, this);
    }

    /**
     * Срабатывает когда приходит сообщение
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // The parser is given the data map's toString form; a null result means the message is not
        // a Webim push, and it is handled as an app push instead.
        WebimPushNotification webimPushNotification  =
                Webim.parseFcmPushNotification(remoteMessage.getData().toString());
        if (webimPushNotification  != null) {
            onWebimPushMessage(getApplicationContext(), webimPushNotification );
        } else {
            // The fields must be filled before sendNotification, because it reads messageBodyTitle
            // and messageBodyText from them.
            prepareDataRemoteMessage(remoteMessage);
            SingletoneData singletoneData = SingletoneData.getInstance();
            // With a current patient the tap opens MainActivity directly; without one it goes to
            // SplashActivity.
            if (singletoneData.getCurrentPatient() != null)
                sendNotification(MainActivity.class);
            else
                sendNotification(SplashActivity.class);
        }

    }

    /**
     * Copies each known key that is present into its static field; a key missing from this message
     * leaves its field holding the previous message's value. Example: a message with only title
     * and body updates those two fields and keeps the last open_screen value.
     */
    private void prepareDataRemoteMessage(RemoteMessage message) {

        Map<String, String> data =  message.getData();

        if (data.get(OPEN_SCREEN_PUSH_DATA) != null) {
            messageBodyOpenScreen = data.get(OPEN_SCREEN_PUSH_DATA);
        }
        if (data.get(TITLE_PUSH_DATA) != null) {
            messageBodyTitle = data.get(TITLE_PUSH_DATA);
        }
        if (data.get(TEXT_PUSH_DATA) != null) {
            messageBodyText = data.get(TEXT_PUSH_DATA);
        }
        if (data.get(PACIENT_ID_PUSH_DATA) != null) {
            messageBodyPacientId = data.get(PACIENT_ID_PUSH_DATA);
        }

        if (data.get(HISTORY_ID_PUSH_DATA) != null) {
            messageBodyHistoryId = data.get(HISTORY_ID_PUSH_DATA);
        }
        if (data.get(JOURNAL_ID_PUSH_DATA) != null) {
            messageBodyJournalId = data.get(JOURNAL_ID_PUSH_DATA);
        }
        if (data.get(HISTORY_BEGIN_PUSH_DATA) != null) {
            messageBodyHistoryBegin = data.get(HISTORY_BEGIN_PUSH_DATA);
        }
        if (data.get(HISTORY_CLINIC_PUSH_DATA) != null) {
            messageBodyHistoryClinic = data.get(HISTORY_CLINIC_PUSH_DATA);
        }
        if (data.get(TEASER_PUSH_DATA) != null) {
            messageBodyHistoryTeaser = data.get(TEASER_PUSH_DATA);
        }
        if (data.get(NOTIFI_CALLBACK_APPOINTMENT) != null) {
            messageBodyNotifyCallbackAppointment = data.get(NOTIFI_CALLBACK_APPOINTMENT);
        }

    }

    /**
     * Создаем и показываем уведомление
     */
    private void sendNotification(Class<?> activity) {
        // CLEAR_TOP brings an existing instance of the target activity to the top, finishing the
        // activities above it, instead of stacking another copy.
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the PendingIntent can fire only once, and every notification uses
        // request code 0 for its target class.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Both branches use this channel id; below Android O NotificationCompat ignores it.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android keeps an existing channel's sound once it has been created, so these
            // settings take effect only on the first call.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Medi",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(defaultSoundUri,
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            notificationManager.createNotificationChannel(channel);
        }
        // Before O the sound is set on the notification itself; from O on it comes from the
        // channel, which is why only this branch calls setSound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_small_white)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                    .setColor(getResources().getColor(R.color.colorDarkishBlue))
                    .setContentTitle(messageBodyTitle)
                    .setContentText(messageBodyText)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setShowWhen(true)
                    .setContentIntent(pendingIntent)
                    .build();
            // Id 0 replaces any notification this service posted earlier.
            notificationManager.notify(0 /* ID of notification */, notification);
        } else {
            // From O on, the platform builder adds BigTextStyle so long text can expand; the older
            // branch has no expanded style.
            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_small_white)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                    .setColor(getResources().getColor(R.color.colorDarkishBlue))
                    .setContentTitle(messageBodyTitle)
                    .setContentText(messageBodyText)
                    .setStyle(new Notification.BigTextStyle().bigText(messageBodyText))
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setContentIntent(pendingIntent).build();

            notificationManager.notify(0, notification);
        }

    }

    /**
     * An add event posts a notification unless the chat screen is in the foreground, a del event
     * cancels notification id 0, and any other event is ignored.
     */
    private void onWebimPushMessage(Context context, WebimPushNotification notification) {
        if (notification == null) {
            return;
        }


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String event= notification.getEvent();

        if (event.equals("add")) {
            // This local variable shadows the static field of the same name; the static field is
            // set explicitly below.
            String messageBodyText = getMessageFromPush(context, notification);

            // Null comes from an unhandled type or a formatting failure in getMessageFromPush, and
            // in that case no notification is shown.
            if (messageBodyText == null) {
                return;
            }

            // chat screen already shown, no notification needed
            if (MainActivity.currentFragmentName.equals(QuestionFragment.class.getName()) && MainActivity.isInForeground){
                return;
            }
            // These assignments overwrite whatever an earlier app push left in the static fields,
            // so the Webim notification carries no title, only text.
            MediFirebaseMessagingService.messageBodyTitle = null;
            MediFirebaseMessagingService.messageBodyText = messageBodyText;
            MediFirebaseMessagingService.messageBodyOpenScreen = "2";
            sendNotification(MainActivity.class);

        } else if (event.equals("del")) {
            // Cancels id 0, the id every notification here is posted under, so it also removes an
            // app push if that was the last one shown.
            notificationManager.cancel( 0);
        }
    }

    /**
     * Maps the Webim notification type to a string resource and fills its format placeholders with
     * the push parameters in order; unknown types and any exception give null.
     */
    private String getMessageFromPush(Context context, WebimPushNotification notification) {
        try {
            String string_message;

            switch (notification.getType()) {
                case WIDGET:
                    string_message = context.getResources().getString(R.string.push_widget_message);
                    break;
                case OPERATOR_FILE:
                    string_message = context.getResources().getString(R.string.push_operator_file);
                    break;
                case CONTACT_INFORMATION_REQUEST:
                    string_message = context.getResources().getString(R.string.push_contact_information);
                    break;
                case OPERATOR_MESSAGE:
                    string_message = context.getResources().getString(R.string.push_operator_message);
                    break;
                case OPERATOR_ACCEPTED:
                    string_message = context.getResources().getString(R.string.push_operator_accepted);
                    break;
                default:
                    return null;
            }

            // Example: a resource with one %s and params [X] yields the text with X substituted;
            // extra params are ignored, while too few throw and end in the catch, returning null.
            return String.format(string_message, notification.getParams().toArray());
        } catch (Exception e) {
            return null;
        }
    }

}
