/*
 * Wraps a UsuarioDto in JavaFX properties for a user list, copying names and email and turning the
 * state and role codes into labels once at construction.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class UsuarioTv {

    public SimpleStringProperty nombre = new SimpleStringProperty();
    public SimpleStringProperty apellido = new SimpleStringProperty();
    public SimpleStringProperty correo = new SimpleStringProperty();
    public SimpleStringProperty estado = new SimpleStringProperty();
    public SimpleStringProperty rolDescripcion = new SimpleStringProperty();
    private UsuarioDto usuarioDto;

    public UsuarioTv(UsuarioDto usuarioDto) {
        this.usuarioDto = usuarioDto;
        this.nombre.set(usuarioDto.getNombre());
        this.apellido.set(usuarioDto.getPrimerApellido());
        this.correo.set(usuarioDto.getCorreo());
        // Only "A", in any case, maps to Activo; any other value, null included, gives Inactivo.
        // The next line applies the same rule to the role.
        this.estado.set("A".equalsIgnoreCase(usuarioDto.getEstado()) ? "Activo" : "Inactivo");
        this.rolDescripcion.set("A".equalsIgnoreCase(usuarioDto.getRolDescripcion()) ? "Administrador" : "Usuario");
    }

    public UsuarioDto getUsuarioDto() {
        return usuarioDto;
    }
}
