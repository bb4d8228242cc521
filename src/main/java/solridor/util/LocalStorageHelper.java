/*
 * Keeps the remember-user settings in a properties file under the user's home folder. initializer
 * loads the file into memory, getActualData builds a LocalMetaData from those values, and
 * updateMetaData replaces them and rewrites the whole file. Call initializer first; otherwise
 * getActualData returns only defaults.
 */
package solridor.util;

import solridor.model.LocalMetaData;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Guarda en un archivo local (carpeta .factux del usuario) los datos de "recordar usuario":
 * usuario, contraseña y si la opción está marcada.
 */
public class LocalStorageHelper {

    /**
     * Resolved from user.home when the object is built.
     */
    private final Path archivo = Paths.get(System.getProperty("user.home"), ".factux", "localdata.properties");

    private final Properties datos = new Properties();

    /** Lee los datos guardados, si ya existe el archivo. */
    public void initializer() {
        if (!Files.exists(archivo)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(archivo, StandardCharsets.UTF_8)) {
            datos.load(in);
        } catch (IOException ex) {
            Logger.getLogger(LocalStorageHelper.class.getName()).log(Level.WARNING, "No se pudo leer " + archivo, ex);
        }
    }

    public LocalMetaData getActualData() {
        LocalMetaData data = new LocalMetaData();
        // Absent keys give empty strings. A missing checked value, or any value other than "true"
        // ignoring case, parses to false.
        data.setKey(datos.getProperty("key", ""));
        data.setBlocker(datos.getProperty("blocker", ""));
        data.setChecked(Boolean.parseBoolean(datos.getProperty("checked")));
        return data;
    }

    public void updateMetaData(LocalMetaData data) {
        // Properties rejects null values, so the key and blocker must be set before saving.
        datos.setProperty("key", data.getKey());
        datos.setProperty("blocker", data.getBlocker());
        datos.setProperty("checked", String.valueOf(data.getChecked()));
        try {
            // The folder is created on the first save. A write failure is only logged, and the
            // in-memory values still hold the new data.
            Files.createDirectories(archivo.getParent());
            try (Writer out = Files.newBufferedWriter(archivo, StandardCharsets.UTF_8)) {
                datos.store(out, "Factux");
            }
        } catch (IOException ex) {
            Logger.getLogger(LocalStorageHelper.class.getName()).log(Level.WARNING, "No se pudo guardar " + archivo, ex);
        }
    }
}
