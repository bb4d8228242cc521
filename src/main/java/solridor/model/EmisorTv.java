/*
 * Adapts an EmisorDto for table display. The constructor copies selected values into JavaFX string
 * properties once and keeps the source object for getEmisorDto. Later changes to the EmisorDto do
 * not reach the properties, and a null argument throws at the first getter call.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class EmisorTv {

    public SimpleStringProperty nombre = new SimpleStringProperty();
    public SimpleStringProperty nombreComercial = new SimpleStringProperty();
    public SimpleStringProperty numeroIdentificacion = new SimpleStringProperty();
    public SimpleStringProperty telefono = new SimpleStringProperty();
    public SimpleStringProperty correo = new SimpleStringProperty();
    public SimpleStringProperty estado = new SimpleStringProperty();
    private EmisorDto emisorDto;

    public EmisorTv(EmisorDto emisorDto) {
        this.emisorDto = emisorDto;
        this.nombre.set(emisorDto.getNombre());
        this.nombreComercial.set(emisorDto.getNombreComercial());
        this.numeroIdentificacion.set(emisorDto.getNumeroIdentificacion());
        // A null phone stays null instead of becoming the text "null".
        this.telefono.set(emisorDto.getTelefono() == null ? null : emisorDto.getTelefono().toString());
        this.correo.set(emisorDto.getCorreo());
        // Estado "A" in any letter case shows as Activo; every other value, including null, shows
        // as Inactivo. Calling equalsIgnoreCase on the literal avoids a NullPointerException.
        this.estado.set("A".equalsIgnoreCase(emisorDto.getEstado()) ? "Activo" : "Inactivo");
    }

    public EmisorDto getEmisorDto() {
        return emisorDto;
    }
}
