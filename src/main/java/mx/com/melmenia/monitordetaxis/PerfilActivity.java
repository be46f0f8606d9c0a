package mx.com.melmenia.monitordetaxis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Shows the signed-in profile and handles sign-out.
 */
public class PerfilActivity extends AppCompatActivity
{
    //Otras variables
    private SharedPreferences perfilPreferences;
    private PerfilParcelable perfilParcelable;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_perfil);

        //Agregar el toolbar.
        Toolbar toolbar = findViewById(R.id.toolbarPerfil);
        setSupportActionBar(toolbar);

        //Mostrar el botón de cerrar actividad en la Action Bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        //Obtener las preferencias
        perfilPreferences = getSharedPreferences("PERFIL", MODE_PRIVATE);
        //Colocar el correo del usuario
        ((TextView) findViewById(R.id.textViewCorreoPerfil)).setText(perfilPreferences.getString("Correo", ""));

        //Obtener los datos del perfil y colocar el nombre completo del usuario
        perfilParcelable = getIntent().getParcelableExtra("DatosPerfil");
        // Without a profile the screen closes. onCreate still goes on and binds the buttons in
        // this pass, so cerrarSesion must not be reachable then.
        if(perfilParcelable == null)
            finish();
        else
            ((TextView) findViewById(R.id.textViewNombrePerfil)).setText(perfilParcelable.nombre + " " + perfilParcelable.apellido);

        //Obtener referencia al TextView del botón de cerrar sesión
        findViewById(R.id.textViewBotonSesionPerfil).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cerrarSesion();
            }
        });
        //Obtener referencia al TextView del sitio web
        findViewById(R.id.textViewMelmeNiaPerfil).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.empresa.example/")));
            }
        });
    }

    /**
     * Drops the FCM topics that LoginActivity subscribed for the same type, clears the saved
     * e-mail and the shared profile, signs out of Firebase, and returns RESULT_OK.
     */
    private void cerrarSesion()
    {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // ROOT and TAXISTA never subscribed, so there is nothing to undo for them.
        if(perfilParcelable.userType == UserType.ADMIN)
            firebaseMessaging.unsubscribeFromTopic("admin");
        else if(perfilParcelable.userType == UserType.CONCESIONARIO)
            firebaseMessaging.unsubscribeFromTopic(perfilParcelable.id);

        // With the preferences cleared, the next LoginActivity start does not sign in by itself.
        perfilPreferences.edit().clear().apply();
        PerfilParcelable.setPerfilParcelable(null);
        FirebaseAuth.getInstance().signOut();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Si el usuario presiona el botón de cerrar actividad en la Action Bar.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
