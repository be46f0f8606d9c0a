/*
 * Base for the activity tests: a ServidorTaxis runs for each test, activities built through abrir
 * are torn down afterwards, and nuevoTelefono wipes the Firebase session, saved preferences,
 * topics and static profile, which would otherwise carry over between tests. Asynchronous results
 * are awaited by esperar, which alternates advancing the paused main looper with real sleeps so
 * that network threads can post. The flow helpers chain together: login fills in and submits the
 * form, monitor waits for the intent it starts and then for markers, and the marker helpers read
 * the map fragment's child views by tag or by content description.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import servidor.ServidorTaxis;

/**
 * Runs each test against the stand-in server, through the activities as the app joins them, and
 * resets what a test leaves in the app's static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only activities built through abrir are listed here, so only they are destroyed in limpiar
     * and found by salirYVolver.
     */
    private final List<ActivityController<?>> abiertas = new ArrayList<>();
    /**
     * Reassigned whenever iniciarServidor runs again inside a test, so limpiar stops the latest
     * server.
     */
    ServidorTaxis servidor;

    @Before
    public void iniciarServidor() throws Exception
    {
        servidor = ServidorTaxis.iniciar(app.getString(R.string.url_servidor));
    }

    @After
    public void limpiar()
    {
        for(ActivityController<?> actividad : abiertas)
            actividad.pause().stop().destroy();
        servidor.detener();
        nuevoTelefono();
    }

    /** Leaves no session, saved e-mail, topic or profile behind, as on a phone never used. */
    void nuevoTelefono()
    {
        FirebaseAuth.getInstance().signOut();
        app.getSharedPreferences("PERFIL", Context.MODE_PRIVATE).edit().clear().apply();
        FirebaseMessaging.getInstance().topics.clear();
        PerfilParcelable.setPerfilParcelable(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T abrir(Class<T> clase, Intent intent)
    {
        ActivityController<T> actividad = Robolectric.buildActivity(clase, intent).setup();
        abiertas.add(actividad);
        return actividad.get();
    }

    /** Leaves the screen, as the home button does, and comes back to it. */
    void salirYVolver(Activity actividad)
    {
        for(ActivityController<?> abierta : abiertas)
            if(abierta.get() == actividad)
                abierta.pause().stop().restart().resume();
        // Idles after returning so that work posted while resuming runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with Volley's answers, until the condition holds. */
    static void esperar(BooleanSupplier condicion)
    {
        // Runs up to 200 rounds of 10 ms of looper time plus 20 ms of real sleep, which is about 2
        // s on the looper clock and at least 4 s of wall time before failing. The condition is
        // tested after each idle, so even a condition that already holds costs one round.
        for(int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if(condicion.getAsBoolean())
                return;
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        fail("La condición no se cumplió a tiempo");
    }

    Intent siguienteActividad()
    {
        // Robolectric keeps started intents in a queue and this call removes the next one, so each
        // intent is returned only once.
        return shadowOf(app).getNextStartedActivity();
    }

    Intent esperarActividad(Class<? extends Activity> clase)
    {
        final Intent[] intent = new Intent[1];
        esperar(() -> {
            Intent siguiente = siguienteActividad();
            // Intents for other classes are removed and dropped while waiting. The array keeps a
            // match once it is found, because later polls return null.
            if(siguiente != null && siguiente.getComponent() != null && siguiente.getComponent().getClassName().equals(clase.getName()))
                intent[0] = siguiente;
            return intent[0] != null;
        });
        return intent[0];
    }

    String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    static String texto(Activity actividad, int id)
    {
        // Fails with NullPointerException if the id is absent and with ClassCastException if the
        // view is not a TextView.
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** The intent the launcher starts the app with. */
    Intent lanzador()
    {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    LoginActivity login(String correo, String contra)
    {
        LoginActivity login = abrir(LoginActivity.class, lanzador());
        ((TextView) login.findViewById(R.id.editTextCorreoLogin)).setText(correo);
        ((TextView) login.findViewById(R.id.editTextContraLogin)).setText(contra);
        login.findViewById(R.id.textViewBotonLogin).performClick();
        return login;
    }

    /** Signs in through the login form and opens the monitor it starts, with its markers loaded. */
    MonitorActivity monitor(String correo, String contra)
    {
        login(correo, contra);
        // The monitor is built from the intent that login started, so it gets the profile extra.
        MonitorActivity monitor = abrir(MonitorActivity.class, esperarActividad(MonitorActivity.class));
        // Requires at least one marker, so a user with no vehicles would fail here once esperar
        // runs out of rounds.
        esperar(() -> !marcadores(monitor).isEmpty());
        return monitor;
    }

    static ViewGroup mapa(MonitorActivity monitor)
    {
        return (ViewGroup) monitor.getSupportFragmentManager().findFragmentById(R.id.mapMonitor).getView();
    }

    /** The vehicle ids of the markers the map shows. */
    static TreeSet<String> marcadores(MonitorActivity monitor)
    {
        TreeSet<String> ids = new TreeSet<>();
        ViewGroup mapa = mapa(monitor);
        for(int i = 0; i < mapa.getChildCount(); i++)
            if(mapa.getChildAt(i).getTag() instanceof Marker)
                ids.add(((Marker) mapa.getChildAt(i).getTag()).getTitle());
        return ids;
    }

    /** Taps a vehicle's marker and waits for its info window to show the fetched data. */
    static void abrirVentana(MonitorActivity monitor, String id)
    {
        // The info window fills in only after its data is fetched, so the wait is for non-empty
        // plates text.
        marcador(monitor, id).performClick();
        esperar(() -> monitor.findViewById(R.id.textViewPlacasInfoWindow) != null
                && texto(monitor, R.id.textViewPlacasInfoWindow).length() > 0);
    }

    static TreeSet<String> ids(String... ids)
    {
        return new TreeSet<>(Arrays.asList(ids));
    }

    static View marcador(MonitorActivity monitor, String id)
    {
        ArrayList<View> vistas = new ArrayList<>();
        // Content descriptions are matched as case-insensitive substrings, so an id like 10 would
        // match 101, 102 and 103, and the first match found is used.
        mapa(monitor).findViewsWithText(vistas, id, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(id, vistas.isEmpty() ? null : vistas.get(0));
        return vistas.get(0);
    }
}
