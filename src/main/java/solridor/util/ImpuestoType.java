/*
 * Holds one tax entry bound to XML through JAXB field access. Values arrive only by unmarshalling,
 * since the class offers getters and no setters.
 */
package solridor.util;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order as Codigo, Tarifa, Monto, Exoneracion when marshalling, and
 * the first three are marked required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImpuestoType", propOrder = {"codigo", "tarifa", "monto", "exoneracion"})
public class ImpuestoType implements Serializable {
    
    @XmlElement(name = "Codigo", required = true)
    private String codigo;
    
    @XmlElement(name = "Tarifa", required = true)
    private BigDecimal tarifa;
    
    @XmlElement(name = "Monto", required = true)
    private BigDecimal monto;
    
    // Optional element: getExoneracion returns null when the XML omits it.
    @XmlElement(name = "Exoneracion")
    private ExoneracionType exoneracion;

    public String getCodigo() {
        return codigo;
    }

    public BigDecimal getTarifa() {
        return tarifa;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public ExoneracionType getExoneracion() {
        return exoneracion;
    }
    
    
}
