/*
 * Wraps an ActividadDto for display and exposes its code and activity text as JavaFX string
 * properties. The properties are filled once from the DTO when the object is built, and nothing
 * keeps them in step with it afterwards. setActividadDto swaps the DTO without touching either
 * property.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class ActividadTv{
	
	private ActividadDto actividadDto = null;
	public SimpleStringProperty codigo;
	public SimpleStringProperty actividad;
	

	/**
	 * The no-argument form starts with a fresh empty DTO and two empty properties, so no field is
	 * null.
	 */
	public ActividadTv() {
		actividadDto = new ActividadDto();
		codigo = new SimpleStringProperty();
		actividad = new SimpleStringProperty();
	}

	public ActividadTv(ActividadDto actividadDto) {
		super();
		this.actividadDto = actividadDto;
		this.codigo = new SimpleStringProperty();
		this.actividad = new SimpleStringProperty();
		this.codigo.set(actividadDto.getCodigo());
		this.actividad.set(actividadDto.getActividad());
	}

	public ActividadDto getActividadDto() {
		return actividadDto;
	}

	public void setActividadDto(ActividadDto actividadDto) {
		this.actividadDto = actividadDto;
	}

	public SimpleStringProperty getCodigo() {
		return codigo;
	}

	public void setCodigo(SimpleStringProperty codigo) {
		this.codigo = codigo;
	}

	public SimpleStringProperty getActividad() {
		return actividad;
	}

	public void setActividad(SimpleStringProperty actividad) {
		this.actividad = actividad;
	}
	
}
