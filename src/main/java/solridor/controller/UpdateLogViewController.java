/*
 * Shows the running application version in a label and hides its window when the back button is
 * pressed.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.GlobalApp;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class UpdateLogViewController implements Initializable {

    @FXML
    private JFXButton btnRegresar;
    @FXML
    private Label lblVersion;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The label is set only when it is injected and a version exists.
        if (lblVersion != null && GlobalApp.appVersion != null) {
            lblVersion.setText("Versión " + formatVersion(GlobalApp.appVersion));
        }
    }

    @FXML
    private void onBtnRegresar() {
        if (btnRegresar != null && btnRegresar.getScene() != null) {
            Stage stage = (Stage) btnRegresar.getScene().getWindow();
            stage.hide();
        }
    }

    /**
     * Drops a trailing ".0" from the double's text, so 2.0 shows as "2" while 2.5 stays "2.5". A
     * null version gives an empty string.
     */
    private String formatVersion(Double version) {
        if (version == null) {
            return "";
        }
        String texto = String.valueOf(version);
        if (texto.endsWith(".0")) {
            return texto.substring(0, texto.length() - 2);
        }
        return texto;
    }
}
