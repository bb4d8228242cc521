/*
 * Turns a ColaboradorDto into JavaFX properties for a table row. Name and role stay text, the
 * percentage becomes a double and the state code becomes a readable label. The constructor copies
 * all values once.
 */
package solridor.model;

import java.io.Serializable;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColaboradorTv implements Serializable {

	private static final long serialVersionUID = 1L;
	public Integer id;
	public SimpleStringProperty nombre;
	public SimpleDoubleProperty porcentaje;
	public SimpleStringProperty rol;
	public SimpleStringProperty estado;
	
	public ColaboradorDto colaboradorDto;
	
	public ColaboradorTv(ColaboradorDto colaboradorDto) {
		super();
		nombre = new SimpleStringProperty();
		rol = new SimpleStringProperty();
		porcentaje = new SimpleDoubleProperty();
		estado = new SimpleStringProperty();
		this.colaboradorDto = colaboradorDto;
		this.nombre.set(colaboradorDto.getNombre());
		// getPorcentaje and getEstado must both return non-null, because doubleValue and
		// equalsIgnoreCase are called on them directly.
		this.porcentaje.set(colaboradorDto.getPorcentaje().doubleValue());
		this.rol.set(colaboradorDto.getRol());
		// Only A, in either case, becomes Activo; any other code becomes Inactivo.
		this.estado.set(colaboradorDto.getEstado().equalsIgnoreCase("A") ? "Activo":"Inactivo");
	}

	/**
	 * The empty constructor leaves every property and the DTO null. Callers must set them before
	 * any getter's result is bound or read.
	 */
	public ColaboradorTv() {	
	}

	public Integer getId() {
		return id;
	}



	public void setId(Integer id) {
		this.id = id;
	}



	public SimpleStringProperty getNombre() {
		return nombre;
	}



	public void setNombre(SimpleStringProperty nombre) {
		this.nombre = nombre;
	}



	public SimpleDoubleProperty getPorcentaje() {
		return porcentaje;
	}



	public void setPorcentaje(SimpleDoubleProperty porcentaje) {
		this.porcentaje = porcentaje;
	}



	public SimpleStringProperty getRol() {
		return rol;
	}



	public void setRol(SimpleStringProperty rol) {
		this.rol = rol;
	}



	public SimpleStringProperty getEstado() {
		return estado;
	}



	public void setEstado(SimpleStringProperty estado) {
		this.estado = estado;
	}



	public ColaboradorDto getColaboradorDto() {
		return colaboradorDto;
	}



	public void setColaboradorDto(ColaboradorDto colaboradorDto) {
		this.colaboradorDto = colaboradorDto;
	}

	

}
