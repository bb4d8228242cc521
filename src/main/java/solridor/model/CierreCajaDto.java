/*
 * JAXB-mapped closing of a caja. It holds its ids, type, the period from fecha to fechaFin, user
 * and notes, and the money figures: opening amount, system and physical totals with their
 * difference, sales by channel and in total, other income, expenses and withdrawals, plus three
 * counts. Date-times use LocalDateTimeAdapter. Setters cover the ids of caja and branch, type,
 * dates, user, notes, opening amount, both totals and the difference. id, the sales figures, other
 * income, expenses, withdrawals and the counts have only getters, so only the mapping fills them.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "CierreCajaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CierreCajaDto {

    private Integer id;
    private Integer idCaja;
    private Integer idSucursal;
    private String tipo;
    /**
     * Converted by the adapter between LocalDateTime and its XML text, as is fechaFin below.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fecha;
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaFin;
    private String usuario;
    private String observaciones;
    /**
     * Has a setter and no getter, so the client supplies it and only the mapping reads it.
     */
    private BigDecimal montoApertura;
    private BigDecimal totalSistema;
    private BigDecimal totalFisico;
    /**
     * Kept as given; nothing here computes it from totalSistema and totalFisico.
     */
    private BigDecimal diferencia;
    private BigDecimal ventasEfectivo;
    private BigDecimal ventasBanco;
    private BigDecimal ventasTarjeta;
    private BigDecimal totalVentas;
    private BigDecimal otrosIngresos;
    private BigDecimal gastos;
    private BigDecimal retiros;
    /**
     * Boxed Integer counts, so they are null when the mapped data leaves them out.
     */
    private Integer canOtrosIngresos;
    private Integer canGastos;
    private Integer canRetiros;

    public CierreCajaDto() {
    }

    /**
     * Has no setter, so only the unmarshaller fills it.
     */
    public Integer getId() {
        return id;
    }

    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public LocalDateTime getFecha() {
        return fecha;
    }

    public void setFecha(LocalDateTime fecha) {
        this.fecha = fecha;
    }

    public LocalDateTime getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(LocalDateTime fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public void setMontoApertura(BigDecimal montoApertura) {
        this.montoApertura = montoApertura;
    }

    public BigDecimal getTotalSistema() {
        return totalSistema;
    }

    public void setTotalSistema(BigDecimal totalSistema) {
        this.totalSistema = totalSistema;
    }

    public BigDecimal getTotalFisico() {
        return totalFisico;
    }

    public void setTotalFisico(BigDecimal totalFisico) {
        this.totalFisico = totalFisico;
    }

    public BigDecimal getDiferencia() {
        return diferencia;
    }

    public void setDiferencia(BigDecimal diferencia) {
        this.diferencia = diferencia;
    }

    public BigDecimal getVentasEfectivo() {
        return ventasEfectivo;
    }

    public BigDecimal getVentasBanco() {
        return ventasBanco;
    }

    public BigDecimal getVentasTarjeta() {
        return ventasTarjeta;
    }

    public BigDecimal getTotalVentas() {
        return totalVentas;
    }

    public BigDecimal getOtrosIngresos() {
        return otrosIngresos;
    }

    public BigDecimal getGastos() {
        return gastos;
    }

    public BigDecimal getRetiros() {
        return retiros;
    }

    public Integer getCanOtrosIngresos() {
        return canOtrosIngresos;
    }

    public Integer getCanGastos() {
        return canGastos;
    }

    public Integer getCanRetiros() {
        return canRetiros;
    }
}
