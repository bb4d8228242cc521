/*
 * JAXB-mapped exemption element that carries only the exempted tax amount. It has no setter, so
 * the value is filled by field-access unmarshalling and read through the getter.
 */
package solridor.util;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExoneracionType", propOrder = {"montoImpuesto"})
public class ExoneracionType implements Serializable {

    @XmlElement(name = "MontoImpuesto", required = true)
    private BigDecimal montoImpuesto;

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }
}
