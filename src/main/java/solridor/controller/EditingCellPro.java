/*
 * Same behaviour as EditingCell: numeric parsing and zero-stripped display, unchanged.
 */
package solridor.controller;

public class EditingCellPro extends EditingCell {
}
