/*
 * Receives Firebase Cloud Messaging events: it stores each new registration token and turns each
 * data message into a system notification with sound. The message's commune_id is compared with
 * the user's stored commune. A mismatch makes the notification open MainActivity with a
 * change-commune extra. A match picks a screen by type_id and, for types 1 to 3, starts a Datas
 * refresh. Every message also reconstructs Datas from this service, which replaces the static
 * endpoint and context that other callers set.
 */
package org.dalsanix.macommune.utils;

import static android.content.ContentValues.TAG;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import org.dalsanix.macommune.ActionDeveloppements;
import org.dalsanix.macommune.Actualites;
import org.dalsanix.macommune.AllSignalements;
import org.dalsanix.macommune.MainActivity;
import org.dalsanix.macommune.R;
import org.dalsanix.macommune.SessionCommunale;

public class FcmMessagingService extends FirebaseMessagingService {
    int compteur=0;

    /**
     * Keeps each new token where SplashScreen and Enregistrement read it to post it.
     */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences(getString(R.string.FCM_PREF), MODE_PRIVATE).edit().putString(getString(R.string.FCM_TOKEN), token).apply();
    }

    String ENDPOINT=null;
    Datas datas;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        compteur++;
        // The endpoint comes from a string resource. Constructing Datas here points its static
        // fields at this service, so the refresh tasks below save with the service as their
        // context.
        ENDPOINT=getResources().getText(R.string.ENDPOINT).toString();
        datas=new Datas(ENDPOINT, FcmMessagingService.this);
        // Loads the stored user, whose commune is compared below, also when no screen has done so.
        new MyPrefsManager(FcmMessagingService.this);

        String title;
        String commune;
        String type;
        int type_id;
        String commune_id;
        String message;


        message =  remoteMessage.getData().get("body");
        title =  remoteMessage.getData().get("title");
        commune =  remoteMessage.getData().get("commune");
        type =  remoteMessage.getData().get("type");
        // A missing or non-numeric type_id counts as 0, so the notification gets no tap target.
        try {
            type_id = Integer.valueOf(remoteMessage.getData().get("type_id"));
        } catch (NumberFormatException e) {
            type_id = 0;
        }
        commune_id = remoteMessage.getData().get("commune_id");


        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            message =  remoteMessage.getData().get("body");
            title =  remoteMessage.getData().get("title");
            commune =  remoteMessage.getData().get("commune");
            type =  remoteMessage.getData().get("type");
            try {
                type_id = Integer.valueOf(remoteMessage.getData().get("type_id"));
            } catch (NumberFormatException e) {
                type_id = 0;
            }
            commune_id = remoteMessage.getData().get("commune_id");

        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        // Joins type, commune and title with newlines. A missing field appears as the text null,
        // for example "null\nnull\ntitle" when only the title is sent.
        notificationBuilder.setContentText(type+"\n"+commune+"\n"+title);
        notificationBuilder.setSmallIcon(R.drawable.logo);
        notificationBuilder.setAutoCancel(true);

        // java.util.Objects exists from API 19, so a tap target is only set on those versions; on
        // older devices tapping the notification opens nothing. Objects.equals treats two nulls as
        // equal, so a message without commune_id matches a user with no stored commune.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {

            if(!Objects.equals(commune_id, MyPrefsManager.getUserCommune()))
            {
                Intent i = new Intent(FcmMessagingService.this, MainActivity.class);
                i.putExtra("changerCommune",1);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Each PendingIntent here uses request code 0 with FLAG_ONE_SHOT, so it can be
                // sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(FcmMessagingService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(pendingIntent);
            }
            else{
                // The refresh starts while the notification is being built, so the stored actions
                // are updated whether or not the user taps.
                if (type_id == 2) {
                    // intent triggered, you can add other intent for other actions
                    Intent i = new Intent(FcmMessagingService.this, ActionDeveloppements.class);
                    datas.actDevTask();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(FcmMessagingService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.setContentIntent(pendingIntent);

                }
                else if (type_id == 3) {
                    Intent i = new Intent(FcmMessagingService.this, Actualites.class);
                    datas.actuTask();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(FcmMessagingService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.setContentIntent(pendingIntent);

                }
                else if (type_id == 1){
                    Intent i = new Intent(FcmMessagingService.this, SessionCommunale.class);
                    datas.sessionTask();
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(FcmMessagingService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
                else if (type_id == 4){
                    // Type 4 opens AllSignalements without any refresh. Any other value, including
                    // the 0 from a missing or non-numeric type_id, leaves the notification with no
                    // tap target.
                    Intent i = new Intent(FcmMessagingService.this, AllSignalements.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(FcmMessagingService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
            }
        }
        // The notification id below is fixed at 0, so each new message replaces the previous
        // notification instead of adding another.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Sets an ID for the notification
        int mNotificationId = 0;
        // Builds the notification and issues it.
        notificationManager.notify(mNotificationId, notificationBuilder.build());

        // A null Ringtone, for example when no default sound is available, or a playback error is
        // caught here and only printed.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
