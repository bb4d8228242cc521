/*
 * Generic single-value input dialog. setTxtValor seeds both the field and the stored value,
 * Aceptar copies the field text over the stored value, Cancelar leaves it, and getTxtValor returns
 * it.
 */
package solridor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ModalInputViewController implements Initializable {

	@FXML
	public Label lblTitulo;

	@FXML
	protected TextField txtValor;

	/* Al cancelar se devuelve el valor de entrada sin cambios. */
	private String valor;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	protected void onBtnAceptar() {
		// This is the only place where the edited text replaces the seeded value.
		valor = txtValor.getText();
		Stage stage = (Stage) txtValor.getScene().getWindow();
		stage.hide();
	}

	@FXML
	private void onBtnCancelar() {
		Stage stage = (Stage) txtValor.getScene().getWindow();
		stage.hide();
	}

	public String getTxtValor() {
		return valor;
	}

	public void setTxtValor(String valor) {
		this.valor = valor;
		// Must run after FXML injection, because the loader is what sets txtValor.
		txtValor.setText(valor);
	}
}
