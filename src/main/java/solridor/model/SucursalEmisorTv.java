/*
 * Wraps a SucursalEmisorDto in JavaFX properties for display. The constructor copies each value
 * once, turning the numeric code and the four sequence counters into text, and keeps the DTO so it
 * can be handed back. The properties are not bound to the DTO, so later changes on either side do
 * not reach the other.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class SucursalEmisorTv {

    public SimpleStringProperty codigo = new SimpleStringProperty();
    public SimpleStringProperty nombre = new SimpleStringProperty();
    public SimpleStringProperty secuenciaFactura = new SimpleStringProperty();
    public SimpleStringProperty secuenciaTiquete = new SimpleStringProperty();
    public SimpleStringProperty secuenciaNotaDebito = new SimpleStringProperty();
    public SimpleStringProperty secuenciaNotaCredito = new SimpleStringProperty();
    public SimpleStringProperty tel = new SimpleStringProperty();
    public SimpleStringProperty senas = new SimpleStringProperty();
    private SucursalEmisorDto sucursalEmisorDto;

    /**
     * Passing a null DTO throws a NullPointerException at the first getter call.
     */
    public SucursalEmisorTv(SucursalEmisorDto sucursalEmisorDto) {
        this.sucursalEmisorDto = sucursalEmisorDto;
        this.codigo.set(texto(sucursalEmisorDto.getCodigo()));
        this.nombre.set(sucursalEmisorDto.getNombre());
        this.secuenciaFactura.set(texto(sucursalEmisorDto.getSecuenciaFactura()));
        this.secuenciaTiquete.set(texto(sucursalEmisorDto.getSecuenciaTiquete()));
        this.secuenciaNotaDebito.set(texto(sucursalEmisorDto.getSecuenciaNotaDebito()));
        this.secuenciaNotaCredito.set(texto(sucursalEmisorDto.getSecuenciaNotaCredito()));
        this.tel.set(sucursalEmisorDto.getTelefono());
        this.senas.set(sucursalEmisorDto.getSenas());
    }

    private static String texto(Integer valor) {
        // Keeps null as null rather than producing the text "null" that String.valueOf would give;
        // for example, 42 becomes "42".
        return valor == null ? null : valor.toString();
    }

    public SucursalEmisorDto getSucursalEmisorDto() {
        return sucursalEmisorDto;
    }
}
