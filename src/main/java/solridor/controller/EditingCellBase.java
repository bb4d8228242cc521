package solridor.controller;

import solridor.model.DetalleComprobanteTv;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Celda editable del detalle de comprobante: muestra un TextField mientras se
 * edita y confirma el valor digitado (Enter o al perder el foco). El trabajo lo
 * hace el onEditCommit de la columna.
 */
abstract class EditingCellBase<T> extends TableCell<DetalleComprobanteTv, T> {

    private TextField textField;

    /** Valor a confirmar a partir del texto digitado; null si no es válido. */
    protected abstract T convertir(String texto);

    protected abstract String mostrar(T item);

    @Override
    public void startEdit() {
        super.startEdit();
        if (!isEditing()) {
            return;
        }
        if (textField == null) {
            crearTextField();
        }
        textField.setText(getString());
        setText(null);
        setGraphic(textField);
        textField.selectAll();
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            textField.setText(getString());
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private void crearTextField() {
        textField = new TextField();
        textField.setOnAction(event -> confirmar());
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener((obs, antes, ahora) -> {
            if (!ahora && isEditing()) {
                confirmar();
            }
        });
    }

    private void confirmar() {
        T valor = convertir(textField.getText());
        if (valor == null) {
            cancelEdit();
        } else {
            commitEdit(valor);
        }
    }

    private String getString() {
        return getItem() == null ? "" : mostrar(getItem());
    }
}
