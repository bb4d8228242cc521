/*
 * Credit-term input dialog that restricts the field with an integer formatter and refuses to
 * accept an empty value.
 */
package solridor.controller;

import solridor.util.Formato;
import solridor.util.FuncionesGenerales;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;

/* Entrada del plazo del crédito en días. */
public class ModalPlazoCreditoController extends ModalInputViewController {

	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Replaces the base initialize, which does nothing.
		txtValor.setTextFormatter(Formato.getInstance().integerFormat(3));
	}

	@FXML
	@Override
	protected void onBtnAceptar() {
		// An empty field shows a notice and keeps the dialog open, so the seeded value is kept.
		if (txtValor.getText().isEmpty()) {
			funcionesGenerales.MostrarModalInfo("Debe de ingresar el plazo del crédito.");
			return;
		}
		super.onBtnAceptar();
	}
}
