// Stand-in for the app's own server, which tracks taxis and sends commands to their engines and
// can't be had here (see README). A small HTTP server on the address of url_servidor that answers
// from stubs/datos.json, the data the Firebase Authentication stand-in reads too: it finds the
// user from the token in the "idtoken" header (the account's uid), and an engine command changes
// the taxi's "estado" in memory until the server stops.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServidorTaxis
{
    private final HttpServer servidor;
    private final String base;
    private final JSONArray usuarios, taxis;

    private ServidorTaxis(URI url) throws IOException, JSONException
    {
        try(InputStream in = ServidorTaxis.class.getResourceAsStream("/datos.json"))
        {
            JSONObject datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            usuarios = datos.getJSONArray("usuarios");
            taxis = datos.getJSONArray("taxis");
        }
        base = url.getPath();
        servidor = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        servidor.createContext(base, this::atender);
        servidor.start();
    }

    /** Starts the server at url, the app's url_servidor, e.g. "http://127.0.0.1:8080/". */
    public static ServidorTaxis iniciar(String url) throws IOException, JSONException
    {
        return new ServidorTaxis(URI.create(url));
    }

    public void detener()
    {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException
    {
        String respuesta;
        try
        {
            respuesta = responder(intercambio.getRequestURI().getPath().substring(base.length()),
                    intercambio.getRequestHeaders().getFirst("idtoken")).toString();
        }
        catch(JSONException e)
        {
            respuesta = "{\"error\":\"Datos inválidos\"}";
        }
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try(OutputStream out = intercambio.getResponseBody())
        {
            out.write(cuerpo);
        }
    }

    private synchronized JSONObject responder(String ruta, String token) throws JSONException
    {
        JSONObject usuario = buscar(usuarios, "uid", token);
        if(usuario == null)
            return error("Token inválido");
        String[] partes = ruta.split("/", -1);
        String id = partes.length > 1 ? partes[1] : "";
        JSONObject taxi = buscar(taxis, "id_vehiculo", id);
        switch(partes[0])
        {
            case "infousuario":
                return new JSONObject(usuario, new String[]{"id_usuario", "uid", "nombres", "apellidos", "estado", "tipo"});

            // Sin id, todos los taxis; con id, los del concesionario o el del taxista con ese id.
            case "taxis":
                JSONObject lista = new JSONObject();
                for(int i = 0; i < taxis.length(); i++)
                {
                    JSONObject t = taxis.getJSONObject(i);
                    if(partes.length == 1 || id.equals(t.getString("concesionario")) || id.equals(t.getString("taxista")))
                        lista.put(t.getString("id_vehiculo"), registro(t));
                }
                return lista;

            case "taxi":
                return taxi == null ? error("No existe el vehículo") : registro(taxi);

            case "taxi_info":
                if(taxi == null)
                    return error("No existe el vehículo");
                JSONObject taxista = buscar(usuarios, "id_usuario", taxi.getString("taxista"));
                JSONObject info = new JSONObject(taxi, new String[]{"info_vehiculo", "placas", "seguro", "estado"})
                        .put("nombre", nombreCompleto(taxista))
                        .put("telefono", taxista.getString("telefono"))
                        .put("sitio", nombreCompleto(buscar(usuarios, "id_usuario", taxi.getString("concesionario"))));
                SimpleDateFormat formato = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
                formato.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new JSONObject().put("taxi_info", info).put("velocidad", taxi.getString("velocidad"))
                        .put("timestamp", formato.format(new Date()));

            // 110 enciende el motor (estado 1, ACTIVADO) y 109 lo apaga (estado 3, APAGADO).
            case "comando":
                String codigo = partes.length > 2 ? partes[2] : "";
                int estado = codigo.equals("110") ? 1 : codigo.equals("109") ? 3 : -1;
                if(taxi == null || estado < 0)
                    return new JSONObject().put("status", 0);
                taxi.put("estado", estado);
                return new JSONObject().put("status", 1);
        }
        return error("Ruta desconocida");
    }

    private static JSONObject registro(JSONObject taxi) throws JSONException
    {
        return new JSONObject(taxi, new String[]{"id_vehiculo", "lat", "lng"});
    }

    private static String nombreCompleto(JSONObject usuario) throws JSONException
    {
        return usuario.getString("nombres") + " " + usuario.getString("apellidos");
    }

    private static JSONObject buscar(JSONArray lista, String clave, String valor) throws JSONException
    {
        for(int i = 0; i < lista.length(); i++)
            if(lista.getJSONObject(i).optString(clave).equals(valor))
                return lista.getJSONObject(i);
        return null;
    }

    private static JSONObject error(String mensaje) throws JSONException
    {
        return new JSONObject().put("error", mensaje);
    }
}
