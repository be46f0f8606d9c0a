/*
 * Shows the details of one taxi passed in by intent and lets the user switch it on or off by
 * sending a command to the server. onCreate reads the profile and taxi parcelables, fills the
 * title and labels, and wires one state button whose current text decides which command it sends.
 * encender and apagar show a blocking progress panel and call enviarComando, whose Volley
 * callbacks hide the panel and then either relabel the button through setTextoEstado or show a
 * toast. The request queue created in onCreate is shared by all commands; onStop cancels its
 * tagged requests and onDestroy stops it. The action bar offers a way back and a way to open the
 * dialer with the taxi's phone number.
 */
package mx.com.melmenia.monitordetaxis;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class DetallesActivity extends AppCompatActivity {

    // Para el Log
    private final String TAG = "DetallesLog";

    // Para las peticiones de internet
    private RequestQueue mRequestQueue;

    // Datos de la activity
    private PerfilParcelable perfilParcelable;
    /**
     * Both parcelables are read from the intent in onCreate and their fields are used with no null
     * check, so the launching activity has to supply both the "DatosPerfil" and "DatosTaxi"
     * extras.
     */
    private TaxiParcelable taxiParcelable;

    // Referencias a los recursos
    private Resources resources;

    // Referencias
    private TextView tvBotonEstado;

    // Progreso
    private View progresoView;
    /**
     * The panel and its message are shown by mostrarEspera and hidden by ocultarEspera.
     */
    private TextView tvProgreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Internet
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // Recursos
        resources = getResources();

        // Recibo los datos
        Intent intent = getIntent();
        perfilParcelable = intent.getParcelableExtra("DatosPerfil");
        taxiParcelable = intent.getParcelableExtra("DatosTaxi");

        // Configuro la Action Bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; in that case the
        // custom title is skipped.
        if (actionBar != null){
            actionBar.setCustomView(R.layout.action_bar_detalles);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            TextView textViewTittleActionBar = actionBar.getCustomView().findViewById(R.id.textViewTittleActionBarDetalles);
            // The vehiculo text is followed directly by the taxi id, so a taxi with id 7 gets that
            // text with 7 appended.
            textViewTittleActionBar.setText(String.format(resources.getString(R.string.vehiculo) + "%s", taxiParcelable.id));
        }

        TextView textView;

        // Nombre
        textView = findViewById(R.id.textViewNombreDetalles);
        textView.setText(taxiParcelable.nombre);

        // Tipo
        textView = findViewById(R.id.textViewTipoDetalles);
        textView.setText(taxiParcelable.tipo);

        // Placas
        String placas = resources.getString(R.string.placas);
        textView = findViewById(R.id.textViewPlacasDetalles);
        // Each labelled row joins label and value and bolds only the first placas.length()
        // characters; a label of 8 characters bolds the span from 0 to 8 and leaves the value
        // plain. The rows below repeat this pattern.
        SpannableString spannableString = new SpannableString(placas + taxiParcelable.placas);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, placas.length(), 0);
        textView.setText(spannableString);

        // Seguro
        String seguro = resources.getString(R.string.seguro);
        textView = findViewById(R.id.textViewSeguroDetalles);
        spannableString = new SpannableString(seguro + taxiParcelable.seguro);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, seguro.length(), 0);
        textView.setText(spannableString);

        // Concecionario
        String concesionario = resources.getString(R.string.concesionario);
        textView = findViewById(R.id.textViewConcesionarioDetalles);
        spannableString = new SpannableString(concesionario + taxiParcelable.concesionario);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, concesionario.length(), 0);
        textView.setText(spannableString);

        // Hora
        String hora = resources.getString(R.string.actualizacion);
        textView = findViewById(R.id.textViewHoraDetalles);
        spannableString = new SpannableString(hora + taxiParcelable.hora);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, hora.length(), 0);
        textView.setText(spannableString);

        // Velocidad
        String velocidad = resources.getString(R.string.velocidad);
        textView = findViewById(R.id.textViewVelDetalles);
        spannableString = new SpannableString(velocidad + taxiParcelable.vel);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, velocidad.length(), 0);
        textView.setText(spannableString);

        // Boton Estado
        tvBotonEstado = findViewById(R.id.textViewBotonEncendidoDetalles);
        tvBotonEstado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label doubles as its state. The encender text sends the on command
                // and the apagar text sends the off command. Any other text, such as the
                // deshabilitado label, does nothing.
                String texto = tvBotonEstado.getText().toString();
                if(texto.equals(resources.getString(R.string.encender))) {
                    encender();
                }
                else if(texto.equals(resources.getString(R.string.apagar))) {
                    apagar();
                }
            }
        });
        // The initial label and color come from the state carried in the taxi data.
        setTextoEstado(taxiParcelable.taxiState);

        // Progreso
        progresoView = findViewById(R.id.cuadroProgresoDetalles);
        // Returning true swallows every touch while the progress panel is visible, blocking a
        // second command until a response, an error or onStop hides it.
        progresoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        tvProgreso = findViewById(R.id.textViewProgresoDetalles);
    }

    private void encender(){
        mostrarEspera(R.string.espera_encendiendo);
        // 110 is the on command, and onResponse checks this same value to mark the taxi ACTIVADO.
        enviarComando(110);
    }

    private void apagar(){
        mostrarEspera(R.string.espera_apagando);
        // 109 is the off command, and onResponse checks this same value to mark the taxi APAGADO.
        enviarComando(109);
    }

    /**
     * The command code is appended to the path after the taxi id; with id 7 and command 110 the
     * request path ends in comando/7/110.
     */
    private void enviarComando(final int comando){
        Log.i(TAG, "Comando enviado a las " + System.currentTimeMillis());
        // Declaro el objeto para realizar la peticion
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                getString(R.string.url_servidor) + "comando/" + taxiParcelable.id + "/" + comando,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ocultarEspera();
                        Log.i(TAG, "Respuesta recibida a las " + System.currentTimeMillis());
                        // Success is judged by a plain substring test for "status":1 in the raw
                        // body, with no JSON parsing. Any other body hides the panel and shows the
                        // default error toast, and the button keeps its label.
                        if (response.contains("\"status\":1")) {
                            // The button changes only after the server confirms, and comando is
                            // final so this anonymous listener can read it.
                            if (comando == 110) {
                                setTextoEstado(TaxiState.ACTIVADO);
                            }else if(comando == 109){
                                setTextoEstado(TaxiState.APAGADO);
                            }
                        } else {
                            showToast(R.string.error_default);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, including a timeout once the retries run out, ends
                        // here: the panel is hidden and the connection error toast is shown.
                        Log.e(TAG, "Error = " + error.getMessage());
                        Log.i(TAG, "Error recibido a las " + System.currentTimeMillis());
                        ocultarEspera();
                        showToast(R.string.error_firebase_internet);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the profile token goes out
                // in the idtoken header of every attempt.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("idtoken", perfilParcelable.token);
                return headers;
            }
        };

        // Se suman las peticiones segun el TAG
        mRequestQueue.add(stringRequest).setRetryPolicy(
                new DefaultRetryPolicy(resources.getInteger(R.integer.TIMEOUT),
                        resources.getInteger(R.integer.RETRYS),
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).setTag(TAG);
    }

    /**
     * ACTIVADO shows the apagar label on red and APAGADO shows encender on green. Any other value,
     * null included, shows deshabilitado on the primary color, and the click handler ignores that
     * label.
     */
    private void setTextoEstado(TaxiState estado) {
        String texto = resources.getString(R.string.deshabilitado);
        int id = R.color.colorPrimary;
        if (estado == TaxiState.ACTIVADO){
            texto = resources.getString(R.string.apagar);
            id = R.color.colorFondoRojo;
        }
        else if (estado == TaxiState.APAGADO){
            texto = resources.getString(R.string.encender);
            id = R.color.colorFondoVerde;
        }
        int color;
        // From API 23 the context's getColor is used; older versions fall back to
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            color = getColor(id);
            tvBotonEstado.setBackgroundColor(getColor(R.color.colorFondoRojo));
        }
        else {
            color = resources.getColor(id);
        }
        tvBotonEstado.setText(texto);
        tvBotonEstado.setBackgroundColor(color);
    }

    /**
     * id is a string resource naming the action in progress, such as espera_encendiendo.
     */
    private void mostrarEspera(int id){
        tvProgreso.setText(resources.getString(id));
        progresoView.setVisibility(View.VISIBLE);
    }

    /**
     * Called from both callbacks and from onStop, which is harmless when the panel is already
     * gone.
     */
    private void ocultarEspera(){
        progresoView.setVisibility(View.GONE);
    }

    private void showToast(int id){
        Toast.makeText(this, resources.getString(id), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detalles, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home){
            // The up arrow closes this activity and returns to the one that started it.
            finish();
        }
        else if (id == R.id.app_bar_llamar){
            // ACTION_DIAL only opens the dialer with the number filled in. It needs no call
            // permission, and the user still places the call.
            startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + taxiParcelable.telefono)));
        }

        // super still runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Cancelling pending requests on stop keeps their callbacks from touching views after the
        // activity is no longer visible. A cancelled command never answers, so its progress panel
        // is hidden here, and the label keeps its previous value.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(TAG);
        ocultarEspera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads that Volley.newRequestQueue started for this activity's
        // queue.
        mRequestQueue.stop();
        super.onDestroy();
    }
}
