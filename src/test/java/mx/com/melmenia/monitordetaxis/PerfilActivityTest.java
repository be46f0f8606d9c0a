/*
 * Exercises PerfilActivity opened from the monitor's action-bar icon: the user's e-mail and name,
 * the website link, the up arrow and signing out. Signing out is checked on both sides. The
 * profile screen must clear the topic, the saved preferences and the Firebase session and finish
 * with RESULT_OK. The monitor, given that result, must start LoginActivity and finish.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class PerfilActivityTest extends PruebaApp
{
    /**
     * Set by perfil and reused by cerrarSesion as the request intent passed to receiveResult, so
     * perfil must run first.
     */
    private Intent aPerfil;

    /** Taps the profile icon in the monitor's action bar and opens the screen it asks for. */
    private PerfilActivity perfil(MonitorActivity monitor)
    {
        monitor.getSupportActionBar().getCustomView().findViewById(R.id.imageViewIconActionBar).performClick();
        aPerfil = esperarActividad(PerfilActivity.class);
        return abrir(PerfilActivity.class, aPerfil);
    }

    @Test
    public void elPerfilMuestraAlUsuarioYAbreElSitioWeb()
    {
        PerfilActivity perfil = perfil(monitor("admin@monitor.test", "admin123"));
        assertEquals("admin@monitor.test", texto(perfil, R.id.textViewCorreoPerfil));
        assertEquals("Alicia Méndez Soto", texto(perfil, R.id.textViewNombrePerfil));

        perfil.findViewById(R.id.textViewMelmeNiaPerfil).performClick();
        Intent sitio = siguienteActividad();
        assertEquals(Intent.ACTION_VIEW, sitio.getAction());
        // Only the scheme is checked, not the address.
        assertTrue(sitio.getDataString().startsWith("http"));

        shadowOf(perfil).clickMenuItem(android.R.id.home);
        assertTrue(perfil.isFinishing());
    }

    @Test
    public void cerrarSesionVuelveAlLoginYElSiguienteUsuarioVeLoSuyo()
    {
        cerrarSesion(monitor("admin@monitor.test", "admin123"), "admin");

        MonitorActivity otro = monitor("centro@monitor.test", "centro123");
        // centro signs in on the same phone right after admin's sign-out and sees its own two
        // vehicles.
        assertEquals(ids("101", "102"), marcadores(otro));
        cerrarSesion(otro, "3");
    }

    private void cerrarSesion(MonitorActivity monitor, String tema)
    {
        // The topic is the profile's own: admin for one user and 3 for the other.
        assertTrue(FirebaseMessaging.getInstance().topics.contains(tema));
        PerfilActivity perfil = perfil(monitor);
        perfil.findViewById(R.id.textViewBotonSesionPerfil).performClick();

        assertFalse(FirebaseMessaging.getInstance().topics.contains(tema));
        assertTrue(app.getSharedPreferences("PERFIL", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(perfil.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perfil).getResultCode());

        // Hands the profile screen's result to the monitor as the system would when returning to
        // it.
        shadowOf(monitor).receiveResult(aPerfil, shadowOf(perfil).getResultCode(), shadowOf(perfil).getResultIntent());
        esperarActividad(LoginActivity.class);
        assertTrue(monitor.isFinishing());
    }
}
