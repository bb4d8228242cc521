/*
 * Code and description pair fixed at construction; toString returns the description for display,
 * while getCodigo supplies the code to use in data.
 */
package solridor.model;

public class TipoComprobante {

    private String codigo;
    private String descripcion;

    public TipoComprobante(String codigo, String descripcion) {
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
