/*
 * Fits a page into a scroll pane's viewport. It sizes the side panel, lays the page out at the
 * viewport width and, if the page is then too tall, shrinks it with a Scale transform (never below
 * 0.72). Before scaling it widens the layout so the scaled page still spans the full width. The
 * frame then takes the scaled size. This reruns on every viewport bounds change and once after the
 * current pulse.
 */
package solridor.util;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;

public final class AjusteVentana {

    private AjusteVentana() {}

    public static void instalar(ScrollPane scroll, StackPane marco, VBox pagina, VBox lateral) {
        if (scroll == null || marco == null || pagina == null) return;
        // One-element array, so the listener and the deferred run share one flag; it drops calls
        // fired by this method's own size changes while a run is in progress.
        final boolean[] ocupado = { false };

        scroll.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(final ObservableValue<? extends Bounds> obs, final Bounds old, final Bounds nuevo) {
                aplicar(ocupado, scroll, marco, pagina, lateral);
            }
        });
        // Covers the first fit, since the listener only reacts to later bounds changes.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                aplicar(ocupado, scroll, marco, pagina, lateral);
            }
        });
    }

    private static void aplicar(boolean[] ocupado, ScrollPane scroll, StackPane marco, VBox pagina, VBox lateral) {
        if (ocupado[0]) return;
        double ancho = scroll.getViewportBounds().getWidth();
        double alto = scroll.getViewportBounds().getHeight();
        // Skips the empty or tiny bounds a viewport reports before its first layout.
        if (ancho < 80 || alto < 80) return;

        ocupado[0] = true;
        try {
            // Panel width is 32% of the width, clamped to 300..380; 1000 wide gives 320.
            double lateralAncho = Math.max(300.0, Math.min(380.0, ancho * 0.32));
            if (lateral != null) {
                lateral.setMinWidth(lateralAncho);
                lateral.setPrefWidth(lateralAncho);
                lateral.setMaxWidth(lateralAncho);
            }

            pagina.getTransforms().clear();
            pagina.setMinWidth(ancho);
            pagina.setPrefWidth(ancho);
            pagina.setMaxWidth(ancho);
            double altoNatural = pagina.prefHeight(ancho);

            double escala = 1.0;
            if (altoNatural > alto) {
                // Example: viewport 1000x600 and page 800 tall at that width give escala 0.75,
                // layout width 1333.3, and a panel clamped to 380.
                escala = alto / altoNatural;
            }
            if (escala < 0.72) escala = 0.72;

            // Widening by 1/escala makes the scaled page cover exactly the viewport width, and
            // usually shortens it, so its height is measured again.
            double anchoLayout = ancho / escala;
            if (lateral != null) {
                lateralAncho = Math.max(300.0, Math.min(380.0, anchoLayout * 0.32));
                lateral.setMinWidth(lateralAncho);
                lateral.setPrefWidth(lateralAncho);
                lateral.setMaxWidth(lateralAncho);
            }
            pagina.setMinWidth(anchoLayout);
            pagina.setPrefWidth(anchoLayout);
            pagina.setMaxWidth(anchoLayout);
            altoNatural = pagina.prefHeight(anchoLayout);

            // Only an unscaled page shorter than the viewport is stretched to fill it.
            boolean llenar = escala >= 1.0 && altoNatural < alto;
            double altoLayout = llenar ? alto : altoNatural;

            pagina.setMinHeight(altoLayout);
            pagina.setPrefHeight(altoLayout);
            pagina.setMaxHeight(altoLayout);
            estirarLateral(llenar, altoLayout, pagina, lateral);

            pagina.getTransforms().setAll(new Scale(escala, escala, 0, 0));
            double anchoVisual = anchoLayout * escala;
            double altoVisual = altoLayout * escala;
            // The frame takes the scaled size, because a transform does not change the layout size
            // its parent sees.
            marco.setMinSize(anchoVisual, altoVisual);
            marco.setPrefSize(anchoVisual, altoVisual);
            marco.setMaxSize(anchoVisual, altoVisual);
        } finally {
            ocupado[0] = false;
        }
    }

    /**
     * When filling, the row holding the panel gets the height left over by the page's other
     * children. Otherwise row and panel return to their computed heights.
     */
    private static void estirarLateral(boolean llenar, double altoLayout, VBox pagina, VBox lateral) {
        if (lateral == null || !(lateral.getParent() instanceof HBox)) return;
        HBox fila = (HBox) lateral.getParent();
        fila.setFillHeight(true);

        if (!llenar) {
            fila.setMinHeight(-1);
            fila.setPrefHeight(-1);
            fila.setMaxHeight(Double.MAX_VALUE);
            lateral.setMinHeight(-1);
            lateral.setPrefHeight(-1);
            lateral.setMaxHeight(Double.MAX_VALUE);
            return;
        }
        // Example: height 700, insets 10+10, three children with spacing 8 give 664; other
        // children of 60 and 40 leave 564, with 160 as the floor.
        double altoFila = altoLayout - pagina.getInsets().getTop() - pagina.getInsets().getBottom();
        int hermanos = pagina.getChildren().size();
        if (hermanos > 1) {
            altoFila -= pagina.getSpacing() * (hermanos - 1);
        }
        for (Node hijo : pagina.getChildren()) {
            if (hijo == fila) continue;
            altoFila -= hijo.prefHeight(pagina.getWidth());
        }
        if (altoFila < 160) altoFila = 160;

        fila.setMinHeight(altoFila);
        fila.setPrefHeight(altoFila);
        fila.setMaxHeight(altoFila);
        lateral.setMinHeight(altoFila);
        lateral.setPrefHeight(altoFila);
        lateral.setMaxHeight(altoFila);
    }
}
