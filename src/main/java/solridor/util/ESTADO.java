/*
 * Named string constants. Each value's text is kept in the public field value and is also returned
 * by VALUE().
 */
package solridor.util;

public enum ESTADO {
    OK("OK"),
    EMPTY_PARAM("%"), //SIN FILTRO EN BUSQUEDAS POR NOMBRE
    COMPROBANTE("COMPROBANTE"),
    PROFORMA("PROFORMA"),
    REPORTE("REPORTE"),
    REPORTE_GASTOS("REPORTE_GASTOS");

    public final String value;

    private ESTADO(String value) {
        this.value = value;
    }

    public String VALUE() {
        return this.value;
    }
}
