/*
 * JAXB-bound code and description catalog entry, filled only by unmarshalling; getCodigo exposes
 * the code, and toString returns the description, null if unset.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TipoCodigoPsDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class TipoCodigoPsDto {

    private String codigo;
    private String descripcion;

    public TipoCodigoPsDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
