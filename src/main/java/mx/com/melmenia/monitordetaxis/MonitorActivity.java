/*
 * Shows taxi positions on a map, refreshes them by polling a server, and lets the user search for
 * one vehicle or open the details of a tapped marker. Once the map and the layout are ready,
 * onViewsReady wires up the views and calls getMarcadores. Every answer to that request restarts a
 * CountDownTimer, and the timer's onFinish calls getMarcadores again, so refreshes repeat for as
 * long as the flags actualizar and busquedaPersonal allow. Tapping a marker makes getInfoWindow
 * fetch the details into taxiParcelable through getTaxiInfo and then reopen the window to draw
 * them. Every request sends the Firebase ID token held in perfilParcelable and goes through one
 * Volley queue under the tag TAG.
 */
package mx.com.melmenia.monitordetaxis;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the map's ready callback, as its info window adapter and as the listener for Firebase
 * ID token changes, so all three callbacks share this activity's state.
 */
public class MonitorActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter, FirebaseAuth.IdTokenListener{
    /**
     * Set in onMapReady, before onViewsReady runs and before any marker or camera call is made.
     */
    private GoogleMap mMap;
    private final String TAG = "MonitorLog";
    private FirebaseAuth firebaseAuth;
    private RequestQueue mRequestQueue;
    /**
     * Request codes that tell apart the returns in onActivityResult; only REQUEST_CODE_PERFIL gets
     * special handling there.
     */
    private final int REQUEST_CODE_PERFIL = 24, REQUEST_CODE_DETALLES = 25;
    /**
     * The signed-in profile, shared through the static holder in PerfilParcelable. Its token goes
     * into every request header, and while it is null getMarcadores does nothing.
     */
    private PerfilParcelable perfilParcelable;
    /**
     * Details of the marker loaded most recently. Its id equals a marker's title only after
     * getTaxiInfo has parsed that marker's details. It is replaced by an empty instance after a
     * search result and whenever another activity returns, which forces the next info window to
     * fetch again.
     */
    private TaxiParcelable taxiParcelable;
    /**
     * Paces the polling: each finished request starts it, and onFinish asks for the next refresh.
     */
    private CountDownTimer timer;
    private View contenedor, progresoView;
    private TextView tvProgreso;
    private Resources resources;
    /**
     * Fixed camera target used at start-up and by the GPS button.
     */
    private final LatLng hermosilloLatLng = new LatLng(29.082139, -110.988806);
    private AlertDialog dialogoBusqueda;
    private EditText etBusqueda;
    /**
     * actualizar is false while an info window is open and after a search or onStop;
     * busquedaPersonal is true while the map shows only a searched vehicle. The timer refreshes
     * only when actualizar is true and busquedaPersonal is false.
     */
    private Boolean actualizar = true, busquedaPersonal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        firebaseAuth = FirebaseAuth.getInstance();
        resources = getResources();
        taxiParcelable = new TaxiParcelable();
        // A profile already kept in the static holder takes precedence over the intent extra.
        // Otherwise the extra is used and also stored in the holder.
        if (PerfilParcelable.getPerfilParcelable() == null) {
            perfilParcelable = getIntent().getParcelableExtra("DatosPerfil");
            if (perfilParcelable != null) PerfilParcelable.setPerfilParcelable(perfilParcelable);
        } else perfilParcelable = PerfilParcelable.getPerfilParcelable();
        // Runs for DURACION_TIMER milliseconds and ticks every INTERVALO_TIEMPO milliseconds. The
        // ticks only log; only onFinish acts.
        timer = new CountDownTimer(resources.getInteger(R.integer.DURACION_TIMER),
                resources.getInteger(R.integer.INTERVALO_TIEMPO)) {
            @Override
            public void onTick(long l) {
                Log.d(TAG, "ticking");
            }

            @Override
            public void onFinish() {
                // Skips the refresh while a search result is shown or an info window has paused
                // updates. The timer is then not restarted, so polling stays stopped until a map
                // click or the refresh menu resumes it.
                if (!busquedaPersonal && actualizar) getMarcadores();
            }
        };
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapMonitor);
        // onMapReady is called back later, once the map can be used.
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        contenedor = findViewById(R.id.content_monitor);
        // Waits for the next layout pass before setting up the views. The listener removes itself
        // on its first call, so onViewsReady runs only once.
        try {
            contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //Al finalizar el layout...
                    contenedor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onViewsReady();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If content_monitor is not found, the observer call throws on null, the error is
            // caught, and the activity closes.
            finish();
        }
    }

    /**
     * The views are initialised first so that progresoView and tvProgreso exist before
     * getMarcadores calls mostrarEspera. The camera, the info window adapter and the listeners
     * follow, and the first fetch comes last.
     */
    private void onViewsReady() {
        iniciarVistas();
        centrarHermosillo();
        setUpClusterer();
        mMap.setInfoWindowAdapter(this);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A click on the map resumes polling after an info window paused it. The timer is
                // restarted only when updates were paused, and a search result stays on screen
                // untouched.
                if (!busquedaPersonal) {
                    if (!actualizar) timer.start();
                    actualizar = true;
                }
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the details only once the window shows loaded data, that is, when
                // taxiParcelable.id matches this marker's title. The timer is cancelled so that no
                // refresh clears the map while the details screen is open.
                if (marker != null && taxiParcelable.id.equals(marker.getTitle())) {
                    marker.hideInfoWindow();
                    timer.cancel();
                    startActivityForResult(new Intent(getApplicationContext(), DetallesActivity.class)
                            .putExtra("DatosTaxi", taxiParcelable)
                            .putExtra("DatosPerfil", perfilParcelable), REQUEST_CODE_DETALLES);
                }
            }
        });
        getMarcadores();
    }
    private void iniciarVistas(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setCustomView(R.layout.action_bar);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.getCustomView().findViewById(R.id.imageViewIconActionBar)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the profile screen. A RESULT_OK from it sends the user to
                            // LoginActivity through onActivityResult.
                            startActivityForResult(new Intent(getApplicationContext(), PerfilActivity.class)
                                    .putExtra("DatosPerfil", perfilParcelable),
                                    REQUEST_CODE_PERFIL);
                        }
                    });
        }
        findViewById(R.id.fab_gps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centrarHermosillo();
            }
        });
        // TAXISTA users get no search button. Its click listener below is still attached, though
        // it cannot be reached.
        if (perfilParcelable != null && perfilParcelable.userType == UserType.TAXISTA)
            findViewById(R.id.fab_busqueda).setVisibility(View.GONE);
        progresoView = findViewById(R.id.cuadroProgresoMonitor);
        progresoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Turns each touch on the progress box into a click and returns whether that click
                // was handled, which decides if the touch is consumed.
                return v.performClick();
            }
        });
        tvProgreso = findViewById(R.id.textViewProgresoMonitor);
        findViewById(R.id.fab_busqueda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before its width is set, and the size is applied again each
                // time it opens.
                dialogoBusqueda.show();
                Window window = dialogoBusqueda.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // densityDpi / DENSITY_DEFAULT (160) is integer division, so the width steps
                    // by whole multiples of 240 px. For example, 480 dpi gives 3 * 240 = 720 px,
                    // and 240 dpi gives 1 * 240 = 240 px.
                    layoutParams.width = (getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 240;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(layoutParams);
                }
            }
        });
        // Builds the search dialog here, so dialogoBusqueda exists before the search button can be
        // pressed.
        iniciarDialogoBusqueda();
    }
    private void setUpClusterer() {
    }

    private void centrarHermosillo(){
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hermosilloLatLng, resources.getDimension(R.dimen.ZOOM)));
    }
    private void iniciarDialogoBusqueda() {
        View view = getLayoutInflater().inflate(R.layout.dialogo_busqueda,
                findViewById(R.id.contenedor_dialogo_busqueda));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        dialogoBusqueda = builder.create();
        Window window = dialogoBusqueda.getWindow();
        if (window != null){
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Centers the dialog, gives it the MyDialogAnimation transitions and a rounded white
            // background drawable.
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.windowAnimations = R.style.MyDialogAnimation;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(R.drawable.cuadro_redondeado_blanco);
        }
        // Kept as a field so that buscar can read the typed text.
        etBusqueda = view.findViewById(R.id.editTextEntradaDialogoBusqueda);
        view.findViewById(R.id.textViewBuscarDialogoBusqueda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscar();
            }
        });
        view.findViewById(R.id.textViewCancelarDialogoBusqueda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoBusqueda.dismiss();
            }
        });
    }
    /**
     * Stops periodic refresh, enters search mode and asks the server for a single vehicle at
     * taxi/<text>. Uri.encode escapes the typed text, so "A 12" is sent as "A%2012".
     */
    private void buscar(){
        dialogoBusqueda.dismiss();
        timer.cancel();
        actualizar = false;
        busquedaPersonal = true;
        mostrarEspera(R.string.espera_buscando_vehiculo);
        StringRequest request = new StringRequest(Request.Method.GET,
                getString(R.string.url_servidor) + "taxi/" + Uri.encode(etBusqueda.getText().toString()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Respuesta = " + response);
                        ocultarEspera();
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            json = null;
                        }
                        if (json != null) {
                            // Any JSON object with an "error" key counts as not found. Otherwise
                            // the map is cleared and only the found vehicle is drawn. The timer
                            // restarts either way, but after a success onFinish does nothing while
                            // busquedaPersonal stays true, so the single marker remains until the
                            // refresh menu item is used.
                            if (!json.has("error")) {
                                mMap.clear();
                                taxiParcelable = new TaxiParcelable();
                                addMarcador(json);
                            } else {
                                busquedaPersonal = false;
                                actualizar = true;
                                showToast(R.string.error_taxi_invalido);
                            }
                            timer.start();
                        } else {
                            // A reply that is not JSON is a failed search too.
                            busquedaPersonal = false;
                            actualizar = true;
                            timer.start();
                            showToast(R.string.error_default);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, normal polling resumes, just as it does for a
                // failed search.
                Log.e(TAG, "Error = " + error.getMessage());
                ocultarEspera();
                showToast(R.string.error_firebase_internet);
                busquedaPersonal = false;
                actualizar = true;
                timer.start();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("idtoken", perfilParcelable.token);
                return params;
            }
        };
        // The last argument is the backoff multiplier. The default of 1 keeps the same timeout for
        // each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                resources.getInteger(R.integer.TIMEOUT), resources.getInteger(R.integer.RETRYS), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onStop drop this request with cancelAll(TAG).
        request.setTag(TAG);
        mRequestQueue.add(request);
    }
    /**
     * Fetches every visible taxi and redraws the markers. Without a profile it returns before
     * restarting the timer, so polling stops. Otherwise it also leaves search mode by resetting
     * both flags.
     */
    private void getMarcadores() {
        if (perfilParcelable == null) return;
        mostrarEspera(R.string.espera_actualizando_datos);
        timer.cancel();
        busquedaPersonal = false;
        actualizar = true;
        String url = getString(R.string.url_servidor) + "taxis";
        // CONCESIONARIO and TAXISTA users get only their own vehicles, for example id 7 gives
        // ".../taxis/7"; every other user type requests the full "taxis" list.
        if (perfilParcelable.userType == UserType.CONCESIONARIO ||
                perfilParcelable.userType == UserType.TAXISTA)
            url += "/" + perfilParcelable.id;
        Log.i(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ocultarEspera();
                // The map is cleared before parsing so that it shows only this answer. If parsing
                // fails, the map stays empty until the next cycle.
                mMap.clear();
                try {
                    JSONObject json = new JSONObject(response);
                    // Each value of the answer object is one vehicle. names() returns null for an
                    // empty object, which leaves the map without markers.
                    JSONArray array = json.names();
                    if (array != null)
                        for (int i = 0; i < array.length(); i++)
                            addMarcador(json.getJSONObject(array.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.mensaje_formato_invalido);
                }
                // Starts the next countdown after every answer, whether it parsed or not.
                timer.start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error = " + error.getMessage());
                ocultarEspera();
                showToast(R.string.error_firebase_internet);
                // A failed refresh restarts the timer too.
                timer.start();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("idtoken", perfilParcelable.token);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                resources.getInteger(R.integer.TIMEOUT), resources.getInteger(R.integer.RETRYS), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(TAG);
        mRequestQueue.add(request);
    }
    /**
     * Uses id_vehiculo as the marker title, which getTaxiInfo later uses in its URL and
     * getInfoWindow matches against taxiParcelable.id. An entry missing lat, lng or id_vehiculo is
     * skipped without stopping the others. The anchor (0.5, 0.8) puts the map point at the icon's
     * horizontal center, 80% of the way down.
     */
    private void addMarcador(JSONObject json) {
        try {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(json.getDouble("lat"), json.getDouble("lng")))
                    .title(json.getString("id_vehiculo"))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi))
                    .anchor(0.5f, 0.8f));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the details for one marker into taxiParcelable and then reopens its info window so
     * that getInfoWindow can draw them. On any failure the window is hidden and a toast is shown.
     */
    private void getTaxiInfo(final Marker marker) {
        StringRequest request = new StringRequest(Request.Method.GET,
                getString(R.string.url_servidor) + "taxi_info/" + marker.getTitle(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Expects a nested taxi_info object, with velocidad and timestamp at
                            // the top level. A missing key throws, and the catch below handles it.
                            JSONObject json = new JSONObject(response), taxi_info = json.getJSONObject("taxi_info");
                            taxiParcelable.nombre = taxi_info.getString("nombre");
                            taxiParcelable.telefono = taxi_info.getString("telefono");
                            taxiParcelable.tipo = taxi_info.getString("info_vehiculo");
                            taxiParcelable.placas = taxi_info.getString("placas");
                            taxiParcelable.seguro = taxi_info.getString("seguro");
                            taxiParcelable.concesionario = taxi_info.getString("sitio");
                            taxiParcelable.vel = json.getString("velocidad");
                            taxiParcelable.hora = formatTime(json.getString("timestamp"));
                            taxiParcelable.latitud = marker.getPosition().latitude;
                            taxiParcelable.longitud = marker.getPosition().longitude;
                            // Maps estado 0 to 3 onto TaxiState. Any other value leaves taxiState
                            // as it was.
                            switch (taxi_info.getInt("estado")) {
                                case 0:
                                    taxiParcelable.taxiState = TaxiState.ELIMINADO;
                                    break;
                                case 1:
                                    taxiParcelable.taxiState = TaxiState.ACTIVADO;
                                    break;
                                case 2:
                                    taxiParcelable.taxiState = TaxiState.DESACTIVADO;
                                    break;
                                case 3:
                                    taxiParcelable.taxiState = TaxiState.APAGADO;
                                    break;
                            }
                            // The id is set only after every field has parsed. Hiding and showing
                            // the window makes the map call getInfoWindow again, and the matching
                            // id then lets it fill the view.
                            marker.hideInfoWindow();
                            taxiParcelable.id = marker.getTitle();
                            marker.showInfoWindow();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            marker.hideInfoWindow();
                            showToast(R.string.mensaje_formato_invalido);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error = " + error.getMessage());
                marker.hideInfoWindow();
                showToast(R.string.error_firebase_internet);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("idtoken", perfilParcelable.token);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                resources.getInteger(R.integer.TIMEOUT), resources.getInteger(R.integer.RETRYS), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(TAG);
        mRequestQueue.add(request);
    }
    /**
     * Reads characters 6–7 as the hour and 8–9 as the minutes, and shifts the hour by the device's
     * raw UTC offset in whole hours. With hour "15", minutes "30" and an offset of -25200000 ms,
     * 15 + (-7) = 8, which gives " 8:30". Input shorter than 10 characters gives "N/A", and
     * non-digit hour characters make parseInt throw NumberFormatException.
     */
    private String formatTime(String time){
        if (time.length() < 10) return "N/A";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // getRawOffset leaves daylight saving out. The integer division drops any partial hour, so
        // an offset of +5:30 adds 5.
        int t = Integer.parseInt(time.substring(6, 8)) + (calendar.getTimeZone().getRawOffset() / 3600000);
        // Wraps a negative hour back into the previous day, e.g. 3 - 7 = -4 becomes 20, and an hour
        // past 23 into the next one, e.g. 22 + 3 = 25 becomes 1.
        if (t < 0) t+= 24;
        else if (t > 23) t -= 24;
        // "%2d" pads hours below 10 with a leading space.
        return String.format(Locale.ENGLISH, "%2d", t) + ":" + time.substring(8, 10);
    }
    /**
     * The Maps API calls getInfoContents only when getInfoWindow returns null, and getInfoWindow
     * always returns a view here.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Opening any info window pauses polling, so no refresh clears the map under it. A map
        // click resumes polling.
        actualizar = false;
        View v = getLayoutInflater().inflate(R.layout.custom_map_window,
                findViewById(R.id.contenedorInfoWindow));
        // On the first call for a marker the layout is returned empty and getTaxiInfo is started.
        // The call that getTaxiInfo triggers afterwards finds the matching id and fills in the
        // fields.
        if (taxiParcelable.id.equals(marker.getTitle())) {
            TextView tvId = v.findViewById(R.id.textViewIDInfoWindow),
                    tvNombre = v.findViewById(R.id.textViewNombreInfoWindow),
                    tvTipo = v.findViewById(R.id.textViewTipoInfoWindow),
                    tvPlacas = v.findViewById(R.id.textViewPlacasInfoWindow),
                    tvVel = v.findViewById(R.id.textViewVelInfoWindow),
                    tvHora = v.findViewById(R.id.textViewHoraInfoWindow);
            // The R.string.vehiculo label, followed by the vehicle id.
            tvId.setText(String.format(resources.getString(R.string.vehiculo) +
                    "%s", taxiParcelable.id));
            tvNombre.setText(taxiParcelable.nombre);
            tvTipo.setText(taxiParcelable.tipo);
            tvPlacas.setText(taxiParcelable.placas);
            tvVel.setText(taxiParcelable.vel);
            tvHora.setText(taxiParcelable.hora);
        } else getTaxiInfo(marker);
        return v;
    }

    /**
     * Shows the progress box with the given message. getMarcadores and buscar call it, and their
     * listeners or onStop hide it again.
     */
    private void mostrarEspera(int recurso) {
        tvProgreso.setText(resources.getString(recurso));
        progresoView.setVisibility(View.VISIBLE);
    }

    private void ocultarEspera() { progresoView.setVisibility(View.GONE); }

    private void showToast(int recurso) {
        Toast.makeText(this, resources.getString(recurso), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a Firebase exception to a toast message and logs it. FirebaseAuthWeakPasswordException
     * is a subclass of FirebaseAuthInvalidCredentialsException, so it is checked inside that
     * branch, where it refines the message. Error codes that the switches do not list keep the
     * general message of their branch.
     */
    private void printException(Exception e) {
        int msg;
        // FirebaseAuthEmailException
        //  - Invalid Email (used for email updating)
        // FirebaseAuthInvalidUserException
        //  - User Disabled
        //  - User not found
        //  - Invalid User Token
        // FirebaseAuthUserCollisionException
        //  - Email already in use
        //  - Other provider
        if (e instanceof FirebaseApiNotAvailableException) {
            msg = R.string.error_firebase_api;
            Log.e(TAG, "FirebaseApiNotAvailableException!!!");
        } else if (e instanceof FirebaseAuthActionCodeException) {
            msg = R.string.error_firebase_codigo_sesion;
            Log.e(TAG, "FirebaseAuthActionCodeException");
        } else if (e instanceof FirebaseAuthEmailException) {
            msg = R.string.error_firebase_correo;
            Log.e(TAG, "FirebaseAuthEmailException");
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            msg = R.string.error_firebase_contra;
            Log.e(TAG, "FirebaseAuthInvalidCredentialsException");
            if (e instanceof FirebaseAuthWeakPasswordException) {
                msg = R.string.error_firebase_contra_debil;
                Log.e(TAG, "FirebaseAuthWeakPasswordException");
            }
        } else if (e instanceof FirebaseAuthInvalidUserException) {
            msg = R.string.error_firebase_sesion_invalida;
            switch (((FirebaseAuthInvalidUserException) e).getErrorCode()) {
                case "ERROR_USER_DISABLED":
                    msg = R.string.error_firebase_usuario_invalido;
                    break;
                case "ERROR_USER_NOT_FOUND":
                    msg = R.string.error_firebase_usuario_perdido;
                    break;
                case "ERROR_USER_TOKEN_EXPIRED":
                    msg = R.string.error_firebase_sesion_expirada;
                    break;
                case "ERROR_INVALID_USER_TOKEN":
                    msg = R.string.error_firebase_llave_invalida;
                    break;
            }
            Log.e(TAG, "FirebaseAuthInvalidUserException");
        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            msg = R.string.error_firebase_reautentificar;
            Log.e(TAG, "FirebaseAuthRecentLoginRequiredException");
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            msg = R.string.error_firebase_colision_usuario;
            switch (((FirebaseAuthUserCollisionException) e).getErrorCode()) {
                case "ERROR_EMAIL_ALREADY_IN_USE":
                    msg = R.string.error_firebase_correo_apartado;
                    break;
                case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                case "ERROR_CREDENTIAL_ALREADY_IN_USE":
                    msg = R.string.error_firebase_proveedor_diferente;
                    break;
            }
            Log.e(TAG, "FirebaseAuthUserCollisionException");
        } else if (e instanceof FirebaseNetworkException) {
            msg = R.string.error_firebase_internet;
            Log.e(TAG, "FirebaseNetworkException");
        } else if (e instanceof FirebaseTooManyRequestsException) {
            msg = R.string.error_firebase_exceso_intentos;
            Log.e(TAG, "FirebaseTooManyRequestsException");
        } else {
            //Error sin definir
            msg = R.string.error_firebase_operacion;
            Log.e(TAG, "UncaughtException");
            try {
                throw e;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (e != null) Log.e(TAG, "Error = " + e.getMessage());
        showToast(msg);
    }

    /**
     * Registered between onStart and onStop. On each token change it reads the current user's
     * token, with false meaning the cached token unless it has expired, and stores it in the
     * profile for later request headers. A failure is reported through printException.
     */
    @Override
    public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {
        Log.i(TAG, "onIdTokenChanged");
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            user.getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                if (perfilParcelable != null)
                                    perfilParcelable.token = task.getResult().getToken();
                            } else printException(task.getException());
                        }
                    });
        } else showToast(R.string.error_firebase_usuario_perdido);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_monitor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The refresh item fetches immediately. getMarcadores also resets both flags, so this is
        // how a search result is left.
        if (id == R.id.app_bar_refresh) {
            if (timer != null) timer.cancel();
            getMarcadores();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from another activity clears the loaded details, so the next info window
        // fetches them again.
        taxiParcelable = new TaxiParcelable();
        // A RESULT_OK from the profile screen opens LoginActivity and closes this activity.
        if (requestCode == REQUEST_CODE_PERFIL && resultCode == RESULT_OK){
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added in onStart and removed in onStop, so each start/stop cycle keeps
        // it registered once.
        firebaseAuth.addIdTokenListener(this);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        // Pauses polling, stops the timer and drops every request tagged TAG, so no answer reaches
        // the map while the activity is stopped.
        actualizar = false;
        if (timer != null) timer.cancel();
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(TAG);
        // A cancelled request never answers: its progress box is hidden here, and a search cut
        // short counts as failed, so a map click resumes refresh on return.
        if (progresoView != null && progresoView.getVisibility() == View.VISIBLE) {
            ocultarEspera();
            busquedaPersonal = false;
        }
        // Matches the registration in onStart, so no token updates arrive while the activity is
        // stopped.
        if (firebaseAuth != null)
            firebaseAuth.removeIdTokenListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads. It is created once in onCreate.
        mRequestQueue.stop();
        super.onDestroy();
    }
}
