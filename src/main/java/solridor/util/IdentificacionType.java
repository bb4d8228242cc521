/*
 * JAXB-mapped identification element whose type and number are written in that order. Both are
 * required elements and are set through setters, but only the number can be read back.
 */
package solridor.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentificacionType", propOrder = {"tipo", "numero"})
public class IdentificacionType implements Serializable {

    @XmlElement(name = "Tipo", required = true)
    private String tipo;
    @XmlElement(name = "Numero", required = true)
    private String numero;

    public String getNumero() {
        return numero;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }
}
