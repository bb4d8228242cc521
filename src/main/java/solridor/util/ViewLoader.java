package solridor.util;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

/**
 * Carga una vista FXML. Si existe una precarga para ella (ViewPreloader), la usa
 * al instante; si no, cae al FXMLLoader con tema aplicado.
 */
public final class ViewLoader {

    private ViewLoader() {
    }

    public static final class View<T> {
        public final Parent root;
        public final T controller;

        private View(Parent root, T controller) {
            this.root = root;
            this.controller = controller;
        }

        /** Root como AnchorPane. */
        public AnchorPane asAnchor() {
            // Throws ClassCastException if the FXML root is not an AnchorPane.
            return (AnchorPane) root;
        }
    }

    /** Obtiene la vista (precargada si existe) con el tema ya aplicado. */
    @SuppressWarnings("unchecked")
    public static <T> View<T> load(String resource) throws IOException {
        // take() removes the entry, so a preloaded view is used once. The next load of the same
        // resource parses the FXML again.
        ViewPreloader.Prepared pre = ViewPreloader.take(resource);
        if (pre != null) {
            // The theme is applied again here even though the preloader already applied it.
            FactuxTheme.apply(pre.root);
            // Unchecked cast. A wrong T fails with ClassCastException only where the controller is
            // used.
            return new View<T>(pre.root, (T) pre.controller);
        }
        FXMLLoader loader = new FXMLLoader(ViewLoader.class.getResource(resource));
        Parent root = loader.load();
        FactuxTheme.apply(root);
        return new View<T>(root, (T) loader.getController());
    }
}
