/*
 * JAXB-bound tax type with code and description, filled only by unmarshalling; toString yields the
 * description for display and getCodigo yields the stored code.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TipoImpuestoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class TipoImpuestoDto {

    private String codigo;
    private String descripcion;

    public TipoImpuestoDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
