package solridor.util;

import java.util.HashMap;

/**
 * Contexto de la aplicación: valores compartidos por nombre (por ejemplo el "Token" de la sesión).
 * Los servicios no se registran: al pedir "XxxService" se crea en el primer uso la única
 * instancia de {@code solridor.service.XxxService}.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    private final HashMap<String, Object> context = new HashMap<>();

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String nombre) {
        Object valor = context.get(nombre);
        if (valor == null && nombre.endsWith("Service")) {
            try {
                valor = Class.forName("solridor.service." + nombre).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("No existe el servicio " + nombre, ex);
            }
            context.put(nombre, valor);
        }
        return valor;
    }

    public synchronized void set(String nombre, Object valor) {
        context.put(nombre, valor);
    }

    public synchronized void delete(String nombre) {
        context.remove(nombre);
    }
}
