/*
 * JAXB-bound neighbourhood entry with code and name, filled only by unmarshalling; toString
 * returns the name, so displaying the entry shows it.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VBarrioDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class VBarrioDto {

    private String codigo;
    private String nombre;

    public VBarrioDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
