/*
 * JAXB-mapped collaborator with name, role, decimal percentage, state and company, bound through
 * its fields. id has only a getter and empresa only a setter, so the id arrives from the mapping
 * and the company is set for outgoing data.
 */
package solridor.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ColaboradorDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ColaboradorDto {

    private Integer id;
    private String nombre;
    private String rol;
    private BigDecimal porcentaje;
    private String estado;
    private EmpresaDto empresa;

    public ColaboradorDto() {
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

    public String getRol() {
        return rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    public BigDecimal getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(BigDecimal porcentaje) {
        this.porcentaje = porcentaje;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    /**
     * Shows only the name, so two collaborators with the same name look alike wherever this text
     * is used.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
