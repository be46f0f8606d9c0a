package mx.com.melmenia.monitordetaxis;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Turns each incoming FCM message into a system notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static int idNotificacion = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Map<String, String> map = remoteMessage.getData();

        // A message with both a data map and a notification part produces two notifications.
        if(map.size() > 0)
            sendNotification(map.get("title"), map.get("message"));

        RemoteMessage.Notification mensaje = remoteMessage.getNotification();
        if(mensaje != null)
            sendNotification(mensaje.getTitle(), mensaje.getBody());
    }

    /**
     * The tap opens LoginActivity in a cleared task, which signs in again by itself if a session
     * exists.
     */
    private void sendNotification(String title, String text)
    {
        //Obtener el intent de la notificación
        Intent i = new Intent(this, LoginActivity.class).setAction(Intent.ACTION_MAIN);
        // CLEAR_TASK only works together with NEW_TASK and drops any screens already open in the
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //Obtener el pending intent de la notificación
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);

        //Obtener el sonido por Default de las notificaciones
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notificacion)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        //Solo si la aplicación está en primer plano se asigna el pending intent
        if(isForeground())
            builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each notification gets the next ID, so it is new instead of replacing the last one, even
        // when both parts of one message are posted in the same millisecond.
        notificationManager.notify(idNotificacion++, builder.build());
    }

    /**
     * True only when this app's main process, named after the package, is in the foreground.
     */
    private boolean isForeground()
    {
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        String packageName = context.getPackageName();

        // getRunningAppProcesses can return null, which would throw here.
        for(ActivityManager.RunningAppProcessInfo p : running)
        {
            if(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == p.importance)
                if(packageName.equals(p.processName))
                    return true;
        }
        return false;
    }
}
