/*
 * Launches the activity named by the package's launcher intent, with a ServidorTaxis answering at
 * the app's url_servidor address, then prints the visible texts of its window and renders the
 * window to a PNG. The server is stopped in the finally block whether or not the capture succeeds.
 */
package mx.com.melmenia.monitordetaxis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import servidor.ServidorTaxis;

/**
 * The app's start here (see README): with the stand-in server running, Robolectric launches the
 * activity that the launcher intent resolves to, prints the texts of its first screen and saves it
 * as target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque
{
    @Test
    public void iniciar() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ServidorTaxis servidor = ServidorTaxis.iniciar(context.getString(R.string.url_servidor));
        try
        {
            // The class is resolved through the package manager instead of being named here, so
            // the run follows the manifest's launcher. With no launcher activity the call returns
            // null, and the next line throws.
            Intent lanzador = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity actividad = Robolectric.buildActivity(
                    Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador).setup().get();
            // Glide loads the background from its own threads, then posts to the main looper.
            for(int i = 0; i < 10; i++)
            {
                // The real sleep gives background threads time to post. idleFor then moves the
                // paused main looper's clock and runs what is due, giving about half a second of
                // each over ten rounds.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            View pantalla = actividad.getWindow().getDecorView();
            System.out.println("Pantalla: " + actividad.getTitle());
            imprimirTextos(pantalla);
            // The bitmap is sized to the decor view as laid out, so a width or height of zero
            // would make createBitmap throw.
            Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
            pantalla.draw(new Canvas(imagen));
            File archivo = new File("target/inicio.png");
            try(FileOutputStream salida = new FileOutputStream(archivo))
            {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
            }
            System.out.println("Imagen: " + archivo.getAbsolutePath());
        }
        finally
        {
            servidor.detener();
        }
    }

    private static void imprimirTextos(View vista)
    {
        // A view that is INVISIBLE or GONE is skipped together with all its children, since none
        // of them can be seen.
        if(vista.getVisibility() != View.VISIBLE)
            return;
        if(vista instanceof TextView)
        {
            TextView texto = (TextView) vista;
            // An empty field falls back to its hint, so an empty input box prints its prompt. A
            // view with neither text nor hint prints nothing.
            CharSequence mostrado = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if(mostrado != null && mostrado.length() > 0)
                System.out.println("  " + mostrado);
        }
        if(vista instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                imprimirTextos(((ViewGroup) vista).getChildAt(i));
    }
}
