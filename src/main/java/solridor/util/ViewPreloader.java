package solridor.util;

import solridor.model.GlobalApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.util.Duration;

/**
 * Precarga vistas FXML ya parseadas y con tema aplicado, para que al navegar
 * se muestren al instante. Cada vista precargada se entrega una sola vez.
 */
public final class ViewPreloader {

    public static final String FACTURACION = "/solridor/view/FacturacionView.fxml";
    public static final String FACTURACION_COL = "/solridor/view/FacturacionColView.fxml";
    public static final String REGISTRO_INTERNO = "/solridor/view/RegistroInternoView.fxml";
    public static final String FACTURA_COMPRA = "/solridor/view/FacturacionCompraView.fxml";
    public static final String PROFORMA = "/solridor/view/FacturacionProformaView.fxml";

    public static final class Prepared {
        public final Parent root;
        public final Object controller;
        private Prepared(Parent root, Object controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    /**
     * READY and PENDING are guarded by the class lock. A resource is in at most one of them at a
     * time.
     */
    private static final Map<String, Prepared> READY = new HashMap<String, Prepared>();
    private static final Set<String> PENDING = new HashSet<String>();

    private ViewPreloader() {
    }

    /** Programa la precarga de la vista de Facturación que corresponde a la empresa. */
    public static void scheduleDefault() {
        schedule(vistaFacturacionSesion());
    }

    /** Vista de Facturación según si la empresa usa colaboradores. */
    public static String vistaFacturacionSesion() {
        // Any case of "S" selects the collaborator view. A missing company or flag selects the
        // plain view.
        if (GlobalApp.empresa != null && GlobalApp.empresa.getUsaColaboradores() != null
                && GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("S")) {
            return FACTURACION_COL;
        }
        return FACTURACION;
    }

    /** Programa la carga en el hilo de JavaFX tras una pausa de 150 ms. */
    public static void schedule(final String resource) {
        if (resource == null) return;
        synchronized (ViewPreloader.class) {
            // Duplicate requests are ignored while a view is pending or ready and not yet taken.
            if (READY.containsKey(resource) || PENDING.contains(resource)) return;
            PENDING.add(resource);
        }
        // FXML is loaded on the JavaFX thread. The 150 ms pause lets pending UI work run first.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                PauseTransition delay = new PauseTransition(Duration.millis(150));
                delay.setOnFinished(new javafx.event.EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        loadNow(resource);
                    }
                });
                delay.play();
            }
        });
    }

    /** Devuelve la vista precargada (y la quita) o null si no está lista. */
    public static Prepared take(String resource) {
        synchronized (ViewPreloader.class) {
            return READY.remove(resource);
        }
    }

    /** Descarta todas las vistas precargadas y pendientes. */
    public static void clear() {
        synchronized (ViewPreloader.class) {
            READY.clear();
            PENDING.clear();
        }
    }

    private static void loadNow(String resource) {
        try {
            FXMLLoader loader = new FXMLLoader(ViewPreloader.class.getResource(resource));
            Parent root = loader.load();
            FactuxTheme.apply(root);
            synchronized (ViewPreloader.class) {
                // Si se llamó a clear() durante la carga, se descarta el resultado
                if (!PENDING.remove(resource)) return;
                READY.put(resource, new Prepared(root, loader.getController()));
            }
        } catch (Exception ex) {
            synchronized (ViewPreloader.class) {
                // The pending mark is dropped on failure, so a later schedule() can retry the
                // resource.
                PENDING.remove(resource);
            }
            Logger.getLogger(ViewPreloader.class.getName())
                    .log(Level.FINE, "No se pudo precargar " + resource, ex);
        }
    }
}
