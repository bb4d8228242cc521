/*
 * Adds nothing to EditingCell; it uses the same Double parsing and display.
 */
package solridor.controller;

public class EditingCellCol extends EditingCell {
}
