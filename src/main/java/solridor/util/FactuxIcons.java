package solridor.util;

import com.jfoenix.controls.JFXButton;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.shape.SVGPath;

/**
 * Iconos vectoriales de la interfaz (trazos de 24x24 escalados al tamaño pedido).
 * El color se toma de la hoja de estilos con la clase {@code factux-ico} ({@code -fx-fill}).
 */
public final class FactuxIcons {

    private static final Map<String, String> ICONOS = Map.of(
            "arrow-down", "M11 4h2v11.2l4.6-4.6 1.4 1.4-7 7-7-7 1.4-1.4 4.6 4.6z",
            "sun", "M12 7a5 5 0 1 1 0 10 5 5 0 0 1 0-10zM11 1h2v3h-2zM11 20h2v3h-2zM1 11h3v2H1zM20 11h3v2h-3z"
                    + "M4.2 5.6l1.4-1.4 2.1 2.1-1.4 1.4zM16.3 17.7l1.4-1.4 2.1 2.1-1.4 1.4z"
                    + "M4.2 18.4l2.1-2.1 1.4 1.4-2.1 2.1zM16.3 6.3l2.1-2.1 1.4 1.4-2.1 2.1z",
            "moon", "M12.5 2a8.5 8.5 0 1 0 9.5 11.6A7 7 0 0 1 12.5 2z",
            "pencil", "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75zM20.71 7.04a1 1 0 0 0 0-1.41l-2.34-2.34"
                    + "a1 1 0 0 0-1.41 0l-1.83 1.83 3.75 3.75z",
            "trash", "M6 19a2 2 0 0 0 2 2h8a2 2 0 0 0 2-2V7H6zM19 4h-3.5l-1-1h-5l-1 1H5v2h14z");

    /** Prefijo de la clase de estilo que pide un icono en un control: {@code ico-<nombre>}. */
    private static final String PREFIJO = "ico-";

    private FactuxIcons() {
    }

    public static Node of(String nombre, int size) {
        SVGPath path = new SVGPath();
        path.setContent(ICONOS.get(nombre));
        path.getStyleClass().add("factux-ico");
        path.setScaleX(size / 24.0);
        path.setScaleY(size / 24.0);
        return new Group(path);
    }

    public static Node of(String nombre, int size, String styleClass) {
        Node icono = of(nombre, size);
        ((Group) icono).getChildren().get(0).getStyleClass().add(styleClass);
        return icono;
    }

    /** Botón de acción de una fila de tabla: solo el icono, con el texto como tooltip. */
    public static void asRowAction(JFXButton boton, String nombre, String texto, boolean peligro) {
        boton.setText("");
        boton.setGraphic(of(nombre, 16));
        boton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        boton.setTooltip(new Tooltip(texto));
        boton.getStyleClass().add(peligro ? "row-action-danger" : "row-action");
    }

    /**
     * Recorre {@code raiz} y pone el icono a cada control (Label, botón…) que tenga una clase de
     * estilo {@code ico-<nombre>} de un icono conocido.
     */
    public static void install(Parent raiz) {
        if (raiz instanceof Labeled) {
            for (String clase : raiz.getStyleClass()) {
                if (clase.startsWith(PREFIJO) && ICONOS.containsKey(clase.substring(PREFIJO.length()))) {
                    ((Labeled) raiz).setGraphic(of(clase.substring(PREFIJO.length()), 18));
                }
            }
        }
        for (Node hijo : raiz.getChildrenUnmodifiable()) {
            if (hijo instanceof Parent) {
                install((Parent) hijo);
            }
        }
    }
}
