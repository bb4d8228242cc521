/*
 * JAXB-bound exemption type with code and description, filled only by unmarshalling; toString
 * shows the description and getCodigo returns the code to store.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TipoExoneracionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class TipoExoneracionDto {

    private String codigo;
    private String descripcion;

    public TipoExoneracionDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
