package mx.com.melmenia.monitordetaxis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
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
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Login screen: signs in with Firebase, exchanges the user's ID token for the profile from the
 * server, then opens MonitorActivity and finishes itself.
 */
public class LoginActivity extends AppCompatActivity
{
    //Constantes
    private final String TAG = "LoginLog";

    //Variables
    private String correo = "", contra = "";

    //Vistas
    private View progresoView;
    /**
     * Text inside the progress box; mostrarEspera sets it before showing the box.
     */
    private TextView tvProgreso;

    //Otras
    private FirebaseAuth firebaseAuth;
    /**
     * Every request added here is tagged with TAG so onStop can cancel them all at once.
     */
    private RequestQueue mRequestQueue;
    /**
     * Same "PERFIL" file that PerfilActivity reads and clears on sign-out.
     */
    private SharedPreferences perfilPreferences;
    private Resources resources;

    /**
     * The order of the calls matters: iniciarVistas reads preferences and Firebase state, so
     * iniciarVariables must run first.
     */
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        //Fijar la orientación de la pantalla en vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        iniciarVariables();
        iniciarVistas();
    }

    /**
     * Creates the request queue, the auth instance, the preferences and the resources used by
     * every later step.
     */
    private void iniciarVariables()
    {
        //Obtener la cola de peticiones Volley
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        //Obtener las instancias de Firebase
        firebaseAuth = FirebaseAuth.getInstance();

        //Obtener las preferencias
        perfilPreferences = getSharedPreferences("PERFIL", MODE_PRIVATE);

        //Obtener la clase de recursos
        resources = getResources();
    }

    /**
     * Binds the views and listeners, then skips the form if a Firebase session and a saved e-mail
     * both exist.
     */
    private void iniciarVistas()
    {
        //Cuadro para mostrar el progreso
        progresoView = findViewById(R.id.cuadroProgresoLogin);
        //El cuadro debe bloquear la interacción con las vistas que estén por detrás
        progresoView.setOnTouchListener(new View.OnTouchListener()
        {
            // Consuming every touch stops taps from reaching the form under the visible progress
            // box.
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                return true;
            }
        });
        //TextView con el mensaje de progreso
        tvProgreso = findViewById(R.id.textViewProgresoLogin);

        //Obtener el ImageView del fondo de pantalla
        ImageView imageViewFondo = findViewById(R.id.imageViewFondoLogin);
        //Insertar la imagen en el ImageView del fondo
        Glide.with(this).load(R.drawable.fondo).into(imageViewFondo);

        //Obtener editText en donde se ingresa el correo electrónico
        EditText editTextCorreo = findViewById(R.id.editTextCorreoLogin);
        //Obtener editText en donde se ingresa la contraseña
        EditText editTextContra = findViewById(R.id.editTextContraLogin);

        //Guardar la información escrita en los EditTexts
        //Correo
        editTextCorreo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // correo and contra always mirror the fields, so login() and reestablecerContra()
                // read these instead of the views.
                correo = editable.toString();
            }
        });
        //Contraseña
        editTextContra.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                contra = editable.toString();
            }
        });

        //Botón de inicio de sesión
        findViewById(R.id.textViewBotonLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });
        //TextView de contraseña olvidada
        findViewById(R.id.textViewOlvideContraLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reestablecerContra();
            }
        });

        //Si se encuentra una sesión activa de Firebase, iniciar sesión directamente
        correo = perfilPreferences.getString("Correo", "");
        // Any stored password is deleted on every start; only the e-mail stays in preferences.
        if(perfilPreferences.contains("Contra"))
            perfilPreferences.edit().remove("Contra").apply();
        FirebaseUser usuarioActual = firebaseAuth.getCurrentUser();
        // Both checks are needed: a session without a saved e-mail, or the reverse, leaves the
        // user on the form.
        if(!correo.isEmpty() && usuarioActual != null)
        {
            // setText also fires the watcher, so correo keeps the same value.
            editTextCorreo.setText(correo);
            editTextCorreo.setSelection(correo.length());

            // Automatic sign-in goes straight to the token step with no password.
            getToken(usuarioActual);
        }
    }



    /**
     * Cancelling by tag stops pending responses from touching this activity after it is hidden. A
     * cancelled request never answers, so its progress box is hidden here.
     */
    @Override
    protected void onStop()
    {
        //Cancelar todas las peticiones existentes a Volley con la etiqueta "LoginLog"
        if(mRequestQueue != null)
            mRequestQueue.cancelAll(TAG);
        ocultarEspera();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * Checks the e-mail first, then the length of the password, and only then calls Firebase; a
     * failed check shows one toast and sends no request.
     */
    private void login()
    {
        //Verificar que el correo es válido
        if(isEmailValid(correo))
        {
            //Verificar que la contraseña es válida
            if(isPasswordValid(contra))
            {
                // The progress box stays up until the callback hides it.
                mostrarEspera(R.string.espera_iniciar_sesion);
                //Intentar iniciar sesión con Firebase
                firebaseAuth.signInWithEmailAndPassword(correo, contra).addOnCompleteListener(new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        ocultarEspera();
                        //Si el inicio de sesión fue exitoso
                        if(task.isSuccessful())
                        {
                            //Obtener el usuario de Firebase
                            FirebaseUser usuario = firebaseAuth.getCurrentUser();
                            //Si el usuario NO fue obtenido correctamente, mostrar un mensaje de error
                            if(usuario == null)
                                showToast(R.string.error_firebase_usuario_perdido);
                            //Si se obtuvo el usuario
                            else
                            {
                                showToast(R.string.mensaje_sesion_exito);
                                //Agregar el correo de inicio de sesión a las preferencias
                                perfilPreferences.edit().putString("Correo", correo).apply();

                                // The e-mail is saved before the token step, so a later start can
                                // sign in without the form even if the download fails.
                                getToken(usuario);
                            }
                        }
                        //Si no fue exitoso
                        else
                            printException(task.getException());
                    }
                });
            }
            //Si la contraseña NO es válida, mostrar el error
            else
                showToast(R.string.error_firebase_contra_debil);
        }
        //Si el correo NO es válido, mostrar el error
        else
            showToast(R.string.error_firebase_correo);
    }

    /**
     * getIdToken(false) reuses a cached token when it is still valid instead of forcing a refresh.
     */
    private void getToken(FirebaseUser usuario)
    {
        mostrarEspera(R.string.espera_autorizando);
        //Obtener el token de autorización
        usuario.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>()
        {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task)
            {
                ocultarEspera();
                //Si el token se obtuvo exitosamente
                if(task.isSuccessful())
                    descargarDatos(task.getResult().getToken());
                    //Si NO se obtuvo el token
                else
                    printException(task.getException());
            }
        });
    }

    /**
     * GET to the server's "infousuario" path with the token in the "idtoken" header; on success it
     * builds the profile and moves on.
     */
    private void descargarDatos(final String token)
    {
        mostrarEspera(R.string.espera_descargando);
        // The path is appended directly, so url_servidor must end with a separator.
        String url = getString(R.string.url_servidor) + "infousuario";

        mRequestQueue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String respuesta)
            {
                ocultarEspera();
                try
                {
                    // Any parse failure lands in the catch below, which prints the trace and shows
                    // the format error; the progress box is already hidden.
                    JSONObject jso = new JSONObject(respuesta);
                    //Si hubo un error
                    if(jso.has("error"))
                        showToast(R.string.error_default);
                        //Si NO hubo error
                    else
                    {
                        //Proceder al obtener los datos del usuario
                        PerfilParcelable perfilParcelable = new PerfilParcelable();
                        // The token travels with the profile for later calls.
                        perfilParcelable.token = token;
                        if(jso.has("id_usuario"))
                            perfilParcelable.id = jso.getString("id_usuario");
                        if(jso.has("uid"))
                            perfilParcelable.uid = jso.getString("uid");
                        if(jso.has("nombres"))
                            perfilParcelable.nombre = jso.getString("nombres");
                        if(jso.has("apellidos"))
                            perfilParcelable.apellido = jso.getString("apellidos");
                        // Only 1 counts as active. With no "estado" field the default false stays,
                        // and the user is refused.
                        if(jso.has("estado"))
                            perfilParcelable.activo = new boolean[]{jso.getInt("estado") == 1};

                        //Si el usuario está "Des-activado" (No está activado)
                        if(!perfilParcelable.activo[0])
                            showToast(R.string.error_firebase_usuario_invalido);
                            //Si el usuario SI está "Activado"
                        else
                        {
                            //Obtener el tipo de usuario
                            if(jso.has("tipo"))
                            {
                                FirebaseMessaging notificaciones = FirebaseMessaging.getInstance();
                                // With no "tipo", or a value outside 0 to 3, the type stays
                                // TAXISTA from the constructor.
                                switch(jso.getInt("tipo"))
                                {
                                    case 0:
                                        perfilParcelable.userType = UserType.ROOT;
                                        break;

                                    case 1:
                                        perfilParcelable.userType = UserType.ADMIN;
                                        // These subscriptions are undone by
                                        // PerfilActivity.cerrarSesion for the same types.
                                        notificaciones.subscribeToTopic("admin");
                                        break;

                                    case 2:
                                        perfilParcelable.userType = UserType.CONCESIONARIO;
                                        // The topic is the server's id_usuario, empty if the
                                        // response lacked it.
                                        notificaciones.subscribeToTopic(perfilParcelable.id);
                                        Log.i(TAG, "ID = " + perfilParcelable.id);
                                        break;

                                    case 3:
                                        perfilParcelable.userType = UserType.TAXISTA;
                                        break;
                                }
                            }
                            //Pasar a la siguiente actividad
                            startActivity(new Intent(LoginActivity.this, MonitorActivity.class).putExtra("DatosPerfil", perfilParcelable));
                            // Finishing removes the login screen from the back stack.
                            finish();
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    showToast(R.string.mensaje_formato_invalido);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, "Error = " + error.getMessage());
                ocultarEspera();
                // Every Volley failure, timeouts and HTTP errors alike, is shown as an Internet
                // error.
                showToast(R.string.error_firebase_internet);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("idtoken", token);
                return headers;
            }
        }).setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.TIMEOUT), getResources().getInteger(R.integer.RETRYS), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).setTag(TAG);
    }

    /**
     * Uses the e-mail currently typed, checked with the same rule as login.
     */
    private void reestablecerContra()
    {
        if(isEmailValid(correo))
        {
            mostrarEspera(R.string.espera_restablecimiento);
            //Enviar un correo para reestablecer la contraseña
            firebaseAuth.sendPasswordResetEmail(correo).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    ocultarEspera();
                    if(task.isSuccessful())
                        showToast(R.string.mensaje_correo_envio_exito);
                    else
                        showToast(R.string.mensaje_correo_envio_error);
                }
            });
        }
        else
            showToast(R.string.error_firebase_correo);
    }

    //Modifica la vista para indicarle al usuario que se está procesando su solicitud
    private void mostrarEspera(int mensaje)
    {
        // mensaje is a string resource ID, not text.
        tvProgreso.setText(resources.getString(mensaje));
        progresoView.setVisibility(View.VISIBLE);
    }

    //Regresa la vista a su estado normal, permitiendo al usuario continuar en la app
    private void ocultarEspera()
    {
        progresoView.setVisibility(View.GONE);
    }

    //Mostrar un mensaje Toast corto
    private void showToast(int idMensaje)
    {
        Toast.makeText(this, resources.getString(idMensaje), Toast.LENGTH_SHORT).show();
    }

    //Traductor de excepciones de Firebase
    private void printException(Exception exception)
    {
        // Maps a Firebase exception to a message resource and shows it; null or unknown exceptions
        // get the generic operation message.
        int idMensaje;

        if(exception instanceof FirebaseApiNotAvailableException)
        {
            idMensaje = R.string.error_firebase_api;
            Log.e(TAG, "FirebaseApiNotAvailableException!!!");
        }
        else if(exception instanceof FirebaseAuthActionCodeException)
        {
            idMensaje = R.string.error_firebase_codigo_sesion;
            Log.e(TAG, "FirebaseAuthActionCodeException");
        }
        else if(exception instanceof FirebaseAuthEmailException)
        {
            idMensaje = R.string.error_firebase_correo;
            Log.e(TAG, "FirebaseAuthEmailException");
        }
        else if(exception instanceof FirebaseAuthInvalidCredentialsException)
        {
            // WeakPassword extends InvalidCredentials, so it has to be tested inside this branch
            // to override the generic password message.
            idMensaje = R.string.error_firebase_contra;
            Log.e(TAG, "FirebaseAuthInvalidCredentialsException");
            //Contraseña débil
            if(exception instanceof FirebaseAuthWeakPasswordException)
            {
                idMensaje = R.string.error_firebase_contra_debil;
                Log.e(TAG, "FirebaseAuthWeakPasswordException");
            }
        }
        else if(exception instanceof FirebaseAuthInvalidUserException)
        {
            // Codes not listed keep the generic invalid-session message.
            idMensaje = R.string.error_firebase_sesion_invalida;
            //Usar un switch conforme al código de error
            switch(((FirebaseAuthInvalidUserException) exception).getErrorCode())
            {
                //Usuario invalidado
                case "ERROR_USER_DISABLED":
                    idMensaje = R.string.error_firebase_usuario_invalido;
                    break;

                //Usuario no existe
                case "ERROR_USER_NOT_FOUND":
                    idMensaje = R.string.error_firebase_usuario_perdido;
                    break;

                //Sesión expirada
                case "ERROR_USER_TOKEN_EXPIRED":
                    idMensaje = R.string.error_firebase_sesion_expirada;
                    break;

                //Llave de usuario inválida
                case "ERROR_INVALID_USER_TOKEN":
                    idMensaje = R.string.error_firebase_llave_invalida;
                    break;
            }
            Log.e(TAG, "FirebaseAuthInvalidUserException");
        }
        else if(exception instanceof FirebaseAuthRecentLoginRequiredException)
        {
            idMensaje = R.string.error_firebase_reautentificar;
            Log.e(TAG, "FirebaseAuthRecentLoginRequiredException");
        }
        //Colisión de usuarios Firebase
        else if(exception instanceof FirebaseAuthUserCollisionException)
        {
            // Codes not listed keep the generic collision message.
            idMensaje = R.string.error_firebase_colision_usuario;
            switch(((FirebaseAuthUserCollisionException) exception).getErrorCode())
            {
                //Correo de la "credencial" actual está en uso por otro usuario
                case "ERROR_EMAIL_ALREADY_IN_USE":
                    idMensaje = R.string.error_firebase_correo_apartado;
                    break;

                //La "credencial" de proveedor de autenticación está en uso
                case "ERROR_CREDENTIAL_ALREADY_IN_USE":
                    //La cuenta existe pero con un proveedor de autenticación diferente
                case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                    idMensaje = R.string.error_firebase_proveedor_diferente;
                    break;
            }
            Log.e(TAG, "FirebaseAuthUserCollisionException");
        }
        //Error de red de Firebase
        else if(exception instanceof FirebaseNetworkException)
        {
            idMensaje = R.string.error_firebase_internet;
            Log.e(TAG, "FirebaseNetworkException");
        }
        //Demasiados intentos de inicio de sesión
        else if(exception instanceof FirebaseTooManyRequestsException)
        {
            idMensaje = R.string.error_firebase_exceso_intentos;
            Log.e(TAG, "FirebaseTooManyRequestsException");
        }
        //Si NO es ninguna de esa arriba
        else
        {
            idMensaje = R.string.error_firebase_operacion;
            Log.e(TAG, "UncaughtException");

            //Imprimir la traza de la excepción
            try
            {
                // Rethrowing and catching at once only serves to print the trace. A null exception
                // becomes a NullPointerException here, which is also caught.
                throw exception;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        //Si la excepción NO fue nula
        if(exception != null)
            Log.e(TAG, "Error = " + exception.getMessage());
        showToast(idMensaje);
    }

    private static boolean isEmailValid(String email)
    {
        return Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    private static boolean isPasswordValid(String password)
    {
        // Only the length is checked: "123456" passes, "12345" fails.
        return password.length() >= 6;
    }
}
