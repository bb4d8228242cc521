/*
 * Plain mutable bean for a collaborator's id, name and whole-number percentage; unlike
 * ColaboradorDto, it has no JAXB mapping, role, state or company.
 */
package solridor.model;

public class Colaborador {

    private Integer id;
    private String nombre;
    private Integer porcentaje;

    public Colaborador() {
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

    public Integer getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(Integer porcentaje) {
        this.porcentaje = porcentaje;
    }
}
