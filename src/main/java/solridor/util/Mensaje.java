/*
 * Singleton helper that shows a blocking alert owned by the given stage, with no header text. The
 * call returns only after the user closes the alert.
 */
package solridor.util;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;

/**
 * Muestra mensajes al usuario en un diálogo modal sobre la ventana indicada.
 */
public class Mensaje {

    private static final Mensaje INSTANCE = new Mensaje();

    private Mensaje() {
    }

    public static Mensaje getInstance() {
        return INSTANCE;
    }

    public void showModal(AlertType tipo, String titulo, Stage padre, String mensaje) {
        Alert alert = new Alert(tipo);
        alert.setTitle(titulo);
        alert.setHeaderText(null);
        alert.initOwner(padre);
        alert.setContentText(mensaje);
        // JavaFX requires showAndWait to be called on its application thread.
        alert.showAndWait();
    }
}
