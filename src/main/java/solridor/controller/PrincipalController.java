/*
 * Runs the main window after login. It puts key nodes into static GlobalApp fields and wires the
 * side-bar section panes. It loads the menus, emisores, account status and dashboard figures, then
 * swaps each chosen screen into panelPrincipal. At start the service fetches run on a small thread
 * pool, and the caller blocks on each one; the emisor result is awaited first because the stats
 * request needs the emisor id. Section clicks enable buttons through getPermisoMenu, which reads
 * the menu list stored by aplicarMenus. A background scheduler checks for app updates until
 * logout.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.CicloFacturacionDto;
import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.UpdateManifest;
import solridor.model.UsuarioMenuDto;
import solridor.service.CicloFacturacionService;
import solridor.service.EmisorService;
import solridor.service.EmpresaService;
import solridor.service.StatsService;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.AppUpdater;
import solridor.util.DashHomeUi;
import solridor.util.ESTADO;
import solridor.util.FactuxIcons;
import solridor.util.FactuxTheme;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PrincipalController implements Initializable {

    @FXML
    private Label lblFecha;
    @FXML
    private Label lblNombreEmisor;
    @FXML
    private Label lblCedula;
    @FXML
    private Label lblTotalVentas;
    @FXML
    private Label lblTotalComprobantes;
    @FXML
    private Label lblDiferenciaVentas;
    @FXML
    private Label lblDiferenciaComprobantes;
    @FXML
    private Label lblSaludo;
    @FXML
    private Label lblSaludoSub;
    @FXML
    private Label lblComprobantesHint;
    @FXML
    private Label lblVentasHint;
    @FXML
    private Label lblTicketPromedio;
    @FXML
    private Label lblClientesResumen;
    @FXML
    private Label lblProductosResumen;
    @FXML
    private Label lblStockBajo;
    @FXML
    private Label lblChartTotal;
    @FXML
    private Label lblChartCount;
    @FXML
    private JFXButton btnSucursalDash;
    @FXML
    private JFXButton btnRangoHoy;
    @FXML
    private JFXButton btnRangoSemana;
    @FXML
    private JFXButton btnRangoMes;
    @FXML
    private JFXButton btnRangoAno;
    @FXML
    private JFXButton btnRangoRango;
    @FXML
    private StackPane paneDonut;
    @FXML
    private LineChart<String, Number> chartVentas;
    @FXML
    private Label txtPrueba;
    @FXML
    private Label lblMes;
    @FXML
    private Label lblMensualidad;
    @FXML
    private Label lblCuentaActiva;
    @FXML
    private Label lblCuentaPendiente;
    @FXML
    private Label lblCuentaVencida;
    @FXML
    private Label lblMensajePago;
    @FXML
    private Label lblRuta;
    @FXML
    private Label lblCertificado;
    @FXML
    private Label lblAccesosDirectos;
    @FXML
    private Pane paneRuta;
    @FXML
    private Label lblTituloEstadisticasMes;
    @FXML
    private StackPane stackMenu;
    @FXML
    private ScrollPane spa;
    @FXML
    private ScrollPane spaCajas;
    @FXML
    private ScrollPane spaClientes;
    @FXML
    private ScrollPane spaFacturacion;
    @FXML
    private ScrollPane spaComprobantes;
    @FXML
    private ScrollPane spaProductos;
    @FXML
    private AnchorPane panelBar;
    @FXML
    private AnchorPane paneLoading;
    @FXML
    private AnchorPane paneBtnCajas;
    @FXML
    private AnchorPane paneBtnFacturacion;
    @FXML
    private AnchorPane paneBtnPS;
    @FXML
    private AnchorPane paneBtnMenu;
    @FXML
    private AnchorPane paneBtnComprobantes;
    @FXML
    private AnchorPane paneBtnCuenta;    
    @FXML
    private AnchorPane paneBtnDashboard;
    @FXML
    private AnchorPane panelPrincipal;    
    @FXML
    private AnchorPane paneBtnParametros;    
    @FXML
    private AnchorPane paneBtnClientes;    
    @FXML
    private AnchorPane apLineaEstadisticasMes;    
    @FXML
    private AnchorPane apCardComprobantesMes;    
    @FXML
    private AnchorPane apCardVentasMes;    
    @FXML
    private AnchorPane apCardCrearFactura;    
    @FXML
    private AnchorPane apCardMiPlan;    
    @FXML
    private AnchorPane apLineaAccesosDirectos;    
    @FXML
    private VBox vBoxUsu;    
    @FXML
    private JFXButton btnTema;
    @FXML
    private JFXButton btnActualizarApp;
    @FXML
    private Label lblCuentaNombre;
    @FXML
    private Label lblCuentaCorreo;
    @FXML
    private Label lblCuentaInicial;
    @FXML
    private VBox vbxNotificaciones;
    @FXML
    private JFXButton btnCuenta;
    @FXML
    private JFXButton btnMnuInfoEmpresa;
    @FXML
    private JFXButton btnEmisores;
    @FXML
    private JFXButton btnSucursales;
    @FXML
    private JFXButton btnUsuarios;
    @FXML
    private JFXButton btnColaboradores;
    @FXML
    private JFXButton btnReporteSalarios;
    @FXML
    private JFXButton btnRoles;
    @FXML
    private JFXButton btnClientes;
    @FXML
    private JFXButton btnCreditos;
    @FXML
    private JFXButton btnEmisor;
    @FXML
    private JFXButton btnCajas;
    @FXML
    private JFXButton btnCerrarCaja;
    @FXML
    private JFXButton btnAbrirCaja;
    @FXML
    private JFXButton btnRetiroEfectivo;
    @FXML
    private JFXButton btnOtrosEgresos;
    @FXML
    private JFXButton btnOtrosIngresos;
    @FXML
    private JFXButton btnVerCierresMes;
    @FXML
    private JFXButton btnCrearCierresMes;
    @FXML
    private JFXButton btnInvSalidas;
    @FXML
    private JFXButton btnInvEntradas;
    @FXML
    private JFXButton btnReporteInventario;
    @FXML
    private JFXButton btnProductos;
    @FXML
    private JFXButton btnServicios;
    @FXML
    private JFXButton btnAjustesInv;
    @FXML
    private JFXButton btnFacturar;
    @FXML
    private JFXButton btnRegistroInterno;
    @FXML
    private JFXButton btnPOS;
    @FXML
    private JFXButton btnCrearFacturaCompra;
    @FXML
    private JFXButton btnCrearProforma;
    @FXML
    private JFXButton btnVerFacturas;
    @FXML
    private JFXButton btnVerGastos;
    @FXML
    private JFXButton btnVerProformas;
    @FXML
    private JFXButton btnMH_facturas;
    @FXML
    private JFXButton btnMH_tiquete;
    @FXML
    private JFXButton btnMH_credito;
    @FXML
    private JFXButton btnMH_debito;
    @FXML
    private JFXButton btnMH_recibidos;
    @FXML
    private JFXButton btnMH_recepcion;
    @FXML
    private JFXButton btnMH_comprobantesCorreo;
    /**
     * Comprobante type code that MyAsyncTaskLoading reads when its background load runs. The
     * handlers that start that task assign it just before execute, so the value must be set before
     * the task starts and not changed while it runs.
     */
    public String tipoCom = null;
    @FXML
    private JFXButton btnReporteInventarioDash;

    /**
     * One helper instance serves this controller for modal messages, resolving the session emisor,
     * checking the caja, closing the session and showing windows.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Scheduler behind the update check. It stays null when the check is disabled and is set back
     * to null by detenerChequeoActualizacion, so that method can be called more than once.
     */
    private ScheduledExecutorService chequeoActualizacion;
    /**
     * Latest update the checker found that has a download URL, or null. It is written only inside
     * Platform.runLater and read by a button handler, so it is only touched on the FX thread.
     */
    private UpdateManifest actualizacionPendiente;

    @FXML
    private AnchorPane apAcercaInventario;

    @FXML
    private Label lblComprobantes;
    /**
     * Company emisores filled by aplicarEmisores. If that load fails the field keeps its earlier
     * value, null at first, and that value is still passed to resolverEmisorSesion.
     */
    ObservableList<EmisorDto> emisoresLista;
    @FXML
    private Label lblTipoCuenta;
    @FXML
    private Label lblFechaIni;
    @FXML
    private Label lblFechaFin;

    /**
     * Set only by getCicloFacturacionActual when the service reports an active cycle.
     */
    CicloFacturacionDto cicloFacturacionActualDto;
    /**
     * Produces a two-digit day, the full Spanish month name and a four-digit year, joined by
     * dashes, for the plan start and end labels.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", new Locale("es", "ES"));
    
    /**
     * Emisor used for dashboard stats, summaries and the inventory checks. cargarDatosInicio
     * replaces it with whatever resolverEmisorSesion returns, which may be null. The products pane
     * resolves it again whenever it is null or has no id.
     */
    EmisorDto emisorSeleccionado = new EmisorDto();
    
    /**
     * Starts as an empty DTO so the range supplier given to DashHomeUi.wireRanges has an object
     * before any stats arrive. That lambda reads this field on every call, so it sees each DTO
     * that aplicarStats stores later.
     */
    DashboardDataDto dashboardDataDto = new DashboardDataDto();
    
    /**
     * Two decimals with grouping. DecimalFormat takes the default locale's separators, so under an
     * English locale 1234567.5 prints as 1,234,567.50.
     */
    DecimalFormat formatterMoney = new DecimalFormat("#,##0.00");
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vbxNotificaciones.setVisible(false);
        // These nodes are published before any handler is wired. Code in this class, such as
        // onBtnTema, btnDatosUsu and the quick-access handlers, later reaches vBoxUsu and
        // stackMenu through these GlobalApp fields rather than through the injected fields.
        GlobalApp.txtPruebaLabel = txtPrueba;
        GlobalApp.vBoxNotificaciones = vbxNotificaciones;
        GlobalApp.vBoxUsu = vBoxUsu;
        GlobalApp.panelPrincipalGlobal = panelPrincipal;
        GlobalApp.stackMenuGlobal = stackMenu;
        GlobalApp.lblRutaGlobal = lblRuta;
        // The theme button text and the account header are filled before the window is used. The
        // header is skipped when no user is logged in.
        actualizarTextoTema();
        cargarCabeceraCuenta();
        DashHomeUi.bindGreeting(lblSaludo, lblSaludoSub, btnSucursalDash);
        // The range buttons get a supplier instead of the DTO, so a range change after the stats
        // load works on the new data rather than the empty starter object.
        DashHomeUi.wireRanges(chartVentas, btnRangoHoy, btnRangoSemana, btnRangoMes, btnRangoAno, btnRangoRango,
                () -> dashboardDataDto);

        // Instala los iconos en las zonas fijas de la ventana.
        FactuxIcons.install(panelBar);
        FactuxIcons.install(panelPrincipal);
        FactuxIcons.install(stackMenu);
        FactuxIcons.install(vBoxUsu);
        // paneRuta is the only pane checked for null here. An FXML without that element leaves the
        // field null, and the window still loads.
        if (paneRuta != null) {
            FactuxIcons.install(paneRuta);
        }
        // Aplica el tema a cada vista que se carga en el panel principal.
        panelPrincipal.getChildren().addListener((javafx.collections.ListChangeListener<javafx.scene.Node>) c -> {
            // A single change event can bundle several sub-changes, so each one is visited with
            // next(). Only added Parents are themed, so every view placed with setAll picks up the
            // current theme without the caller applying it.
            while (c.next()) {
                if (c.wasAdded()) {
                    for (javafx.scene.Node n : c.getAddedSubList()) {
                        if (n instanceof javafx.scene.Parent) {
                            FactuxTheme.apply((javafx.scene.Parent) n);
                        }
                    }
                }
            }
            // This runs after every change, removals included, so the anchors are set again each
            // time the main view is replaced.
            actualizarChromeDashboard();
        });
        // The listener fires only on later changes, so the anchors are set once here for the view
        // that is already loaded.
        actualizarChromeDashboard();
        // Certificate notifications come from GlobalApp.fechaExpiracionCert and do not depend on
        // the dashboard stats that load afterwards, which set their own certificate label.
        procesarNotificaciones();
        // The update check starts only if the button exists and the updater is enabled; otherwise
        // no scheduler thread is created.
        iniciarChequeoActualizacion();

        // The section panes share one pattern. Each shows stackMenu with exactly one of the six
        // ScrollPanes, then enables each button only when getPermisoMenu grants its menu.
        // Permissions are read on every click, so they follow GlobalApp.menusUsuarioGlobal as it
        // stands at that moment.
        paneBtnParametros.setOnMouseClicked((event) -> {
            actualizarMenu();
            spa.setVisible(true);
            spaClientes.setVisible(false);
            spaCajas.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);
            btnCuenta.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MICUENTA));
            btnMnuInfoEmpresa.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.EMPRESA));
            btnEmisores.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.EMISORES));
            btnSucursales.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SUCURSALES));
            btnUsuarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.USUARIOS));
            btnUsuarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.USUARIOS));
            // If UsaColaboradores is N, compared case-insensitively, both staff buttons are
            // hidden. Any other value shows them and gates each by its own permission.
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                btnColaboradores.setVisible(false);
                btnReporteSalarios.setVisible(false);
            } else {
                btnColaboradores.setVisible(true);
                btnReporteSalarios.setVisible(true);
                btnColaboradores.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.COLABORADORES));
                btnReporteSalarios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTE_SALARIOS));
            }
        });

        paneBtnClientes.setOnMouseClicked((event) -> {
            actualizarMenu();
            spaClientes.setVisible(true);
            spaCajas.setVisible(false);
            spa.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);
            btnClientes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CLIENTES));
            // With AppFull N the credits button is hidden. Otherwise only its disabled state
            // changes, so its visibility stays as the FXML or an earlier click left it.
            if (GlobalApp.empresa.getAppFull().equalsIgnoreCase("N")) {
                btnCreditos.setVisible(false);
            } else {
                btnCreditos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREDITOS));
            }
        });

        // This is checked once at start. A disabled pane receives no mouse events, so with AppFull
        // N the Cajas handler below never runs.
        if (GlobalApp.empresa.getAppFull().equalsIgnoreCase("N")) {
            paneBtnCajas.setDisable(true);
        }

        // Each caja action button is gated by its own MENU permission; the section pane only opens
        // the menu.
        paneBtnCajas.setOnMouseClicked((event) -> {
            actualizarMenu();
            spaCajas.setVisible(true);
            spaClientes.setVisible(false);
            spa.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);
            btnCajas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CAJAS));
            btnCerrarCaja.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CERRAR_CAJA));
            btnAbrirCaja.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.ABRIR_CAJA));
            btnRetiroEfectivo.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.RETIROS_EFECTIVO));
            btnOtrosEgresos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.OTROS_EGRESOS));
            btnOtrosIngresos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.OTROS_INGRESOS));
            btnVerCierresMes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VER_CIERRES_MES));
            btnCrearCierresMes.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREAR_CIERRES_MES));
        });

        // Toggles the user box through the GlobalApp reference, the same node that onBtnTema and
        // btnDatosUsu hide.
        paneBtnCuenta.setOnMouseClicked((event) -> {
            if (GlobalApp.vBoxUsu.isVisible()) {
                GlobalApp.vBoxUsu.setVisible(false);
            } else {
                GlobalApp.vBoxUsu.setVisible(true);
            }
        });
       
        paneBtnFacturacion.setOnMouseClicked((event) -> {
            actualizarMenu();
            spa.setVisible(false);
            spaClientes.setVisible(false);
            spaCajas.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(false);
            spaFacturacion.setVisible(true);
            // Registro interno is offered only when UsaColaboradores is not N. The billing buttons
            // below are gated by permission in every case.
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                btnRegistroInterno.setVisible(false);
            } else {
                btnRegistroInterno.setVisible(true);
            }
            btnFacturar.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.FACTURAR));
            btnPOS.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.POS));
            btnCrearFacturaCompra.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.FACTURACOMPRA));
            btnCrearProforma.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.CREARPROFORMA));
            btnVerFacturas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERFACTURAS));
            btnVerGastos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERGASTOS));
            btnVerProformas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.VERPROFORMAS));

        });

        paneBtnPS.setOnMouseClicked((event) -> {
            actualizarMenu();
            spa.setVisible(false);
            spaCajas.setVisible(false);
            spaClientes.setVisible(false);
            spaFacturacion.setVisible(false);
            spaComprobantes.setVisible(false);
            spaProductos.setVisible(true);

            // The emisor may still be missing, or an empty DTO, if the start-up resolution failed.
            // Resolving it again here makes the inventory check below use the session emisor when
            // one can be found.
            if(emisorSeleccionado == null || emisorSeleccionado.getId() == null ) {
                emisorSeleccionado = funcionesGenerales.resolverEmisorSesion(emisoresLista);
            }

            // Inventory actions require InventarioActivo to be S, ignoring case. A null emisor or
            // flag, or any other value, disables all four inventory buttons whatever the
            // permissions are, and shows the info panel about the inventory module.
            if (emisorSeleccionado != null && emisorSeleccionado.getInventarioActivo() != null && emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S")) {
                btnInvSalidas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SALIDAS));
                btnInvEntradas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.ENTRADAS));
                btnAjustesInv.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.AJUSTES_INV));
                btnReporteInventario.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
                apAcercaInventario.setVisible(false);
            } else {
                apAcercaInventario.setVisible(true);
                btnInvSalidas.setDisable(true);
                btnInvEntradas.setDisable(true);
                btnReporteInventario.setDisable(true);
                btnAjustesInv.setDisable(true);
            }
            // Products and services are gated only by permission, so they stay usable even when
            // inventory is off.
            btnProductos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.PRODUCTOS));
            btnServicios.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.SERVICIOS));
        });

        paneBtnComprobantes.setOnMouseClicked((event) -> {
            actualizarMenu();
            spa.setVisible(false);
            spaCajas.setVisible(false);
            spaClientes.setVisible(false);
            spaFacturacion.setVisible(false);
            spaProductos.setVisible(false);
            spaComprobantes.setVisible(true);

            // Each Hacienda list button maps to its own MENU entry, checked against the permission
            // list at click time.
            btnMH_facturas.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_FACTURAS));
            btnMH_tiquete.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_TIQUETES));
            btnMH_credito.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_CREDITO));
            btnMH_debito.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_DEBITO));
            btnMH_recibidos.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_RECIBIDOS));
            btnMH_recepcion.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_RECEPCION));
            // The mail-receipts button reuses the MH_RECEPCION permission, so it is enabled or
            // disabled together with the reception button.
            btnMH_comprobantesCorreo.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.MH_RECEPCION));
        });

        // The menu button only hides stackMenu. It never shows it; the section panes do that
        // through actualizarMenu.
        paneBtnMenu.setOnMouseClicked((event) -> {
            closeMenu();
        });

        // Each click builds a new DashboardView from FXML instead of going back to an earlier
        // instance. An IOException is logged and the current view stays in place.
        paneBtnDashboard.setOnMouseClicked((event) -> {
            try {
                lblRuta.setText("Inicio / Dashboard");
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/DashboardView.fxml"));
                AnchorPane ancho = fxmlLoader.load();
                // Replacing the children fires the listener from initialize, which themes the new
                // view and resets the anchors.
                panelPrincipal.getChildren().setAll(ancho);
                // The preloader is scheduled only after the dashboard view is in place.
                solridor.util.ViewPreloader.scheduleDefault();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }

        });

        // Runs last, after every handler is wired. It blocks the calling thread until the start-up
        // service results arrive or fail.
        cargarDatosInicio();
    }

    /** Ajusta los anclajes de la barra de ruta y del panel principal. */
    private void actualizarChromeDashboard() {
        // Looks up the dashboard style classes inside whatever view panelPrincipal currently
        // holds.
        boolean dashboard = panelPrincipal != null
                && (panelPrincipal.lookup(".dash-home") != null || panelPrincipal.lookup(".dash-side") != null);

        // Both strips are 50 high, so the main panel's top anchor is always 50 + 50 = 100, placing
        // it below the top bar and the breadcrumb strip.
        double topBar = 50.0;
        double crumb = 50.0;

        if (paneRuta != null) {
            AnchorPane.setLeftAnchor(paneRuta, 0.0);
        }
        // The main panel is re-anchored on every call, so a view that changed its anchors is put
        // back at 100.
        if (panelPrincipal != null) {
            AnchorPane.setTopAnchor(panelPrincipal, topBar + crumb);
        }
    }

    /**
     * Loads the start-up data. Menus, emisores and account status are fetched in parallel;
     * emisores are awaited first because the stats request needs the resolved emisor id, and the
     * rest are awaited one by one. Each fetch that fails is redone once on the calling thread
     * through the matching cargar or get method.
     */
    private void cargarDatosInicio() {
        // Puts the company name on the emisor button before anything else. Any failure there is
        // swallowed.
        getParametrosEmpresa();
        // The ids are copied to finals so the pool tasks use the values as they were when loading
        // began.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        final Integer idUsuario = GlobalApp.idUsuario;
        // Daemon threads, so an unfinished fetch does not keep the JVM running after the window
        // closes. All three share one thread name.
        ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "factux-inicio");
                thread.setDaemon(true);
                return thread;
            }
        });
        try {
            // Runs on a pool thread. Its result is handled only after the emisores, once the main
            // thread awaits it.
            Future<Respuesta> menusFuture = pool.submit(new Callable<Respuesta>() {
                @Override
                public Respuesta call() {
                    UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
                    return service.getMenusUsuario(idUsuario);
                }
            });
            Future<Respuesta> emisoresFuture = pool.submit(new Callable<Respuesta>() {
                @Override
                public Respuesta call() {
                    EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
                    return emisorService.getEmisorIdEmpresa(idEmpresa);
                }
            });
            Future<Respuesta> statusFuture = pool.submit(new Callable<Respuesta>() {
                @Override
                public Respuesta call() {
                    EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
                    return service.getEmpresaStatus(idEmpresa);
                }
            });

            // A null here means the fetch threw or the wait failed, and a direct call is made
            // instead.
            Respuesta emisores = await(emisoresFuture, "emisores");
            if (emisores == null) {
                cargarEmisores();
            } else {
                aplicarEmisores(emisores);
            }

            // emisoresLista may still be null if both loads failed; resolverEmisorSesion gets it
            // as is.
            emisorSeleccionado = funcionesGenerales.resolverEmisorSesion(emisoresLista);

            // Falls back to GlobalApp.idEmisor when no emisor could be resolved.
            final Integer idEmisorStats = emisorSeleccionado != null ? emisorSeleccionado.getId() : GlobalApp.idEmisor;
            final Integer idSucursalStats = GlobalApp.idSucursal;
            // This is the fourth task on a three-thread pool. The emisores task has already ended
            // by now, so a thread is free for it.
            Future<Respuesta> statsFuture = pool.submit(new Callable<Respuesta>() {
                @Override
                public Respuesta call() {
                    StatsService statsService = (StatsService) AppContext.getInstance().get("StatsService");
                    return statsService.getDashboardData(idEmisorStats, idSucursalStats);
                }
            });

            // Menus are applied before the inventory report check below, because getPermisoMenu
            // reads the list that aplicarMenus stores.
            Respuesta menus = await(menusFuture, "menús");
            if (menus == null) {
                getMenusUsuario();
            } else {
                aplicarMenus(menus);
            }

            // The dashboard's inventory report button follows the same rule as the products pane:
            // inventory must be S and REPORTESINV must be granted.
            if (emisorSeleccionado != null && emisorSeleccionado.getInventarioActivo() != null && emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S")) {
                btnReporteInventarioDash.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
            } else {
                btnReporteInventarioDash.setDisable(true);
            }
            // Account status is applied after the menus. A status value outside the known three
            // throws out of this method.
            Respuesta status = await(statusFuture, "estado de cuenta");
            if (status == null) {
                cargarCompanyStatus();
            } else {
                aplicarCompanyStatus(status);
            }

            Respuesta stats = await(statsFuture, "dashboard");
            if (stats == null) {
                cargarStats();
            } else {
                aplicarStats(stats);
            }
        } finally {
            // shutdown lets tasks already submitted finish and refuses new ones. It does not wait,
            // and the daemon threads end when their work does.
            pool.shutdown();
        }
        // Users without verDashboard S lose the monthly cards and the chart row, even though the
        // stats were loaded and applied above.
        if (!puedeVerDashboard()) {
            ocultarCardsEstadisticasMes();
        }
        // The catalog prefetch starts only after all start-up loads have been awaited.
        solridor.util.CatalogPrefetch.start();
    }

    /**
     * Blocks until the future completes. Any exception, whether the task threw or the wait was
     * interrupted, is logged as a warning that names the origin, and null is returned so the
     * caller takes its direct fallback.
     */
    private Respuesta await(Future<Respuesta> future, String origen) {
        try {
            return future.get();
        } catch (Exception ex) {
            Logger.getLogger(PrincipalController.class.getName())
                    .log(Level.WARNING, "No se pudo completar la carga de " + origen + ".", ex);
            return null;
        }
    }

    /**
     * Direct fallback for the stats. It uses the same id choice as the parallel path: the selected
     * emisor's id, otherwise GlobalApp.idEmisor.
     */
    private void cargarStats() {
        StatsService statsService = (StatsService) AppContext.getInstance().get("StatsService");
        Integer idEmisor = emisorSeleccionado != null ? emisorSeleccionado.getId() : GlobalApp.idEmisor;
        aplicarStats(statsService.getDashboardData(idEmisor, GlobalApp.idSucursal));
    }

    /**
     * Applies the dashboard response only when estado is TRUE. A null response or any other estado
     * shows an error modal and leaves dashboardDataDto and every label unchanged.
     */
    private void aplicarStats(Respuesta respuesta) {
        if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
            // Replacing the field is what lets the range supplier see the new data.
            dashboardDataDto = (DashboardDataDto) respuesta.getResultado(ESTADO.OK.VALUE());

            lblFecha.setText(dashboardDataDto.getFecha());

            // The KPI cards, donut and line chart are filled by DashHomeUi from the new DTO.
            DashHomeUi.applyKpis(dashboardDataDto, lblTotalVentas, lblDiferenciaVentas, lblTotalComprobantes,
                    lblDiferenciaComprobantes, lblComprobantesHint, lblTicketPromedio, lblFecha,
                    paneDonut, chartVentas);

            // Textos auxiliares de la tarjeta de ventas y del gráfico.
            int comps = dashboardDataDto.getCantidadComprobantes() != null
                    ? dashboardDataDto.getCantidadComprobantes().intValue() : 0;
            // Each optional label is checked for null. With 42 comprobantes, for example, this
            // label reads 42 comprobantes este mes and the chart caption reads · 42 facturas; a
            // null count is shown as 0.
            if (lblVentasHint != null) {
                lblVentasHint.setText(comps + " comprobantes este mes");
            }
            if (lblChartTotal != null && dashboardDataDto.getTotalVentas() != null) {
                // The chart total is set only when the DTO has a sales total, so a null total
                // leaves the earlier text.
                lblChartTotal.setText("₡" + formatterMoney.format(dashboardDataDto.getTotalVentas()));
            }
            if (lblChartCount != null) {
                lblChartCount.setText("· " + comps + " facturas");
            }
            // Summary counts are fetched separately through FxIo after the KPIs are set, using the
            // emisor, company and branch ids as they are now.
            cargarResumenDashboard();

            if (GlobalApp.empresa != null) {
                lblCedula.setText(GlobalApp.empresa.getIdentificacion());
            }

            if (emisorSeleccionado != null) {
                lblNombreEmisor.setText(emisorSeleccionado.getNombre());
            }
            // Only exactly -1 means expired: it sets the global flag false and shows a red notice.
            // Any other value up to 30, for example 12, keeps the flag true and shows an orange
            // notice with that number. Above 30 the text is cleared.
            if (dashboardDataDto.getDiasExpiraCertificado() == -1) {
                GlobalApp.isCertificadoSeguridadVigente = false;
                lblCertificado.setText("❌ El certificado de seguridad de Hacienda ha vencido. Debe renovarse para poder facturar nuevamente.");
                lblCertificado.setTextFill(Color.RED);
            } else if (dashboardDataDto.getDiasExpiraCertificado() <= 30) {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("⚠ El certificado de seguridad de Hacienda vencerá en " + dashboardDataDto.getDiasExpiraCertificado() + " día(s). Recomendamos renovarlo cuanto antes para evitar interrupciones en la facturación.");
                lblCertificado.setTextFill(Color.ORANGE);
            } else {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("");
            }
            // El aviso de certificado solo ocupa espacio cuando tiene texto.
            boolean showCert = lblCertificado.getText() != null && !lblCertificado.getText().trim().isEmpty();
            // Visible and managed move together, so an empty notice takes no space in the layout.
            lblCertificado.setVisible(showCert);
            lblCertificado.setManaged(showCert);
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos del dashboard.");
        }
    }

    private void cargarCompanyStatus() {
        EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        aplicarCompanyStatus(service.getEmpresaStatus(GlobalApp.idEmpresa));
    }

    /**
     * Applies the account status only when estado is TRUE. It shows the month, the monthly fee and
     * the message, then shows exactly one of the three state labels and sets GlobalApp.alDia.
     */
    private void aplicarCompanyStatus(Respuesta respuesta) {
        if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
            EmpresaFacturacion obj = (EmpresaFacturacion) respuesta.getResultado(ESTADO.OK.VALUE());
            lblMes.setText(obj.getMes());

            // Same pattern as formatterMoney, so the separators again follow the default locale.
            DecimalFormat formato = new DecimalFormat("#,##0.00");
            String valorFormateado = formato.format(obj.getMonto());

            lblMensualidad.setText("₡" + valorFormateado + " / mes");
            lblMensajePago.setText(obj.getMensaje());
            // Activo and Pendiente de Pago both keep GlobalApp.alDia true. Only Vencido sets it
            // false.
            switch (obj.getEstado()) {
                case "Activo":
                    lblCuentaActiva.setVisible(true);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(false);
                    GlobalApp.alDia = true;
                    break;
                case "Pendiente de Pago":
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(true);
                    lblCuentaVencida.setVisible(false);
                    GlobalApp.alDia = true;
                    break;
                case "Vencido":
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(true);
                    GlobalApp.alDia = false;
                    break;
                // Any other estado string ends in an AssertionError thrown out of this method,
                // after the month, fee and message labels are already set.
                default:
                    throw new AssertionError();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos de pago de la empresa.");
        }
    }

    /**
     * True only when a user is logged in and verDashboard equals S, ignoring case. A null user or
     * flag counts as no access.
     */
    private boolean puedeVerDashboard() {
        return GlobalApp.usuarioLogueado != null
                && GlobalApp.usuarioLogueado.getVerDashboard() != null
                && GlobalApp.usuarioLogueado.getVerDashboard().equalsIgnoreCase("S");
    }

    /**
     * setManaged(false) is paired with setVisible(false) so each node leaves the layout and the
     * remaining content closes up instead of leaving gaps.
     */
    private void ocultarCardsEstadisticasMes() {
        lblTituloEstadisticasMes.setVisible(false);
        lblTituloEstadisticasMes.setManaged(false);
        apLineaEstadisticasMes.setVisible(false);
        apLineaEstadisticasMes.setManaged(false);
        apCardComprobantesMes.setVisible(false);
        apCardComprobantesMes.setManaged(false);
        apCardVentasMes.setVisible(false);
        apCardVentasMes.setManaged(false);
        apCardCrearFactura.setVisible(false);
        apCardCrearFactura.setManaged(false);
        apCardMiPlan.setVisible(false);
        apCardMiPlan.setManaged(false);
        lblAccesosDirectos.setVisible(false);
        lblAccesosDirectos.setManaged(false);
        apLineaAccesosDirectos.setVisible(false);
        apLineaAccesosDirectos.setManaged(false);

        // Oculta también la fila que contiene el gráfico de ventas.
        if (chartVentas != null && chartVentas.getParent() != null && chartVentas.getParent().getParent() != null) {
            // The chart row is taken to be the chart's grandparent. The null checks skip this step
            // when the chart is not placed two levels deep.
            javafx.scene.Node fila = chartVentas.getParent().getParent();
            fila.setVisible(false);
            fila.setManaged(false);
        }
    }

    /**
     * The ids are captured as finals when the call is made, so the fetch uses the emisor chosen at
     * that moment even if it changes later.
     */
    private void cargarResumenDashboard() {
        final Integer idEmisor = emisorSeleccionado != null ? emisorSeleccionado.getId() : GlobalApp.idEmisor;
        final Integer idEmpresa = GlobalApp.idEmpresa;
        final Integer idSucursal = GlobalApp.idSucursal;
        // The fetch and the apply step are handed to FxIo.supply under their own thread name. The
        // resulting array is passed whole to DashHomeUi.applyResumen for the three summary labels.
        FxIo.supply("factux-dash-resumen", new Supplier<long[]>() {
            @Override
            public long[] get() {
                return DashHomeUi.fetchResumen(idEmisor, idEmpresa, idSucursal);
            }
        }, new Consumer<long[]>() {
            @Override
            public void accept(long[] values) {
                DashHomeUi.applyResumen(lblClientesResumen, lblProductosResumen, lblStockBajo, values);
            }
        });
    }

    /**
     * Direct fallback that loads the menus on the calling thread for the current
     * GlobalApp.idUsuario.
     */
    private void getMenusUsuario() {
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        aplicarMenus(service.getMenusUsuario(GlobalApp.idUsuario));
    }

    /**
     * On failure the global list is left as it was, so getPermisoMenu keeps checking whatever list
     * was stored before.
     */
    private void aplicarMenus(Respuesta respuesta) {
        if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
            GlobalApp.menusUsuarioGlobal = (List<UsuarioMenuDto>) respuesta.getResultado(ESTADO.OK.VALUE());
        } else {
            funcionesGenerales.MostrarModalInfo("Ocurrió un error obteniendo los menús para el usuario, intente más tarde.");
        }
    }

    /**
     * Admins pass every check. Other users pass only when the global list holds an entry with the
     * same MENU, and no other field of the entry is read. For example, a list holding CLIENTES and
     * POS grants those two and denies FACTURAR. The list must have been stored by aplicarMenus
     * first.
     */
    private boolean getPermisoMenu(UsuarioMenuDto.MENU menu) {
        if (GlobalApp.usuarioAdmin) {
            return true;
        }
        UsuarioMenuDto menuUsuario = GlobalApp.menusUsuarioGlobal.stream()
                .filter(m -> m.getMenu().equals(menu))
                .findFirst()
                .orElse(null);
        // The first match is enough, so a MENU listed twice changes nothing.
        return menuUsuario != null ? true : false;
    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        aplicarEmisores(emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa));
    }

    /**
     * Unlike the other responses, the emisor list is read under the Emisores key rather than
     * ESTADO.OK.VALUE(). It is wrapped in a new observable list each time.
     */
    private void aplicarEmisores(Respuesta respuesta) {
        if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
        } else {
            funcionesGenerales.MostrarModalInfo("Error al cargar los emisores.");
        }
    }

    /**
     * Any exception, for instance when GlobalApp.empresa is not set, is swallowed, and the button
     * keeps its FXML text.
     */
    private void getParametrosEmpresa() {
        try {
            btnEmisor.setText(GlobalApp.empresa.getNombre());
        } catch (Exception e) {
        }
    }

    /**
     * Shows the plan description, the processed comprobante count and the cycle dates in
     * formatter's pattern. When estado is false a modal is shown and the plan labels keep their
     * text.
     */
    private void getCicloFacturacionActual(int idEmisor){
        CicloFacturacionService service = (CicloFacturacionService) AppContext.getInstance().get("CicloFacturacionService");
        Respuesta respuesta = service.getCicloFacturacionActivo(idEmisor);
        if (respuesta.getEstado()) {
            cicloFacturacionActualDto = (CicloFacturacionDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblTipoCuenta.setText(cicloFacturacionActualDto.getDescripcionPlan());
            lblComprobantes.setText(cicloFacturacionActualDto.getCompProcesados().toString());
            lblFechaIni.setText(cicloFacturacionActualDto.getFechaInicio().format(formatter));
            lblFechaFin.setText(cicloFacturacionActualDto.getFechaFin().format(formatter));
        } else {
            funcionesGenerales.MostrarModalInfo("El emisor seleccionado no tiene ningún ciclo de facturación activo.");
        }
    }

    /**
     * Shows stackMenu if it is hidden and does nothing if it is already visible, so repeated
     * section clicks only swap the ScrollPane.
     */
    private void actualizarMenu() {
        if (stackMenu.isVisible()) {
        } else {
            stackMenu.setVisible(true);
        }
    }

    /**
     * Hides the whole section menu; the visible ScrollPane inside it is left as it is.
     */
    private void closeMenu() {
        stackMenu.setVisible(false);
    }

    /**
     * Compares the stored certificate expiry with now and raises at most one notification: a
     * warning for 1 to 15 days left, an error at 0 or below, and nothing above 15 days or when no
     * date is stored.
     */
    private void procesarNotificaciones() {
        //Verifica la vigencia del certificado de seguridad
        String fechaExpiracionCert = GlobalApp.fechaExpiracionCert;
        // The stored value must match yyyy-MM-dd HH:mm:ss. A parse failure is logged,
        // certExpiryDate stays null, and no notification is raised.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date certExpiryDate = null;
        if (fechaExpiracionCert != null) {
            try {
                if (fechaExpiracionCert != null) {
                    certExpiryDate = ft.parse(fechaExpiracionCert);
                }
            } catch (ParseException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (certExpiryDate != null) {
                Date today = new Date();
                long dateDiff = certExpiryDate.getTime() - today.getTime();
                // Integer division by 86,400,000 ms truncates toward zero. Expiry 36 hours ahead
                // gives 1 and the warning; 12 hours ahead, or 20 hours past, gives 0 and the
                // error; 16 days ahead gives 16 and no notification.
                long expiresIn = dateDiff / (24 * 60 * 60 * 1000);
                // Both ends are inclusive, so 1 and 15 days both warn.
                if (expiresIn <= 15 && expiresIn >= 1) {
                    if (certExpiryDate != null) {
                        NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Tu certificado de seguridad vence en " + expiresIn + " días.");
                    }
                }

                // Zero counts as expired, so a certificate that expires later today is already
                // reported as expired.
                if (expiresIn <= 0) {
                    if (certExpiryDate != null) {
                        NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Tu certificado de seguridad de Hacienda se encuentra vencido. Favor actualizarlo.");
                    }
                }
            }
        }
    }

    /**
     * The update scheduler is stopped before the session closes, so no check can post a UI change
     * to a window that is going away.
     */
    @FXML
    private void onBtnCerrarSesion(ActionEvent event) throws IOException {
        detenerChequeoActualizacion();
        funcionesGenerales.closeSession(panelPrincipal.getScene());
    }

    /**
     * Returns early when the button is missing or updates are disabled, so no scheduler thread is
     * created. Otherwise it styles the button, keeps it hidden, and schedules checks on one daemon
     * thread.
     */
    private void iniciarChequeoActualizacion() {
        if (btnActualizarApp == null || !AppUpdater.isEnabled()) {
            return;
        }
        btnActualizarApp.setText("Nueva versión");
        btnActualizarApp.setGraphic(FactuxIcons.of("arrow-down", 15, "dash-ico-on-primary"));
        btnActualizarApp.setContentDisplay(ContentDisplay.LEFT);
        btnActualizarApp.setGraphicTextGap(8);
        // The button stays hidden and unmanaged until a check finds an update with a download URL.
        btnActualizarApp.setVisible(false);
        btnActualizarApp.setManaged(false);

        chequeoActualizacion = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread hilo = new Thread(r, "factux-update-watch");
                hilo.setDaemon(true);
                return hilo;
            }
        });

        // Primera revisión poco después de abrir; luego cada 3 horas.
        chequeoActualizacion.schedule(new Runnable() {
            @Override
            public void run() {
                revisarActualizacionDisponible();
            }
        }, 2, TimeUnit.SECONDS);
        // The first periodic run comes 3 hours after start and then every 3 hours. Both tasks
        // share one thread, so two checks never run at the same time.
        chequeoActualizacion.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                revisarActualizacionDisponible();
            }
        }, 3, 3, TimeUnit.HOURS);
    }

    /**
     * Runs on the scheduler thread. The manifest is fetched there, and only the field and button
     * changes are posted to the FX thread. Catching every exception keeps the fixed-rate schedule
     * alive, because a periodic task that throws is not run again.
     */
    private void revisarActualizacionDisponible() {
        try {
            final UpdateManifest remoto = AppUpdater.fetchManifest();
            final UpdateManifest pendiente = AppUpdater.resolve(null, remoto);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // An update without a download URL counts as none, so a later check can also
                    // hide the button again.
                    actualizacionPendiente = (pendiente != null && pendiente.hasDownloadUrl()) ? pendiente : null;
                    boolean hay = actualizacionPendiente != null;
                    btnActualizarApp.setVisible(hay);
                    btnActualizarApp.setManaged(hay);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.FINE, "No se pudo revisar actualizacion.", ex);
        }
    }

    /**
     * Does nothing unless a pending update with a download URL exists. Otherwise it offers the
     * optional update modal.
     */
    @FXML
    private void onBtnActualizarApp(ActionEvent event) {
        if (actualizacionPendiente == null || !actualizacionPendiente.hasDownloadUrl()) {
            return;
        }
        funcionesGenerales.MostrarModalActualizacionOpcional(actualizacionPendiente);
    }

    /**
     * shutdownNow also interrupts a check that is running; clearing the field makes later calls do
     * nothing.
     */
    private void detenerChequeoActualizacion() {
        if (chequeoActualizacion != null) {
            chequeoActualizacion.shutdownNow();
            chequeoActualizacion = null;
        }
    }

    @FXML
    private void onBtnAcercaInventario() {
        funcionesGenerales.MostrarModalInfo("Si deseas adquir el modúlo de inventario completo, cantactanos por Whatsapp al número 5550-0100.");
    }

    /**
     * Quick-access entry: hides the menu through GlobalApp and always opens the full POS window,
     * without the simplified-mode check that OnBtnCrearTiquetePos makes.
     */
    @FXML
    private void onBtnAccFactPos(){
        GlobalApp.stackMenuGlobal.setVisible(false);
        mostrarFacturacionPos();
}

    /**
     * Quick-access entry to the sales report; mostrarReporteVentas closes the menu again on its
     * own.
     */
    @FXML
    private void OnBtnVerReporteVentas() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        mostrarReporteVentas();
    }

    /**
     * Quick-access entry that loads the invoices list and sets its type code to 01 before the view
     * is placed.
     */
    @FXML
    private void onBtnAccVerFact() {
        GlobalApp.stackMenuGlobal.setVisible(false);

        try {
            lblRuta.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturasViewController controller = (FacturasViewController) fxmlLoader.getController();
            controller.setTipoComprobante("01");
            
            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
 }

    /**
     * Quick-access entry to the products list; it sets the same P type as the menu's products
     * button.
     */
    @FXML
    private void onBtnAccInv() {
        GlobalApp.stackMenuGlobal.setVisible(false);

        try {
            lblRuta.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioPaginadoViewController controller = (ProductoServicioPaginadoViewController) fxmlLoader.getController();
            controller.setTipo("P");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the billing view with no controller setup; closeMenu runs first so the menu never
     * covers the new view.
     */
    @FXML
    private void onBtnMiFacturacion() {
        closeMenu();       
        try {
            lblRuta.setText("Inicio > Ajustes > Mi facturación");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MiFacturacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Loads the same account view as onBtnCuenta, with the same breadcrumb.
     */
    @FXML
    private void btnCambiarContra() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Mi cuenta");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Loads the salary report without changing the breadcrumb, so the previous route text stays.
     */
    @FXML
    private void onBtnReporteSalarios() {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReporteColaboradoresView.fxml"));
            AnchorPane ancho = fxmlLoader.load();            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCuenta() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Mi cuenta");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each Parámetros handler hides the menu, sets its breadcrumb, loads its FXML and replaces the
     * main view. An IOException is logged and the current view stays.
     */
    @FXML
    private void onBtnUsuarios() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Usuarios");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/UsuarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnColaboradores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Ajustes > Colaboradores");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ColaboradoresView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Flips the theme and applies it to the whole scene, so nodes already shown change at once.
     * Views added later get the theme from the children listener. The button is then relabelled
     * and the user box hidden.
     */
    @FXML
    private void onBtnTema() {
        FactuxTheme.setDark(!FactuxTheme.isDark());
        if (panelPrincipal.getScene() != null) {
            FactuxTheme.apply(panelPrincipal.getScene());
        }
        actualizarTextoTema();
        if (GlobalApp.vBoxUsu != null) {
            GlobalApp.vBoxUsu.setVisible(false);
        }
    }

    /**
     * The label names the mode a click switches to: while dark it reads Modo claro with a sun
     * icon.
     */
    private void actualizarTextoTema() {
        if (btnTema != null) {
            btnTema.setText(FactuxTheme.isDark() ? "Modo claro" : "Modo oscuro");
            btnTema.setGraphic(FactuxIcons.of(FactuxTheme.isDark() ? "sun" : "moon", 18));
        }
    }

    /**
     * Builds the header from the logged-in user's name fields. Null parts become empty and the
     * result is trimmed, so both null gives an empty string and the label shows Cuenta. A name "x"
     * gives the initial X. Email and initial are left unset when their sources are missing.
     */
    private void cargarCabeceraCuenta() {
        if (GlobalApp.usuarioLogueado == null) {
            return;
        }
        String nombre = GlobalApp.usuarioLogueado.getNombre();
        String apellido = GlobalApp.usuarioLogueado.getPrimerApellido();
        String completo = ((nombre == null ? "" : nombre) + " " + (apellido == null ? "" : apellido)).trim();
        if (lblCuentaNombre != null) {
            lblCuentaNombre.setText(completo.isEmpty() ? "Cuenta" : completo);
        }
        if (lblCuentaCorreo != null && GlobalApp.usuarioLogueado.getCorreo() != null) {
            lblCuentaCorreo.setText(GlobalApp.usuarioLogueado.getCorreo());
        }
        if (lblCuentaInicial != null && nombre != null && !nombre.isEmpty()) {
            lblCuentaInicial.setText(nombre.substring(0, 1).toUpperCase());
        }
    }

    /**
     * Opens the company parameters screen and then hides the user box through GlobalApp.
     */
    @FXML
    private void btnDatosUsu() {
        openInfoEmpresa();
        GlobalApp.vBoxUsu.setVisible(false);
    }


    /**
     * Loads the Hacienda comprobantes view in the background while a loading overlay is shown. It
     * carries the loaded view from doInBackground to onPostExecute in its ancho field.
     */
    private class MyAsyncTaskLoading extends AsyncTask<String, Integer, Boolean> {

        AnchorPane ancho;

        /**
         * Shows the overlay and sets the breadcrumb before the background work starts.
         */
        @Override
        public void onPreExecute() {
            paneLoading.setVisible(true);
            lblRuta.setText("Inicio > Comprobantes Ministerio Hacienda");
        }

        /**
         * The view is loaded and cargarComprobantes runs in the task's background method, so the
         * load does not run in the handler that started it. tipoCom is read here, at run time.
         */
        @Override
        public Boolean doInBackground(String... parms) {

            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
                ancho = fxmlLoader.load();
                ComprobanteHaciendaViewController haciendaViewController = (ComprobanteHaciendaViewController) fxmlLoader.getController();
                haciendaViewController.setInterno(true);
                haciendaViewController.setTipoComprobante(tipoCom);
                haciendaViewController.cargarComprobantes();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Returns true whether or not the load succeeded; the result is not used by
            // onPostExecute.
            return true;
        }

        /**
         * Places the loaded view and then hides the overlay.
         */
        @Override
        public void onPostExecute(Boolean valor) {
            panelPrincipal.getChildren().setAll(ancho);
            paneLoading.setVisible(false);

        }

        @Override
        public void progressCallback(Integer... params) {
        }
    }

    /**
     * Sets the type to 04 before starting the task, because doInBackground reads tipoCom when it
     * runs. Unlike the credit and debit handlers, the list loads in the background.
     */
    @FXML
    private void onBtnMnuTiqueteElec(ActionEvent event) {
        closeMenu();        
        tipoCom = "04";
        MyAsyncTaskLoading asyncTaskLoading = new MyAsyncTaskLoading();
        asyncTaskLoading.setDaemon(false);
        asyncTaskLoading.execute();
    }

    /**
     * Same path as the tiquete handler, with type code 01.
     */
    @FXML
    private void onBtnFacturasElectronicas(ActionEvent event) {
        closeMenu();
        
        tipoCom = "01";
        MyAsyncTaskLoading asyncTaskLoading = new MyAsyncTaskLoading();
        asyncTaskLoading.setDaemon(false);
        asyncTaskLoading.execute();
    }

    /**
     * Loads the comprobantes synchronously in the handler: the type and interno flag are set
     * before cargarComprobantes so the load uses them.
     */
    @FXML
    private void onBtnMnuCreditoElec(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = (ComprobanteHaciendaViewController) fxmlLoader.getController();
            haciendaViewController.setTipoComprobante("03");
            haciendaViewController.setInterno(true);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same view with interno false and no type code set; it is loaded synchronously before it is
     * shown.
     */
    @FXML
    private void onBtnRecibidos(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = (ComprobanteHaciendaViewController) fxmlLoader.getController();
            haciendaViewController.setInterno(false);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same synchronous pattern as the credit handler, with type code 02.
     */
    @FXML
    private void onBtnMnuDebitoElec(ActionEvent event) {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteHaciendaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ComprobanteHaciendaViewController haciendaViewController = (ComprobanteHaciendaViewController) fxmlLoader.getController();
            haciendaViewController.setTipoComprobante("02");
            haciendaViewController.setInterno(true);
            haciendaViewController.cargarComprobantes();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Picks the standard or colaborador billing view through mostrarPantallaFactura, with type 01.
     */
    @FXML
    private void OnBtnCrearFactura() {
        closeMenu();
        lblRuta.setText("Inicio > Facturación > Facturar");
        mostrarPantallaFactura("01");
    }

    /**
     * ViewLoader returns the typed controller together with the root, so the type code is set
     * before the view is placed.
     */
    @FXML
    private void OnBtnCrearRegistroInterno() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Registro > Interno");
            solridor.util.ViewLoader.View<RegistroInternoViewController> view = solridor.util.ViewLoader.load("/solridor/view/RegistroInternoView.fxml");
            view.controller.setTipoComprobanteGlobal("04");
            panelPrincipal.getChildren().setAll(view.asAnchor());
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    

    /**
     * Same ViewLoader pattern, with type code 08 for the purchase screen.
     */
    @FXML
    private void OnBtnCrearFacturaCompra() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Factura de Compra");
            solridor.util.ViewLoader.View<FacturacionCompraViewController> view = solridor.util.ViewLoader.load("/solridor/view/FacturacionCompraView.fxml");
            view.controller.setTipoComprobanteGlobal("08");
            panelPrincipal.getChildren().setAll(view.asAnchor());
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
     @FXML
    private void OnBtnCrearProforma() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación >  Crear proforma");
            solridor.util.ViewLoader.View<FacturacionProformaViewController> view = solridor.util.ViewLoader.load("/solridor/view/FacturacionProformaView.fxml");
            view.controller.setTipoComprobanteGlobal("01");
            panelPrincipal.getChildren().setAll(view.asAnchor());
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
    
     @FXML
    private void OnBtnVerProformas() {
        closeMenu();

        try {
            lblRuta.setText("Inicio > Facturación >  Ver proformas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProformasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProformasViewController controller = (ProformasViewController) fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
     @FXML
    private void OnBtnVerGastos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación >  Ver gastos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/GastosView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
    
    @FXML
    private void OnBtnVerFacturas() {
        closeMenu();

        try {
            lblRuta.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturasViewController controller = (FacturasViewController) fxmlLoader.getController();
            controller.setTipoComprobante("01");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnRecepcion() {
        closeMenu();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/RecepcionComprobanteView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @FXML
    private void onBtnComprobantesCorreoNoAceptados() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Hacienda > Comprobantes del correo");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobantesCorreoNoAceptadosView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Always opens the standard billing view with 04, whatever UsaColaboradores says.
     */
    @FXML
    private void OnBtnCrearTiquete(ActionEvent event) {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Tiquete electrónico");
            solridor.util.ViewLoader.View<FacturacionViewController> view = solridor.util.ViewLoader.load("/solridor/view/FacturacionView.fxml");
            view.controller.setTipoComprobanteGlobal("04");
            panelPrincipal.getChildren().setAll(view.asAnchor());
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * EsSimplificado N, compared case-insensitively, opens the full POS. Any other value opens the
     * simplified POS.
     */
    @FXML
    private void OnBtnCrearTiquetePos(ActionEvent event) {

        closeMenu();
        if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("N")) {
            mostrarFacturacionPos();
        } else {
            mostrarFacturacionPosSimplificado();
        }
    }

    /**
     * Loads the sales report into the main view after closing the menu.
     */
    private void mostrarReporteVentas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Facturación > Tiquete electrónico");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReporteVentasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ReporteVentasViewController controller = (ReporteVentasViewController) fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the POS in its own non-modal window. The theme and icon are applied here because the
     * children listener only covers panelPrincipal. The type code is set after loading and before
     * the window is shown.
     */
    private void mostrarFacturacionPos() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        FacturacionPosViewController controller = (FacturacionPosViewController) fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");
        Stage stage = new Stage();
        Scene scene = new Scene(root1);
        FactuxTheme.apply(scene);
        stage.setScene(scene);
        FactuxTheme.applyWindowIcon(stage);
        stage.setTitle("Factux POS");
        stage.initModality(Modality.NONE);
        stage.show();
    }

    /**
     * Same as mostrarFacturacionPos, but it uses the simplified POS view and its controller.
     */
    private void mostrarFacturacionPosSimplificado() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosSimpliView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        FacturacionPosSimpliViewController controller = (FacturacionPosSimpliViewController) fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");
        Stage stage = new Stage();
        Scene scenePos = new Scene(root1);
        FactuxTheme.apply(scenePos);
        stage.setScene(scenePos);
        FactuxTheme.applyWindowIcon(stage);
        stage.setTitle("Factux POS");
        stage.initModality(Modality.NONE);
        stage.show();
    }

    @FXML
    private void onBtnMnuVerAjustesInv() {
        closeMenu();
        try {
            

            lblRuta.setText("Inicio > Inventario > Ajustes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/AjustesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            AjustesInventarioViewController controller = (AjustesInventarioViewController) fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Products and services share one paged view; the handler passes P here, and the services
     * handler passes S.
     */
    @FXML
    private void onBtnMnuVerProductos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioPaginadoViewController controller = (ProductoServicioPaginadoViewController) fxmlLoader.getController();
            controller.setTipo("P");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnMnuVerServicios() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Servicios");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioPaginadoViewController controller = (ProductoServicioPaginadoViewController) fxmlLoader.getController();
            controller.setTipo("S");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Entries and exits share MovimientoInventarioView; each handler passes its own movement code,
     * ENT here and SAL for exits.
     */
    @FXML
    private void onBtnInvEntradas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Entradas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientoInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientoInventarioViewController controller = (MovimientoInventarioViewController) fxmlLoader.getController();
            controller.setTipoMovimiento("ENT");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnInvSalidas() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Salidas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientoInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientoInventarioViewController controller = (MovimientoInventarioViewController) fxmlLoader.getController();
            controller.setTipoMovimiento("SAL");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @FXML
    private void onBtnReporteInventario() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Inventario > Reportes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReportesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the company screen first and then closes the menu.
     */
    @FXML
    private void onBtnMnuInfoEmpresa() {
        openInfoEmpresa();
        closeMenu();
    }

    /**
     * Shared by the menu button and the user box.
     */
    private void openInfoEmpresa(){
        try {
            lblRuta.setText("Inicio > Parámetros > Empresa");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ParametrosGeneView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnEmisores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Emisores");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/EmisorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the same ReceptorView, with the same breadcrumb, as onBtnClientes.
     */
    @FXML
    private void onBtnReceptores() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Clientes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCreditos() {
        closeMenu();

        try {
            lblRuta.setText("Inicio > Parámetros > Créditos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovCreditoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnClientes() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Clientes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ReceptorViewController controller = fxmlLoader.getController();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnSucursales(ActionEvent event) {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Parámetros > Sucursales");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/SucursalView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCierres() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Cajas > Cajas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CajasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            panelPrincipal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the create-caja window only when no caja is open, and passes in the last caja from the
     * helper. Otherwise it raises an info notification and opens nothing.
     */
    @FXML
    private void onBtnAbrirCaja() {

        closeMenu();

        if (!funcionesGenerales.isCajaAbierta()){
            lblRuta.setText("Inicio > Cajas > Abrir caja");            
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CrearCajaView.fxml"));
            Parent root1 = null;
            try {
                root1 = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }

            CrearCajaViewController controller = fxmlLoader.getController();
            controller.setUltimaCaja(funcionesGenerales.getUltimaCaja());            
            FuncionesGenerales.showView(root1);
        }else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Ya existe una caja abierta, debe cerrar la caja actual para continuar.");
        }        
    }

    /**
     * The reverse gate: the close window opens only while a caja is open, and its controller gets
     * null for both values before it is shown.
     */
    @FXML
    private void onBtnCerrarCaja() {

        closeMenu();

        if (funcionesGenerales.isCajaAbierta()) {
            lblRuta.setText("Inicio > Cajas > Cierres de cajas");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CerrarCajaView.fxml"));
            Parent root1 = null;
            try {
                root1 = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }

            CerrarCajaViewController controller = (CerrarCajaViewController) fxmlLoader.getController();
            controller.setCierreCajaDto(null, null);
            FuncionesGenerales.showView(root1);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe existir una caja abierta para continuar.");
        }
    }

    /**
     * Egresos, retiros and ingresos share MovimientosCajaView. Each handler passes its own code,
     * E, R or I, before the view is placed.
     */
    @FXML
    private void onBtnOtrosEgresos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Egresos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = (MovimientosCajaViewController) fxmlLoader.getController();
            controller.setTipoMovimiento("E");            
            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnRetirosEfectivo() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Retiros efectivo");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = (MovimientosCajaViewController) fxmlLoader.getController();
            controller.setTipoMovimiento("R");            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnOtrosIngresos() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Ingresos");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MovimientosCajaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            MovimientosCajaViewController controller = (MovimientosCajaViewController) fxmlLoader.getController();
            controller.setTipoMovimiento("I");
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnCierreMes() {
        closeMenu();
        try {
            lblRuta.setText("Inicio > Caja > Cierres de mes");
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CierresMesView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            CierresMesViewController controller = (CierresMesViewController) fxmlLoader.getController();            
            panelPrincipal.getChildren().setAll(ancho);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the month-close window through showView with no controller setup and no caja check.
     */
    @FXML
    private void onBtnCrearCierreMes() {
        closeMenu();

        lblRuta.setText("Inicio > Cajas > Cierres de mes");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CerrarCajaMesView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

        FuncionesGenerales.showView(root1);
    }    

    /**
     * Same result as OnBtnCrearFactura, but it hides stackMenu directly instead of calling
     * closeMenu.
     */
    @FXML
    private void onBtnNueva() {
        stackMenu.setVisible(false);
        lblRuta.setText("Inicio > Facturación > Facturar");
        mostrarPantallaFactura("01");
    }

    /**
     * UsaColaboradores N, ignoring case, loads the standard billing view. Any other value loads
     * the colaborador variant. Both receive the same type code before replacing the main view.
     */
    private void mostrarPantallaFactura(String tipoComprobante) {
        try {

            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {

                solridor.util.ViewLoader.View<FacturacionViewController> view = solridor.util.ViewLoader.load("/solridor/view/FacturacionView.fxml");
                view.controller.setTipoComprobanteGlobal(tipoComprobante);
                panelPrincipal.getChildren().setAll(view.asAnchor());
            } else {
                solridor.util.ViewLoader.View<FacturacionColViewController> view = solridor.util.ViewLoader.load("/solridor/view/FacturacionColView.fxml");
                view.controller.setTipoComprobanteGlobal(tipoComprobante);
                panelPrincipal.getChildren().setAll(view.asAnchor());
            }

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
