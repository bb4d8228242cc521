/*
 * Turns a CajaDto into JavaFX properties for a table row. Dates become formatted strings, the
 * state code becomes a label and the amounts become doubles. The constructor copies every value
 * once, so later changes to the DTO do not show until a new CajaTv is built.
 */
package solridor.model;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class CajaTv implements Serializable {

	private static final long serialVersionUID = 1L;
	public Integer id;
	public SimpleStringProperty estado = new SimpleStringProperty();
	public SimpleStringProperty observaciones;
	public SimpleDoubleProperty montoCierre;
	public SimpleDoubleProperty montoApertura;
	public SimpleStringProperty fechaApertura = new SimpleStringProperty();
	public SimpleStringProperty fechaCierre;
	
	public CajaDto caja;
	
	public CajaTv(CajaDto caja) {
		super();
		observaciones = new SimpleStringProperty();
		fechaCierre = new SimpleStringProperty();
		montoCierre = new SimpleDoubleProperty();
		montoApertura = new SimpleDoubleProperty();
		this.caja = caja;
		// The pattern uses a 12-hour clock with an AM/PM marker, so 14:05 renders as 02:05:00 PM.
		// The marker text follows the default locale.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");
		this.fechaApertura.set(caja.getFechaApertura().format(formatter));
		// A caja that is still open has no closing date, so fechaCierre keeps its null value and
		// is not formatted. The opening date above has no such check and must be non-null.
		if(caja.getFechaCierre() != null) {
			this.fechaCierre.set(caja.getFechaCierre().format(formatter));			
		}
		// Only the code A, in any case, maps to Abierta; every other code, including an empty one,
		// shows as Cerrada. A null estado throws here.
		this.estado.set(caja.getEstado().equalsIgnoreCase("A") ? "Abierta" : "Cerrada");
		this.observaciones.set(caja.getObservaciones());
		// Both amount getters must return non-null, since doubleValue is called on them directly.
		this.montoCierre.set(caja.getMontoCierre().doubleValue());
		this.montoApertura.set(caja.getMontoApertura().doubleValue());
	}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public SimpleStringProperty getEstado() {
		return estado;
	}


	public void setEstado(SimpleStringProperty estado) {
		this.estado = estado;
	}


	public SimpleStringProperty getObservaciones() {
		return observaciones;
	}


	public void setObservaciones(SimpleStringProperty observaciones) {
		this.observaciones = observaciones;
	}


	public SimpleDoubleProperty getMontoCierre() {
		return montoCierre;
	}


	public void setMontoCierre(SimpleDoubleProperty montoCierre) {
		this.montoCierre = montoCierre;
	}


	public SimpleDoubleProperty getMontoApertura() {
		return montoApertura;
	}


	public void setMontoApertura(SimpleDoubleProperty montoApertura) {
		this.montoApertura = montoApertura;
	}


	public CajaDto getCaja() {
		return caja;
	}


	public void setCaja(CajaDto caja) {
		this.caja = caja;
	}


	public SimpleStringProperty getFechaApertura() {
		return fechaApertura;
	}


	public void setFechaApertura(SimpleStringProperty fechaApertura) {
		this.fechaApertura = fechaApertura;
	}


	public SimpleStringProperty getFechaCierre() {
		return fechaCierre;
	}


	public void setFechaCierre(SimpleStringProperty fechaCierre) {
		this.fechaCierre = fechaCierre;
	}
	
}
