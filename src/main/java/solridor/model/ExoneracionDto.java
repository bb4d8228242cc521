/*
 * Read-only JAXB holder for an exoneration document. Its date, institution name, whole-number
 * percentage and document type are filled only by unmarshalling.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ExoneracionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExoneracionDto {

    /**
     * Converted through LocalDateTimeAdapter, since JAXB has no built-in mapping for
     * LocalDateTime.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    private String nombreInstitucion;
    private Integer porcentajeExoneracion;
    private TipoExoneracionDto tipoDocumento;

    public ExoneracionDto() {
    }

    public String getNombreInstitucion() {
        return nombreInstitucion;
    }

    public Integer getPorcentajeExoneracion() {
        return porcentajeExoneracion;
    }

    public TipoExoneracionDto getTipoDocumento() {
        return tipoDocumento;
    }

    /**
     * Returns the stored LocalDateTime unchanged; no formatting happens here.
     */
    public LocalDateTime getFechaEmisionFormat() {
        return fechaEmision;
    }
}
