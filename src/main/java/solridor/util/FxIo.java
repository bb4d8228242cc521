package solridor.util;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;

/**
 * Carga asíncrona: corre el trabajo de datos en un hilo auxiliar y entrega el
 * resultado al hilo de FX, marcando mientras tanto los controles como ocupados
 * y liberándolos siempre en el hilo de FX, incluso si la carga falla.
 */
public final class FxIo {

    private FxIo() {
    }

    /**
     * Ejecuta {@code work} en background y entrega su resultado en el hilo de FX.
     * Si el trabajo lanza, se registra y se entrega null.
     * No toca controles: para eso está {@link #supply(String, Supplier, Consumer, Node...)}.
     */
    public static <T> void supply(String name, Supplier<T> work, Consumer<T> onFx) {
        // Each call starts a new thread, with no pool and no limit on concurrent loads.
        Thread worker = new Thread(() -> {
            T result = null;
            try {
                result = work.get();
            } catch (Exception e) {
                Logger.getLogger(FxIo.class.getName()).log(Level.SEVERE, name, e);
            }
            final T value = result;
            if (onFx != null) {
                Platform.runLater(() -> onFx.accept(value));
            }
        }, name);
        // Daemon threads do not keep the JVM running after the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Igual que {@link #supply(String, Supplier, Consumer)} pero marca los
     * {@code busy} controles durante el trabajo y los libera al volver al hilo
     * de FX, también si {@code onFx} lanza.
     */
    public static <T> void supply(String name, Supplier<T> work, Consumer<T> onFx, Node... busy) {
        // Controls are marked on the calling thread before the worker starts, so this overload
        // belongs on the FX thread.
        FxBusy.on(busy);
        // On failure onFx receives null, so callers must handle a null result.
        supply(name, work, value -> {
            try {
                if (onFx != null) {
                    onFx.accept(value);
                }
            } finally {
                FxBusy.off(busy);
            }
        });
    }
}
