/*
 * Numeric editing cell: typed text is trimmed and parsed as a Double, and numbers are shown
 * without trailing zeros.
 */
package solridor.controller;

import java.math.BigDecimal;

/** Celda numérica editable (cantidad, descuento, total de línea). */
public class EditingCell extends EditingCellBase<Number> {

    @Override
    protected Number convertir(String texto) {
        try {
            return Double.valueOf(texto.trim());
        } catch (NumberFormatException e) {
            // A null result makes confirmar in the base cell cancel the edit instead of
            // committing.
            return null;
        }
    }

    @Override
    protected String mostrar(Number item) {
        // Example: 2.50 shows as 2.5, and 100.0 becomes 1E+2 after stripping and then prints as
        // 100.
        return BigDecimal.valueOf(item.doubleValue()).stripTrailingZeros().toPlainString();
    }
}
