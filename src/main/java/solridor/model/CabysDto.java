/*
 * Read-only JAXB holder for a Cabys entry's code, description and tax. There are no setters, so
 * only the unmarshaller fills the fields.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CabysDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CabysDto {

    private String codigo;
    private String descripcion;
    private String impuesto;

    public CabysDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getImpuesto() {
        return impuesto;
    }
}
