/*
 * Drives the proforma (quote) invoicing screen: it loads emitter, branch and currency catalogs in
 * the background, builds an editable table of detail lines from scanned or searched products, and
 * recomputes line and document totals whenever a line changes. The catalog loads and the branch
 * reload share a generation counter, so only the newest background result is applied. The
 * aplicandoCatalogos flag stops programmatic combo selections from starting another load. When the
 * user sends, the table rows, payment methods, customer and totals are copied into a
 * ComprobanteProformaDto and handed to a waiting view for submission. A fresh instance of the same
 * screen then replaces the main panel.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.MonedaDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.FxIo;
import solridor.util.Mensaje;
import solridor.util.ProductoCodigoLookup;
import solridor.util.Respuesta;
import solridor.util.ViewLoader;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Controller bound to FacturacionProformaView.fxml. Detail rows live only in the table's items
 * list, which is the single source for the on-screen summary and for the DTO built on submit.
 */
public class FacturacionProformaViewController implements Initializable {

    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;

    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    ComboBox<MonedaDto> cbxMoneda;
    @FXML
    DatePicker dpFechaEmision;
    @FXML
    TextArea txtDocReferencia;

    @FXML
    ImageView imgEditarMedioPago;
    @FXML
    ImageView imgEditarEmisor;
    @FXML
    Label txtReceptor;
    @FXML
    Label txtMedioPago;
    @FXML
    Label lblTotalcom;
    @FXML
    Label lblImpuestos;
    @FXML
    Label lblDescuentos;
    @FXML
    Label lblSubTotal;
    @FXML
    TextField txtTipoCambio;
    @FXML
    TextField txtCodigoPS;
    @FXML
    TextField txtCantidad;
    @FXML
    TextField txtMinutos;

    ReceptorDto receptorFactura = new ReceptorDto();

    /**
     * Payment methods shown in the payment modal; each entry's active flag decides whether it
     * appears in the label and in the submitted document.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();

    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Product waiting to be added. Every lookup path (scanner, search dialog, pending code)
     * assigns it and then calls agregarProducto, which reads it.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
    ObservableList<EmisorDto> emisoresLista;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;

    /**
     * Two-decimal display format for the summary labels, for example 1234.5 is shown as
     * "1,234.50"; the stored values keep five decimals.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    /**
     * Id of the proforma being edited; it stays null for a new one and is copied into the DTO on
     * submit.
     */
    Integer idProforma = null;
    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcCantidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcPrecioUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcTotal;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcDescuento;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcSubTotal;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcImpuesto;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcTotalLinea;
    /**
     * Document type copied into the submitted proforma and passed on to the fresh screen opened
     * after sending; it must be set through the setter by whoever opens this view.
     */
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * True while catalog results are pushed into the combos, so onCbxEmisorChanged ignores the
     * action events those selections fire.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation counter for background catalog loads; each load captures the incremented value,
     * and a result is applied only if no newer load has started since.
     */
    private int cargaCatalogos;
    /**
     * Barcode and code lookup helper; it may hold a code entered before the catalogs were ready
     * and replays it through retomarCodigoPendiente.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    /**
     * Runs once after FXML injection. The table columns are wired first, so rows added by any
     * later lookup already have cell factories and edit handlers.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        crearRelacionDetalle();

        // Fills the default payment method list before the modal handler below edits it.
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        mediosPago = funGenerales.llenarMedioPagos();

        // The modal returns the edited list, which replaces the field. The label then lists the
        // active entries, each prefixed with " - ", for example " - Efectivo - Tarjeta".
        imgEditarMedioPago.setOnMouseClicked((MouseEvent event) -> {
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago, new BigDecimal(BigInteger.ZERO));
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    medios += " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });

        // Opens the customer dialog for the currently selected emitter. A null result keeps the
        // previous customer, and the label falls back to "Sin cliente" when the customer has no
        // id.
        imgEditarEmisor.setOnMouseClicked((MouseEvent event) -> {
            ReceptorDto creado = funGenerales.ClienteViewController(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (creado != null) {
                receptorFactura = creado;
            }
            if ((receptorFactura != null) && (receptorFactura.getId() != null)) {
                txtReceptor.setText(receptorFactura.getNombre());
            } else {
                txtReceptor.setText("Sin cliente");
            }

        });

        // Rejects any edit that leaves a text not matching up to four integer digits with an
        // optional dot and up to two decimals, by restoring the previous text. "1234.56" passes
        // and "12345" is reverted. An empty field also passes, so the value is checked again on
        // submit.
        txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    txtTipoCambio.setText(oldValue);
                }
            }
        });

        // Defaults the emission date to today in the system time zone; the time of day is added
        // only when the document is sent.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);
        // Starts the asynchronous catalog load last, after the controls it fills and guards are
        // ready.
        iniciarCargaCatalogos();
    }

    /**
     * Loads emitters, branches and currencies off the UI thread through FxIo.supply and applies
     * them in the callback. The company id is captured before the call so a result can be matched
     * to the company that requested it.
     */
    private void iniciarCargaCatalogos() {
        Integer idEmpresa = GlobalApp.idEmpresa;
        // Claims a new generation. Any earlier load or branch reload still in flight becomes stale
        // and its result is dropped.
        final int gen = ++cargaCatalogos;
        // Disables the three combos until the matching result arrives; they are re-enabled only by
        // the callback of the newest generation.
        FxBusy.on(cbxEmisor, cbxSucursal, cbxMoneda);
        FxIo.supply("factux-proforma-catalogos",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    try {
                        // Drops the result if another load started after this one, for example
                        // when the emitter changed meanwhile.
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        // Drops the result if the active company changed or was cleared while
                        // loading, so catalogs from another company never reach the combos.
                        if (GlobalApp.idEmpresa == null || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                            return;
                        }
                        aplicarCatalogosInicio(data);
                    } finally {
                        // Re-enables the combos only for the current generation, so a stale
                        // callback cannot unlock controls that a newer load is still filling.
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxEmisor, cbxSucursal, cbxMoneda);
                        }
                    }
                });
    }

    /**
     * Pushes loaded catalogs into the combos. A null result leaves the combos untouched and does
     * not replay a pending code.
     */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        if (data == null) {
            return;
        }
        // Set before the selections below, which fire the emitter combo's action event, so that
        // event does not start a second branch load. The finally block clears it even when
        // applying throws.
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }
            // Branches are applied in the same guarded block, so the branch chosen by the loader
            // is kept rather than reloaded.
            aplicarSucursales(data.sucursales, data.sucursal);
            // The currency list is replaced only when the loader returns at least one currency;
            // otherwise the previous items stay, and the first one is selected by default.
            if (data.monedas != null && !data.monedas.isEmpty()) {
                monedasLista = FXCollections.observableArrayList(data.monedas);
                cbxMoneda.setItems(monedasLista);
                cbxMoneda.getSelectionModel().selectFirst();
            }
        } finally {
            aplicandoCatalogos = false;
        }
        // Runs after the flag is cleared and the emitter and branch are selected, so a code
        // scanned during loading is looked up against the final selection.
        retomarCodigoPendiente();
    }

    /**
     * Replaces the branch items and selects the given branch or, when it is null, the first one. A
     * null list becomes an empty combo with no selection.
     */
    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        sucursalLista = FXCollections.observableArrayList(
                sucursales == null ? Collections.emptyList() : sucursales);
        cbxSucursal.setItems(sucursalLista);
        if (sucursalLista.isEmpty()) {
            return;
        }
        SucursalEmisorDto seleccion = sucursal != null ? sucursal : sucursalLista.get(0);
        cbxSucursal.getSelectionModel().select(seleccion);
    }

    /**
     * Reloads the branches of the newly chosen emitter in the background. It is skipped during
     * programmatic catalog updates and when the selection is empty.
     */
    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Shares the catalog generation counter, so choosing an emitter also invalidates a pending
        // initial load.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal);
        // The background task builds a loader Data holding only branches and the resolved default
        // branch; the callback applies them under the same guards as the initial load.
        FxIo.supply("factux-proforma-sucursales",
                () -> {
                    FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
                    data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
                    data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
                    return data;
                },
                data -> {
                    try {
                        // A stale or null result is ignored; the finally block still decides
                        // whether this generation may re-enable the branch combo.
                        if (gen != cargaCatalogos || data == null) {
                            return;
                        }
                        aplicandoCatalogos = true;
                        try {
                            aplicarSucursales(data.sucursales, data.sucursal);
                        } finally {
                            aplicandoCatalogos = false;
                        }
                    } finally {
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxSucursal);
                        }
                    }
                });
    }

    /**
     * Takes the rate as a percentage, for example a price of 1000 at 13 gives 130.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;
        return monto;
    }

    /**
     * Enter in the code field triggers the same lookup as the add and search buttons.
     */
    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        buscarCodigoLector(txtCodigoPS.getText(), false);
    }

    /**
     * An empty code only shows a message; otherwise the lookup adds the product through its
     * callback.
     */
    @FXML
    private void onBtnAgregarProducto(ActionEvent event) {
        if (txtCodigoPS.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        } else {
            buscarCodigoLector(txtCodigoPS.getText(), false);
        }

    }

    /**
     * Builds a new table row from productoServicioAgregar using the typed quantity and minutes. An
     * empty quantity aborts with a message; non-numeric text makes Double.valueOf throw.
     */
    private void agregarProducto() {
        if (txtCantidad.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad.");
            return;
        }
        Double cantidad = Double.valueOf(txtCantidad.getText());
        // Minutes are converted to hours and added to the quantity, for example quantity 2 with 30
        // minutes gives 2.5.
        Double minutos = txtMinutos.getText().isEmpty() ? 0d : Double.valueOf(txtMinutos.getText());
        minutos = minutos / 60;
        cantidad += minutos;
        // Uses the product's price without tax. The tax amount is the product's per-unit tax times
        // the quantity, for example 130 per unit times 2.5 gives 325.
        Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
        Double montoImpuesto = (productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad);
        Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

        // A new row starts with no discount, so the total and the subtotal are both the unit price
        // times the quantity.
        DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                cantidad,
                productoServicioAgregar.getUnidadMedida(),
                productoServicioAgregar.getDescripcion(),
                precioUni,
                Double.valueOf(precioUni * cantidad),
                Double.valueOf(0),
                Double.valueOf(precioUni * cantidad),
                montoImpuesto,
                precioConImpuesto,
                productoServicioAgregar.getCodigo(),
                productoServicioAgregar);
        // Type and exempt flag are set separately; the exempt flag decides where the summary
        // buckets the row and whether the exoneration dialog may open.
        nuevo.setTipo(productoServicioAgregar.getTipo());
        nuevo.setExento(productoServicioAgregar.getExento());
        tv_detalleComprobante.getItems().add(nuevo);

        obtenerResumen();

    }

    /**
     * Removes the selected row and recomputes the summary. With no selection, remove(null) leaves
     * the list unchanged.
     */
    @FXML
    private void onBtnEliminarLinea(ActionEvent event) {
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        obtenerResumen();
    }

    @FXML
    private void onBtnBuscarPS(ActionEvent event) {
        if (!txtCodigoPS.getText().isEmpty()) {
            buscarCodigoLector(txtCodigoPS.getText(), false);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }

    }

    /**
     * Opens the product search for the selected emitter and branch, honouring the emitter's
     * shared-inventory flag. A cancelled search returns null and nothing is added.
     */
    @FXML
    private void onBtnFiltrar(ActionEvent event) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                emisorDto.getInventarioCompartido());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }

    }

    /**
     * The exoneration dialog opens only for a selected row whose exempt flag is "N"; exempt rows
     * and an empty selection only show a message.
     */
    @FXML
    private void onBtnExonerarLinea(ActionEvent event) {
        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            if (tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }

    }

    /**
     * Shows the exoneration form as a blocking modal, prefilled with the row's current exoneration
     * data, and applies the result only if the form reports a change.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();

        // A load failure is only logged; root1 then stays null.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The form controller comes from the same loader, so cargarExoneracion fills the form that
        // is about to be shown.
        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();
        exoneracionViewController.cargarExoneracion(detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());

        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        // APPLICATION_MODAL together with showAndWait blocks here until the form closes, so the
        // code below reads its final state.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();

        // All exoneration fields are copied back to the row together, and the tax rate is
        // recomputed from them.
        if (exoneracionViewController.modifico) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
            // The new rate is always derived from ivaDefecto, not from the current iva, so
            // exonerating a row again replaces the earlier reduction instead of stacking it.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(),
                    exoneracionViewController.porcentajeCompraExoneracion)
            );
            // The row's tax and line total are refreshed before the summary, which reads them.
            refrescarDetalle(detalleTv);
            obtenerResumen();
        }
    }

    /**
     * Reduces a rate by a percentage, for example a rate of 0.13 with 50 gives 0.13 - 0.065 =
     * 0.065. Any exception, such as unboxing a null percentage, yields 0.
     */
    private Double calcularNuevoImpuesto(Double impuestoActual, Integer porcentaje) {
        Double impuestoNuevo = 0.00d;
        Double aux = 0.00d;
        try {
            aux = (impuestoActual * porcentaje) / 100;
            impuestoNuevo = impuestoActual - aux;
        } catch (Exception ex) {
            impuestoNuevo = 0.00d;
        }
        return impuestoNuevo;
    }

    /**
     * Recomputes tax and line total from the stored subtotal and rate without touching quantity,
     * price or discount. The rate is used as a multiplier, for example 1000 * 0.13 gives 130 and a
     * line total of 1130, each rounded half-even to five decimals.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }

    /**
     * Shows a waiting panel in the shared notifications box and starts sending an electronic
     * document from it. It returns false only when the panel's FXML fails to load.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            // Prepares the global notifications box before it is made visible and given the new
            // panel.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            // The panel is added to the notifications box before its controller is configured, and
            // the controller is given its own pane.
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Same flow as mostrarComprobanteHilo but for a proforma DTO; the waiting controller's
     * enviarComprobanteProforma does the sending.
     */
    public boolean mostrarComprobanteProformaHilo(ComprobanteProformaDto comp) {
        try {
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteProformaDto(comp);
            // The controller receives every setting it needs before sending starts.
            waitingViewController.enviarComprobanteProforma();

            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Builds a ComprobanteProformaDto from the screen state and hands it to the waiting panel,
     * then reloads a blank instance of this screen. It requires at least one row and a parseable
     * exchange rate.
     */
    @FXML
    private void OnEnviarFactura(ActionEvent event) {
        if (!tv_detalleComprobante.getItems().isEmpty()) {
            BigDecimal tipoCambio;
            try {
                // An empty or partial field such as "12." cannot get past the text listener's
                // check alone; BigDecimal rejects "" and so the user sees the message, while "12."
                // parses as 12.
                tipoCambio = new BigDecimal(txtTipoCambio.getText());
            } catch (NumberFormatException e) {
                funcionesGenerales.MostrarModalInfo("Debe de ingresar un tipo de cambio válido.");
                return;
            }
            ComprobanteProformaDto comprobante = new ComprobanteProformaDto();

            // A null id marks a new proforma; a loaded proforma keeps its id.
            comprobante.setId(idProforma);

            // Combines the chosen date with the current time of day.
            comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));

            comprobante.setTipoCom(tipoComprobanteGlobal);
            // Sale condition and credit term are fixed values for every proforma from this screen.
            comprobante.setCondicionVenta("01");
            comprobante.setPlazoCredito("0");

            try {
                // An id of 0 marks a customer not yet stored: it is saved first with the selected
                // emitter and company, and the saved copy is attached. If saving fails or throws,
                // the document has no customer.
                if (receptorFactura.getId() == 0) {
                    ReceptorDto creado = new ReceptorDto();
                    receptorFactura.setId(null);
                    receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                    receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                    creado = guardarReceptorService(receptorFactura);
                    if (creado != null) {
                        comprobante.setReceptor(creado);
                        creado = null;
                    }
                } else {
                    comprobante.setReceptor(receptorFactura);
                }

            } catch (Exception e) {
                comprobante.setReceptor(null);
            }

            // Company, emitter and branch are sent as id-only DTOs built from GlobalApp and the
            // current combo selections.
            EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
            comprobante.setEmpresa(empresaDto);
            EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            emisorDto.setEmpresa(empresaDto);
            comprobante.setEmisor(emisorDto);

            SucursalEmisorDto sucursalDto = new SucursalEmisorDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
            comprobante.setSucursal(sucursalDto);

            // Rows are converted before the summary is computed; both read the same table items.
            List<DetalleComProformaDto> listaDetalleComprobante = getDetalleComprobante();
            comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

            //Datos de referencia
            comprobante.setTipoDocReferencia(null);
            comprobante.setNumeroDocReferencia(null);
            comprobante.setFechaEmisionReferencia(null);
            comprobante.setCodigoReferencia(null);
            comprobante.setRazonReferencia(null);
            // Copies at most the first four active payment methods, in list order, into the four
            // slots; inactive entries are skipped and any fifth active one is not sent.
            int cont = 1;
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    if (cont == 1) {
                        comprobante.setMedioPago1(m.getCodigo());
                    }
                    if (cont == 2) {
                        comprobante.setMedioPago2(m.getCodigo());
                    }
                    if (cont == 3) {
                        comprobante.setMedioPago3(m.getCodigo());
                    }
                    if (cont == 4) {
                        comprobante.setMedioPago4(m.getCodigo());
                    }
                    cont++;
                }
            }
            // Currency and exchange rate come from the combo and the parsed field.
            comprobante.setCodigoMonedaResumen(cbxMoneda.getSelectionModel().getSelectedItem().getCodigo());
            comprobante.setTipoCambioResumen(tipoCambio);

            // Fills every summary total on the DTO from the current rows.
            setResumenComrpobante(comprobante);

            //Documento de referencia asignado por cliente
            comprobante.setDocumentoReferencia(txtDocReferencia.getText());

            comprobante.setReversadoTotal("N");

            //Muestra el indicador de espera y envía la proforma
            mostrarComprobanteProformaHilo(comprobante);
            try {
                // After handing off the proforma, the main panel is replaced with a new instance
                // of this view carrying the same document type, which clears the form. A load
                // failure is only logged.
                ViewLoader.View<FacturacionProformaViewController> view = ViewLoader.load("/solridor/view/FacturacionProformaView.fxml");
                view.controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar como mínimo un producto o servicio.");
        }

    }

    /**
     * Saves a customer through the ReceptorService registered in AppContext. It returns the stored
     * copy, or shows the service's error message over this window and returns null.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        // The window is read first so the error dialog can be parented to it.
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();

        ReceptorService service = (ReceptorService) AppContext.getInstance()
                .get("ReceptorService");

        // The stored customer is read from the response under the "Receptor" key.
        Respuesta respuesta = service.saveReceptor(receptorDto);

        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
        }
        return null;
    }

    /**
     * Configures the detail table. Code, unit, price, total, subtotal and tax columns are
     * read-only; description, quantity, discount and line total are editable, and committing a
     * number recomputes the row and the summary.
     */
    private void crearRelacionDetalle() {
        tv_detalleComprobante.setEditable(true);
        // Numeric editable columns get EditingCellPro cells through this factory.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellPro();
            }
        };

        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString
                = new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellStringPro();
            }
        };
        // Each column is bound to a property of the row, so setter calls on the row update the
        // table.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        tbcUnidad.setCellValueFactory(cd -> cd.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        // Description edits use the stock text cell; the edited text is what getDetalleComprobante
        // sends.
        tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        tbcDetalle.setEditable(true);

        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);

        // After a quantity edit: total = quantity * unit price, subtotal = total - discount, tax =
        // subtotal * rate, line total = subtotal + tax, each rounded half-even to five decimals.
        // Example: 3 * 100 = 300, minus 30 = 270, times 0.13 = 35.1, line total 305.1.
        tbcCantidad.setOnEditCommit(new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> event) {
                // The edited row is located by its table position for each read and write.
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setCantidad(((Number) event.getNewValue()).doubleValue());
                Double cantidad = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getCantidad();

                Double precioUnidad = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getPrecioUnitario();

                // The total is rebuilt from the new quantity; the discount is kept as an amount,
                // not scaled.
                Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotal(total);

                //Descuento
                Double descuento = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getMontoDescuento();

                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setSubTotal(subTotal);

                Double iva = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

                //  Total linea
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);

                // Refreshes the summary labels after the row is updated.
                obtenerResumen();
            }
        }
        );

        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);

        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);

        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(true);

        // After a discount edit, the total stays unchanged and only subtotal, tax and line total
        // are recomputed. Example: total 300 with discount 50 gives subtotal 250, tax 32.5 at a
        // rate of 0.13, and a line total of 282.5.
        tbcDescuento.setOnEditCommit(new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> event) {
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoDescuento(((Number) event.getNewValue()).doubleValue());
                Double cantidad = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getCantidad();

                // Reads the stored total, so it relies on the last quantity or price update having
                // set it.
                Double total = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getMontoTotal();

                //Descuento
                Double descuento = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getMontoDescuento();

                // A discount larger than the total is not checked and gives a negative subtotal.
                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setSubTotal(subTotal);

                Double iva = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

                //  Total linea
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);

                obtenerResumen();
            }
        }
        );
        tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);

        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);
        // Editing the line total turns the row into one unit whose price is derived from the typed
        // amount. The discount is cleared, and every dependent amount is recomputed from that
        // price.
        tbcTotalLinea.setOnEditCommit(new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> event) {
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotalLinea(((Number) event.getNewValue()).doubleValue());

                // Quantity is forced to 1, so the unit price equals the line's net amount.
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setCantidad(1.0d);

                //Verifica si el producto tiene el impuesto incluido
                if (tv_detalleComprobante
                        .getItems().get(
                                event.getTablePosition().getRow())
                        .getProductoServicioDto()
                        .getImpuestoIncluido().equalsIgnoreCase("S")) {
                    // When the product's price includes tax, the tax is taken out of the typed
                    // amount. Example: 1130 at a rate of 13 gives 1130 / 1.13 = 1000.
                    double tarifaImpuesto = tv_detalleComprobante.getItems().get(
                            event.getTablePosition().getRow()).getProductoServicioDto()
                            .getTarifaImpuesto().doubleValue();
                    // Turns a percentage rate into a divisor, for example 13 becomes 1.13.
                    double variableImpuesto = (tarifaImpuesto / 100) + 1;
                    double precioSinImpuesto = new BigDecimal((((Number) event.getNewValue()).doubleValue() / variableImpuesto)).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
                    tv_detalleComprobante.getItems().get(
                            event.getTablePosition().getRow()).setPrecioUnitario(precioSinImpuesto);
                } else {
                    // Otherwise the typed amount becomes the price, so after tax is added the
                    // shown line total exceeds what was typed, for example 1000 becomes 1130 at a
                    // rate of 0.13.
                    tv_detalleComprobante.getItems().get(
                            event.getTablePosition().getRow()).setPrecioUnitario(((Number) event.getNewValue()).doubleValue());
                }

                Double cantidad = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getCantidad();

                Double precioUnidad = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getPrecioUnitario();

                // With quantity 1 the total equals the unit price.
                Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotal(total);

                // The discount is reset to 0 before the subtotal is computed, so the subtotal
                // equals the total.
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoDescuento(0.0d);

                //Descuento
                Double descuento = tv_detalleComprobante.getItems().get(event.getTablePosition().getRow()).getMontoDescuento();

                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setSubTotal(subTotal);

                Double iva = tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

                //  Total linea
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

                tv_detalleComprobante.getItems().get(
                        event.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);
                // The committed value is overwritten by the recomputed line total; the summary
                // then reflects it.
                obtenerResumen();
            }
        }
        );
    }

    /**
     * Getter paired with the setter used when this view is opened or reloaded.
     */
    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Recomputes the summary labels from every row. Each row's total is bucketed by its CABYS code
     * (service or goods) and its exempt flag; discounts and taxes are summed for all rows.
     */
    private void obtenerResumen() {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Double totalServiciosGravados = 0.0d;
        Double totalServiciosExentos = 0.0d;
        Double totalMercanciaGravados = 0.0d;
        Double totalMercanciaExentos = 0.0d;
        Double totalGravado = 0.0d;
        Double totalExento = 0.0d;
        Double totalVenta = 0.0d;
        Double totalDescuentos = 0.0d;
        Double totalVentaNeta = 0.0d;
        Double totalImpuestos = 0.0d;
        Double totalComprobante = 0.0d;
        // A row whose code is neither a service nor goods, or whose flag is neither "S" nor "N",
        // adds nothing to the sale totals but still adds its discount and tax.
        for (DetalleComprobanteTv detalle : listaDetalle) {

            //Totalizados por tipo de comrpobante
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }

            // Running sums of discounts and taxes are rounded half-even to five decimals after
            // each row.
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento()).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
        }

        // Gross sale = taxed + exempt; net = gross - discounts; document total = net + taxes.
        // Example: 300 taxed and 100 exempt, discount 30, tax 35.1 give 400, 370 and 405.1.
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalVenta = new BigDecimal(totalGravado + totalExento).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

        //Asigan el resumen a la vetana
        lblSubTotal.setText(formatter.format(totalVenta));
        // Only the gross sale, discounts, taxes and document total are shown; the bucket totals
        // are not.
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblTotalcom.setText(formatter.format(totalComprobante));

    }

    /**
     * Computes the same totals as obtenerResumen and stores each bucket on the DTO. Here the sums
     * accumulate as unrounded doubles and are rounded half-even to five decimals only when turned
     * into BigDecimal, so they can differ slightly from the labels.
     */
    private void setResumenComrpobante(ComprobanteProformaDto comp) {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Double totalServiciosGravados = 0.0d;
        Double totalServiciosExentos = 0.0d;
        Double totalMercanciaGravados = 0.0d;
        Double totalMercanciaExentos = 0.0d;
        Double totalGravado = 0.0d;
        Double totalExento = 0.0d;
        Double totalVenta = 0.0d;
        Double totalDescuentos = 0.0d;
        Double totalVentaNeta = 0.0d;
        Double totalImpuestos = 0.0d;
        Double totalComprobante = 0.0d;
        // Bucketing rules match obtenerResumen: service or goods by CABYS code, taxed or exempt by
        // the row's flag.
        for (DetalleComprobanteTv detalle : listaDetalle) {

            //Totalizados por tipo de comrpobante
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }

            totalDescuentos += detalle.getMontoDescuento();
            totalImpuestos += detalle.getMontoImpuesto();
        }

        // Derived totals are computed in double before conversion, with the same formulas as the
        // on-screen summary.
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalVenta = totalGravado + totalExento;

        totalVentaNeta = totalVenta - totalDescuentos;
        totalComprobante = totalVentaNeta + totalImpuestos;

        //Asigan el resumen al objeto
        comp.setTotalServGravadosResumen(new BigDecimal(totalServiciosGravados.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        // Every summary field is scaled to five decimals with half-even rounding.
        comp.setTotalServExentosResumen(new BigDecimal(totalServiciosExentos.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalMercanciasGravadasResumen(new BigDecimal(totalMercanciaGravados.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalMercanciasExentasResumen(new BigDecimal(totalMercanciaExentos.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalGravadoResumen(new BigDecimal(totalGravado.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalExentoResumen(new BigDecimal(totalExento.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalVentaResumen(new BigDecimal(totalVenta.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalDescuentosResumen(new BigDecimal(totalDescuentos.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalVentaNetaResumen(new BigDecimal(totalVentaNeta.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
        comp.setMontoImpuestoResumen(new BigDecimal(totalImpuestos.doubleValue()).setScale(5, RoundingMode.HALF_EVEN).setScale(5, RoundingMode.HALF_EVEN));
        comp.setTotalComprobanteResumen(new BigDecimal(totalComprobante.doubleValue()).setScale(5, RoundingMode.HALF_EVEN));

    }

    /**
     * Passes the code, the selected emitter and branch, and a callback to the lookup helper. A
     * found product is stored in productoServicioAgregar and added with the typed quantity.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        codigoLookup.buscar(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                codigo, avisarSiVacio, producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    // Tras cargar los catálogos, retoma el código pendiente del lector.
    private void retomarCodigoPendiente() {
        // Uses the same add callback as buscarCodigoLector, so a replayed code adds a row just
        // like a live scan.
        codigoLookup.alTerminarCatalogos(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(), producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /**
     * Looks up a product by code for the selected emitter. It returns the found product, or null
     * after showing a not-found message.
     */
    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // A shared-inventory flag of "S" searches across the emitter; any other value restricts
        // the search to the selected branch.
        String invCompartido = emisorDto.getInventarioCompartido();
        ProductoServicioDto productoServicioDto = new ProductoServicioDto();
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance()
                .get("ProductoServicioService");

        Respuesta respuesta = null;
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }

        // The product is read from the response under the "ProductoServicio" key.
        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");

        } else {
            productoServicioDto = null;
            funcionesGenerales.MostrarModalInfo("No se encontró ningún producto o servicio con el código digitado.");
        }
        return productoServicioDto;
    }

    /**
     * Loads an existing proforma into the screen: id, customer, reference text and one table row
     * per stored detail. It must run on a fresh screen, since rows are appended to any already
     * present.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {
        // Keeping the id makes the next send carry it, so the same proforma is sent again instead
        // of a new one being created.
        idProforma = proformaDto.getId();
        receptorFactura = proformaDto.getReceptor();
        txtDocReferencia.setText(proformaDto.getDocumentoReferencia());
        // A customer without an id is shown as "Sin cliente", matching the customer dialog
        // handler.
        if ((receptorFactura != null) && (receptorFactura.getId() != null)) {
            txtReceptor.setText(receptorFactura.getNombre());
        } else {
            txtReceptor.setText("Sin cliente");
        }

        // An empty detail list leaves the table and the summary labels as they were.
        if (!proformaDto.getListaDetalleComprobantes().isEmpty()) {
            // Para mostrar el detalle
            for (DetalleComProformaDto det : proformaDto.getListaDetalleComprobantes()) {
                Double cantidad = det.getCantidad().doubleValue();
                Double precioUni = det.getPrecioUnitario().doubleValue();
                Double montoImpuesto;
                // A missing tax amount, or any failure reading it, becomes 0 instead of aborting
                // the load.
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue();
                } catch (Exception e) {
                    montoImpuesto = 0d;
                }

                // Stored amounts are used as saved, not recomputed; unit and code come from the
                // linked product, while the description comes from the stored line.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        det.getProductoServicio().getUnidadMedida(),
                        det.getDetalle(),
                        precioUni,
                        Double.valueOf(det.getMontoTotal().doubleValue()),
                        Double.valueOf(det.getMontoDescuento().doubleValue()),
                        Double.valueOf(det.getSubTotal().doubleValue()),
                        montoImpuesto,
                        Double.valueOf(det.getMontoTotalLinea().doubleValue()),
                        det.getProductoServicio().getCodigo(),
                        det.getProductoServicio());
                nuevo.setTipo(det.getProductoServicio().getTipo());
                nuevo.setExento(det.getProductoServicio().getExento());
                tv_detalleComprobante.getItems().add(nuevo);

                // The summary is recomputed after each row, so the labels end up covering all
                // loaded rows.
                obtenerResumen();
            }
        }
    }

    /**
     * Converts each table row into a DetalleComProformaDto, numbering lines from 1 in table order
     * and converting amounts to BigDecimal.
     */
    private List<DetalleComProformaDto> getDetalleComprobante() {
        List<DetalleComProformaDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;
            DetalleComProformaDto detalle = new DetalleComProformaDto();
            detalle.setNumeroLinea(linea);

            //Codigo del productro
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());

            // Quantity is sent with three decimals, for example 2.5 becomes 2.500; monetary
            // amounts use five.
            detalle.setCantidad(new BigDecimal(det.getCantidad().doubleValue()).setScale(3, RoundingMode.HALF_EVEN));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            // Sends the row's current description text, including edits made in the table.
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));

            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
            detalle.setSubTotal(new BigDecimal(det.getSubTotal().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));

            // Tax fields are filled only for products whose exempt flag is "N"; exempt products
            // are sent without a tax code, rate or tax amount.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
                //Exonerar producto
                if (det.getTipoDocumentoExoneracion() != null) {
                    // Exoneration data is sent only when the row has an exoneration document type,
                    // so rows without one keep the product's full rate.
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    // The exonerated amount is the tax at the default rate minus the tax actually
                    // charged on the row.
                    detalle.setMontoImpuestoExoneracion(
                            new BigDecimal(getMontoExonerado(det.ivaDefecto, det.getMontoImpuesto(), det.getSubTotal()).doubleValue())
                                    .setScale(5, RoundingMode.HALF_EVEN));
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    // The rate sent for an exonerated row is the product's rate reduced by the
                    // exoneration percentage, replacing the rate set just above. For example 13
                    // with 50 becomes 6.5.
                    detalle.setTarifaImpuesto(new BigDecimal(calcularIvaSinExonerar(Double.valueOf(det.getProductoServicioDto().getTarifaImpuesto().doubleValue()),
                            det.getPorcentajeCompraExoneracion()).doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
                }
            }

            // The line total, company and product are set for every row, exempt or not.
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea().doubleValue()).setScale(5, RoundingMode.HALF_EVEN));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            //agrega al det
            listaDetalleComprobante.add(detalle);
        }

        return listaDetalleComprobante;
    }

    /**
     * Returns how much tax the exoneration removed. Example: subtotal 1000 at a default rate of
     * 0.13 gives 130; with 65 charged, the result is 65.
     */
    private Double getMontoExonerado(Double ivaDefecto, Double montoImpuestoActual, Double subTotal) {
        Double value = 0d;
        // The full tax is rounded half-even to five decimals before the subtraction, like the
        // row's own tax.
        Double montoImpuesto = new BigDecimal(subTotal * ivaDefecto).setScale(5, RoundingMode.HALF_EVEN).doubleValue();

        value = montoImpuesto - montoImpuestoActual;

        return value;
    }

    /**
     * Applies the exoneration percentage to a rate, for example 13 with 50 gives 13 - 6.5 = 6.5.
     * Unlike calcularNuevoImpuesto, a null percentage is not caught and throws.
     */
    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje) {
        Double value = 0d;

        Double aux = (ivaDefecto * porcentaje) / 100;
        value = ivaDefecto - aux;

        return value;
    }

}
