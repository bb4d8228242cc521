/*
 * Controller of a yes/no dialog. setMensaje fills the text, each button records the choice in
 * continuar and hides the window, and the caller reads isContinuar afterwards.
 */
package solridor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MensajeConfirmacionViewController implements Initializable {

	@FXML
	private Text txtMensaje;

	/**
	 * Starts false, so closing the window without pressing a button reads as a cancel.
	 */
	private boolean continuar = false;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	private void onBtnCancelar() {
		continuar = false;
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}

	@FXML
	private void onBtnAceptar() {
		continuar = true;
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}

	public void setMensaje(String mensaje) {
		txtMensaje.setText(mensaje);
	}

	public boolean isContinuar() {
		return continuar;
	}
}
