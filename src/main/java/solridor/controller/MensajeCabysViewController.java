/*
 * Tells the user that a product or service has no CABYS code. Both buttons close the window,
 * recording in asignar whether the user chose to assign one. The caller reads isAsignar once the
 * dialog is hidden.
 */
package solridor.controller;

import solridor.model.ProductoServicioDto;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MensajeCabysViewController implements Initializable {
	
	@FXML private Text txtMensaje;
	
	/**
	 * Starts false, so a window closed without either button reads as not assigning.
	 */
	private boolean asignar;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
	
	@FXML
	private void onBtnCerrar() {
		asignar = false;
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}
	
	@FXML
	private void onBtnAsignar() {
		asignar = true;
		Stage stage = (Stage) txtMensaje.getScene().getWindow();
		stage.hide();
	}

	public boolean isAsignar() {
		return asignar;
	}
	
	/**
	 * A null argument leaves the message as defined in the FXML.
	 */
	public void setProductoServicio(ProductoServicioDto productoServicioDto) {
		
		if(productoServicioDto != null)
			txtMensaje.setText("El producto/servicio ["+productoServicioDto.getDescripcion()+"] no tienen código CABYS asignado, debe registrarle uno para facturarlo.");
	}
}
