/*
 * JAXB-bound currency entry whose two private fields are bound directly by field access; only the
 * code has a getter, and toString returns the description, null if unset.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MonedaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonedaDto {

    private String codigo;
    private String descripcion;

    public MonedaDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
