/*
 * JAXB holder for a canton's code and name; toString yields only the name, and getCodigo gives the
 * code.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CantonDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CantonDto {

    private String codigo;
    private String nombre;

    public CantonDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
