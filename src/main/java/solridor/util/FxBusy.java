package solridor.util;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Marca "cargando datos" sin mover el layout.
 *
 * Agregar un spinner directamente al contenedor ajustaría el layout y
 * desplazaría a los hermanos. Este helper hace overlay: envuelve el control
 * en un {@link StackPane} que ocupa su misma celda de layout, y ahí agrega
 * tanto el control como un {@link ProgressIndicator} encima.
 *
 * Idempotente: {@link #on}/{@link #off} se pueden llamar cuantas veces sea
 * necesario sin duplicar hosts ni spinners; la referencia al spinner se
 * guarda en {@code host.getProperties()} la primera vez y se reusa después.
 */
public final class FxBusy {

    /**
     * Marks the wrapper StackPane. A later call finds it as the parent and reuses it instead of
     * nesting another host.
     */
    private static final String HOST = "fx-busy-host";
    private static final String SPINNER = "factux-busy-spinner";
    private static final String PROMPT = "factux-busy-prompt";

    private FxBusy() {
    }

    public static void on(Node... nodes) {
        if (nodes == null)
            return;
        for (int i = 0; i < nodes.length; i++) {
            setBusy(nodes[i], true);
        }
    }

    public static void off(Node... nodes) {
        if (nodes == null)
            return;
        for (int i = 0; i < nodes.length; i++) {
            setBusy(nodes[i], false);
        }
    }

    private static void setBusy(Node node, boolean busy) {
        if (node == null)
            return;
        // off() also wraps a node that has no host yet, as long as its parent is a Pane.
        StackPane host = ensureHost(node);
        if (host == null)
            return;
        Node spinner = (Node) host.getProperties().get(SPINNER);
        if (spinner != null)
            spinner.setVisible(busy);
        /*
         * Comboboxes: además del overlay, el prompt muestra "Cargando..." y se
         * restaura el original al terminar.
         */
        if (node instanceof ComboBox) {
            ComboBox<?> combo = (ComboBox<?>) node;
            if (busy) {
                // The original prompt is saved only on the first busy call, so repeated on() calls
                // never record "Cargando..." as the original.
                if (!combo.getProperties().containsKey(PROMPT))
                    combo.getProperties().put(PROMPT, combo.getPromptText());
                combo.setPromptText("Cargando...");
                combo.setDisable(true);
            } else {
                // Removed rather than read, so the next on() saves the prompt that is current at
                // that moment.
                Object original = combo.getProperties().remove(PROMPT);
                if (original instanceof String)
                    combo.setPromptText((String) original);
                // off() always re-enables the combo, whatever its disabled state was before on().
                combo.setDisable(false);
            }
        } else if (node instanceof TableView || node instanceof ListView) {
            /* tablas y listas se deshabilitan mientras carga */
            node.setDisable(busy);
        }
    }

    /**
     * Devuelve (creando si hace falta) el padre overlay que envuelve a
     * {@code node}. Si el nodo no está dentro de un {@link Pane}, devuelve
     * null y la carga sigue sin spinner en vez de romper.
     */
    private static StackPane ensureHost(Node node) {
        Parent parent = node.getParent();
        if (parent instanceof StackPane && parent.getStyleClass().contains(HOST))
            return (StackPane) parent;
        // With no parent, or a parent that is not a Pane (such as a Group), there is no overlay.
        // Only the combo, table and list states change.
        if (!(parent instanceof Pane))
            return null;
        Pane pane = (Pane) parent;
        // Must be taken before the node is removed, so the host can be inserted at the same
        // position.
        int index = pane.getChildren().indexOf(node);
        if (index < 0)
            return null;

        StackPane host = new StackPane();
        host.getStyleClass().add(HOST);
        host.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        /*
         * El host ocupa la celda lógica que antes ocupaba el control: copia
         * layoutX/Y + min/pref/max y las restricciones de HBox/VBox/GridPane/
         * AnchorPane, para que la celda de al lado no se corra.
         */
        copyLayout(node, host);

        /*
         * El indicador se planta ENCIMA del control, oculto por defecto. En los
         * combos va pequeño en una esquina; en tablas y listas va grande y
         * centrado con un texto, ocupando el área vacía mientras llegan los datos.
         */
        boolean tabla = node instanceof TableView || node instanceof ListView;
        // -1 makes the indicator indeterminate, meaning it spins without showing progress.
        ProgressIndicator spinner = new ProgressIndicator(-1);
        spinner.getStyleClass().add("fx-busy-inline");
        // Clicks pass through the indicator to the control below it.
        spinner.setMouseTransparent(true);
        Node indicator;
        if (tabla) {
            spinner.setMinSize(28, 28);
            spinner.setPrefSize(28, 28);
            spinner.setMaxSize(28, 28);
            Label label = new Label("Cargando...");
            label.getStyleClass().add("fx-busy-text");
            VBox box = new VBox(8, spinner, label);
            box.setAlignment(javafx.geometry.Pos.CENTER);
            box.setMouseTransparent(true);
            StackPane.setAlignment(box, javafx.geometry.Pos.CENTER);
            indicator = box;
        } else {
            spinner.setMinSize(16, 16);
            spinner.setPrefSize(16, 16);
            spinner.setMaxSize(16, 16);
            StackPane.setAlignment(spinner, javafx.geometry.Pos.CENTER_RIGHT);
            StackPane.setMargin(spinner, new Insets(0, 28, 0, 0)); // sobre la flecha del combo
            indicator = spinner;
        }
        indicator.setVisible(false);

        host.getProperties().put(SPINNER, indicator);

        // BorderPane places nodes by position, not by child index. The slot is captured before
        // removal, because removing the child empties that position.
        int slot = -1;
        if (pane instanceof BorderPane) {
            BorderPane bp = (BorderPane) pane;
            slot = node == bp.getTop() ? 0 : node == bp.getRight() ? 1 : node == bp.getBottom() ? 2
                    : node == bp.getLeft() ? 3 : node == bp.getCenter() ? 4 : -1;
        }
        // The node leaves the pane before joining the host, since a node can have only one parent.
        pane.getChildren().remove(node);
        /* el control se expande para llenar el host */
        if (node instanceof Region) {
            Region r = (Region) node;
            // The control fills the host. The host keeps the min, pref and max sizes copied from
            // the control.
            r.setMaxWidth(Double.MAX_VALUE);
            r.setMaxHeight(Double.MAX_VALUE);
        }
        host.getChildren().add(node);
        host.getChildren().add(indicator);
        if (slot >= 0) {
            BorderPane bp = (BorderPane) pane;
            switch (slot) {
                case 0: bp.setTop(host); break;
                case 1: bp.setRight(host); break;
                case 2: bp.setBottom(host); break;
                case 3: bp.setLeft(host); break;
                default: bp.setCenter(host); break;
            }
        } else
            pane.getChildren().add(index, host);
        return host;
    }

    private static void copyLayout(Node from, StackPane host) {
        host.setLayoutX(from.getLayoutX());
        host.setLayoutY(from.getLayoutY());

        if (from instanceof Region) {
            Region r = (Region) from;
            host.setMinWidth(r.getMinWidth());
            host.setMinHeight(r.getMinHeight());
            host.setPrefWidth(r.getPrefWidth());
            host.setPrefHeight(r.getPrefHeight());
            host.setMaxWidth(r.getMaxWidth());
            host.setMaxHeight(r.getMaxHeight());
        }

        // Unset getters return null, and setting null clears the constraint on the host.
        HBox.setHgrow(host, HBox.getHgrow(from));
        VBox.setVgrow(host, VBox.getVgrow(from));

        Integer col = GridPane.getColumnIndex(from);
        if (col != null)
            GridPane.setColumnIndex(host, col);
        Integer row = GridPane.getRowIndex(from);
        if (row != null)
            GridPane.setRowIndex(host, row);
        Priority hg = GridPane.getHgrow(from);
        if (hg != null)
            GridPane.setHgrow(host, hg);
        Priority vg = GridPane.getVgrow(from);
        if (vg != null)
            GridPane.setVgrow(host, vg);
        // Span, alignment and margin are copied even when unset, which clears them on the host.
        GridPane.setColumnSpan(host, GridPane.getColumnSpan(from));
        GridPane.setRowSpan(host, GridPane.getRowSpan(from));
        GridPane.setHalignment(host, GridPane.getHalignment(from));
        GridPane.setValignment(host, GridPane.getValignment(from));
        GridPane.setMargin(host, GridPane.getMargin(from));

        BorderPane.setAlignment(host, BorderPane.getAlignment(from));
        BorderPane.setMargin(host, BorderPane.getMargin(from));

        copyAnchor(AnchorPane.getTopAnchor(from), v -> AnchorPane.setTopAnchor(host, v));
        copyAnchor(AnchorPane.getRightAnchor(from), v -> AnchorPane.setRightAnchor(host, v));
        copyAnchor(AnchorPane.getBottomAnchor(from), v -> AnchorPane.setBottomAnchor(host, v));
        copyAnchor(AnchorPane.getLeftAnchor(from), v -> AnchorPane.setLeftAnchor(host, v));

        /* las anclas pasan al host y se retiran del control */
        AnchorPane.setTopAnchor(from, null);
        AnchorPane.setRightAnchor(from, null);
        AnchorPane.setBottomAnchor(from, null);
        AnchorPane.setLeftAnchor(from, null);
    }

    private static void copyAnchor(Double value, DoubleSetter setter) {
        if (value != null)
            setter.set(value);
    }

    /**
     * Setter shape for the anchor lambdas below. Null anchors are filtered out before it is
     * called.
     */
    private interface DoubleSetter {
        void set(Double value);
    }
}
