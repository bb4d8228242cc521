/*
 * Drives the login window and the main window through their real FXML views, finding nodes by id
 * and firing buttons on the FX thread through TestSupport.onFx. Each test begins with no session
 * token and ends with the paid flag set back to true and every window closed. Most tests reach the
 * main window through principal, which builds on login and ingresar. ingresar picks out the main
 * window by comparing the open windows before and after the login button fires. Tests that change
 * shared data, such as Db lists, the theme or user.home, put it back in a finally block.
 */
package solridor.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.click;
import static solridor.TestSupport.closeWindows;

import com.google.gson.JsonObject;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.UpdateManifest;
import solridor.service.StatsService;
import solridor.stub.BackendStub;
import solridor.stub.Db;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FactuxTheme;
import solridor.util.LocalStorageHelper;
import solridor.util.LocalStorageService;

/** The start: log in from LoginView, the main window and its dashboard, notifications, theme, update check, log out. */
class InicioTest {

    /**
     * Each login stage opened by login, in order; tests read index 0 to check that the first login
     * window was hidden.
     */
    private final List<Stage> ventanas = new ArrayList<>();

    @BeforeAll
    static void iniciar() {
        // Runs once before any test in the class, ahead of the first login.
        TestSupport.backend();
    }

    /** Each test starts as the program does: no session yet. */
    @BeforeEach
    void sinSesion() {
        // Without a token in AppContext, a later login has to go through the view rather than
        // reuse an earlier session.
        AppContext.getInstance().delete("Token");
    }

    @AfterEach
    void cerrar() {
        // laEmpresaSinPagarNoEntra sets this to false, so it is reset here and no later test
        // inherits an unpaid company.
        BackendStub.setPaid(true);
        closeWindows();
    }

    /** Opens LoginView in its window as SolriDor.start does. */
    private Stage login() {
        // onFx hands the lambda's return value back to the test thread, so the stage can be used
        // after the call.
        return TestSupport.onFx(() -> {
            Parent root = new FXMLLoader(getClass().getResource("/solridor/view/LoginView.fxml")).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            ventanas.add(stage);
            return stage;
        });
    }

    /** Types the user and password and presses "Iniciar sesión"; answers the window that shows PrincipalView, or null. */
    private Stage ingresar(Stage login, String correo, String clave, boolean recordar) {
        return TestSupport.onFx(() -> {
            ((TextField) login.getScene().lookup("#txtUsuario")).setText(correo);
            ((TextField) login.getScene().lookup("#txtContrasena")).setText(clave);
            ((CheckBox) login.getScene().lookup("#checkRecordar")).setSelected(recordar);
            // The windows are copied before the button fires. A window counts as the main one only
            // if it is new, showing and contains #panelPrincipal. If login fails, none qualifies
            // and the method returns null.
            List<Window> antes = new ArrayList<>(Window.getWindows());
            ((Button) login.getScene().lookup("#btnIniciar")).fire();
            for (Window w : Window.getWindows()) {
                if (!antes.contains(w) && w.isShowing() && w.getScene().lookup("#panelPrincipal") != null) {
                    return (Stage) w;
                }
            }
            return null;
        });
    }

    /**
     * Sets paid to true and logs in with "remember" off. It fails at once unless a maximized main
     * window opened, and the failure text includes the last message shown.
     */
    private Stage principal(String correo, String clave) {
        BackendStub.setPaid(true);
        Stage principal = ingresar(login(), correo, clave, false);
        assertTrue(principal != null && principal.isMaximized(), "se abre la ventana principal maximizada: " + TestSupport.lastMessage());
        return principal;
    }

    private static String texto(Stage stage, String id) {
        // The cast assumes the node is a Label; an id that is missing or belongs to another
        // control fails inside onFx.
        return TestSupport.onFx(() -> ((Label) stage.getScene().lookup("#" + id)).getText());
    }

    private static boolean deshabilitado(Stage stage, String id) {
        return TestSupport.onFx(() -> stage.getScene().lookup("#" + id).isDisabled());
    }

    /**
     * A cashier keeps Facturar and POS, loses proformas, the invoice list and Usuarios, and
     * doesn't see the monthly statistics.
     */
    @Test
    void elUsuarioNormalEntraConSoloSusMenus() {
        Stage principal = principal("cajero@solridor.cr", "Cajero123");
        assertFalse(ventanas.get(0).isShowing(), "la ventana de ingreso se oculta");
        click(principal.getScene().getRoot(), "paneBtnFacturacion");
        assertFalse(deshabilitado(principal, "btnFacturar"));
        assertFalse(deshabilitado(principal, "btnPOS"));
        assertTrue(deshabilitado(principal, "btnCrearProforma"));
        assertTrue(deshabilitado(principal, "btnVerFacturas"));
        click(principal.getScene().getRoot(), "paneBtnParametros");
        assertTrue(deshabilitado(principal, "btnUsuarios"));
        assertFalse(TestSupport.onFx(() -> principal.getScene().lookup("#lblTituloEstadisticasMes").isVisible()),
                "sin verDashboard no ve las estadísticas");
    }

    @Test
    void elAdministradorVeLasVentasDelMesCalculadas() throws Exception {
        TestSupport.loginAdmin();
        StatsService stats = (StatsService) AppContext.getInstance().get("StatsService");
        DashboardDataDto antes = (DashboardDataDto) stats.getDashboardData(1, 1).getResultado(ESTADO.OK.VALUE());
        // Deletes the token that loginAdmin left, so the UI login below starts with no session.
        AppContext.getInstance().delete("Token");
        List<ComprobanteElectronicoDto> comprobantes = Db.list("comprobantes", ComprobanteElectronicoDto.class);
        LocalDateTime ahora = LocalDateTime.now();
        // Of the four receipts, only types 01 and 04 dated this month count: 2 more receipts and
        // 11300 + 5650 = 15950 more in sales. Type 03 and last month's 99999 are left out.
        comprobantes.add(comprobante("01", ahora, "11300"));
        comprobantes.add(comprobante("04", ahora, "5650"));
        comprobantes.add(comprobante("03", ahora, "1000"));
        // Moving back one month and then to day 1 always lands in the previous month, whatever
        // today's day is.
        comprobantes.add(comprobante("01", ahora.minusMonths(1).withDayOfMonth(1), "99999"));

        Stage principal = principal("admin@solridor.cr", "Admin123");
        click(principal.getScene().getRoot(), "paneBtnParametros");
        assertFalse(deshabilitado(principal, "btnUsuarios"));
        assertEquals(String.valueOf(antes.getCantidadComprobantes() + 2), texto(principal, "lblTotalComprobantes"));
        BigDecimal total = antes.getTotalVentas().add(new BigDecimal("15950"));
        // The expected text is built with the same pattern and the default locale. With a zero
        // baseline it reads ₡ followed by 15950 with two decimals.
        assertEquals("₡" + new java.text.DecimalFormat("#,##0.00").format(total), texto(principal, "lblTotalVentas"));
        assertEquals("Comercial Solridor S.A.", texto(principal, "lblNombreEmisor"));
        assertEquals("₡" + new java.text.DecimalFormat("#,##0.00").format(15000) + " / mes", texto(principal, "lblMensualidad"));
        assertTrue(TestSupport.onFx(() -> principal.getScene().lookup("#lblCuentaActiva").isVisible()));

        // Clicking Dashboard again loads DashboardView, whose label is checked after it is filled
        // in.
        click(principal.getScene().getRoot(), "paneBtnDashboard");
        TestSupport.waitForOnFx(() -> principal.getScene().lookup("#lblTotalComprobantes") != null
                && !texto(principal, "lblTotalComprobantes").isEmpty());
        assertEquals(String.valueOf(antes.getCantidadComprobantes() + 2), texto(principal, "lblTotalComprobantes"),
                "DashboardView vuelve a leer las cifras");
    }

    @Test
    void losMenusDeHaciendaMuestranSuRuta() {
        Stage principal = principal("admin@solridor.cr", "Admin123");
        // Both Hacienda menus should show the same route. Each iteration first opens the Facturar
        // menu so that the submenu button can be found.
        for (String menu : new String[]{"#btnMH_facturas", "#btnMH_tiquete"}) {
            TestSupport.onFx(() -> {
                ((Button) principal.getScene().lookup("#btnFacturar")).fire();
                ((Button) principal.getScene().lookup(menu)).fire();
                return null;
            });
            // Waits until the loaded view has its verify button and the loading pane is hidden, so
            // the route has been set.
            TestSupport.waitForOnFx(() -> principal.getScene().lookup("#btnVerficar") != null
                    && !principal.getScene().lookup("#paneLoading").isVisible());
            assertEquals("Inicio > Comprobantes Ministerio Hacienda",
                    TestSupport.onFx(() -> ((Text) principal.getScene().lookup("#lblRuta").lookup(".text")).getText()), "the route shown");
        }
    }

    private static ComprobanteElectronicoDto comprobante(String tipo, LocalDateTime fecha, String total) {
        // withNano(0) drops fractional seconds from the ISO date text. The total goes in as a JSON
        // number, with exchange rate 1 in CRC for emisor and sucursal 1.
        return Db.GSON.fromJson("{\"tipoCom\":\"" + tipo + "\",\"fechaEmision\":\"" + fecha.withNano(0) + "\",\"totalComprobanteResumen\":"
                + total + ",\"tipoCambioResumen\":1,\"codigoMonedaResumen\":\"CRC\",\"emisor\":{\"id\":1},\"sucursal\":{\"id\":1}}",
                ComprobanteElectronicoDto.class);
    }

    @Test
    void unaClaveIncorrectaNoEntra() {
        BackendStub.setPaid(true);
        // A wrong password leaves no main window, so ingresar returns null, and the reason appears
        // in the last message.
        assertNull(ingresar(login(), "admin@solridor.cr", "otra", false));
        assertTrue(TestSupport.lastMessage().contains("El usuario o contrseña no son correctos."));
    }

    @Test
    void laEmpresaSinPagarNoEntra() {
        // With the company unpaid, correct credentials are still refused.
        BackendStub.setPaid(false);
        assertNull(ingresar(login(), "admin@solridor.cr", "Admin123", false));
        assertTrue(TestSupport.lastMessage().contains("[Pendiente de pago]"));
    }

    @Test
    void elUsuarioInactivoNoEntra() {
        BackendStub.setPaid(true);
        // An inactive user is refused even with the right password.
        assertNull(ingresar(login(), "inactivo@solridor.cr", "Inactivo123", false));
        assertTrue(TestSupport.lastMessage().contains("El usuario se encuentra inactivo"));
    }

    @Test
    void recordarUsuarioLlenaElIngresoSiguiente() throws Exception {
        // user.home and the storage helper are swapped for a temporary folder, so the saved
        // credentials don't touch the real profile. Both are restored in finally.
        String home = System.getProperty("user.home");
        LocalStorageHelper original = LocalStorageService.localStorageHelper;
        System.setProperty("user.home", Files.createTempDirectory("factux-home").toString());
        try {
            LocalStorageService.localStorageHelper = new LocalStorageHelper();
            BackendStub.setPaid(true);
            // Logging in with "remember" checked saves the user and password through the helper.
            ingresar(login(), "cajero@solridor.cr", "Cajero123", true);

            // A new helper plus the initializer reloads what was saved rather than relying on the
            // helper that wrote it. Then a second login window should show both fields filled and
            // the box ticked.
            LocalStorageService.localStorageHelper = new LocalStorageHelper();
            LocalStorageService.localStorageInitializer();
            Stage siguiente = login();
            assertEquals("cajero@solridor.cr", TestSupport.onFx(() -> ((TextField) siguiente.getScene().lookup("#txtUsuario")).getText()));
            assertEquals("Cajero123", TestSupport.onFx(() -> ((TextField) siguiente.getScene().lookup("#txtContrasena")).getText()));
            assertTrue(TestSupport.onFx(() -> ((CheckBox) siguiente.getScene().lookup("#checkRecordar")).isSelected()));
        } finally {
            System.setProperty("user.home", home);
            LocalStorageService.localStorageHelper = original;
        }
    }

    @Test
    void elTemaCambiaEntreClaroYOscuro() {
        // The starting mode is kept so the test works from either theme and can restore it in
        // finally.
        boolean oscuro = FactuxTheme.isDark();
        Stage principal = principal("admin@solridor.cr", "Admin123");
        try {
            TestSupport.onFx(() -> {
                ((Button) principal.getScene().lookup("#btnTema")).fire();
                return null;
            });
            assertEquals(!oscuro, FactuxTheme.isDark());
            assertEquals(!oscuro, TestSupport.onFx(() -> principal.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("dark.css"))));
            // After the switch, the button names the other mode. Starting light, the theme becomes
            // dark and the button reads "Modo claro".
            assertEquals(oscuro ? "Modo oscuro" : "Modo claro", TestSupport.onFx(() -> ((Button) principal.getScene().lookup("#btnTema")).getText()));
        } finally {
            FactuxTheme.setDark(oscuro);
        }
    }

    @Test
    void elCertificadoPorVencerAvisaYElVencidoBloqueaFacturar() {
        // The first emisor in Db is swapped for a copy with a different certificate expiry date
        // and is put back in finally.
        List<EmisorDto> emisores = Db.list("emisores", EmisorDto.class);
        EmisorDto original = emisores.get(0);
        try {
            // The extra hour keeps the gap above ten whole days while the test runs, so the notice
            // reads 10 and not 9.
            emisores.set(0, expira(original, LocalDateTime.now().plusDays(10).plusHours(1)));
            Stage principal = principal("admin@solridor.cr", "Admin123");
            String aviso = TestSupport.onFx(() -> {
                // The expiry notice is expected as the first child of the notifications box.
                VBox notificaciones = (VBox) principal.getScene().lookup("#vbxNotificaciones");
                return ((Label) notificaciones.getChildren().get(0).lookup("#txtMensaje")).getText();
            });
            assertEquals("Tu certificado de seguridad vence en 10 días.", aviso);
            assertTrue(texto(principal, "lblCertificado").contains("vencerá en 10 día(s)"));
            assertTrue(GlobalApp.isCertificadoSeguridadVigente);

            emisores.set(0, expira(original, LocalDateTime.now().minusDays(2)));
            // The token from the first login is deleted, so the second login with the expired
            // certificate starts fresh.
            sinSesion();
            Stage vencido = principal("admin@solridor.cr", "Admin123");
            assertTrue(texto(vencido, "lblCertificado").contains("ha vencido"));
            assertFalse(GlobalApp.isCertificadoSeguridadVigente);
        } finally {
            emisores.set(0, original);
        }
    }

    private static EmisorDto expira(EmisorDto emisor, LocalDateTime fecha) {
        // The emisor is converted to a JSON tree and the date field is overwritten in "yyyy-MM-dd
        // HH:mm:ss" form. fromJson then builds a new object, leaving the passed emisor unchanged.
        JsonObject json = Db.GSON.toJsonTree(emisor).getAsJsonObject();
        json.addProperty("fechaExpiracionCert", fecha.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return Db.GSON.fromJson(json, EmisorDto.class);
    }

    @Test
    void unaVersionNuevaSeDescargaAlAbrirElIngreso() throws Exception {
        Path instalador = Paths.get(System.getProperty("java.io.tmpdir"), "FactuxSetup_v5.0.exe");
        // The old installer is deleted first, so the wait below only ends once a new download has
        // written the file.
        Files.deleteIfExists(instalador);
        List<UpdateManifest> versiones = Db.list("versiones", UpdateManifest.class);
        UpdateManifest nueva = Db.GSON.fromJson("{\"version\":\"5.0\",\"notes\":\"Nueva versión.\"}", UpdateManifest.class);
        versiones.add(nueva);
        try {
            // The answer is queued before the login window opens, so the update dialog it raises
            // is answered with "Actualizar".
            TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Actualizar"));
            Stage login = login();
            TestSupport.waitFor(() -> Files.exists(instalador));
            assertTrue(TestSupport.lastMessage().contains("Hay una nueva version (5.0)"));
            try (InputStream publicado = getClass().getResourceAsStream("/backend/updates/FactuxSetup.exe")) {
                // The downloaded file must match, byte for byte, the installer published among the
                // test resources.
                assertArrayEquals(publicado.readAllBytes(), Files.readAllBytes(instalador));
            }
            // Clicking the version pane on the login window shows the version notes.
            click(login.getScene().getRoot(), "paneBtnVersion");
            assertTrue(TestSupport.lastMessage().contains("Versión 4.993"), "la versión abre las novedades");
        } finally {
            versiones.remove(nueva);
            Files.deleteIfExists(instalador);
        }
    }

    @Test
    void cerrarSesionVuelveAlIngreso() {
        Stage principal = principal("admin@solridor.cr", "Admin123");
        TestSupport.onFx(() -> {
            // The logout button is found by its text among the children of vBoxUsu. get fails if
            // no such button exists.
            Node salir = ((VBox) principal.getScene().lookup("#vBoxUsu")).getChildren().stream()
                    .filter(n -> n instanceof Button && "Cerrar sesión".equals(((Button) n).getText())).findFirst().get();
            ((Button) salir).fire();
            return null;
        });
        // The same stage now shows the login view. The logged-in user and the token are cleared,
        // and the main layout is gone.
        assertTrue(TestSupport.onFx(() -> principal.isShowing() && principal.getScene().lookup("#btnIniciar") != null));
        assertNull(GlobalApp.usuarioLogueado);
        assertNull(AppContext.getInstance().get("Token"));
        assertTrue(TestSupport.onFx(() -> principal.getScene().lookup("#panelPrincipal") == null
                && !(principal.getScene().getRoot() instanceof AnchorPane)));
    }
}
