/*
 * Code and description pair set only by the constructor; toString shows the description and
 * getCodigo returns the code.
 */
package solridor.model;

public class TipoPS {

    private String codigo;
    private String descripcion;

    public TipoPS(String codigo, String descripcion) {
        this.codigo = codigo;
        this.descripcion = descripcion;
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
