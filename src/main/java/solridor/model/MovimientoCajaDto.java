/*
 * JAXB-bound record of one cash-box movement: type, detail, state, amount, issuing branch, box id
 * and timestamp. With field access, marshalling reads the fields themselves, so a value set
 * through a setter is written out even when that field has no getter.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "MovimientoCajaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class MovimientoCajaDto {

    private String tipo;
    private String detalle;
    private String estado;
    private BigDecimal monto;
    private SucursalEmisorDto sucursalEmisor;
    private Integer idCaja;
    /**
     * The adapter class converts this LocalDateTime, which JAXB cannot bind on its own.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fecha;

    public MovimientoCajaDto() {
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public void setSucursalEmisor(SucursalEmisorDto sucursalEmisor) {
        this.sucursalEmisor = sucursalEmisor;
    }

    /**
     * Boxed Integer, so the box id can stay null; JAXB leaves out null elements by default.
     */
    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
    }

    public LocalDateTime getFecha() {
        return fecha;
    }
}
