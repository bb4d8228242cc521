/*
 * Asks for confirmation together with a required observation. Aceptar closes the window only when
 * the text area is not empty; it stores the text and sets continuar to true. Cancelar clears
 * observacion to null and sets continuar to false. The caller reads isContinuar and observacion
 * once the dialog is hidden.
 */
package solridor.controller;

import solridor.util.FuncionesGenerales;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MensajeConfirmacionInputViewController implements Initializable {
	
	@FXML
	private Text txtMensaje;
	
	@FXML
	private TextArea txaObservacion;
	
	private boolean continuar = false;
	/**
	 * This default survives only if the window closes without either button; continuar is then
	 * still false.
	 */
	public String observacion = "Acuerdo emisor-receptor";
	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
	
	@FXML
	private void onBtnCancelar(ActionEvent event) {
		
		continuar = false;
		observacion = null;
		
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}
	
	@FXML
	private void onBtnAceptar(ActionEvent event) {
		
		// Only an empty string is rejected, so text made only of spaces is accepted.
		if(!txaObservacion.getText().isEmpty()) {
			continuar = true;
			observacion = txaObservacion.getText();
			Stage stage = (Stage) txtMensaje.getScene().getWindow();
			stage.hide();
			
		} else {
			
			funcionesGenerales.MostrarModalInfo("La observación de la transacción es obigatoria.");
		}
	}
	
	public void setMensaje(String mensaje) {
		
		txtMensaje.setText(mensaje);
	}

	public boolean isContinuar() {
		return continuar;
	}

	public void setContinuar(boolean continuar) {
		this.continuar = continuar;
	}
}
