/*
 * Delivers one Firebase messaging intent that carries both data extras and notification extras to
 * MyFirebaseMessagingService, then inspects what it posts. In the foreground, both parts become
 * notifications whose taps open LoginActivity. When the only reported process is at background
 * importance, the notifications carry no content intent.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class MyFirebaseMessagingServiceTest extends PruebaApp
{
    /** Delivers a message as the Messaging stand-in does, and returns the notifications posted. */
    private List<Notification> recibir()
    {
        Intent mensaje = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Taxi 101").putExtra("message", "Motor apagado")
                .putExtra("notification.title", "Aviso").putExtra("notification.body", "Servicio en mantenimiento");
        // Calling create and then startCommand with flags 0 and start id 1 hands the intent to the
        // service as the system would.
        Robolectric.buildService(MyFirebaseMessagingService.class, mensaje).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void unMensajeConDatosYNotificacionPublicaDosQueAbrenElLogin()
    {
        // Collected into a TreeSet so that the comparison ignores the order in which the
        // notifications were posted.
        TreeSet<String> vistos = new TreeSet<>();
        for(Notification aviso : recibir())
        {
            vistos.add(aviso.extras.getString(Notification.EXTRA_TITLE) + ": " + aviso.extras.getString(Notification.EXTRA_TEXT));
            // getSavedIntent reads the intent held by the PendingIntent without sending it.
            Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
            assertEquals(LoginActivity.class.getName(), abre.getComponent().getClassName());
        }
        assertEquals(new TreeSet<>(Arrays.asList("Aviso: Servicio en mantenimiento", "Taxi 101: Motor apagado")), vistos);
    }

    @Test
    public void enSegundoPlanLaNotificacionNoAbreNada()
    {
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        proceso.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // The ActivityManager now reports the app's process at background importance, and this is
        // what the service sees in this test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proceso));

        for(Notification aviso : recibir())
            assertNull(aviso.contentIntent);
    }
}
