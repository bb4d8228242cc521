/*
 * Adds nothing to EditingCellString; the typed text is committed as is.
 */
package solridor.controller;

public class EditingCellStringCompra extends EditingCellString {
}
