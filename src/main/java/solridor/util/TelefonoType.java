/*
 * Carries a telephone number as a country code plus a number, both BigInteger, and binds it to XML
 * with JAXB, writing CodigoPais before NumTelefono.
 */
package solridor.util;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the private fields directly rather than going through the
 * getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TelefonoType", propOrder = {
    "codigoPais",
    "numTelefono"
})
public class TelefonoType implements Serializable {

    @XmlElement(name = "CodigoPais", required = true)
    private BigInteger codigoPais;
    @XmlElement(name = "NumTelefono", required = true)
    private BigInteger numTelefono;

    // JAXB needs this no-argument constructor to create instances when unmarshalling.
    public TelefonoType() {
        super();
    }

    public BigInteger getCodigoPais() {
        return codigoPais;
    }

    public BigInteger getNumTelefono() {
        return numTelefono;
    }

    public void setCodigoPais(BigInteger value) {
        this.codigoPais = value;
    }

    public void setNumTelefono(BigInteger value) {
        this.numTelefono = value;
    }
}
