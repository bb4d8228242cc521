/*
 * Adds nothing to EditingCellString; the typed text is committed as is.
 */
package solridor.controller;

public class EditingCellColInternoString extends EditingCellString {
}
