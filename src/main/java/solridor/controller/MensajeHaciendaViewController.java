/*
 * Read-only dialog controller that shows a MensajeHacienda's key, issuer, receiver, message
 * meaning, tax, total and detail; the close button only hides the window.
 */
package solridor.controller;

import solridor.model.MensajeHacienda;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class MensajeHaciendaViewController implements Initializable {

	@FXML
	private Label lblClave;

	@FXML
	private Label lblEmisor;

	@FXML
	private Label lblReceptor;

	@FXML
	private Label lblMensaje;

	@FXML
	private Label lblImpuesto;

	@FXML
	private Label lblTotal;

	@FXML
	private TextArea txaDetalle;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	private void onBtnCerrar() {
		Stage stage = (Stage) lblClave.getScene().getWindow();
		stage.hide();
	}

	/**
	 * Must be called after the FXML loader has injected the labels, because they are null before
	 * that. Each getter's value goes straight into its own control.
	 */
	public void setMensajeHacienda(MensajeHacienda mensajeHacienda) {
		lblClave.setText(mensajeHacienda.getClave());
		lblEmisor.setText(mensajeHacienda.getEmisor());
		lblReceptor.setText(mensajeHacienda.getReceptor());
		lblMensaje.setText(mensajeHacienda.getSignificadoMensaje());
		lblImpuesto.setText(mensajeHacienda.getImpuesto());
		lblTotal.setText(mensajeHacienda.getTotal());
		txaDetalle.setText(mensajeHacienda.getDetalle());
	}
}
