/*
 * Three confirmation codes, each holding an integer from 1 to 3, which both toString() and VALUE()
 * return instead of the constant's name.
 */
package solridor.util;

public enum CodigoConfirmacion {

    ACEPTADO(1),
    ACEPTADO_PARCIALEMTE(2),
    RECHAZADO(3);

    public final Integer value;

    CodigoConfirmacion(Integer status) {
        this.value = status;
    }

    public Integer VALUE() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
