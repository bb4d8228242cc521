/*
 * Catalogue entry for an exoneration institution, filled by unmarshalling. getCodigo yields the
 * code, and toString yields the description, which is null if absent.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "InstitucionExoneracionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class InstitucionExoneracionDto {

    private String codigo;
    private String descripcion;

    public InstitucionExoneracionDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
