/*
 * Backs a small observations window: setObservaciones pre-fills the text area. Guardar copies the
 * text into observaciones and sets guardo true, Cerrar sets guardo false, and both hide the
 * window.
 */
package solridor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class FacturacionObsViewController implements Initializable {

    @FXML
    private TextArea txtObservaciones;

    public String observaciones;
    /**
     * Stays null until a button is pressed, since a Boolean field has no false default.
     */
    public Boolean guardo;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void onBtnGuardar() {
	observaciones = txtObservaciones.getText();
	guardo = true;
	Stage stage = (Stage) txtObservaciones.getScene().getWindow();
	stage.hide();
    }

    @FXML
    private void onBtnCerrar() {
	guardo = false;
	Stage stage = (Stage) txtObservaciones.getScene().getWindow();
	stage.hide();
    }

    public void setObservaciones(String obs) {
	txtObservaciones.setText(obs);
    }

}
