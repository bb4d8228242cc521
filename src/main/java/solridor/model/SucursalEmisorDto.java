/*
 * Describes one branch of an issuer: its id and numeric code, name, activity code, address text
 * and phone, a flag string, and a separate sequence number for each kind of document. All fields
 * are plain and start null; nothing here increments, validates or links the sequences, so callers
 * own their updates. toString returns the name, so any code that renders the object as text shows
 * the branch name.
 */
package solridor.model;

public class SucursalEmisorDto {

    private Integer id;
    /**
     * Distinct from id even though both are Integers; the single-argument constructor fills only
     * id.
     */
    private Integer codigo;
    private String nombre;
    /**
     * Each document kind has its own sequence field; changing one never touches another in this
     * class.
     */
    private Integer secuenciaTiquete;
    private Integer secuenciaFactura;
    private Integer secuenciaNotaCredito;
    private Integer secuenciaNotaDebito;
    private Integer secuenciaAcepta;
    private Integer secuenciaAceptaParcial;
    private Integer secuenciaRechaza;
    private Integer secuenciaFacturaCompra;
    private Integer secuenciaFacturaExportacion;
    /**
     * A free string flag; no allowed values are checked.
     */
    private String usaRomana;
    private String codigoActividad;
    private EmisorDto emisor;
    /**
     * The address text and phone are plain strings; the phone is not parsed or checked.
     */
    private String senas;
    private String telefono;
    
    public SucursalEmisorDto() {
    }

    /**
     * Sets only the id; every other field, nombre included, stays null.
     */
    public SucursalEmisorDto(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }
    
    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    

    public Integer getSecuenciaTiquete() {
        return secuenciaTiquete;
    }

    public void setSecuenciaTiquete(Integer secuenciaTiquete) {
        this.secuenciaTiquete = secuenciaTiquete;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public Integer getSecuenciaFactura() {
        return secuenciaFactura;
    }

    public void setSecuenciaFactura(Integer secuenciaFactura) {
        this.secuenciaFactura = secuenciaFactura;
    }

    public Integer getSecuenciaNotaCredito() {
        return secuenciaNotaCredito;
    }

    public void setSecuenciaNotaCredito(Integer secuenciaNotaCredito) {
        this.secuenciaNotaCredito = secuenciaNotaCredito;
    }

    public Integer getSecuenciaNotaDebito() {
        return secuenciaNotaDebito;
    }

    public void setSecuenciaNotaDebito(Integer secuenciaNotaDebito) {
        this.secuenciaNotaDebito = secuenciaNotaDebito;
    }
    
    /**
     * Returns nombre as is, so the result is null when no name has been set, and any text
     * rendering of this object then gets null rather than a placeholder.
     */
    @Override
    public String toString() {
        return nombre;
    }

    public Integer getSecuenciaAcepta() {
        return secuenciaAcepta;
    }

    public void setSecuenciaAcepta(Integer secuenciaAcepta) {
        this.secuenciaAcepta = secuenciaAcepta;
    }

    public Integer getSecuenciaAceptaParcial() {
        return secuenciaAceptaParcial;
    }

    public void setSecuenciaAceptaParcial(Integer secuenciaAceptaParcial) {
        this.secuenciaAceptaParcial = secuenciaAceptaParcial;
    }

    public Integer getSecuenciaRechaza() {
        return secuenciaRechaza;
    }

    public void setSecuenciaRechaza(Integer secuenciaRechaza) {
        this.secuenciaRechaza = secuenciaRechaza;
    }

    public String getUsaRomana() {
        return usaRomana;
    }

    public void setUsaRomana(String usaRomana) {
        this.usaRomana = usaRomana;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public Integer getSecuenciaFacturaCompra() {
        return secuenciaFacturaCompra;
    }

    public void setSecuenciaFacturaCompra(Integer secuenciaFacturaCompra) {
        this.secuenciaFacturaCompra = secuenciaFacturaCompra;
    }

    public Integer getSecuenciaFacturaExportacion() {
        return secuenciaFacturaExportacion;
    }

    public void setSecuenciaFacturaExportacion(Integer secuenciaFacturaExportacion) {
        this.secuenciaFacturaExportacion = secuenciaFacturaExportacion;
    }

    public String getSenas() {
        return senas;
    }

    public void setSenas(String senas) {
        this.senas = senas;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
