package solridor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.service.CajasService;
import solridor.service.ParametroService;
import solridor.service.SecurityService;
import solridor.stub.BackendStub;
import solridor.stub.Db;
import solridor.stub.SecurityResource;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Parametros;
import solridor.util.Respuesta;

/** Joins the tests to the program as SolriDor.main does: the backend stand-in in-process, the settings pointed at it. */
public final class TestSupport {

    /** The texts of every modal window the program showed (its labels, texts and fields, joined by " | "). */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    /** What to do with the next modal windows, in order (e.g. fill a form and press a button); a modal with no answer is closed. */
    public static final ConcurrentLinkedDeque<Consumer<Stage>> ANSWERS = new ConcurrentLinkedDeque<>();

    /**
     * Both flags are read and set only inside synchronized static methods. This keeps the backend
     * and the FX toolkit to one start each per JVM.
     */
    private static boolean started;
    private static boolean fxStarted;

    private TestSupport() {
    }

    /** Starts the stand-in once (on a free port of this machine) and points the program's settings at it. */
    public static synchronized void backend() {
        if (!started) {
            // Port 0 lets BackendStub pick a free port; the URLs below must use the port it
            // returns.
            int port = BackendStub.start(0);
            System.setProperty("urlBase", "http://127.0.0.1:" + port + "/");
            System.setProperty("updateUrl", "http://127.0.0.1:" + port + "/updates/");
            System.setProperty("urlTipoCambio", "http://127.0.0.1:" + port + "/");
            System.setProperty("backend.outbox", "target/test-outbox");
            Parametros.getInstance().cargarParametros();
            started = true;
        }
    }

    /** The login's service call; on success fills GlobalApp as LoginController does. The company is set paid first. */
    public static Respuesta login(String correo, String clave) {
        backend();
        BackendStub.setPaid(true);
        Respuesta respuesta = ((SecurityService) AppContext.getInstance().get("SecurityService")).ingresar(correo, clave);
        if (respuesta.getEstado()) {
            UsuarioDto usuario = (UsuarioDto) respuesta.getResultado("UsuarioDto");
            GlobalApp.reset();
            GlobalApp.idUsuario = usuario.getId();
            GlobalApp.usuarioLogueado = usuario;
            // A null role description throws here. Only "A", in any case, counts as admin.
            GlobalApp.usuarioAdmin = usuario.getRolDescripcion().equalsIgnoreCase("A");
            GlobalApp.idEmpresa = usuario.getEmpresa().getId();
            GlobalApp.empresa = usuario.getEmpresa();
            // A user without emisor or sucursal leaves those GlobalApp values null rather than
            // failing.
            GlobalApp.idEmisor = usuario.getEmisor() == null ? null : usuario.getEmisor().getId();
            GlobalApp.fechaExpiracionCert = usuario.getEmisor() == null ? null : usuario.getEmisor().getFechaExpiracionCert();
            GlobalApp.idSucursal = usuario.getSucursal() == null ? null : usuario.getSucursal().getId();
        }
        return respuesta;
    }

    public static Respuesta loginAdmin() {
        return login("admin@solridor.cr", "Admin123");
    }

    /** Loads the system parameters into GlobalApp as LoginController does. */
    public static void loadSystemParameters() {
        GlobalApp.parametrosSistema = (ParametrosGeneralesDto) ((ParametroService) AppContext.getInstance().get("ParametroService"))
                .getParametrosApp("EFE", "stag").getResultado("ParametrosGenerales");
    }

    /** Opens a cash box in the current sucursal unless its last one is open (the invoicing screens need one). */
    public static void openCashBox(int amount, String user, String notes) {
        // The || short-circuits, so GlobalApp.cajaActual is read only when getUltimaCaja returned
        // a box.
        if (new FuncionesGenerales().getUltimaCaja() == null || !"A".equals(GlobalApp.cajaActual.getEstado())) {
            CajaDto caja = new CajaDto();
            caja.setEstado("A");
            caja.setMontoApertura(BigDecimal.valueOf(amount));
            caja.setMontoCierre(BigDecimal.ZERO);
            caja.setObservaciones(notes);
            caja.setUsuarioApertura(user);
            caja.setSucursal(new SucursalEmisorDto(GlobalApp.idSucursal));
            assertTrue(((CajasService) AppContext.getInstance().get("CajasService")).save(caja, "A").getEstado());
        }
    }

    /** Starts the JavaFX toolkit once (tests run under Xvfb). */
    private static synchronized void fx() {
        if (!fxStarted) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            // Without this the toolkit exits when the last window closes, and closeWindows would
            // leave later tests with no FX thread.
            Platform.setImplicitExit(false);
            try {
                // The wait's result is not checked; after 30 s the tests go on whether or not the
                // toolkit started.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            fxStarted = true;
            // Queued tasks still run while a modal waits in a nested event loop, so posting
            // answerModals every 150 ms reaches modals opened by the code under test.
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
            // Daemon, so the endless loop does not keep the JVM alive after the tests.
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static void answerModals() {
        // Copied because closing a stage inside the loop changes Window.getWindows().
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window instanceof Stage && ((Stage) window).getModality() != Modality.NONE && window.isShowing()
                    && window.getScene() != null && window.getProperties().putIfAbsent("answered", true) == null) {
                Stage stage = (Stage) window;
                List<String> texts = new ArrayList<>();
                collect(stage.getScene().getRoot(), texts);
                MESSAGES.add(String.join(" | ", texts));
                // Answers are taken first in, first out, one per modal in the order modals are
                // found, nested ones included. Unused answers stay queued for later modals.
                Consumer<Stage> answer = ANSWERS.poll();
                if (answer != null) {
                    answer.accept(stage);
                }
                // An answer that leaves the stage open, or no answer at all, ends with the stage
                // closed.
                if (stage.isShowing()) {
                    stage.close();
                }
            }
        }
    }

    private static void collect(Node node, List<String> texts) {
        // TextInputControl is not Labeled, so the three checks never overlap; null or blank texts
        // add nothing.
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

    /** Presses the window's own button with this text (not one drawn in a table's rows, which may still show old rows). */
    public static void press(Stage stage, String text) {
        press(stage.getScene().getRoot(), text);
    }

    /** Presses the button with this text under a view's node, outside its tables. */
    public static boolean press(Node node, String text) {
        // The match is exact and case-sensitive; the first match in depth-first order is fired.
        if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) {
            ((ButtonBase) node).fire();
            return true;
        }
        // TableView subtrees are skipped, so buttons drawn in cells never match.
        if (node instanceof Parent && !(node instanceof TableView)) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                if (press(child, text)) {
                    return true;
                }
            }
        }
        // press(Stage, String) ignores this result, so a missing button does nothing and raises no
        // failure.
        return false;
    }

    /** The last modal text shown, or "" if none. */
    public static String lastMessage() {
        // Holding the list's own lock keeps isEmpty, size and get consistent while the watcher
        // adds.
        synchronized (MESSAGES) {
            return MESSAGES.isEmpty() ? "" : MESSAGES.get(MESSAGES.size() - 1);
        }
    }

    /** Runs on the FX thread (directly when already on it) and waits for the result. */
    public static <T> T onFx(Callable<T> work) {
        fx();
        // Posting with runLater and then waiting on the FX thread itself would deadlock, so the
        // work runs inline here.
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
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
            // Unwraps the ExecutionException to the work's own exception. A 60 s timeout has no
            // cause and is reported itself.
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

    /** Shows a view in a window of its own. */
    public static Stage show(Parent root) {
        return onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 760));
            stage.show();
            return stage;
        });
    }

    /** Loads a view, shows it and gives its controller. */
    public static <T> T open(String path) {
        FXMLLoader loader = load(path);
        show(loader.getRoot());
        return loader.getController();
    }

    /** Closes every window the program or the test left open. */
    public static void closeWindows() {
        onFx(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window instanceof Stage) {
                    ((Stage) window).close();
                }
            }
            return null;
        });
    }

    /** Calls a private method by its name and number of arguments; called without arguments, a one-argument handler gets null. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            // With no arguments any arity matches. The order of getDeclaredMethods is unspecified,
            // so either of two same-named overloads may be picked, and inherited methods are never
            // found.
            if (method.getName().equals(name) && (args.length == method.getParameterCount() || args.length == 0)) {
                method.setAccessible(true);
                // One-parameter methods, such as event handlers, get a single null. A method with
                // two or more parameters called with no arguments throws IllegalArgumentException.
                return method.invoke(target, args.length == 0 && method.getParameterCount() == 1 ? new Object[]{null} : args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a private field. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            // Only fields declared in the target's own class are found, not inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The text of a controller's Labeled field, read on the FX thread. */
    public static String labelText(Object controller, String name) {
        return onFx(() -> TestSupport.<Labeled>field(controller, name).getText());
    }

    /** The text field with this fx:id under a view's root. */
    public static TextInputControl input(Parent root, String id) {
        return (TextInputControl) root.lookup("#" + id);
    }

    /** Fires the mouse-click handler of the node with this fx:id under a view's root. */
    public static void click(Parent root, String id) {
        onFx(() -> {
            // The handler gets a null event. A missing id or a missing handler throws
            // NullPointerException.
            root.lookup("#" + id).getOnMouseClicked().handle(null);
            return null;
        });
    }

    /** The messages of the notification toasts (GlobalApp.vBoxNotificaciones). */
    public static List<String> notifications() {
        return onFx(() -> GlobalApp.vBoxNotificaciones.lookupAll("#txtMensaje").stream().map(n -> ((Labeled) n).getText())
                .collect(Collectors.toList()));
    }

    /** The texts of a report, one element a line. */
    public static String text(JasperPrint print) {
        StringBuilder text = new StringBuilder();
        for (JRPrintPage page : print.getPages()) {
            for (JRPrintElement element : page.getElements()) {
                // Every element must be a JRPrintText; any other element kind throws
                // ClassCastException.
                text.append(((JRPrintText) element).getFullText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Waits on this thread (20 s at most) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The timeout AssertionError is an Error, so the catch below passes it through unwrapped;
        // exceptions from the condition are wrapped.
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits on this thread until the condition, read on the FX thread, holds. */
    public static void waitForOnFx(Callable<Boolean> condition) {
        // Each check is a separate onFx round trip. waitFor sleeps, so neither method may run on
        // the FX thread; answers use waitInFx instead.
        waitFor(() -> onFx(condition));
    }

    /** Inside a modal's answer (FX thread): keeps events flowing until the condition holds (15 s at most). */
    public static void waitInFx(BooleanSupplier condition) {
        // A nested event loop keeps the FX thread handling events while the answer waits. The
        // watcher posts a check every 100 ms, and the check exits the loop.
        Object key = new Object();
        long end = System.currentTimeMillis() + 15_000;
        Thread watcher = new Thread(() -> {
            boolean[] done = {false};
            while (!done[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
                Platform.runLater(() -> {
                    // After 15 s the loop exits just as if the condition held and raises no
                    // failure, so callers must assert afterwards.
                    if (!done[0] && (condition.getAsBoolean() || System.currentTimeMillis() > end)) {
                        done[0] = true;
                        Platform.exitNestedEventLoop(key, null);
                    }
                });
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        Platform.enterNestedEventLoop(key);
    }

    /** A copy of sucursal 1 under a name of its own, stored in the stand-in. */
    public static SucursalEmisorDto branch(String nombre) {
        // Copied so that giving it a new id and name leaves sucursal 1 itself unchanged.
        SucursalEmisorDto sucursal = Db.copy(SecurityResource.sucursal(1), SucursalEmisorDto.class);
        sucursal.setId(Db.nextId("sucursales"));
        sucursal.setNombre(nombre);
        Db.list("sucursales", SucursalEmisorDto.class).add(sucursal);
        return sucursal;
    }

    /** A taxed product of emisor 1, sucursal 1, stored in the stand-in. */
    public static ProductoServicioDto product(String codigo, String descripcion, String cabys, String codigoTarifa, int tarifa,
            int precio, int existencia) {
        // Built as JSON by concatenation, so codigo, descripcion and cabys go in unescaped and
        // must not hold quotes or backslashes. montoImpuesto is precio * tarifa / 100.0: 1000 at
        // 13 gives 130.0.
        ProductoServicioDto p = Db.GSON.fromJson("{\"id\":" + Db.nextId("productos") + ",\"codigo\":\"" + codigo + "\",\"tipoCodigo\":\"04\","
                + "\"descripcion\":\"" + descripcion + "\",\"unidadMedida\":\"Unid\",\"precioUnidad\":" + precio + ",\"tipoImpuesto\":\"01\","
                + "\"codigoTarifa\":\"" + codigoTarifa + "\",\"tarifaImpuesto\":" + tarifa + ",\"montoImpuesto\":" + precio * tarifa / 100.0
                + ",\"precioSinImp\":" + precio + ",\"existencia\":" + existencia + ",\"impuestoIncluido\":\"N\",\"tipo\":\"P\",\"activo\":\"S\","
                + "\"exento\":\"N\",\"codigoCabys\":\"" + cabys + "\",\"sucursalEmisor\":{\"id\":1},\"empresa\":{\"id\":1},\"emisor\":{\"id\":1}}",
                ProductoServicioDto.class);
        Db.list("productos", ProductoServicioDto.class).add(p);
        return p;
    }

    /** Waits until a stand-in table has more than {@code before} rows and gives the last one. */
    public static <T> T lastRow(String table, Class<T> type, int before) {
        // The last row is taken as the new one, so rows must be appended in order.
        waitFor(() -> Db.list(table, type).size() > before);
        List<T> rows = Db.list(table, type);
        return rows.get(rows.size() - 1);
    }
}
