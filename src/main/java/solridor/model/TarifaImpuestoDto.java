/*
 * JAXB-bound tax rate entry with a code, a BigDecimal rate and a description, readable only after
 * unmarshalling; toString returns the description, so rendering the object shows that text.
 */
package solridor.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TarifaImpuestoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class TarifaImpuestoDto {

    private String codigo;
    private BigDecimal tarifa;
    private String descripcion;

    public TarifaImpuestoDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    public BigDecimal getTarifa() {
        return tarifa;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
