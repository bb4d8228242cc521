/*
 * JAXB-mapped activity linked to the issuer: id, code, description, type, a principal marker and
 * state, all bound through the fields. id and estado have setters but no getters, so the mapping
 * is the only reader of those two values.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ActividadEmisorDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActividadEmisorDto {

    private Integer id;
    private String codigo;
    private String descripcion;
    private String tipo;
    private String principal;
    private String estado;

    public ActividadEmisorDto() {
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * Display text joins code and description, so 721 and Servicios give "721 - Servicios"; a null
     * part prints as null.
     */
    @Override
    public String toString() {
        return codigo + " - " + descripcion;
    }
}
