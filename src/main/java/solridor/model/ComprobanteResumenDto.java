/*
 * A read-only list entry for an issued voucher: id, key, consecutive number, type, emission date,
 * receptor and total, with no setters, so values come from JAXB unmarshalling. fechaEmision is
 * converted by LocalDateTimeAdapter, and the receptor arrives as a nested ReceptorDto.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ComprobanteResumenDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteResumenDto {

    private Integer id;
    private String clave;
    private String numeroConsecutivo;
    private String tipoCom;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    /**
     * A nested object that stays null when the XML has no receptor element, so code dereferencing
     * getReceptor must check for null first.
     */
    private ReceptorDto receptor;
    private BigDecimal totalComprobanteResumen;
    private String reversadoTotal;

    public ComprobanteResumenDto() {
    }

    public Integer getId() {
        return id;
    }

    public String getClave() {
        return clave;
    }

    public String getNumeroConsecutivo() {
        return numeroConsecutivo;
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public ReceptorDto getReceptor() {
        return receptor;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    public String getReversadoTotal() {
        return reversadoTotal;
    }
}
