/*
 * Edits how an invoice total is split among payment methods. cargarMediosPago receives the
 * MedioPagoDto list and the invoice total. It sets checkboxes by code and fills amount fields for
 * cash (01), card (02) and transfer (04). Each change to an amount field reruns validarMontos,
 * which enables Guardar only when the three amounts add up to the invoice total. guardarMediosPago
 * writes checkbox states and amounts back into the same DTO objects it was given, so the caller's
 * list shows the result.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.MedioPagoDto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MediosPagoViewController implements Initializable {
	
	@FXML
	JFXButton btnGuardar;
	@FXML
	private JFXCheckBox checkOtros;
	@FXML
	private JFXCheckBox checkEfectivo;
	@FXML
	private JFXCheckBox checkTerceros;
	@FXML
	private JFXCheckBox checkTarjeta;
	@FXML
	private JFXCheckBox checkCheque;
	@FXML 
	private JFXCheckBox checkTransferencia;
	@FXML
	private TextField txtMontoEfectivo;
	@FXML
	private TextField txtMontoTarjeta;
	@FXML
	private TextField txtMontoTransferencia;
	@FXML
	private Label lblTotal;
	@FXML 
	private Label lblError;
	@FXML
	private Label lblErrorTitulo;
	
	public List<MedioPagoDto> mediosPago = new ArrayList<MedioPagoDto>();
	/**
	 * Zero until cargarMediosPago sets the rounded invoice total.
	 */
	public BigDecimal montoFactura = new BigDecimal( BigInteger.ZERO );
	/**
	 * Two decimals with grouping; 1234.5 prints as 1,234.50 under an English locale.
	 */
	DecimalFormat formatter = new DecimalFormat("#,##0.00");

	public void initialize(URL location, ResourceBundle resources) {
		
		// Each amount field revalidates on every keystroke, so the button and error labels always
		// match the current text.
		txtMontoEfectivo.textProperty().addListener(new ChangeListener<String>() {
			
		    @Override
		    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	validarMontos();
		    }
		});
		
		txtMontoTarjeta.textProperty().addListener(new ChangeListener<String>() {
			
		    @Override
		    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	validarMontos();
		    }
		});
		
		txtMontoTransferencia.textProperty().addListener(new ChangeListener<String>() {
			
		    @Override
		    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	validarMontos();
		    }
		});
	}
	
	@FXML
	private void onCheckEfectivo() {
		
		if(checkEfectivo.isSelected()) {
			
			txtMontoEfectivo.setDisable(false);
			      
		} else {
			
			// Resetting the text fires the field's listener, so the total is checked again at
			// once.
			txtMontoEfectivo.setText("0.00");
			txtMontoEfectivo.setDisable(true);
		}
	}
	
	@FXML
	private void onCheckTarjeta() {
		
		if(checkTarjeta.isSelected()) {
			
			txtMontoTarjeta.setDisable(false);
		} else {
			
			txtMontoTarjeta.setText("0.00");
			txtMontoTarjeta.setDisable(true);
		}
		
	}
	
	@FXML
	private void onCheckTransferencia() {
		
		if(checkTransferencia.isSelected()) {
			
			txtMontoTransferencia.setDisable(false);
		} else {
			
			txtMontoTransferencia.setText("0.00");
			txtMontoTransferencia.setDisable(true);
		}
	}
	
	
	@FXML
	private void onBtnCancelar() {
		
		Stage stage = (Stage) checkEfectivo.getScene().getWindow();
		stage.hide();
	}
	
	@FXML
	private void onBtnGuardar() {
		
		// Guardar is enabled only when validarMontos found an exact match, so this saves a
		// balanced split.
		this.guardarMediosPago();
		Stage stage = (Stage) checkEfectivo.getScene().getWindow();
		stage.hide();
	}
	
	/**
	 * Parses the three fields. On unparsable text it shows "Monto inválido." and disables Guardar.
	 * Otherwise it compares the rounded sum with montoFactura and sets the labels and button for
	 * less, more or equal.
	 */
	private void validarMontos() {
	
		Double efectivo, tarjeta, transferencia;
		try {
			efectivo = montoDe(txtMontoEfectivo).doubleValue();
			tarjeta = montoDe(txtMontoTarjeta).doubleValue();
			transferencia = montoDe(txtMontoTransferencia).doubleValue();
		} catch (NumberFormatException e) {
	    	lblErrorTitulo.setVisible(true);
	    	lblError.setVisible(true);
	    	btnGuardar.setDisable(true);
	    	lblError.setText("Monto inválido.");
			return;
		}
		
		// The sum is taken in double. A result such as 0.1+0.2 = 0.30000000000000004 is rounded
		// below.
		Double aux = efectivo + tarjeta + transferencia;
		
		// Redondea a 2 decimales para evitar el error de representación del double
		BigDecimal total = new BigDecimal(aux).setScale(2, RoundingMode.HALF_UP);
		
		//Menor
		if(total.compareTo(montoFactura) == -1) {
			
			// Example: invoice 100.00 and entered total 60.00 show "Restante: 40.00".
			BigDecimal dif = montoFactura.subtract(total);
			
	    	lblErrorTitulo.setVisible(true);
	    	lblError.setVisible(true);
	    	btnGuardar.setDisable(true);
	    	lblError.setText("Debe completar el total del monto de la factura. Restante: "+formatter.format(dif));
		}
	    	
		//Mayor
		if(total.compareTo(montoFactura) == 1) {
			
			BigDecimal dif = total.subtract(montoFactura);
	    	lblErrorTitulo.setVisible(true);
	    	lblError.setVisible(true);
	    	btnGuardar.setDisable(true);
	    	lblError.setText("No se puede superar el total del monto de la factura. Sobrante: "+formatter.format(dif));
		}
	    	
	    //Igual
		if(total.compareTo(montoFactura) == 0) {
			
	    	// Errors are hidden and saving is allowed only on equality. compareTo ignores scale,
	    	// so 100.0 equals 100.00.
	    	lblErrorTitulo.setVisible(false);
	    	lblError.setVisible(false);	
	    	btnGuardar.setDisable(false);
		}
	}

	/**
	 * Empty or null text counts as zero. Anything BigDecimal cannot parse, such as "12,50", throws
	 * NumberFormatException.
	 */
	private BigDecimal montoDe(TextField txt) {
		return (txt.getText() == null || txt.getText().isEmpty()) ? BigDecimal.ZERO : new BigDecimal(txt.getText());
	}

	public BigDecimal getMontoFactura() {
		return montoFactura;
	}

	/**
	 * Call after FXML injection with a non-null list whose amounts are all non-null.
	 */
	public void cargarMediosPago(List<MedioPagoDto> medios, BigDecimal montoFactura) {
		
		// Rounds the incoming total HALF_UP to two decimals; 10.005 becomes 10.01.
		montoFactura = montoFactura.setScale(2, RoundingMode.HALF_UP);
		mediosPago = medios;
		// Adds up the amounts of every received method, whatever its code or active flag.
		BigDecimal montoActual = medios.stream()
                .map(x -> x.getMonto()).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		//Carga el valor de los montos
		for (MedioPagoDto medio : medios) {
			
			if(medio.getCodigo().equalsIgnoreCase("01")) {
							
				checkEfectivo.setSelected(medio.isActivo());
				txtMontoEfectivo.setText(medio.getMonto().toString());
				
				montoActual.add(medio.getMonto());
			}
			
			if(medio.getCodigo().equalsIgnoreCase("02")) {
				
				checkTarjeta.setSelected(medio.isActivo());
				txtMontoTarjeta.setText(medio.getMonto().toString());
				
				montoActual.add(medio.getMonto());
			}
			
			// Cheque (03), third parties (05) and others (99) carry only a checkbox, with no
			// amount field.
			if(medio.getCodigo().equalsIgnoreCase("03")) {
							
				checkCheque.setSelected(medio.isActivo());
			}
			
			if(medio.getCodigo().equalsIgnoreCase("04")) {
				
				checkTransferencia.setSelected(medio.isActivo());
				txtMontoTransferencia.setText(medio.getMonto().toString());
				
				montoActual.add(medio.getMonto());
			}
			
			if(medio.getCodigo().equalsIgnoreCase("05")) {
							
				checkTerceros.setSelected(medio.isActivo());
			}
			
			if(medio.getCodigo().equalsIgnoreCase("99")) {
							
				checkOtros.setSelected(medio.isActivo());
			}
		}
			
		//Habilita/deshabilita los TextField de los montos
		if(checkEfectivo.isSelected()) {
			
			txtMontoEfectivo.setDisable(false);
			          
		} else {
			
			txtMontoEfectivo.setText("0.00");
			txtMontoEfectivo.setDisable(true);
		}
		
		if(checkTarjeta.isSelected()) {
			
			txtMontoTarjeta.setDisable(false);
		} else {
			
			txtMontoTarjeta.setText("0.00");
			txtMontoTarjeta.setDisable(true);
		}
		
		if(checkTransferencia.isSelected()) {
			
			txtMontoTransferencia.setDisable(false);
		} else {
			
			txtMontoTransferencia.setText("0.00");
			txtMontoTransferencia.setDisable(true);
		}
	
		// When nothing has been assigned yet, cash is preselected with the whole total, so a fresh
		// invoice opens already balanced.
		if(montoActual.compareTo(BigDecimal.ZERO) == 0) {
			
			checkEfectivo.setSelected(true);
			txtMontoEfectivo.setText(montoFactura.toString());
		}
		
		// Set only after the fields are filled. Listener calls fired by those setText calls still
		// compare against the old total; the validarMontos call below then uses the new one.
		this.montoFactura = montoFactura;
		lblTotal.setText("Total factura:  "+ formatter.format(montoFactura));
		
		validarMontos();
	}
	
	/**
	 * Copies the form state into each DTO by code. For cash, card and transfer, an unticked method
	 * gets amount zero; the other codes only get their active flag.
	 */
	public void guardarMediosPago() {
		
		for (MedioPagoDto medio : mediosPago) {
			
			if(medio.getCodigo().equalsIgnoreCase("01")) {
							
				medio.setActivo(checkEfectivo.isSelected());
				
				if(checkEfectivo.isSelected()) {
					
					medio.setMonto(montoDe(txtMontoEfectivo));
					
				} else {
					
					medio.setMonto(BigDecimal.ZERO);
				}
			}
			
			if(medio.getCodigo().equalsIgnoreCase("02")) {
				
				medio.setActivo(checkTarjeta.isSelected());
				
				if(checkTarjeta.isSelected()) {
					
					medio.setMonto(montoDe(txtMontoTarjeta));
					
				} else {
					
					medio.setMonto(BigDecimal.ZERO);
				}
			}
			
			if(medio.getCodigo().equalsIgnoreCase("03")) {
							
				medio.setActivo(checkCheque.isSelected());
				
			}
			
			if(medio.getCodigo().equalsIgnoreCase("04")) {
				
				medio.setActivo(checkTransferencia.isSelected());
				
				if(checkTransferencia.isSelected()) {
					
					medio.setMonto(montoDe(txtMontoTransferencia));
					
				} else {
					
					medio.setMonto(BigDecimal.ZERO);
				}
			}
			
			if(medio.getCodigo().equalsIgnoreCase("05")) {
							
				medio.setActivo(checkTerceros.isSelected());
			}
			
			if(medio.getCodigo().equalsIgnoreCase("99")) {
							
				medio.setActivo(checkOtros.isSelected());
			}
		}
	}
	
}
