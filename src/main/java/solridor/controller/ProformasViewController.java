/*
 * Lists the proformas of one branch within a date range and lets the user view, email, delete or
 * invoice the selected one. On startup both dates are set to today, and the emitter and branch
 * catalogs are loaded through FxIo.supply, which receives a loading task, a callback that applies
 * its result and the controls involved. While that callback fills the combos it raises
 * aplicandoCatalogos, so the emitter change handler ignores those selections. Searching and
 * deleting reload the table through getProformas, which queries ProformaService and turns each
 * ComprobanteResumenDto into a FacturasTv row. Viewing opens ProformaResumenView in its own
 * window, while invoicing replaces the main panel with FacturacionView.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.EmisorDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.service.ProformaService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * FXML Controller class
 */
public class ProformasViewController implements Initializable {

    ObservableList<FacturasTv> facturasTv;
    /**
     * Holds the last successful search result and is reset to null when a search fails.
     */
    ObservableList<ComprobanteResumenDto> facturas;
    public ComprobanteResumenDto facturaSeleccionada = new ComprobanteResumenDto();
    EmisorDto emisorSeleccionado = null;
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<SucursalEmisorDto> sucursalLista;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    TextField txtCliente;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    DatePicker dpFechaIni;
    @FXML
    DatePicker dpFechaFin;
    @FXML
    private TableView<FacturasTv> tv_facturas;
    @FXML
    private TableColumn<FacturasTv, String> tbcCodigo;
    @FXML
    private TableColumn<FacturasTv, String> tbcFecha;
    @FXML
    private TableColumn<FacturasTv, String> tbcCliente;
    @FXML
    private TableColumn<FacturasTv, Number> tbcTotal;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * True only while the catalog callback is filling the combos. It keeps onCbxEmisorChanged from
     * reloading branches and replacing the branch the loader chose.
     */
    private boolean aplicandoCatalogos;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();
        tv_facturas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        Date date = new Date();
        Instant instant = date.toInstant();
        // Today is taken in the system default zone and used as both ends of the initial range.
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
        iniciarCargaCatalogos();
    }

    private void iniciarCargaCatalogos() {
        // The company id is read once into a final local, so the loader uses the value current
        // when loading starts.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply(
                "factux-proformas-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    // With no data, both combos stay empty.
                    if (data == null) {
                        return;
                    }
                    aplicandoCatalogos = true;
                    try {
                        emisoresLista = FXCollections.observableArrayList(data.emisores);
                        cbxEmisor.setItems(emisoresLista);
                        // The loader's default emitter is preferred, and the first one is the
                        // fallback.
                        if (data.emisor != null) {
                            cbxEmisor.getSelectionModel().select(data.emisor);
                        } else if (!emisoresLista.isEmpty()) {
                            cbxEmisor.getSelectionModel().selectFirst();
                        }

                        sucursalLista = FXCollections.observableArrayList(data.sucursales);
                        cbxSucursal.setItems(sucursalLista);
                        if (data.sucursal != null) {
                            cbxSucursal.getSelectionModel().select(data.sucursal);
                        } else if (sucursalLista != null && !sucursalLista.isEmpty()) {
                            cbxSucursal.getSelectionModel().selectFirst();
                        }
                    } finally {
                        aplicandoCatalogos = false;
                    }
                },
                cbxEmisor, cbxSucursal
        );
    }

    @FXML
    private void onBtnVerFactura(ActionEvent event) {
        if (this.tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarVerFactura(this.tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnReenviarCorreo(ActionEvent event) {
        if (this.tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarReenvioCorreo(this.tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnEliminarProforma(ActionEvent event) {
        if (this.tv_facturas.getSelectionModel().getSelectedItem() != null) {
            if (funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de eliminar la proforma?")) {
                ProformaService proformaService = (ProformaService) AppContext.getInstance().get("ProformaService");
                // The delete is keyed by the id of the selected row's underlying summary.
                Respuesta respuesta = proformaService.removeProformaId(this.tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
                if (respuesta.getEstado()) {
                    funcionesGenerales.MostrarModalInfo("Proforma eliminada correctamente.");
                } else {
                    funcionesGenerales.MostrarModalInfo("Error al intentar elimimar la proforma, intente más tarde.");
                }
                // The list is reloaded after either outcome, using the current branch and client
                // filter.
                getProformas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), txtCliente.getText());
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnFacturar(ActionEvent event) throws IOException {
        if (this.tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // If the fetch fails, the error modal is shown and null is still passed to
            // cargarProforma.
            ComprobanteProformaDto proformaDto = this.getProformId(this.tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionViewController controller = fxmlLoader.getController();
            controller.setTipoComprobanteGlobal("01");
            controller.cargarProforma(proformaDto);
            // The invoicing view becomes the only child of the shared main panel.
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un comprobante.");
        }

    }

    /**
     * Same lookup as in the summary controller: an error modal and null on failure, otherwise the
     * result under the ESTADO.OK key.
     */
    private ComprobanteProformaDto getProformId(Integer id) {
        ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
        Respuesta respuesta = service.getProformaId(id);
        ComprobanteProformaDto comprobanteDto = null;
        if (respuesta.getEstado()) {
            comprobanteDto = (ComprobanteProformaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        } else {
            comprobanteDto = null;
            funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }

    /**
     * Funcion para mostrar la ventana del Reenvio de correo registrado
     *
     * @param idComp
     */
    public void mostrarReenvioCorreo(Integer idComp) {
        // load must run before getController, because FXMLLoader creates the controller while
        // loading.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        ReenvioCorreoViewController controller
                = (ReenvioCorreoViewController) fxmlLoader.getController();

        // The function code and the comprobante id are set on the resend controller before its
        // view is shown.
        controller.setFuncion(ESTADO.PROFORMA.VALUE());
        controller.setIdComprobante(idComp);
        FuncionesGenerales.showView(root1);
    }

    /**
     *
     * Funcion para mostrar la ventana que visualiza una factura registrada
     *
     * @param id
     */
    public void mostrarVerFactura(Integer id) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProformaResumenView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        ProformaResumenViewController controller
                = (ProformaResumenViewController) fxmlLoader.getController();


        // setIdProforma fills the summary labels and table before showView, so the window opens
        // with data.
        controller.setIdProforma(id);
        FuncionesGenerales.showView(root1);
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        SucursalEmisorDto sucursal = cbxSucursal.getSelectionModel().getSelectedItem();
        // With no branch selected, a search does nothing.
        if (sucursal == null) {
            return;
        }
        getProformas(sucursal.getId(), txtCliente.getText());
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        // Ignores events fired while catalogs are being applied and events that leave no emitter
        // selected.
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        FxIo.supply(
                "factux-proformas-suc",
                () -> FacturaInicioLoader.loadSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId()),
                sucursales -> {
                    // The branch list is replaced and its first entry selected, discarding the
                    // previous branch selection.
                    sucursalLista = FXCollections.observableArrayList(sucursales);
                    cbxSucursal.setItems(sucursalLista);
                    if (!sucursalLista.isEmpty()) {
                        cbxSucursal.getSelectionModel().selectFirst();
                    }
                },
                cbxSucursal
        );
    }

    private void crearRelacionTv() {
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcCliente.setCellValueFactory(cd -> cd.getValue().cliente);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
    }

    private void getProformas(Integer idSucursal, String cliente) {
        if (idSucursal == null) {
            return;
        }
        // LocalDate.toString gives ISO text of the form yyyy-MM-dd, which is what the service
        // receives for both bounds.
        String ini = dpFechaIni.getValue().toString();
        String fin = dpFechaFin.getValue().toString();
        // Copied into a final local so the loading lambda can capture it. The client text is
        // passed as-is, including when it is empty.
        final String clienteFiltro = cliente;
        FxIo.supply(
                "factux-proformas",
                () -> {
                    ProformaService comprobanteService = (ProformaService) AppContext.getInstance().get("ProformaService");
                    return comprobanteService.getComprobanteFiltro(idSucursal, ini, fin, clienteFiltro);
                },
                (Respuesta respuesta) -> {
                    // A null or failed response clears both the cached list and the table.
                    if (respuesta == null || !respuesta.getEstado()) {
                        facturas = null;
                        tv_facturas.getItems().clear();
                    } else {
                        // setItems replaces the table's list with freshly converted rows rather
                        // than adding to it.
                        facturas = FXCollections.observableArrayList((List<ComprobanteResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                        tv_facturas.setItems(converterTv(facturas));
                    }
                },
                tv_facturas
        );
    }

    /**
     * Builds one FacturasTv per summary in the same order; an empty input gives an empty list.
     */
    private ObservableList<FacturasTv> converterTv(ObservableList<ComprobanteResumenDto> facturas) {
        ObservableList<FacturasTv> facturasTv = FXCollections.observableArrayList();

        for (ComprobanteResumenDto compDto : facturas) {
            FacturasTv compTv = new FacturasTv(compDto);
            facturasTv.add(compTv);
        }
        return facturasTv;
    }

    /**
     * Unlike the FxIo path, this calls the service directly. The combo is cleared first, so a
     * failed call leaves it empty, and a successful list is read from the "SucursalEmisor" result
     * key.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    public void setTipoComprobante(String tipoComprobante) {
        this.tipoComprobante = tipoComprobante;
    }

    public String tipoComprobante;

    /**
     * Loads the waiting view, adds it to the notification box after making that box visible, and
     * hands the view controller its pane, the comprobante type and the comprobante before starting
     * the send. Returns true once enviarComprobanteElectronico returns, and false if any step,
     * including the FXML load, throws.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();

            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = (WaitingViewController) fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

}
