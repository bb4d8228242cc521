/*
 * Describes one received voucher for JAXB binding: type, consecutive number, issuer name, two
 * dates, total and tax amounts, key, message, and the emisor and sucursal ids. Some fields have
 * only getters, others only setters, and id and fechaRegistro have no setter at all. Field access
 * lets JAXB carry every field regardless.
 */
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

    /**
     * There is no setter, so id gets a value only through unmarshalling.
     */
    private Integer id;
    private String tipo;
    private String consecutivo;
    private String nombreEmisor;
    /**
     * This date is a plain String while fechaRegistro is a LocalDateTime converted by the adapter,
     * so only fechaRegistro is parsed on unmarshal; this one keeps the raw XML text.
     */
    private String fechaComprobante;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaRegistro;
    private BigDecimal totalComprobante;
    /**
     * clave, totalImpuesto and mensaje have setters but no getters; their values leave this object
     * only through marshalling.
     */
    private String clave;
    private BigDecimal totalImpuesto;
    private String mensaje;
    /**
     * Integer wrappers, so unset ids stay null and are left out of the XML rather than sent as 0.
     */
    private Integer idEmisor;
    private Integer idSucursal;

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

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setConsecutivo(String consecutivo) {
        this.consecutivo = consecutivo;
    }

    public void setNombreEmisor(String nombreEmisor) {
        this.nombreEmisor = nombreEmisor;
    }

    public void setFechaComprobante(String fechaComprobante) {
        this.fechaComprobante = fechaComprobante;
    }

    public void setTotalComprobante(BigDecimal totalComprobante) {
        this.totalComprobante = totalComprobante;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public void setTotalImpuesto(BigDecimal totalImpuesto) {
        this.totalImpuesto = totalImpuesto;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }
}
