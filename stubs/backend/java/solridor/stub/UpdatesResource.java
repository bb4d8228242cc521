/*
 * STAND-IN for the update site (settings' updateUrl, here http://127.0.0.1:8089/updates/): latest.json describes the newest
 * version published in table "versiones" (data/versiones.json) with its installer URL and SHA-256, and
 * FactuxSetup_v<version>.exe serves the installer of a published version (the bytes of data/updates/FactuxSetup.exe).
 */
package solridor.stub;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import solridor.model.UpdateManifest;

@Path("updates")
public class UpdatesResource {

    private static final Pattern INSTALADOR = Pattern.compile("FactuxSetup_v(.+)\\.exe");

    @GET
    @Path("latest.json")
    @Produces(MediaType.APPLICATION_JSON)
    public String latest(@Context UriInfo uri) {
        UpdateManifest ultima = Db.list("versiones", UpdateManifest.class).stream()
                .max(Comparator.comparing(UpdateManifest::getVersion, UpdatesResource::comparar))
                .orElseThrow(() -> Db.error("No hay versiones publicadas."));
        JsonObject manifest = Db.GSON.toJsonTree(ultima).getAsJsonObject();
        manifest.addProperty("url", uri.getBaseUri() + "updates/FactuxSetup_v" + ultima.getVersion() + ".exe");
        manifest.addProperty("sha256", sha256(instalador()));
        return manifest.toString();
    }

    @GET
    @Path("{archivo}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response archivo(@PathParam("archivo") String archivo) {
        Matcher m = INSTALADOR.matcher(archivo);
        if (!m.matches() || Db.list("versiones", UpdateManifest.class).stream().noneMatch(v -> v.getVersion().equals(m.group(1)))) {
            throw Db.error("El archivo " + archivo + " no está publicado.");
        }
        return Response.ok(instalador(), MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
    }

    /** Compares versions number by number ("4.993" < "5.0"). */
    static int comparar(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static byte[] instalador() {
        try (InputStream in = UpdatesResource.class.getResourceAsStream("/backend/updates/FactuxSetup.exe")) {
            return in.readAllBytes();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static String sha256(byte[] datos) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
