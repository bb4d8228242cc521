/*
 * Holds a month number and its description, set only through the constructor; toString returns the
 * description, so rendering the object shows that text.
 */
package solridor.model;

public class MesDto {

    private int numero;
    private String descripcion;

    public MesDto() {
    }

    public MesDto(int numero, String descripcion) {
        this.numero = numero;
        this.descripcion = descripcion;
    }

    public int getNumero() {
        return numero;
    }

    public String getDescripcion() {
        return descripcion;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
