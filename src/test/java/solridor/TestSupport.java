package solridor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;
import solridor.service.SecurityService;
import solridor.stub.BackendStub;
import solridor.util.AppContext;
import solridor.util.Parametros;
import solridor.util.Respuesta;

/** Joins the tests to the program as SolriDor.main does: the backend stand-in in-process, the settings pointed at it. */
public final class TestSupport {

    /** The texts of every modal window the program showed (its labels, texts and fields, joined by " | "). */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    /** What to do with the next modal windows, in order (e.g. fill a form and press a button); a modal with no answer is closed. */
    public static final ConcurrentLinkedDeque<Consumer<Stage>> ANSWERS = new ConcurrentLinkedDeque<>();

    private static boolean started;
    private static boolean fxStarted;

    private TestSupport() {
    }

    /** Starts the stand-in once (on a free port of this machine) and points the program's settings at it. */
    public static synchronized void backend() {
        if (!started) {
            int port = BackendStub.start(0);
            System.setProperty("urlBase", "http://127.0.0.1:" + port + "/");
            System.setProperty("updateUrl", "http://127.0.0.1:" + port + "/updates/");
            System.setProperty("urlTipoCambio", "http://127.0.0.1:" + port + "/");
            System.setProperty("backend.outbox", "target/test-outbox");
            Parametros.getInstance().cargarParametros();
            started = true;
        }
    }

    /** The login job's service call; on success fills GlobalApp as LoginController does. The company is set paid first. */
    public static Respuesta login(String correo, String clave) {
        backend();
        BackendStub.setPaid(true);
        Respuesta respuesta = ((SecurityService) AppContext.getInstance().get("SecurityService")).ingresar(correo, clave);
        if (respuesta.getEstado()) {
            UsuarioDto usuario = (UsuarioDto) respuesta.getResultado("UsuarioDto");
            GlobalApp.reset();
            GlobalApp.idUsuario = usuario.getId();
            GlobalApp.usuarioLogueado = usuario;
            GlobalApp.usuarioAdmin = usuario.getRolDescripcion().equalsIgnoreCase("A");
            GlobalApp.idEmpresa = usuario.getEmpresa().getId();
            GlobalApp.empresa = usuario.getEmpresa();
            GlobalApp.idEmisor = usuario.getEmisor() == null ? null : usuario.getEmisor().getId();
            GlobalApp.fechaExpiracionCert = usuario.getEmisor() == null ? null : usuario.getEmisor().getFechaExpiracionCert();
            GlobalApp.idSucursal = usuario.getSucursal() == null ? null : usuario.getSucursal().getId();
        }
        return respuesta;
    }

    public static Respuesta loginAdmin() {
        return login("admin@solridor.cr", "Admin123");
    }

    /** Starts the JavaFX toolkit once (tests run under Xvfb). */
    public static synchronized void fx() {
        if (!fxStarted) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            Platform.setImplicitExit(false);
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            fxStarted = true;
            Thread watcher = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    Platform.runLater(TestSupport::answerModals);
                }
            }, "modal-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static void answerModals() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window instanceof Stage && ((Stage) window).getModality() != Modality.NONE && window.isShowing()
                    && window.getScene() != null && window.getProperties().putIfAbsent("answered", true) == null) {
                Stage stage = (Stage) window;
                List<String> texts = new ArrayList<>();
                collect(stage.getScene().getRoot(), texts);
                MESSAGES.add(String.join(" | ", texts));
                Consumer<Stage> answer = ANSWERS.poll();
                if (answer != null) {
                    answer.accept(stage);
                }
                if (stage.isShowing()) {
                    stage.close();
                }
            }
        }
    }

    private static void collect(Node node, List<String> texts) {
        String text = node instanceof Labeled ? ((Labeled) node).getText()
                : node instanceof Text ? ((Text) node).getText()
                : node instanceof TextInputControl ? ((TextInputControl) node).getText() : null;
        if (text != null && !text.isBlank()) {
            texts.add(text);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, texts);
            }
        }
    }

    /** Presses the button with this text in a window (for ANSWERS). */
    public static void press(Stage stage, String text) {
        press(stage.getScene().getRoot(), text);
    }

    private static boolean press(Node node, String text) {
        if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) {
            ((ButtonBase) node).fire();
            return true;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                if (press(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The last modal text shown, or "" if none. */
    public static String lastMessage() {
        synchronized (MESSAGES) {
            return MESSAGES.isEmpty() ? "" : MESSAGES.get(MESSAGES.size() - 1);
        }
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T onFx(Callable<T> work) {
        fx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new AssertionError(ex.getCause() == null ? ex : ex.getCause());
        }
    }

    /** Loads a view as the program does (FXMLLoader on the FX thread); the loader gives its controller. */
    public static FXMLLoader load(String path) {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(TestSupport.class.getResource(path));
            loader.load();
            return loader;
        });
    }
}
