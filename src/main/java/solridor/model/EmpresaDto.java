/*
 * Holds company data received through JAXB, including several String flags and a base64 image
 * string. FIELD access binds fields directly, so esSimplificado, reqCaja, usaColaboradores and
 * appFull are filled by unmarshalling even though Java code can only read them. Values are kept as
 * received; nothing here parses or checks them.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EmpresaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmpresaDto {

    private Integer id;
    private String nombre;
    private String identificacion;
    private String telefono;
    private String estado;
    private String esSimplificado;
    private String reqCaja;
    private String usaColaboradores;
    private String appFull;
    private String impresoraService;
    private String imgaeBase64;

    public EmpresaDto() {
    }

    /**
     * Creates a reference holding only the id. There is no setId, so this constructor and
     * unmarshalling are the only ways to set it.
     */
    public EmpresaDto(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getIdentificacion() {
        return identificacion;
    }

    public void setIdentificacion(String identificacion) {
        this.identificacion = identificacion;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * Flags come back as the raw String from the input; callers must compare the text themselves,
     * and null means the value was absent.
     */
    public String getEsSimplificado() {
        return esSimplificado;
    }

    public String getReqCaja() {
        return reqCaja;
    }

    public String getUsaColaboradores() {
        return usaColaboradores;
    }

    public String getAppFull() {
        return appFull;
    }

    public String getImpresoraService() {
        return impresoraService;
    }

    public void setImpresoraService(String impresoraService) {
        this.impresoraService = impresoraService;
    }

    public String getImgaeBase64() {
        return imgaeBase64;
    }

    public void setImgaeBase64(String imgaeBase64) {
        this.imgaeBase64 = imgaeBase64;
    }
}
