/*
 * Plain JAXB-mapped holder for an activity's code, name and description. It is bound through field
 * access, so the mapping does not go through the getters and setters.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ActividadDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActividadDto {

    private String codigo;
    private String actividad;
    private String descripcion;

    /**
     * No-argument constructor that JAXB needs to create instances when unmarshalling.
     */
    public ActividadDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getActividad() {
        return actividad;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
