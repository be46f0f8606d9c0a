/*
 * Exercises MonitorActivity after signing in through the form, and reads the map through the map
 * fragment's child views whose tags are Marker objects. Tests empty those children with
 * removeAllViews and then wait for three again, so a count of three can only come from a fresh
 * load by the timer, the refresh menu or a resumed update. The tests cover which vehicles each
 * user sees, recovery after failed loads, requests cancelled by leaving and returning, pausing
 * while an info window is open, the GPS button, the search dialog, the info window and its extras,
 * and sessions without a profile or with a renewed token.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MonitorActivityTest extends PruebaApp
{
    @Test
    public void elMapaMuestraLosTaxisDeCadaUsuario()
    {
        // raiz sees every vehicle, norte sees only 103, and the driver juan sees only his own 101
        // and has no search button.
        assertEquals(ids("101", "102", "103"), marcadores(monitor("raiz@monitor.test", "raiz123")));
        // Cada usuario en su propio teléfono.
        nuevoTelefono();
        assertEquals(ids("103"), marcadores(monitor("norte@monitor.test", "norte123")));

        nuevoTelefono();
        MonitorActivity taxista = monitor("juan@monitor.test", "juan123");
        assertEquals(ids("101"), marcadores(taxista));
        assertEquals(View.GONE, taxista.findViewById(R.id.fab_busqueda).getVisibility());
    }

    private void pasarPeriodoDelTemporizador()
    {
        // Moves the main looper's clock forward by one timer period, read from DURACION_TIMER, so
        // that one scheduled update runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.DURACION_TIMER)));
    }

    @Test
    public void elTemporizadorYElMenuActualizanLosMarcadores() throws Exception
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        mapa(monitor).removeAllViews();
        pasarPeriodoDelTemporizador();
        esperar(() -> marcadores(monitor).size() == 3);

        mapa(monitor).removeAllViews();
        shadowOf(monitor).clickMenuItem(R.id.app_bar_refresh);
        esperar(() -> marcadores(monitor).size() == 3);

        // Una actualización fallida no detiene las siguientes.
        servidor.detener();
        pasarPeriodoDelTemporizador();
        esperar(() -> app.getString(R.string.error_firebase_internet).equals(toast()));
        // Reassigns the servidor field, so limpiar stops this new server at the end.
        iniciarServidor();
        mapa(monitor).removeAllViews();
        pasarPeriodoDelTemporizador();
        esperar(() -> marcadores(monitor).size() == 3);
    }

    private void tocarElMapa(MonitorActivity monitor)
    {
        long ahora = SystemClock.uptimeMillis();
        // A down and an up at the same point and the same time reach the map view as a tap.
        mapa(monitor).dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mapa(monitor).dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void alVolverConUnaPeticionCanceladaTocarElMapaReanudaLaActualizacion()
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        View espera = monitor.findViewById(R.id.cuadroProgresoMonitor);
        shadowOf(monitor).clickMenuItem(R.id.app_bar_refresh);
        // Leaves before the refresh is answered, and on return the progress box must be hidden
        // again.
        salirYVolver(monitor);
        assertEquals(View.GONE, espera.getVisibility());

        buscar(monitor, "102");
        salirYVolver(monitor);
        assertEquals(View.GONE, espera.getVisibility());
        // After the cancelled search, the tap is what restarts the timer's reloads. This is
        // checked by clearing the markers and waiting for three.
        tocarElMapa(monitor);
        mapa(monitor).removeAllViews();
        pasarPeriodoDelTemporizador();
        esperar(() -> marcadores(monitor).size() == 3);
    }

    @Test
    public void tocarUnMarcadorPausaLaActualizacionYTocarElMapaLaReanuda()
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        abrirVentana(monitor, "101");
        // With an info window open, a timer period passes without showing the progress box, which
        // means no update started.
        pasarPeriodoDelTemporizador();
        assertEquals(View.GONE, monitor.findViewById(R.id.cuadroProgresoMonitor).getVisibility());

        tocarElMapa(monitor);
        // Tapping the map also closes the info window, and its container leaves the view tree.
        assertNull(monitor.findViewById(R.id.contenedorInfoWindow));
        mapa(monitor).removeAllViews();
        pasarPeriodoDelTemporizador();
        esperar(() -> marcadores(monitor).size() == 3);
    }

    @Test
    public void elBotonGpsCentraElMapaEnHermosillo()
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        // The one-element array lets the callback store the map from inside the lambda, and the
        // idle below runs that callback.
        GoogleMap[] mapas = new GoogleMap[1];
        ((SupportMapFragment) monitor.getSupportFragmentManager().findFragmentById(R.id.mapMonitor)).getMapAsync(m -> mapas[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap mapa = mapas[0];
        // The camera is moved far away first, so the asserted position can only come from the GPS
        // button.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(19.4, -99.1), 5));

        monitor.findViewById(R.id.fab_gps).performClick();
        assertEquals(29.082139, mapa.cameraTarget.latitude, 1e-9);
        assertEquals(-110.988806, mapa.cameraTarget.longitude, 1e-9);
        // The zoom must equal the ZOOM dimension exactly, while the coordinates allow only 1e-9
        // degrees of error.
        assertEquals(app.getResources().getDimension(R.dimen.ZOOM), mapa.cameraZoom, 0);
    }

    @Test
    public void buscarUnVehiculoDejaSoloEseEnElMapa() throws Exception
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        buscar(monitor, "");
        esperar(() -> app.getString(R.string.error_taxi_invalido).equals(toast()));
        // An empty query is refused before anything changes, so all three markers remain.
        assertEquals(ids("101", "102", "103"), marcadores(monitor));

        buscar(monitor, "102");
        esperar(() -> marcadores(monitor).equals(ids("102")));

        buscar(monitor, "999");
        esperar(() -> app.getString(R.string.error_taxi_invalido).equals(toast()));
        // An unknown id leaves the previous result on the map instead of clearing it.
        assertEquals(ids("102"), marcadores(monitor));

        // Una búsqueda sin respuesta, como una sin resultado, reanuda la actualización.
        servidor.detener();
        buscar(monitor, "101");
        esperar(() -> app.getString(R.string.error_firebase_internet).equals(toast()));
        iniciarServidor();
        pasarPeriodoDelTemporizador();
        // Reaching three markers again shows that the failed search resumed the timer without a
        // tap on the map.
        esperar(() -> marcadores(monitor).size() == 3);
    }

    /**
     * Does not wait for the answer, so callers wait on a toast or on the markers.
     */
    private void buscar(MonitorActivity monitor, String texto)
    {
        monitor.findViewById(R.id.fab_busqueda).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        ((TextView) dialogo.findViewById(R.id.editTextEntradaDialogoBusqueda)).setText(texto);
        dialogo.findViewById(R.id.textViewBuscarDialogoBusqueda).performClick();
    }

    @Test
    public void laVentanaDeUnMarcadorMuestraElTaxiYAbreSusDetalles()
    {
        // Hermosillo está siete horas detrás de UTC, la zona de la hora del servidor.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Hermosillo"));
        // H:mm gives the hour unpadded, and the displayed text is trimmed to match. Formatting the
        // time both before and after opening the window accepts a minute boundary crossed in
        // between.
        SimpleDateFormat hora = new SimpleDateFormat("H:mm", Locale.ENGLISH);
        String antes = hora.format(new Date());
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        abrirVentana(monitor, "101");

        assertEquals("Vehículo 101", texto(monitor, R.id.textViewIDInfoWindow));
        assertEquals("Juan Pérez López", texto(monitor, R.id.textViewNombreInfoWindow));
        assertEquals("Nissan Tsuru 2015", texto(monitor, R.id.textViewTipoInfoWindow));
        assertEquals("WXY-1234", texto(monitor, R.id.textViewPlacasInfoWindow));
        assertEquals("42 km/h", texto(monitor, R.id.textViewVelInfoWindow));
        String mostrada = texto(monitor, R.id.textViewHoraInfoWindow).trim();
        assertTrue(mostrada, mostrada.equals(antes) || mostrada.equals(hora.format(new Date())));
        // Passing null restores the JVM's starting default zone for the tests that follow.
        TimeZone.setDefault(null);

        monitor.findViewById(R.id.contenedorInfoWindow).performClick();
        Intent detalles = esperarActividad(DetallesActivity.class);
        assertEquals("101", ((TaxiParcelable) detalles.getParcelableExtra("DatosTaxi")).id);
        assertEquals(TaxiState.ACTIVADO, ((TaxiParcelable) detalles.getParcelableExtra("DatosTaxi")).taxiState);
        // The details receive the vehicle as DatosTaxi and the signed-in user's profile as
        // DatosPerfil.
        assertEquals("1", ((PerfilParcelable) detalles.getParcelableExtra("DatosPerfil")).id);
    }

    @Test
    public void sinPerfilElMonitorAbreVacioConLaSesionActiva()
    {
        // Signs in without the form, so the monitor's intent carries no DatosPerfil extra. The
        // test expects an empty map rather than a crash.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("raiz@monitor.test", "raiz123");
        MonitorActivity monitor = abrir(MonitorActivity.class, new Intent(app, MonitorActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marcadores(monitor).isEmpty());
    }

    @Test
    public void laSesionRenovadaDaSuTokenALasPeticionesSiguientes()
    {
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        // Replaces the stored profile's token and then signs in again. The refresh that follows
        // must still load three markers, so it uses the token from the renewed session.
        PerfilParcelable.getPerfilParcelable().token = "caducado";
        FirebaseAuth.getInstance().signInWithEmailAndPassword("raiz@monitor.test", "raiz123");
        shadowOf(Looper.getMainLooper()).idle();

        mapa(monitor).removeAllViews();
        shadowOf(monitor).clickMenuItem(R.id.app_bar_refresh);
        esperar(() -> marcadores(monitor).size() == 3);
    }
}
