package solridor.controller;

/** Celda de texto editable (detalle de la línea). */
public class EditingCellString extends EditingCellBase<String> {

    @Override
    protected String convertir(String texto) {
        return texto;
    }

    @Override
    protected String mostrar(String item) {
        return item;
    }
}
