package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ComprobanteRecepcionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteRecepcionDto {

    private Integer id;
    private String tipo;
    private String consecutivo;
    private String nombreEmisor;
    private String fechaComprobante;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaRegistro;
    private BigDecimal totalComprobante;

    public ComprobanteRecepcionDto() {
    }

    public Integer getId() {
        return id;
    }

    public String getTipo() {
        return tipo;
    }

    public String getConsecutivo() {
        return consecutivo;
    }

    public String getNombreEmisor() {
        return nombreEmisor;
    }

    public String getFechaComprobante() {
        return fechaComprobante;
    }

    public LocalDateTime getFechaRegistro() {
        return fechaRegistro;
    }

    public BigDecimal getTotalComprobante() {
        return totalComprobante;
    }
}
