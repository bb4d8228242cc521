/*
 * Shows a notification by loading a NotificacionView panel from FXML and adding it to the shared
 * notification VBox held in GlobalApp.
 */
package solridor.service;

import solridor.controller.NotificacionViewController;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.util.FuncionesGenerales;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

public class NotificacionService {

    public NotificacionService() {
    }

    public void dispararNotificacion(NotificacionType tipo, String mensaje) {
        try {
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/NotificacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            // The controller exists only once load() has run; it gets the same pane that was just
            // added to the VBox, along with the type and the message.
            NotificacionViewController controller = (NotificacionViewController) fxmlLoader.getController();
            controller.setAnchorPane(ancho);
            controller.setNotificacion(tipo, mensaje);
        } catch (IOException ex) {
            
        }
    }
    
}
