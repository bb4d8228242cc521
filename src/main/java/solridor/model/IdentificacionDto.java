/*
 * Catalogue entry for an identification type, filled by unmarshalling, with two codes and a
 * description.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "IdentificacionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class IdentificacionDto {

    private String codigo;
    private String codigoHac;
    private String descripcion;

    public IdentificacionDto() {
    }

    public String getCodigo() {
        return codigo;
    }

    public String getCodigoHac() {
        return codigoHac;
    }

    /**
     * Returns descripcion, so the entry shows as its description where rendered as text; the
     * result is null if the description is absent.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
