/*
 * Controller of a one-button information dialog: setMensaje sets the text and Aceptar hides the
 * window.
 */
package solridor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MensajeInfoViewController implements Initializable {

	@FXML
	private Text txtMensaje;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	private void onBtnAceptar() {
		// The window is reached through the text node's scene, so the dialog must be shown at this
		// point.
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}

	public void setMensaje(String mensaje) {
		txtMensaje.setText(mensaje);
	}
}
