/*
 * Builds a table row for a receiver, copying the name, identification, email, phone and status
 * from a ReceptorDto into JavaFX string properties when constructed with one. The status code is
 * turned into a readable word and the phone into text. The DTO is kept by reference in a public
 * field, but its later changes do not reach the properties.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class ReceptorTv {
    private Integer idReceptor;
    public SimpleStringProperty nombre;
    public SimpleStringProperty identificacion;
    public SimpleStringProperty correo;
    public SimpleStringProperty telefono;
    public SimpleStringProperty estado;
    public ReceptorDto receptor;

    /**
     * Leaves receptor and idReceptor null; each property holds a null string.
     */
    public ReceptorTv() {
        this.nombre = new SimpleStringProperty();
        this.identificacion = new SimpleStringProperty();
        this.correo = new SimpleStringProperty();
        this.telefono = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
    }
    
    public ReceptorTv(ReceptorDto rec) {
        this.receptor = rec;
        this.nombre = new SimpleStringProperty();
        this.identificacion = new SimpleStringProperty();
        this.correo = new SimpleStringProperty();
        this.telefono = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        // rec must be non-null; its id is copied once here.
        this.idReceptor = rec.getId();
        this.nombre.set(rec.getNombre());
        this.identificacion.set(rec.getNumeroIdentificacion());
        this.correo.set(rec.getCorreo());
        // Any exception while reading or converting the phone, such as toString on a null phone,
        // leaves the cell null instead of aborting the whole row.
        try {
            this.telefono.set(rec.getTelefono().toString());
        } catch (Exception ex) {
            this.telefono.set(null);
        }
        // "A" gives "Activo" and "I" gives "Inactivo", both in any case; null or any other code
        // gives an empty string.
        String estado = "";
        if (rec.getEstado() != null && rec.getEstado().equalsIgnoreCase("A")) {
            estado = "Activo";
        } else if (rec.getEstado() != null && rec.getEstado().equalsIgnoreCase("I")) {
            estado = "Inactivo";
        }
        this.estado.set(estado);
    }

    public Integer getIdReceptor() {
        return idReceptor;
    }

    public void setIdReceptor(Integer idReceptor) {
        this.idReceptor = idReceptor;
    }
    
    public SimpleStringProperty getNombre() {
        return nombre;
    }
    
    public ReceptorDto getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorDto receptor) {
        this.receptor = receptor;
    }

    public void setNombre(SimpleStringProperty nombre) {
        this.nombre = nombre;
    }

    public SimpleStringProperty getIdentificacion() {
        return identificacion;
    }

    public void setIdentificacion(SimpleStringProperty identificacion) {
        this.identificacion = identificacion;
    }

    public SimpleStringProperty getCorreo() {
        return correo;
    }

    public void setCorreo(SimpleStringProperty correo) {
        this.correo = correo;
    }

    public SimpleStringProperty getTelefono() {
        return telefono;
    }

    public void setTelefono(SimpleStringProperty telefono) {
        this.telefono = telefono;
    }

    public SimpleStringProperty getEstado() {
        return estado;
    }

    public void setEstado(SimpleStringProperty estado) {
        this.estado = estado;
    }
    
    
}
