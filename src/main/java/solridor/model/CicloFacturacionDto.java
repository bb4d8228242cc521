/*
 * Holds a billing-cycle record for an EmisorDto, with plan data, a start and end date, several
 * counters and amounts, and string flags. JAXB maps it to XML through its fields, not its
 * accessors. Both LocalDateTime fields pass through LocalDateTimeAdapter to get a text form.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FIELD access makes JAXB read and write the private fields directly. The getters and setters play
 * no part in the XML, and each element takes its field's name.
 */
@XmlRootElement(name = "CicloFacturacionDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CicloFacturacionDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String tipoPlan;
	private String descripcionPlan;
	/**
	 * Without this adapter JAXB has no mapping for LocalDateTime. The adapter sets the text form
	 * of both dates.
	 */
	@XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
	private LocalDateTime fechaInicio;
	@XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
	private LocalDateTime fechaFin;
	private Integer limitComp;
	private BigDecimal costoComp;
	private Integer compProcesados;
	private Integer dias;
	private String actual;
	private String cancelado;
	private String revision;
	/**
	 * iva and total are BigDecimal, so their decimal values stay exact instead of going through
	 * binary floating point.
	 */
	private BigDecimal iva;
	private BigDecimal total;
	/**
	 * The emisor is marshalled as a nested element, so EmisorDto must itself be mappable by JAXB.
	 */
	private EmisorDto emisor;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public EmisorDto getEmisor() {
		return emisor;
	}
	public void setEmisor(EmisorDto emisor) {
		this.emisor = emisor;
	}
	public String getTipoPlan() {
		return tipoPlan;
	}
	public void setTipoPlan(String tipoPlan) {
		this.tipoPlan = tipoPlan;
	}
	public String getDescripcionPlan() {
		return descripcionPlan;
	}
	public void setDescripcionPlan(String descripcionPlan) {
		this.descripcionPlan = descripcionPlan;
	}
	public LocalDateTime getFechaInicio() {
		return fechaInicio;
	}
	public void setFechaInicio(LocalDateTime fechaInicio) {
		this.fechaInicio = fechaInicio;
	}
	public LocalDateTime getFechaFin() {
		return fechaFin;
	}
	public void setFechaFin(LocalDateTime fechaFin) {
		this.fechaFin = fechaFin;
	}
	public Integer getLimitComp() {
		return limitComp;
	}
	public void setLimitComp(Integer limitComp) {
		this.limitComp = limitComp;
	}
	public BigDecimal getCostoComp() {
		return costoComp;
	}
	public void setCostoComp(BigDecimal costoComp) {
		this.costoComp = costoComp;
	}
	public Integer getCompProcesados() {
		return compProcesados;
	}
	public void setCompProcesados(Integer compProcesados) {
		this.compProcesados = compProcesados;
	}
	public Integer getDias() {
		return dias;
	}
	public void setDias(Integer dias) {
		this.dias = dias;
	}
	public String getActual() {
		return actual;
	}
	public void setActual(String actual) {
		this.actual = actual;
	}
	public String getCancelado() {
		return cancelado;
	}
	public void setCancelado(String cancelado) {
		this.cancelado = cancelado;
	}
	public String getRevision() {
		return revision;
	}
	public void setRevision(String revision) {
		this.revision = revision;
	}
	public BigDecimal getIva() {
		return iva;
	}
	public void setIva(BigDecimal iva) {
		this.iva = iva;
	}
	public BigDecimal getTotal() {
		return total;
	}
	public void setTotal(BigDecimal total) {
		this.total = total;
	}
	
}
