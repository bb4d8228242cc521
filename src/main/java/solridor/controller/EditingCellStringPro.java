/*
 * Same behaviour as EditingCellString: the text passes through without conversion.
 */
package solridor.controller;

public class EditingCellStringPro extends EditingCellString {
}
