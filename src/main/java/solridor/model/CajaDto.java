/*
 * JAXB-mapped caja record: status, opening and closing time and amount, notes, the users who
 * opened and closed it, its branch and the id of its closing. Date-times pass through
 * LocalDateTimeAdapter in both directions, and amounts are BigDecimal. id, the two dates,
 * usuarioCierre and idCierre have only getters, so they come from the mapping, while sucursal has
 * only a setter.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "CajaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CajaDto {

    private Integer id;
    private String estado;
    /**
     * The adapter converts this field between LocalDateTime and its XML text form, when
     * marshalling and when unmarshalling.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaApertura;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaCierre;
    /**
     * BigDecimal keeps the amounts as exact decimals rather than binary floating point.
     */
    private BigDecimal montoApertura;
    private BigDecimal montoCierre;
    private String observaciones;
    private String usuarioApertura;
    private String usuarioCierre;
    /**
     * Has a setter but no getter, so the client supplies it and only the mapping reads it.
     */
    private SucursalEmisorDto sucursal;
    /**
     * Has no setter, so only the mapping fills it.
     */
    private Integer idCierre;

    public CajaDto() {
    }

    public Integer getId() {
        return id;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public LocalDateTime getFechaApertura() {
        return fechaApertura;
    }

    public LocalDateTime getFechaCierre() {
        return fechaCierre;
    }

    public BigDecimal getMontoApertura() {
        return montoApertura;
    }

    public void setMontoApertura(BigDecimal montoApertura) {
        this.montoApertura = montoApertura;
    }

    public BigDecimal getMontoCierre() {
        return montoCierre;
    }

    public void setMontoCierre(BigDecimal montoCierre) {
        this.montoCierre = montoCierre;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getUsuarioApertura() {
        return usuarioApertura;
    }

    public void setUsuarioApertura(String usuarioApertura) {
        this.usuarioApertura = usuarioApertura;
    }

    public String getUsuarioCierre() {
        return usuarioCierre;
    }

    public void setSucursal(SucursalEmisorDto sucursal) {
        this.sucursal = sucursal;
    }

    public Integer getIdCierre() {
        return idCierre;
    }
}
