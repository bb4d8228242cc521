package solridor.controller;

import solridor.util.Formato;
import solridor.util.FuncionesGenerales;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ModalPlazoCreditoController implements Initializable {

	@FXML
	private TextField txtValor;

	/* Plazo en días; al cancelar se devuelve el de entrada sin cambios. */
	private String valor;
	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		txtValor.setTextFormatter(Formato.getInstance().integerFormat(3));
	}

	@FXML
	private void onBtnAceptar() {
		if (txtValor.getText().isEmpty()) {
			funcionesGenerales.MostrarModalInfo("Debe de ingresar el plazo del crédito.");
			return;
		}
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
		txtValor.setText(valor);
	}
}
