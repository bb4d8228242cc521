/*
 * Drives one notification card: setNotificacion picks one of four colored panes, a title and an
 * icon by type and shows the message, and setAnchorPane hands in the card's root node. The card
 * leaves the shared GlobalApp.vBoxNotificaciones either when the user presses delete or when a
 * background task started in initialize finishes a 4-second sleep. Both paths remove anchorPane
 * and then call FuncionesGenerales.procesaVBoxNotificaciones. The countdown begins when the FXML
 * is loaded, not when the message is set.
 */
package solridor.controller;

import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.util.FuncionesGenerales;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class NotificacionViewController implements Initializable {

    @FXML
    private Label lblTipo;
    @FXML
    private ImageView imgIco;
    @FXML
    private Label txtMensaje;
    @FXML
    private Pane paneSuccess;
    @FXML
    private Pane paneInfo;
    @FXML
    private Pane paneError;
    @FXML
    private Pane paneWarning;

    /**
     * Root of this card inside the notification VBox; removal matches it by identity, so it must
     * be the same node that was added.
     */
    AnchorPane anchorPane;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        AsynckAutoClose async = new AsynckAutoClose();
        // Non-daemon thread, so the JVM will not exit while the 4-second sleep is pending.
        async.setDaemon(false);
        async.execute();
    }

    private class AsynckAutoClose extends AsyncTask<String, Integer, Boolean> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Boolean doInBackground(String... params) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ex) {
                // An interrupt is only logged; true is still returned, so the card closes early
                // instead of staying.
                Logger.getLogger(NotificacionViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // If the user already deleted the card, this remove finds nothing, but
            // procesaVBoxNotificaciones still runs a second time.
            GlobalApp.vBoxNotificaciones.getChildren().remove(anchorPane);
            FuncionesGenerales.procesaVBoxNotificaciones();
        }

        @Override
        public void progressCallback(Integer... values) {

        }
    }

    @FXML
    private void onBtnEliminarNot() {
        GlobalApp.vBoxNotificaciones.getChildren().remove(anchorPane);
        FuncionesGenerales.procesaVBoxNotificaciones();
    }

    public void setAnchorPane(AnchorPane anchorPane) {
        this.anchorPane = anchorPane;
    }

    /**
     * The checks are independent; a type matching none of the four leaves panes, title and icon as
     * loaded, but the message is still set.
     */
    public void setNotificacion(NotificacionType tipo, String mensaje) {
        if (tipo == NotificacionType.SUCCESS) {
            paneSuccess.setVisible(true);
            lblTipo.setText("Satisfactorio");
            imgIco.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
        }
        if (tipo == NotificacionType.INFO) {
            paneInfo.setVisible(true);
            lblTipo.setText("Información");
            imgIco.setImage(funcionesGenerales.obtenerImagen("info_not.png"));
        }
        if (tipo == NotificacionType.ERROR) {
            paneError.setVisible(true);
            lblTipo.setText("Problema");
            imgIco.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
        }
        if (tipo == NotificacionType.WARNING) {
            paneWarning.setVisible(true);
            lblTipo.setText("Advertencia");
            imgIco.setImage(funcionesGenerales.obtenerImagen("warning_not.png"));
        }
        txtMensaje.setText(mensaje);
    }
}
