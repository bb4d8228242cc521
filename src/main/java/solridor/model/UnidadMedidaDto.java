/*
 * JAXB-bound unit-of-measure entry with code and description, filled only by unmarshalling;
 * toString yields the description for display and getCodigo yields the code.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UnidadMedidaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnidadMedidaDto {

    private String codigo;
    private String descripcion;

    public UnidadMedidaDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
