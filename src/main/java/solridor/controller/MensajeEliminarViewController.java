/*
 * Controller of a delete confirmation dialog. Each button sets delete and hides the window, which
 * is reached through btnCancelar's scene, and the caller reads isDelete afterwards.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.stage.Stage;

public class MensajeEliminarViewController implements Initializable {

	@FXML
	private JFXButton btnCancelar;

	/**
	 * Starts false, so only Eliminar turns it true.
	 */
	private boolean delete = false;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	private void onBtnCancelar() {
		delete = false;
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
	}

	@FXML
	private void onBtnEliminar() {
		delete = true;
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
	}

	public boolean isDelete() {
		return delete;
	}
}
