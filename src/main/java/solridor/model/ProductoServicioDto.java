/*
 * Holds one product or service record as plain mutable state: identity and codes, description and
 * unit, unit price and cost, tax data with prices before and after tax, stock, flags kept as
 * strings, and links to the company, branch and issuer it belongs to. Every accessor reads or
 * writes one field with no checks, copies or derived values, so keeping related amounts consistent
 * is up to callers. ProductoServicioTv builds a table row by reading the type, code, unit,
 * description, tax amount and both prices from an instance.
 */
package solridor.model;

import java.math.BigDecimal;

/**
 * Every field starts null, including the BigDecimal amounts, so any reader that calls a method on
 * an amount needs it set first.
 */
public class ProductoServicioDto {
    private Integer id;
    private String codigo;
    private String tipoCodigo;
    private String descripcion;
    private String unidadMedida;
    /**
     * Kept apart from precioSinImp; the row built by ProductoServicioTv shows precioSinImp, not
     * this field, as its unit price.
     */
    private BigDecimal precioUnidad;
    private BigDecimal precioCosto;
    private String tipoImpuesto;
    private String codigoTarifa;
    /**
     * The rate, tax amount, factorIva, baseImponible and both prices are stored independently; no
     * setter here recomputes the others when one of them changes.
     */
    private BigDecimal tarifaImpuesto;
    private BigDecimal montoImpuesto;
    private BigDecimal precioSinImp;
    private BigDecimal precioConImp;
    /**
     * Stock is a BigDecimal, so fractional quantities can be held.
     */
    private BigDecimal existencia;
    private BigDecimal factorIva;
    private BigDecimal baseImponible;
    /**
     * Flags such as this one, activo, exento and activaIva are free strings; this class accepts
     * any value, including null.
     */
    private String impuestoIncluido;
    private String tipo; //P = Producto y S para Servicio
    private String activo;
    private String exento;
    /**
     * Separate from the sucursal field below; the two are not kept in step by this class.
     */
    private SucursalEmisorDto sucursalEmisor;
    private String codigoCabys;
    private String tag;
    private EmpresaDto empresa;
    private SucursalDto sucursal;
    private EmisorDto emisor;
    private String activaIva;
    
    public ProductoServicioDto(){
    }
    
    /**
     * Sets only the id; every other field stays null.
     */
    public ProductoServicioDto(Integer id){
        this.id = id;
    }

    public String getTipoImpuesto() {
        return tipoImpuesto;
    }

    public void setTipoImpuesto(String tipoImpuesto) {
        this.tipoImpuesto = tipoImpuesto;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public BigDecimal getPrecioSinImp() {
        return precioSinImp;
    }

    public void setPrecioSinImp(BigDecimal precioSinImp) {
        this.precioSinImp = precioSinImp;
    }

    public BigDecimal getPrecioConImp() {
        return precioConImp;
    }

    public void setPrecioConImp(BigDecimal precioConImp) {
        this.precioConImp = precioConImp;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }
    
    public BigDecimal getExistencia() {
        return existencia;
    }

    public void setExistencia(BigDecimal existencia) {
        this.existencia = existencia;
    }
    
    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getUnidadMedida() {
        return unidadMedida;
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida = unidadMedida;
    }

    public BigDecimal getPrecioUnidad() {
        return precioUnidad;
    }

    public void setPrecioUnidad(BigDecimal precioUnidad) {
        this.precioUnidad = precioUnidad;
    }
    
    public BigDecimal getTarifaImpuesto() {
        return tarifaImpuesto;
    }

    public void setTarifaImpuesto(BigDecimal tarifaImpuesto) {
        this.tarifaImpuesto = tarifaImpuesto;
    }

    public String getImpuestoIncluido() {
        return impuestoIncluido;
    }

    public void setImpuestoIncluido(String impuestoIncluido) {
        this.impuestoIncluido = impuestoIncluido;
    }

    /**
     * Returns the raw code. ProductoServicioLte.setTipo turns "S" in any case into "Servicio" and
     * anything else into "Producto", while ProductoServicioTv turns "P" into "Producto" and any
     * code other than S or P into an empty label.
     */
    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getActivo() {
        return activo;
    }

    public void setActivo(String activo) {
        this.activo = activo;
    }

    public String getExento() {
        return exento;
    }

    public void setExento(String exento) {
        this.exento = exento;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public SucursalDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalDto sucursal) {
        this.sucursal = sucursal;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipoCodigo() {
        return tipoCodigo;
    }

    public void setTipoCodigo(String tipoCodigo) {
        this.tipoCodigo = tipoCodigo;
    }

    public SucursalEmisorDto getSucursalEmisor() {
        return sucursalEmisor;
    }

    public void setSucursalEmisor(SucursalEmisorDto sucursalEmisor) {
        this.sucursalEmisor = sucursalEmisor;
    }

    public String getCodigoTarifa() {
        return codigoTarifa;
    }

    public void setCodigoTarifa(String codigoTarifa) {
        this.codigoTarifa = codigoTarifa;
    }

    public BigDecimal getFactorIva() {
        return factorIva;
    }

    public void setFactorIva(BigDecimal factorIva) {
        this.factorIva = factorIva;
    }

    public BigDecimal getBaseImponible() {
        return baseImponible;
    }

    public void setBaseImponible(BigDecimal baseImponible) {
        this.baseImponible = baseImponible;
    }

    public String getCodigoCabys() {
        return codigoCabys;
    }

    public void setCodigoCabys(String codigoCabys) {
        this.codigoCabys = codigoCabys;
    }

    public String getActivaIva() {
        return activaIva;
    }

    public void setActivaIva(String activaIva) {
        this.activaIva = activaIva;
    }

    public BigDecimal getPrecioCosto() {
        return precioCosto;
    }

    public void setPrecioCosto(BigDecimal precioCosto) {
        this.precioCosto = precioCosto;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
       
}
