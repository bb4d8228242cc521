/*
 * Holds an issuer record exchanged through JAXB. It covers identity, address codes, phone and fax
 * numbers, credentials for mail, usuarioHacienda/passHacienda and the certificate, inventory
 * settings, a list of economic activities and the owning company. FIELD access binds every field
 * regardless of accessors. Values with only a getter, such as the certificate expiry fields, are
 * therefore filled by unmarshalling, while those with only a setter, such as passCorreo and
 * empresa, are still written out. toString returns nombre, so the object appears as its name
 * wherever it is rendered as text.
 */
package solridor.model;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB reads and writes the private fields directly, so the getters and setters here serve Java
 * callers only.
 */
@XmlRootElement(name = "EmisorDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmisorDto {

    private Integer id;
    private String nombre;
    private String tipoIdentificacion;
    private String numeroIdentificacion;
    private String nombreComercial;
    private String codigoProvincia;
    private String codigoCanton;
    private String codigoDistrito;
    private String codigoBarrio;
    private String otrasSenas;
    /**
     * Phone and fax numbers and their country prefixes are Integers, so they carry no leading
     * zeros and must fit in the int range.
     */
    private Integer paisTelefono;
    private Integer telefono;
    private Integer paisFax;
    private Integer fax;
    private String correo;
    private String passCorreo;
    private String usuarioHacienda;
    private String passHacienda;
    private String nombreCertificado;
    private String passCertificado;
    /**
     * The expiry date is kept as text and expiraEnCert as a whole number. Neither has a setter, so
     * only unmarshalling or the field itself can give them a value.
     */
    private String fechaExpiracionCert;
    private Integer expiraEnCert;
    private String terminalDefecto;
    private String paisDefecto;
    private String estado;
    /**
     * Flags such as this one and the inventory switches are Strings, not booleans, and nothing
     * here checks which values they hold.
     */
    private String registroFiscal8707;
    private String inventarioActivo;
    private String inventarioCompartido;
    private String invNotificaStock;
    /**
     * Minimum stock is a BigDecimal and is null until set.
     */
    private BigDecimal invMinStock;
    /**
     * Stored by reference: the setter keeps the caller's list and the getter hands that same list
     * back, so changes made on either side are shared. The field is null when it is absent.
     */
    private List<ActividadEmisorDto> actividadesEconomicas;
    private EmpresaDto empresa;

    public EmisorDto() {
    }

    /**
     * Builds an object with only id set; every other field stays null.
     */
    public EmisorDto(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public void setTipoIdentificacion(String tipoIdentificacion) {
        this.tipoIdentificacion = tipoIdentificacion;
    }

    public String getNumeroIdentificacion() {
        return numeroIdentificacion;
    }

    public void setNumeroIdentificacion(String numeroIdentificacion) {
        this.numeroIdentificacion = numeroIdentificacion;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public String getCodigoProvincia() {
        return codigoProvincia;
    }

    public void setCodigoProvincia(String codigoProvincia) {
        this.codigoProvincia = codigoProvincia;
    }

    public String getCodigoCanton() {
        return codigoCanton;
    }

    public void setCodigoCanton(String codigoCanton) {
        this.codigoCanton = codigoCanton;
    }

    public String getCodigoDistrito() {
        return codigoDistrito;
    }

    public void setCodigoDistrito(String codigoDistrito) {
        this.codigoDistrito = codigoDistrito;
    }

    public String getCodigoBarrio() {
        return codigoBarrio;
    }

    public void setCodigoBarrio(String codigoBarrio) {
        this.codigoBarrio = codigoBarrio;
    }

    public String getOtrasSenas() {
        return otrasSenas;
    }

    public void setOtrasSenas(String otrasSenas) {
        this.otrasSenas = otrasSenas;
    }

    public Integer getPaisTelefono() {
        return paisTelefono;
    }

    public void setPaisTelefono(Integer paisTelefono) {
        this.paisTelefono = paisTelefono;
    }

    public Integer getTelefono() {
        return telefono;
    }

    public void setTelefono(Integer telefono) {
        this.telefono = telefono;
    }

    public Integer getPaisFax() {
        return paisFax;
    }

    public void setPaisFax(Integer paisFax) {
        this.paisFax = paisFax;
    }

    public Integer getFax() {
        return fax;
    }

    public void setFax(Integer fax) {
        this.fax = fax;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setPassCorreo(String passCorreo) {
        this.passCorreo = passCorreo;
    }

    public String getUsuarioHacienda() {
        return usuarioHacienda;
    }

    public void setUsuarioHacienda(String usuarioHacienda) {
        this.usuarioHacienda = usuarioHacienda;
    }

    public String getPassHacienda() {
        return passHacienda;
    }

    public void setPassHacienda(String passHacienda) {
        this.passHacienda = passHacienda;
    }

    public String getNombreCertificado() {
        return nombreCertificado;
    }

    public void setNombreCertificado(String nombreCertificado) {
        this.nombreCertificado = nombreCertificado;
    }

    public String getPassCertificado() {
        return passCertificado;
    }

    public void setPassCertificado(String passCertificado) {
        this.passCertificado = passCertificado;
    }

    public String getFechaExpiracionCert() {
        return fechaExpiracionCert;
    }

    public Integer getExpiraEnCert() {
        return expiraEnCert;
    }

    public String getTerminalDefecto() {
        return terminalDefecto;
    }

    public void setTerminalDefecto(String terminalDefecto) {
        this.terminalDefecto = terminalDefecto;
    }

    public String getPaisDefecto() {
        return paisDefecto;
    }

    public void setPaisDefecto(String paisDefecto) {
        this.paisDefecto = paisDefecto;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getRegistroFiscal8707() {
        return registroFiscal8707;
    }

    public void setRegistroFiscal8707(String registroFiscal8707) {
        this.registroFiscal8707 = registroFiscal8707;
    }

    public String getInventarioActivo() {
        return inventarioActivo;
    }

    public void setInventarioActivo(String inventarioActivo) {
        this.inventarioActivo = inventarioActivo;
    }

    public String getInventarioCompartido() {
        return inventarioCompartido;
    }

    public void setInventarioCompartido(String inventarioCompartido) {
        this.inventarioCompartido = inventarioCompartido;
    }

    public String getInvNotificaStock() {
        return invNotificaStock;
    }

    public void setInvNotificaStock(String invNotificaStock) {
        this.invNotificaStock = invNotificaStock;
    }

    public BigDecimal getInvMinStock() {
        return invMinStock;
    }

    public void setInvMinStock(BigDecimal invMinStock) {
        this.invMinStock = invMinStock;
    }

    public List<ActividadEmisorDto> getActividadesEconomicas() {
        return actividadesEconomicas;
    }

    public void setActividadesEconomicas(List<ActividadEmisorDto> actividadesEconomicas) {
        this.actividadesEconomicas = actividadesEconomicas;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    @Override
    public String toString() {
        // Returns null when nombre is unset.
        return nombre;
    }
}
