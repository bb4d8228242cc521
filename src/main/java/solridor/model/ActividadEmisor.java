/*
 * Holds a name together with a list of ActividadEmisorDto entries. Both fields are plain get/set
 * pairs with no copying or validation.
 */
package solridor.model;

import java.util.List;

public class ActividadEmisor {

	private String nombre;
	private List<ActividadEmisorDto> actividades;
	
	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public List<ActividadEmisorDto> getActividades() {
		return actividades;
	}
	
	public void setActividades(List<ActividadEmisorDto> actividades) {
		this.actividades = actividades;
	}

}
