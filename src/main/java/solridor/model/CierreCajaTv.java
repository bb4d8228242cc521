/*
 * Adapts a CierreCajaDto into JavaFX properties for a table row, copying its values once in the
 * constructor. The DTO's fecha and fechaFin fill the opening and closing columns as formatted
 * text. The sales total becomes a double and the user stays a string.
 */
package solridor.model;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class CierreCajaTv implements Serializable {

	private static final long serialVersionUID = 1L;
	public SimpleStringProperty observaciones;
	public SimpleDoubleProperty totalVentas;
	public SimpleStringProperty usuario = new SimpleStringProperty();
	public SimpleStringProperty fechaApertura = new SimpleStringProperty();
	public SimpleStringProperty fechaCierre;
	public CierreCajaDto cierreCajaDto;
	
	public CierreCajaTv(CierreCajaDto caja) {
		super();
		observaciones = new SimpleStringProperty();
		fechaCierre = new SimpleStringProperty();
		totalVentas = new SimpleDoubleProperty();
		this.cierreCajaDto = caja;
		// Uses the same 12-hour pattern with an AM/PM marker as CajaTv, so 18:30 shows as 06:30:00
		// PM. fecha must be non-null or the format call throws.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");
		this.fechaApertura.set(caja.getFecha().format(formatter));
		// With no end date the closing column stays empty instead of failing.
		if(caja.getFechaFin() != null) {
			this.fechaCierre.set(caja.getFechaFin().format(formatter));			
		}
		this.observaciones.set(caja.getObservaciones());
		// totalVentas must be non-null on the DTO, because doubleValue is called on it directly.
		this.totalVentas.set(caja.getTotalVentas().doubleValue());
		// usuario is copied as given, so a null user name leaves its column blank.
		this.usuario.set(caja.getUsuario());
	}


	public SimpleStringProperty getObservaciones() {
		return observaciones;
	}


	public void setObservaciones(SimpleStringProperty observaciones) {
		this.observaciones = observaciones;
	}


	public SimpleDoubleProperty getTotalVentas() {
		return totalVentas;
	}


	public void setTotalVentas(SimpleDoubleProperty totalVentas) {
		this.totalVentas = totalVentas;
	}


	public SimpleStringProperty getUsuario() {
		return usuario;
	}


	public void setUsuario(SimpleStringProperty usuario) {
		this.usuario = usuario;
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


	public CierreCajaDto getCierreCajaDto() {
		return cierreCajaDto;
	}


	public void setCierreCajaDto(CierreCajaDto cierreCajaDto) {
		this.cierreCajaDto = cierreCajaDto;
	}

	
}
