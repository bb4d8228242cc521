/*
 * A code and description pair bound from XML, with getters only.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CondicionVentaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CondicionVentaDto {

    private String codigo;
    private String descripcion;

    public CondicionVentaDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Returns only descripcion, so printing the object shows the text while getCodigo gives the
     * code; a missing description makes this return null.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
