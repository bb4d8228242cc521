package solridor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Configuración del programa, leída de {@code /solridor/resources/config.properties}.
 * Una propiedad de sistema de Java con la misma clave reemplaza el valor del archivo.
 */
public class Parametros {

    private static final String ARCHIVO = "/solridor/resources/config.properties";
    private static final Parametros INSTANCE = new Parametros();
    private static final Properties CONFIG = new Properties();

    /** Carpeta de los logs, terminada en separador. */
    public static String rutalog;
    /** Nombre del sistema; parte del nombre de sus archivos de log. */
    public static String sistema;

    private Parametros() {
    }

    public static Parametros getInstance() {
        return INSTANCE;
    }

    public void cargarParametros() {
        try (InputStream in = Parametros.class.getResourceAsStream(ARCHIVO)) {
            CONFIG.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            AppFileLogger.severe("Parametros", "No se pudo leer " + ARCHIVO, ex);
        }
        rutalog = valor("rutalog");
        sistema = valor("sistema");
    }

    private static String valor(String clave) {
        return System.getProperty(clave, CONFIG.getProperty(clave));
    }

    /** URL base del backend, terminada en "/". */
    public static String getUrlBase() {
        return valor("urlBase");
    }

    /** URL base del servicio de tipo de cambio, terminada en "/". */
    public static String getUrlTipoCambio() {
        return valor("urlTipoCambio");
    }

    public static String getUpdateUrl() {
        return valor("updateUrl");
    }

    /** En modo local no se buscan actualizaciones. */
    public static boolean isLocal() {
        return Boolean.parseBoolean(valor("local"));
    }
}
