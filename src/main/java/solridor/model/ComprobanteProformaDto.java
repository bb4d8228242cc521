/*
 * Holds a proforma voucher for JAXB binding: header and reference fields, summary totals, four
 * payment-method slots, and nested emisor, empresa, receptor, branch and line-item objects. Its
 * shape follows ComprobanteElectronicoDto but with fewer fields. It has no exonerated totals, no
 * cash-register, user or draft data, and it links to SucursalEmisorDto and DetalleComProformaDto
 * instead. Field access makes every field an XML element whether or not it has a getter, so values
 * passed only through setters still reach the output.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The explicit root name keeps the XML element stable even if the class is renamed.
 */
@XmlRootElement(name = "ComprobanteProformaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteProformaDto {

    /**
     * A wrapper type, so an id missing from the XML stays null rather than 0.
     */
    private Integer id;
    private String tipoCom;
    /**
     * LocalDateTimeAdapter converts this field to and from XML text, since JAXB has no native
     * binding for LocalDateTime.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    private String condicionVenta;
    private String plazoCredito;
    private String tipoDocReferencia;
    private String numeroDocReferencia;
    /**
     * This field needs its own adapter annotation; the one on fechaEmision does not carry over to
     * it.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmisionReferencia;
    private String codigoReferencia;
    private String razonReferencia;
    private String codigoMonedaResumen;
    /**
     * Like every amount below, this is a BigDecimal, so exact decimal digits survive marshalling
     * and unmarshalling.
     */
    private BigDecimal tipoCambioResumen;
    private BigDecimal totalServGravadosResumen;
    private BigDecimal totalServExentosResumen;
    private BigDecimal totalMercanciasGravadasResumen;
    private BigDecimal totalMercanciasExentasResumen;
    private BigDecimal totalGravadoResumen;
    private BigDecimal totalExentoResumen;
    private BigDecimal totalVentaResumen;
    private BigDecimal totalDescuentosResumen;
    private BigDecimal totalVentaNetaResumen;
    private BigDecimal montoImpuestoResumen;
    private BigDecimal totalComprobanteResumen;
    /**
     * Four independent slots; an unset slot stays null and is left out of the XML.
     */
    private String medioPago1;
    private String medioPago2;
    private String medioPago3;
    private String medioPago4;
    private String documentoReferencia;
    /**
     * reversadoTotal has a setter only; the value is written to the XML through field access but
     * is not read back through Java here.
     */
    private String reversadoTotal;
    private EmisorDto emisor;
    private EmpresaDto empresa;
    private ReceptorDto receptor;
    /**
     * Typed as SucursalEmisorDto, not the SucursalDto used by ComprobanteElectronicoDto, so a
     * branch object from one class cannot be passed to the other.
     */
    private SucursalEmisorDto sucursal;
    /**
     * Holds the list reference given to the setter, so edits to that list after setting also
     * change this proforma.
     */
    private List<DetalleComProformaDto> listaDetalleComprobantes;

    /**
     * Required by JAXB to instantiate the class during unmarshalling; all fields start null.
     */
    public ComprobanteProformaDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public void setTipoCom(String tipoCom) {
        this.tipoCom = tipoCom;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public void setCondicionVenta(String condicionVenta) {
        this.condicionVenta = condicionVenta;
    }

    public void setPlazoCredito(String plazoCredito) {
        this.plazoCredito = plazoCredito;
    }

    public void setTipoDocReferencia(String tipoDocReferencia) {
        this.tipoDocReferencia = tipoDocReferencia;
    }

    public void setNumeroDocReferencia(String numeroDocReferencia) {
        this.numeroDocReferencia = numeroDocReferencia;
    }

    public void setFechaEmisionReferencia(LocalDateTime fechaEmisionReferencia) {
        this.fechaEmisionReferencia = fechaEmisionReferencia;
    }

    public void setCodigoReferencia(String codigoReferencia) {
        this.codigoReferencia = codigoReferencia;
    }

    public void setRazonReferencia(String razonReferencia) {
        this.razonReferencia = razonReferencia;
    }

    public void setCodigoMonedaResumen(String codigoMonedaResumen) {
        this.codigoMonedaResumen = codigoMonedaResumen;
    }

    public void setTipoCambioResumen(BigDecimal tipoCambioResumen) {
        this.tipoCambioResumen = tipoCambioResumen;
    }

    public void setTotalServGravadosResumen(BigDecimal totalServGravadosResumen) {
        this.totalServGravadosResumen = totalServGravadosResumen;
    }

    public void setTotalServExentosResumen(BigDecimal totalServExentosResumen) {
        this.totalServExentosResumen = totalServExentosResumen;
    }

    public void setTotalMercanciasGravadasResumen(BigDecimal totalMercanciasGravadasResumen) {
        this.totalMercanciasGravadasResumen = totalMercanciasGravadasResumen;
    }

    public void setTotalMercanciasExentasResumen(BigDecimal totalMercanciasExentasResumen) {
        this.totalMercanciasExentasResumen = totalMercanciasExentasResumen;
    }

    public void setTotalGravadoResumen(BigDecimal totalGravadoResumen) {
        this.totalGravadoResumen = totalGravadoResumen;
    }

    public void setTotalExentoResumen(BigDecimal totalExentoResumen) {
        this.totalExentoResumen = totalExentoResumen;
    }

    public BigDecimal getTotalVentaResumen() {
        return totalVentaResumen;
    }

    public void setTotalVentaResumen(BigDecimal totalVentaResumen) {
        this.totalVentaResumen = totalVentaResumen;
    }

    public BigDecimal getTotalDescuentosResumen() {
        return totalDescuentosResumen;
    }

    public void setTotalDescuentosResumen(BigDecimal totalDescuentosResumen) {
        this.totalDescuentosResumen = totalDescuentosResumen;
    }

    public void setTotalVentaNetaResumen(BigDecimal totalVentaNetaResumen) {
        this.totalVentaNetaResumen = totalVentaNetaResumen;
    }

    public BigDecimal getMontoImpuestoResumen() {
        return montoImpuestoResumen;
    }

    public void setMontoImpuestoResumen(BigDecimal montoImpuestoResumen) {
        this.montoImpuestoResumen = montoImpuestoResumen;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    public void setTotalComprobanteResumen(BigDecimal totalComprobanteResumen) {
        this.totalComprobanteResumen = totalComprobanteResumen;
    }

    public void setMedioPago1(String medioPago1) {
        this.medioPago1 = medioPago1;
    }

    public void setMedioPago2(String medioPago2) {
        this.medioPago2 = medioPago2;
    }

    public void setMedioPago3(String medioPago3) {
        this.medioPago3 = medioPago3;
    }

    public void setMedioPago4(String medioPago4) {
        this.medioPago4 = medioPago4;
    }

    public String getDocumentoReferencia() {
        return documentoReferencia;
    }

    public void setDocumentoReferencia(String documentoReferencia) {
        this.documentoReferencia = documentoReferencia;
    }

    public void setReversadoTotal(String reversadoTotal) {
        this.reversadoTotal = reversadoTotal;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public ReceptorDto getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorDto receptor) {
        this.receptor = receptor;
    }

    public void setSucursal(SucursalEmisorDto sucursal) {
        this.sucursal = sucursal;
    }

    /**
     * Returns the stored list itself, null when no line items were set or unmarshalled.
     */
    public List<DetalleComProformaDto> getListaDetalleComprobantes() {
        return listaDetalleComprobantes;
    }

    public void setListaDetalleComprobantes(List<DetalleComProformaDto> listaDetalleComprobantes) {
        this.listaDetalleComprobantes = listaDetalleComprobantes;
    }
}
