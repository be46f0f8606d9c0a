/*
 * Exercises DetallesActivity, reached the way the monitor reaches it, and checks what the server's
 * data puts on screen for vehicles 101, 102 and 103. The engine button is checked closely: its
 * label and background colour for each vehicle state, the change after a tap once the server
 * answers, and the unchanged button with a hidden progress box when no answer comes. The call menu
 * and the up arrow are checked through the intents and the finishing state they leave.
 */
package mx.com.melmenia.monitordetaxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class DetallesActivityTest extends PruebaApp
{
    /** Opens the details of a vehicle as the monitor does: its marker, then its info window. */
    private DetallesActivity detalles(String id)
    {
        // Signs in as raiz, whose map holds 101, 102 and 103, so any of the three can be opened.
        MonitorActivity monitor = monitor("raiz@monitor.test", "raiz123");
        abrirVentana(monitor, id);
        monitor.findViewById(R.id.contenedorInfoWindow).performClick();
        // Robolectric only records the monitor's start request. abrir builds the activity from
        // that recorded intent so that its extras reach it.
        return abrir(DetallesActivity.class, esperarActividad(DetallesActivity.class));
    }

    private void assertBoton(DetallesActivity detalles, int texto, int color)
    {
        TextView boton = detalles.findViewById(R.id.textViewBotonEncendidoDetalles);
        assertEquals(app.getString(texto), boton.getText().toString());
        // The cast assumes the background is a plain ColorDrawable. Any other drawable fails with
        // ClassCastException rather than with an assertion message.
        assertEquals(ContextCompat.getColor(app, color), ((ColorDrawable) boton.getBackground()).getColor());
    }

    @Test
    public void losDetallesMuestranElTaxiYElBotonApagaYEnciendeElMotor()
    {
        DetallesActivity detalles = detalles("101");
        TextView titulo = detalles.getSupportActionBar().getCustomView().findViewById(R.id.textViewTittleActionBarDetalles);
        assertEquals("Vehículo 101", titulo.getText().toString());
        assertEquals("Juan Pérez López", texto(detalles, R.id.textViewNombreDetalles));
        assertEquals("Nissan Tsuru 2015", texto(detalles, R.id.textViewTipoDetalles));
        assertEquals("Placas: WXY-1234", texto(detalles, R.id.textViewPlacasDetalles));
        assertEquals("Seguro: Póliza 55012", texto(detalles, R.id.textViewSeguroDetalles));
        assertEquals("Concesionario: Sitio Centro", texto(detalles, R.id.textViewConcesionarioDetalles));
        // The time depends on the clock, so only its shape is checked: one or two hour digits, the
        // first padded with a space, as in ' 9:05' or '14:30'.
        assertTrue(texto(detalles, R.id.textViewHoraDetalles).matches("Actualización: [ \\d]\\d:\\d\\d"));
        assertEquals("Velocidad: 42 km/h", texto(detalles, R.id.textViewVelDetalles));
        assertBoton(detalles, R.string.apagar, R.color.colorFondoRojo);

        detalles.findViewById(R.id.textViewBotonEncendidoDetalles).performClick();
        // The label changes only after the server's answer arrives through the looper, so the test
        // waits instead of asserting at once.
        esperar(() -> texto(detalles, R.id.textViewBotonEncendidoDetalles).equals(app.getString(R.string.encender)));
        assertBoton(detalles, R.string.encender, R.color.colorFondoVerde);

        detalles.findViewById(R.id.textViewBotonEncendidoDetalles).performClick();
        esperar(() -> texto(detalles, R.id.textViewBotonEncendidoDetalles).equals(app.getString(R.string.apagar)));
    }

    @Test
    public void sinRespuestaDelServidorElBotonNoCambia()
    {
        DetallesActivity detalles = detalles("101");
        // The server is stopped after the details have loaded, so only the request that the tap
        // sends goes unanswered.
        servidor.detener();
        detalles.findViewById(R.id.textViewBotonEncendidoDetalles).performClick();
        esperar(() -> app.getString(R.string.error_firebase_internet).equals(toast()));
        assertBoton(detalles, R.string.apagar, R.color.colorFondoRojo);
        assertEquals(View.GONE, detalles.findViewById(R.id.cuadroProgresoDetalles).getVisibility());

        // Salir con el comando pendiente lo cancela: al volver, el botón responde de nuevo.
        detalles.findViewById(R.id.textViewBotonEncendidoDetalles).performClick();
        // The server is still down here, so the second tap's command is still pending when the
        // activity is left.
        salirYVolver(detalles);
        assertEquals(View.GONE, detalles.findViewById(R.id.cuadroProgresoDetalles).getVisibility());
    }

    @Test
    public void unTaxiApagadoOfreceEncenderYUnoDesactivadoNada()
    {
        assertBoton(detalles("102"), R.string.encender, R.color.colorFondoVerde);

        // Clears the session and saved e-mail left by the first sign-in before signing in again
        // within the same test.
        nuevoTelefono();
        DetallesActivity desactivado = detalles("103");
        assertBoton(desactivado, R.string.deshabilitado, R.color.colorPrimary);
        desactivado.findViewById(R.id.textViewBotonEncendidoDetalles).performClick();
        // Tapping a disabled vehicle's button shows no progress box, which matches a button that
        // offers no action.
        assertEquals(View.GONE, desactivado.findViewById(R.id.cuadroProgresoDetalles).getVisibility());
    }

    @Test
    public void elMenuLlamaAlTaxistaYLaFlechaCierra()
    {
        DetallesActivity detalles = detalles("102");
        shadowOf(detalles).clickMenuItem(R.id.app_bar_llamar);
        Intent llamada = siguienteActividad();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:6621000006", llamada.getDataString());

        shadowOf(detalles).clickMenuItem(android.R.id.home);
        assertTrue(detalles.isFinishing());
    }
}
