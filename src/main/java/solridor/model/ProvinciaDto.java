/*
 * JAXB-bound province with id, code and name, filled only by unmarshalling because it has no
 * setters; toString returns the name for display, null if unset.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProvinciaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProvinciaDto {

    private Integer id;
    private String codigo;
    private String nombre;

    public ProvinciaDto() {
    }

    public Integer getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
