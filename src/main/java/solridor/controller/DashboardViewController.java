/*
 * Builds the dashboard home screen: company and branch header, monthly sales and receipt KPIs, a
 * sales chart with range buttons, the certificate warning, the subscription status and shortcut
 * buttons into other screens. `initialize` wires the greeting and the range buttons, hides the
 * statistics cards for users without dashboard permission, and then starts one load that gathers
 * emisores, stats, company status and a summary into a five-slot array. The second lambda of that
 * load reads the array by index and hands each slot to `aplicarStats`, `aplicarCompanyStatus` and
 * `DashHomeUi.applyResumen`. State is shared through `GlobalApp` statics: ids and user are read,
 * while certificate and payment flags are written back. Each shortcut handler sets the breadcrumb
 * in `GlobalApp.lblRutaGlobal` and swaps the content of `GlobalApp.panelPrincipalGlobal`.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaFacturacion;
import solridor.model.GlobalApp;
import solridor.model.UsuarioMenuDto;
import solridor.service.EmisorService;
import solridor.service.EmpresaService;
import solridor.service.StatsService;
import solridor.util.AppContext;
import solridor.util.DashHomeUi;
import solridor.util.ESTADO;
import solridor.util.FactuxIcons;
import solridor.util.FactuxTheme;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Respuesta;
import solridor.util.ViewLoader;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DashboardViewController implements Initializable {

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
    private Label lblCertificado;
    @FXML
    private JFXButton btnEmisor;
    @FXML
    private JFXButton btnReporteInventario;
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
    private Label lblAccesosDirectos;
    @FXML
    private Label lblTituloEstadisticasMes;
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
    private StackPane paneDonut;
    @FXML
    private LineChart<String, Number> chartVentas;

    /**
     * Used only to show the error modals in `aplicarStats` and `aplicarCompanyStatus`.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Starts as an empty DTO, but the load callback overwrites it with slot 1, which can be null,
     * so every later reader checks for null.
     */
    EmisorDto emisorSeleccionado = new EmisorDto();
    /**
     * Non-null from the start, so the range supplier has an object to return before the stats
     * arrive; `aplicarStats` replaces it on success.
     */
    DashboardDataDto dashboardDataDto = new DashboardDataDto();
    /**
     * Stays null until the load returns a non-null emisor list.
     */
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Grouping with two fixed decimals, e.g. 1234567.5 formats as 1,234,567.50 under a locale with
     * comma grouping and a dot decimal.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Without a company, the button keeps whatever text the FXML gave it.
        if (GlobalApp.empresa != null) {
            btnEmisor.setText(GlobalApp.empresa.getNombre());
        }

        DashHomeUi.bindGreeting(lblSaludo, lblSaludoSub, btnSucursalDash);
        // The supplier reads the field each time it is called rather than capturing the current
        // object, so range buttons pressed after loading see the DTO that `aplicarStats`
        // installed.
        DashHomeUi.wireRanges(chartVentas, btnRangoHoy, btnRangoSemana, btnRangoMes, btnRangoAno, btnRangoRango,
                new Supplier<DashboardDataDto>() {
                    @Override
                    public DashboardDataDto get() {
                        return dashboardDataDto;
                    }
                });

        // Hiding happens before the load starts so the cards never appear; the load still runs and
        // fills the hidden labels.
        if (!puedeVerDashboard()) {
            ocultarCardsEstadisticasMes();
        }
        iniciarCargaDashboard();

        // During FXML loading the button normally has no scene yet, so the fallback walks up the
        // parent chain and installs icons on the topmost ancestor of the loaded tree.
        if (btnEmisor != null && btnEmisor.getScene() != null) {
            FactuxIcons.install(btnEmisor.getScene().getRoot());
        } else if (btnEmisor != null && btnEmisor.getParent() instanceof Parent) {
            Parent root = (Parent) btnEmisor.getParent();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            FactuxIcons.install(root);
        }
    }

    /**
     * Carga en segundo plano la lista de emisores, las estadisticas, el estado
     * de la mensualidad y el resumen de KPIs, y los aplica a la vista al
     * terminar.
     */
    private void iniciarCargaDashboard() {
        // The global ids are copied into locals before the task starts, so the worker uses these
        // values even if `GlobalApp` changes meanwhile.
        Integer idEmpresa = GlobalApp.idEmpresa;
        Integer idSucursal = GlobalApp.idSucursal;
        Integer idEmisorGlobal = GlobalApp.idEmisor;

        // The callback reads the array strictly by index (0 emisores, 1 emisor, 2 stats, 3 company
        // status, 4 summary), so any reordering here must be mirrored there.
        FxIo.supply("factux-dashboard", () -> {
            // Orden: emisores, emisor de la sesion, stats, empresa status, resumen KPI.
            Object[] out = new Object[5];

            EmisorService emisorService = (EmisorService)
                    AppContext.getInstance().get("EmisorService");
            // On a failed or null response `emisores` stays null and that null is passed on to
            // `resolverEmisorSesion`.
            Respuesta rEmi = emisorService.getEmisorIdEmpresa(idEmpresa);
            List<EmisorDto> emisores = null;
            if (rEmi != null && rEmi.getEstado()) {
                emisores = (List<EmisorDto>) rEmi.getResultado("Emisores");
            }
            // Reutiliza la lista de arriba para resolver el emisor de la sesion.
            EmisorDto emisor = new FuncionesGenerales().resolverEmisorSesion(emisores);
            // When no emisor is resolved, stats and summary fall back to `GlobalApp.idEmisor`.
            Integer idEmisorStats = (emisor != null) ? emisor.getId() : idEmisorGlobal;

            StatsService statsService = (StatsService)
                    AppContext.getInstance().get("StatsService");
            // The response is stored without inspection; success and failure are handled later in
            // `aplicarStats`.
            Respuesta rStats = statsService.getDashboardData(idEmisorStats, idSucursal);

            EmpresaService empresaService = (EmpresaService)
                    AppContext.getInstance().get("EmpresaService");
            Respuesta rEmpresa = empresaService.getEmpresaStatus(idEmpresa);

            out[0] = emisores;
            out[1] = emisor;
            out[2] = rStats;
            out[3] = rEmpresa;
            // The callback casts this slot to `long[]`.
            out[4] = DashHomeUi.fetchResumen(idEmisorStats, idEmpresa, idSucursal);
            return out;
        }, arr -> {
            // A null array applies nothing, and every label keeps its previous content.
            if (arr == null) {
                return;
            }
            @SuppressWarnings("unchecked") List<EmisorDto> emisores = (List<EmisorDto>) arr[0];
            // A null list leaves any earlier `emisoresLista` in place instead of clearing it.
            if (emisores != null) {
                emisoresLista = FXCollections.observableArrayList(emisores);
            }
            // Overwritten even when slot 1 is null, which turns off the inventory button below and
            // the emisor labels in `aplicarStats`.
            emisorSeleccionado = (EmisorDto) arr[1];

            // Enabled only when the emisor's inventory flag is "S" in any case and the user holds
            // REPORTESINV; e.g. flag "s" for an admin enables it, while flag "N" disables it
            // whatever the permissions.
            if (emisorSeleccionado != null && emisorSeleccionado.getInventarioActivo() != null
                    && emisorSeleccionado.getInventarioActivo().equalsIgnoreCase("S")) {
                btnReporteInventario.setDisable(!getPermisoMenu(UsuarioMenuDto.MENU.REPORTESINV));
            } else {
                btnReporteInventario.setDisable(true);
            }

            // Stats are applied before company status, and each method handles its own null or
            // failed response.
            aplicarStats((Respuesta) arr[2]);
            aplicarCompanyStatus((Respuesta) arr[3]);
            DashHomeUi.applyResumen(lblClientesResumen, lblProductosResumen, lblStockBajo, (long[]) arr[4]);
        }, lblTotalVentas, lblMensualidad);
    }

    /**
     * On success it replaces `dashboardDataDto`, fills KPIs, hints, chart captions, emisor
     * identity and the certificate notice. A failed response shows a modal, and a null response
     * does nothing.
     */
    private void aplicarStats(Respuesta respuesta) {
        if (respuesta != null && respuesta.getEstado()) {
            dashboardDataDto = (DashboardDataDto) respuesta.getResultado(ESTADO.OK.VALUE());
            lblFecha.setText(dashboardDataDto.getFecha());
            DashHomeUi.applyKpis(dashboardDataDto, lblTotalVentas, lblDiferenciaVentas,
                    lblTotalComprobantes, lblDiferenciaComprobantes, lblComprobantesHint,
                    lblTicketPromedio, lblFecha, paneDonut, chartVentas);

            // A null receipt count counts as 0 for both hint texts, e.g. "0 comprobantes este
            // mes".
            int comps = dashboardDataDto.getCantidadComprobantes() != null
                    ? dashboardDataDto.getCantidadComprobantes().intValue() : 0;
            if (lblVentasHint != null) {
                lblVentasHint.setText(comps + " comprobantes este mes");
            }
            // When the total is null, the chart caption keeps its previous text.
            if (lblChartTotal != null && dashboardDataDto.getTotalVentas() != null) {
                lblChartTotal.setText("₡" + formatter.format(dashboardDataDto.getTotalVentas()));
            }
            if (lblChartCount != null) {
                lblChartCount.setText("· " + comps + " facturas");
            }

            // Relies on the callback having set `emisorSeleccionado` before this method runs.
            if (emisorSeleccionado != null) {
                lblCedula.setText(emisorSeleccionado.getNumeroIdentificacion());
                lblNombreEmisor.setText(emisorSeleccionado.getNombre());
            }

            // -1 marks an expired certificate; for example, 12 shows the orange "vencerá en 12
            // día(s)" warning and 45 clears the text.
            if (dashboardDataDto.getDiasExpiraCertificado().intValue() == -1) {
                // Only this branch clears the global flag; the other two branches set it back to
                // true.
                GlobalApp.isCertificadoSeguridadVigente = false;
                lblCertificado.setText("❌ El certificado de seguridad de Hacienda ha vencido. Debe renovarse para poder facturar nuevamente.");
                lblCertificado.setTextFill(Color.RED);
            } else if (dashboardDataDto.getDiasExpiraCertificado().intValue() <= 30) {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("⚠ El certificado de seguridad de Hacienda vencerá en "
                        + dashboardDataDto.getDiasExpiraCertificado()
                        + " día(s). Recomendamos renovarlo cuanto antes para evitar interrupciones en la facturación.");
                lblCertificado.setTextFill(Color.ORANGE);
            } else {
                GlobalApp.isCertificadoSeguridadVigente = true;
                lblCertificado.setText("");
            }

            // The label is both hidden and unmanaged when empty, so it takes no layout space; any
            // text shown keeps it visible.
            boolean showCert = lblCertificado.getText() != null && !lblCertificado.getText().trim().isEmpty();
            lblCertificado.setVisible(showCert);
            lblCertificado.setManaged(showCert);
        } else if (respuesta != null) {
            // Only a non-null failed response raises the modal.
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos del dashboard.");
        }
    }

    /**
     * Admins always pass. Other users pass when any entry in `GlobalApp.menusUsuarioGlobal` has
     * this menu, since presence alone grants access.
     */
    private boolean getPermisoMenu(UsuarioMenuDto.MENU menu) {
        if (GlobalApp.usuarioAdmin == true) {
            return true;
        } else {
            //Verificar si tiene el permiso al menú
            UsuarioMenuDto usuarioMenuDto = GlobalApp.menusUsuarioGlobal.stream().filter(m -> m.getMenu().equals(menu))
                    .findFirst().orElse(null);
            boolean puedeEntrar = (usuarioMenuDto == null) ? false : true;
            return puedeEntrar;
        }
    }

    @FXML
    private void onBtnNueva() {
        // The global menu stack is hidden before the main panel content is swapped.
        GlobalApp.stackMenuGlobal.setVisible(false);
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Facturación > Facturar");
            // "N" in any case picks the plain billing view and any other value picks the
            // collaborator view; both receive receipt type "01".
            if (GlobalApp.empresa.getUsaColaboradores().equalsIgnoreCase("N")) {
                ViewLoader.View<FacturacionViewController> view = ViewLoader.load("/solridor/view/FacturacionView.fxml");
                view.controller.setTipoComprobanteGlobal("01");
                // `setAll` removes whatever screen was shown before, including this dashboard.
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
            } else {
                ViewLoader.View<FacturacionColViewController> view = ViewLoader.load("/solridor/view/FacturacionColView.fxml");
                view.controller.setTipoComprobanteGlobal("01");
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
            }

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onBtnProforma() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        try {

            // The breadcrumb is set before loading, so a failed load leaves the new breadcrumb
            // over the old panel content.
            GlobalApp.lblRutaGlobal.setText("Inicio > Facturación > Crear proforma");
            ViewLoader.View<FacturacionProformaViewController> view = ViewLoader.load("/solridor/view/FacturacionProformaView.fxml");
            view.controller.setTipoComprobanteGlobal("01");
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
        } catch (IOException ex) {
            Logger.getLogger(DashboardViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Unlike the billing shortcuts, this handler does not touch `GlobalApp.stackMenuGlobal`.
     */
    @FXML
    private void onBtnCuenta() {
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Ajustes > Mi cuenta");

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/CuentaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same view as the services shortcut; only the `setTipo` value, "P" here, differs.
     */
    @FXML
    private void onBtnMnuVerProductos() {
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Productos");

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            ProductoServicioPaginadoViewController controller = fxmlLoader.<ProductoServicioPaginadoViewController>getController();
            // The type is set after `load()`, so the controller's own initialization has already
            // run by then.
            controller.setTipo("P");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The button is enabled or disabled by the load callback according to the emisor inventory
     * flag and the REPORTESINV permission.
     */
    @FXML
    private void onBtnReporteInventario() {
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Reportes");
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ReportesInventarioView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same paginated view as products, switched to services by `setTipo("S")`.
     */
    @FXML
    private void onBtnMnuVerServicios() {
        try {

            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Servicios");

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            ProductoServicioPaginadoViewController controller = fxmlLoader.<ProductoServicioPaginadoViewController>getController();
            controller.setTipo("S");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Delegates so the company screen has a single opening path.
     */
    @FXML
    private void onBtnMnuInfoEmpresa() {
        openInfoEmpresa();
    }

    private void openInfoEmpresa() {
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Parámetros > Empresa");

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ParametrosGeneView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hides the global menu and opens the customer maintenance view.
     */
    @FXML
    private void onBtnClientes() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Parámetros > Clientes");

            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * POS opens in its own window instead of replacing the main panel, and it gets receipt type
     * "04".
     */
    @FXML
    private void onBtnAccFactPos() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/FacturacionPosView.fxml"));

        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }

        FacturacionPosViewController controller = (FacturacionPosViewController) fxmlLoader.getController();
        controller.setTipoComprobanteGlobal("04");
        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        FactuxTheme.applyWindowIcon(stage);
        stage.setTitle("Factux POS");
        // With no modality, the main window stays usable while POS is open.
        stage.initModality(Modality.NONE);
        stage.show();
    }

    /**
     * Opens the invoice list filtered to receipt type "01".
     */
    @FXML
    private void onBtnAccVerFact() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Facturación > Facturas");
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/FacturasView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            FacturasViewController controller = fxmlLoader.<FacturasViewController>getController();
            controller.setTipoComprobante("01");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Identical in effect to the products menu handler, except that it also hides the global menu
     * stack.
     */
    @FXML
    private void onBtnAccInv() {
        GlobalApp.stackMenuGlobal.setVisible(false);
        try {
            GlobalApp.lblRutaGlobal.setText("Inicio > Inventario > Productos");
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            ProductoServicioPaginadoViewController controller = fxmlLoader.<ProductoServicioPaginadoViewController>getController();
            controller.setTipo("P");

            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);

        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * On success it shows month, fee and payment message and sets `GlobalApp.alDia` from the
     * account state. A failed response shows a modal, and a null response does nothing.
     */
    private void aplicarCompanyStatus(Respuesta respuesta) {

        if (respuesta != null && respuesta.getEstado()) {
            EmpresaFacturacion obj = (EmpresaFacturacion) respuesta.getResultado(ESTADO.OK.VALUE());

            // Establecer el mes
            lblMes.setText(obj.getMes());

            // Establecer la mensualidad con el símbolo de colones y formateado
            DecimalFormat formato = new DecimalFormat("#,##0.00");
            // e.g. an amount of 15000 becomes "₡15,000.00 / mes".
            String valorFormateado = formato.format(obj.getMonto()); // Formatear el número
            lblMensualidad.setText("₡" + valorFormateado + " / mes"); // Añadir símbolo de colones

            // Establecer el mensaje
            lblMensajePago.setText(obj.getMensaje());

            // Exactly one status label is left visible. "Pendiente de Pago" still counts as up to
            // date, only "Vencido" sets `alDia` to false, and any other string reaches the default
            // branch, which throws `AssertionError`.
            switch (obj.getEstado()) {
                case "Activo" -> {
                    lblCuentaActiva.setVisible(true);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(false);

                    GlobalApp.alDia = true;
                }
                case "Pendiente de Pago" -> {
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(true);
                    lblCuentaVencida.setVisible(false);

                    GlobalApp.alDia = true;
                }
                case "Vencido" -> {
                    lblCuentaActiva.setVisible(false);
                    lblCuentaPendiente.setVisible(false);
                    lblCuentaVencida.setVisible(true);

                    GlobalApp.alDia = false;
                }
                default ->
                    throw new AssertionError();
            }

        } else if (respuesta != null) {
            funcionesGenerales.MostrarModalInfo("Error al cargar los datos de pago de la empresa.");
        }
    }

    /**
     * Only a logged-in user whose flag equals "S" in any case may see statistics; a null user or a
     * null flag means no.
     */
    private boolean puedeVerDashboard() {
        return GlobalApp.usuarioLogueado != null
                && GlobalApp.usuarioLogueado.getVerDashboard() != null
                && GlobalApp.usuarioLogueado.getVerDashboard().equalsIgnoreCase("S");
    }

    /**
     * Each node is hidden and also set unmanaged, so the surrounding layout closes the gap instead
     * of leaving empty space.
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

        // The chart's grandparent is taken as the row holding it, and it is hidden only when both
        // ancestors exist.
        if (chartVentas != null && chartVentas.getParent() != null && chartVentas.getParent().getParent() != null) {
            javafx.scene.Node fila = chartVentas.getParent().getParent();
            fila.setVisible(false);
            fila.setManaged(false);
        }
    }

}
