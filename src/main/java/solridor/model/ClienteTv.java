/*
 * Wraps a ReceptorDto as three JavaFX string properties for a table row: name, identification
 * number and e-mail. The DTO stays reachable through getReceptor.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class ClienteTv {
	
	public SimpleStringProperty nombre;
	public SimpleStringProperty identificacion;
	public SimpleStringProperty correo;
	private ReceptorDto receptor;

	/**
	 * The no-argument form leaves receptor null and the properties empty, so getReceptor must be
	 * null-checked on rows built this way.
	 */
	public ClienteTv() {
		nombre = new SimpleStringProperty();
		identificacion = new SimpleStringProperty();
		correo = new SimpleStringProperty();
	}

	/**
	 * Values are copied once. Changing the ReceptorDto later, or replacing it with setReceptor,
	 * does not update the properties.
	 */
	public ClienteTv(ReceptorDto rec) {
		this.receptor = rec;
		nombre = new SimpleStringProperty();
		identificacion = new SimpleStringProperty();
		correo = new SimpleStringProperty();
		nombre.set(rec.getNombre());
		identificacion.set(rec.getNumeroIdentificacion());
		correo.set(rec.getCorreo());
	}

	public SimpleStringProperty getNombre() {
		return nombre;
	}

	public ReceptorDto getReceptor() {
		return receptor;
	}

	public void setReceptor(ReceptorDto receptor) {
		this.receptor = receptor;
	}

	public void setNombre(SimpleStringProperty nombre) {
		this.nombre = nombre;
	}

	public SimpleStringProperty getIdentificacion() {
		return identificacion;
	}

	public void setIdentificacion(SimpleStringProperty identificacion) {
		this.identificacion = identificacion;
	}

	public SimpleStringProperty getCorreo() {
		return correo;
	}

	public void setCorreo(SimpleStringProperty correo) {
		this.correo = correo;
	}
	
	
}
