/*
 * Exercises LoginActivity as the launcher's entry point. It covers the checks made before any
 * request, what a successful sign-in hands to MonitorActivity and stores, how each server refusal
 * is reported, the shortcut taken when a session and a saved e-mail exist, and the password-reset
 * link. Results are read from toasts, the progress box, Firebase's current user and topics, and
 * the intents Robolectric records instead of starting them.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class LoginActivityTest extends PruebaApp
{
    @Test
    public void elLanzadorAbreElFormularioQueRevisaLosDatos()
    {
        assertEquals(LoginActivity.class.getName(), lanzador().getComponent().getClassName());

        LoginActivity login = login("", "");
        // The toast is read straight after the click with no looper run, so this check happens in
        // the click handler before any request.
        assertEquals(app.getString(R.string.error_firebase_correo), toast());

        // A five-character password is refused as weak. One idle is enough, and afterwards no user
        // is signed in and no activity has been started.
        login = login("juan@monitor.test", "12345");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_firebase_contra_debil), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, login.findViewById(R.id.cuadroProgresoLogin).getVisibility());
        assertNull(siguienteActividad());
    }

    @Test
    public void iniciarSesionAbreElMonitorConElPerfil()
    {
        LoginActivity login = login("centro@monitor.test", "centro123");
        // esperarActividad consumes the monitor's intent, and the profile travels as its
        // DatosPerfil parcelable extra.
        PerfilParcelable perfil = esperarActividad(MonitorActivity.class).getParcelableExtra("DatosPerfil");

        assertEquals("3", perfil.id);
        assertEquals("Sitio Centro", perfil.nombre + " " + perfil.apellido);
        assertEquals(UserType.CONCESIONARIO, perfil.userType);
        assertEquals("uid-sitio-centro", perfil.token);
        assertTrue(login.isFinishing());
        // The e-mail is stored in the PERFIL preferences under Correo, and
        // conSesionYCorreoGuardadoEntraSinFormulario relies on it to skip the form.
        assertEquals("centro@monitor.test", app.getSharedPreferences("PERFIL", Context.MODE_PRIVATE).getString("Correo", ""));
        // Signing in subscribes to a topic named after the profile id.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("3"));
    }

    @Test
    public void alVolverConLaDescargaCanceladaElFormularioQuedaLibre()
    {
        LoginActivity login = login("centro@monitor.test", "centro123");
        // Runs one main-looper task at a time, at most 50, until the progress label reads
        // espera_descargando, so the test leaves in the middle of the download. If the label never
        // appears, the visibility assertion is what fails.
        for(int i = 0; i < 50 && !app.getString(R.string.espera_descargando).equals(texto(login, R.id.textViewProgresoLogin)); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, login.findViewById(R.id.cuadroProgresoLogin).getVisibility());
        salirYVolver(login);
        assertEquals(View.GONE, login.findViewById(R.id.cuadroProgresoLogin).getVisibility());
        assertNull(siguienteActividad());
    }

    @Test
    public void unInicioFallidoMuestraSuCausaYSeQuedaEnElFormulario()
    {
        // Each call opens a new LoginActivity. A wrong password, an unknown user and a disabled
        // account must each give their own message.
        login("juan@monitor.test", "otra123");
        esperar(() -> app.getString(R.string.error_firebase_contra).equals(toast()));

        login("nadie@monitor.test", "nadie123");
        esperar(() -> app.getString(R.string.error_firebase_usuario_perdido).equals(toast()));

        LoginActivity login = login("baja@monitor.test", "baja123");
        esperar(() -> app.getString(R.string.error_firebase_usuario_invalido).equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(siguienteActividad());
    }

    @Test
    public void conSesionYCorreoGuardadoEntraSinFormulario()
    {
        login("maria@monitor.test", "maria123");
        // Consumes the first monitor intent, so the next esperarActividad sees only the one that
        // the reopened login starts.
        esperarActividad(MonitorActivity.class);

        LoginActivity otra = abrir(LoginActivity.class, lanzador());
        PerfilParcelable perfil = esperarActividad(MonitorActivity.class).getParcelableExtra("DatosPerfil");
        assertEquals("6", perfil.id);
        // The saved e-mail is put back into the form even though the form is skipped.
        assertEquals("maria@monitor.test", texto(otra, R.id.editTextCorreoLogin));
    }

    @Test
    public void restablecerLaContraseñaSoloConUnCorreoValido()
    {
        LoginActivity login = abrir(LoginActivity.class, lanzador());
        View olvide = login.findViewById(R.id.textViewOlvideContraLogin);
        TextView correo = login.findViewById(R.id.editTextCorreoLogin);

        olvide.performClick();
        assertEquals(app.getString(R.string.error_firebase_correo), toast());
        correo.setText("juan@monitor");
        // An address without a domain suffix is refused too, still without waiting for a server.
        olvide.performClick();
        assertEquals(app.getString(R.string.error_firebase_correo), toast());

        correo.setText("juan@monitor.test");
        olvide.performClick();
        esperar(() -> app.getString(R.string.mensaje_correo_envio_exito).equals(toast()));

        correo.setText("nadie@monitor.taxis");
        olvide.performClick();
        esperar(() -> app.getString(R.string.mensaje_correo_envio_error).equals(toast()));
    }
}
