/*
 * Drives a JavaFX screen that builds a purchase comprobante of type "08" and hands it off for
 * sending. On initialize it wires the detail table and fills the fixed combos, then loads the
 * company catalogs asynchronously; a generation counter makes sure only the newest load applies
 * its results. Products reach the table through a code lookup or a search dialog and must pass
 * CABYS and tax-rate checks in agregarProducto. Each one becomes a DetalleComprobanteTv row whose
 * amounts are recomputed on every edit, exoneration or removal, after which obtenerResumen
 * refreshes the on-screen totals. OnEnviarFactura validates the selections and the counterpart
 * record, builds a ComprobanteCompraDto from the rows with getDetalleComprobante and
 * setResumenComprobante, passes it to a waiting view and reloads a fresh copy of this screen.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ComprobanteCompraDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComCompraDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.MonedaDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.ResolucionHaciendaDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoComprobante;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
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

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class FacturacionCompraViewController implements Initializable {

    /**
     * Backing list for cbxCondicionVenta. It is replaced only when the loaded catalog is
     * non-empty, so an empty result leaves the combo as it was.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    /**
     * Backing list for cbxMoneda. Like the condiciones list, it is replaced only by a non-empty
     * loaded catalog.
     */
    ObservableList<MonedaDto> monedasLista;

    @FXML
    JFXButton btnEnviarFactura;

    @FXML
    ComboBox<CondicionVentaDto> cbxCondicionVenta;

    @FXML
    ComboBox<MonedaDto> cbxMoneda;

    @FXML
    DatePicker dpFechaEmision;

    @FXML
    ImageView imgEditarPlazoCredito;

    @FXML
    ImageView imgEditarMedioPago;

    @FXML
    ImageView imgEditarEmisor;

    @FXML
    Label txtPlazoCredito;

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
    TextField txtCodigoPS;

    @FXML
    TextField txtCantidad;
    
    @FXML
    TextField txtMinutos;

    @FXML
    TextField txtDocReferencia;

    @FXML
    TextField txtTipoCambio;

    /**
     * Counterpart record for the comprobante. It starts as an empty ReceptorDto, is replaced when
     * the edit dialog returns one, and is re-fetched by id at submission. The submission messages
     * refer to it as the Emisor.
     */
    ReceptorDto receptorFactura = new ReceptorDto();

    /**
     * Payment methods with their activo flags. The list is seeded from llenarMedioPagos and
     * replaced as a whole each time the payment modal closes; only active entries are shown or
     * sent.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();

    /**
     * Backing list for cbxSucursal, rebuilt by aplicarSucursales on every catalog load or emisor
     * change.
     */
    ObservableList<SucursalEmisorDto> sucursalLista;

    /**
     * Product waiting to be added. The lookup callbacks or the search dialog write it, and
     * agregarProducto reads it, so it must be set before that call.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();

    /**
     * Backing list for cbxEmisor, replaced on each applied catalog load.
     */
    ObservableList<EmisorDto> emisoresLista;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;

    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;

    /**
     * Formats the summary labels with grouping and exactly two decimals, so 1234.5 becomes
     * "1,234.50". The amounts themselves are kept at five decimals.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    /**
     * The rows of this table are the only source for the on-screen totals, the submitted detail
     * lines and the submitted summary.
     */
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
     * Type code handed in by whoever loads this view. OnEnviarFactura sets it on the fresh copy it
     * loads after sending.
     */
    String tipoComprobanteGlobal = null;

    /**
     * Helper instance used for modals and searches. initialize creates a separate one for its
     * listeners.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * True while catalog results are being applied. It keeps combo selections made by code from
     * triggering onCbxEmisorChanged and starting another sucursal load.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation counter shared by the initial catalog load and by emisor-triggered sucursal
     * loads. Each request takes the next value, and its callback applies data only if that value
     * is still the latest.
     */
    private int cargaCatalogos;
    /**
     * Resolves typed or scanned codes to products and calls back with the product to add.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The columns are wired first so that rows added later, including one from a pending code
        // once the catalogs arrive, render with their cell factories and edit handlers.
        crearRelacionDetalle();
        cargarTiposComprobante();

        FuncionesGenerales funGenerales = new FuncionesGenerales();

        // Starts with the default payment method list; the payment modal below edits this same
        // list.
        mediosPago = funGenerales.llenarMedioPagos();

        // The credit term label is replaced by whatever the input modal returns, and the modal is
        // prefilled with the current label text.
        imgEditarPlazoCredito.setOnMouseClicked(event -> {
            txtPlazoCredito.setText(funGenerales.MostrarInputModal(txtPlazoCredito.getText(), "Plazo del crédito"));
        });

        imgEditarMedioPago.setOnMouseClicked(event -> {
            // The modal receives the current list and returns the list to keep. The label then
            // joins the active descriptions, each prefixed by " - ", so active A and B show " - A
            // - B".
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago, new BigDecimal(BigInteger.ZERO));
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    medios = medios + " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });

        imgEditarEmisor.setOnMouseClicked(event -> {
            // An emisor must be selected, because its id is passed to the dialog. A null result
            // keeps the previous record, so cancelling does not clear it.
            ReceptorDto creado = funGenerales.ClienteViewController(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (creado != null) {
                receptorFactura = creado;
            }
            // The name is shown only when the record has an id; an unsaved or missing record shows
            // "Sin cliente".
            if (receptorFactura != null) {
                if (receptorFactura.getId() != null) {
                    txtReceptor.setText(receptorFactura.getNombre());
                } else {
                    txtReceptor.setText("Sin cliente");
                }
            } else {
                txtReceptor.setText("Sin cliente");
            }
        });

        // Today's date in the system time zone becomes the default emission date. OnEnviarFactura
        // later adds the current time of day to it.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);

        // Catalogs are loaded last, after the table and the fixed combos exist, because applying
        // them may resume a pending code and add a row.
        iniciarCargaCatalogos();
    }

    /**
     * Loads emisores, sucursales, monedas and condiciones for the current company in one request,
     * with the four combos marked busy until the newest request finishes.
     */
    private void iniciarCargaCatalogos() {
        // The company id is captured before the request, so the callback can tell whether the
        // company changed while the request ran.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // Taking a new generation invalidates any earlier catalog or sucursal load still in
        // flight.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxEmisor, cbxSucursal, cbxMoneda, cbxCondicionVenta);
        FxIo.supply("factux-compra-catalogos", () -> FacturaInicioLoader.load(idEmpresa, false), data -> {
            try {
                // Stale results are dropped: a newer load has started, the company has been
                // cleared, or it differs from the company that was requested.
                if (gen != cargaCatalogos || GlobalApp.idEmpresa == null
                        || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                    return;
                }
                aplicarCatalogosInicio(data);
            } finally {
                // Only the latest request clears busy, so an older callback cannot unlock combos
                // that a newer load is still filling.
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxEmisor, cbxSucursal, cbxMoneda, cbxCondicionVenta);
                }
            }
        });
    }

    /**
     * Fills the combos from the loaded catalog data and then resumes any code entered before the
     * catalogs were ready. Null data does nothing, not even the resume.
     */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        if (data == null) {
            return;
        }
        // The flag is set inside try/finally so it is cleared even if filling a combo throws.
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            // The loader's preferred emisor wins; otherwise the first one is taken. With no
            // emisores, nothing is selected.
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }
            aplicarSucursales(data.sucursales, data.sucursal);
            // Monedas and condiciones keep their previous items when the loaded list is null or
            // empty. Otherwise the first entry is selected.
            if (data.monedas != null && !data.monedas.isEmpty()) {
                monedasLista = FXCollections.observableArrayList(data.monedas);
                cbxMoneda.setItems(monedasLista);
                cbxMoneda.getSelectionModel().selectFirst();
            }
            if (data.condiciones != null && !data.condiciones.isEmpty()) {
                condicionesVentaLista = FXCollections.observableArrayList(data.condiciones);
                cbxCondicionVenta.setItems(condicionesVentaLista);
                cbxCondicionVenta.getSelectionModel().selectFirst();
            }
        } finally {
            aplicandoCatalogos = false;
        }
        // This runs after the flag is cleared, so the emisor and sucursal it reads are the ones
        // just selected.
        retomarCodigoPendiente();
    }

    /**
     * Replaces the sucursal items; a null list becomes empty and leaves no selection. Otherwise
     * the given sucursal is selected, or the first one when none is given, so [A, B] with null
     * selects A.
     */
    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        sucursalLista = FXCollections.observableArrayList(sucursales == null ? Collections.emptyList() : sucursales);
        cbxSucursal.setItems(sucursalLista);
        if (sucursalLista.isEmpty()) {
            return;
        }
        SucursalEmisorDto seleccion = sucursal != null ? sucursal : sucursalLista.get(0);
        cbxSucursal.getSelectionModel().select(seleccion);
    }

    /**
     * Reloads sucursales for a newly chosen emisor. It is ignored while catalogs are being applied
     * by code, or when nothing is selected.
     */
    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        // The emisor is captured here because the selection may change before the background
        // supplier runs.
        final EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // This shares the counter with iniciarCargaCatalogos, so choosing an emisor also discards
        // an initial catalog load still pending.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal);
        FxIo.supply("factux-compra-sucursales", () -> {
            FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
            data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
            // Only the sucursal fields of Data are filled. resolverSucursal picks which loaded
            // sucursal to preselect.
            data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
            return data;
        }, data -> {
            try {
                if (gen != cargaCatalogos || data == null) {
                    return;
                }
                // Guards the combo update so its selection change is not treated as a user action.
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

    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;

        return monto;
    }

    /**
     * Enter in the code field runs the same lookup as the buttons, with avisarSiVacio false.
     */
    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        buscarCodigoLector(txtCodigoPS.getText(), false);
    }

    /**
     * An empty code shows a message; otherwise the code goes to the lookup, which adds the product
     * it finds.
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
     * Turns productoServicioAgregar into a table row. The product must first pass the CABYS check
     * in mostrarModalValidaCabys, then the tax-rate check, and cantidad must be non-empty. Any
     * failure shows a message and adds nothing.
     */
    private void agregarProducto() {
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            if (isProductoServicioValidoIVA(productoServicioAgregar)) {

                if (txtCantidad.getText().isEmpty()) {
                    funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad.");
                    return;
                }
                // Quantity and minutes are parsed as decimals. Minutes are converted to hours and
                // added, so cantidad 2 with 30 minutes gives 2.5.
                Double cantidad = Double.valueOf(txtCantidad.getText());
                
                Double minutos = txtMinutos.getText().isEmpty() ? 0d : Double.valueOf(txtMinutos.getText());
                minutos = minutos / 60;
                
                cantidad = cantidad + minutos;
           
                // The unit price excludes tax, and the product's getMontoImpuesto is used as tax
                // per unit, scaled by quantity. With price 1000, tax 130 and quantity 2.5, the
                // line total is 2500, the tax 325 and the total with tax 2825.
                Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();

                Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
                Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

                // New rows start with no discount, so montoTotal and subTotal are both price times
                // quantity.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(cantidad,
                        productoServicioAgregar.getUnidadMedida(),
                        productoServicioAgregar.getDescripcion(),
                        precioUni,
                        precioUni * cantidad,
                        0.0,
                        precioUni * cantidad,
                        montoImpuesto,
                        precioConImpuesto,
                        productoServicioAgregar.getCodigo(),
                        productoServicioAgregar
                );

                // tipo and exento are copied onto the row because exoneration and the summaries
                // read them from the row.
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());

                tv_detalleComprobante.getItems().add(nuevo);

                // The totals are recomputed after every change to the rows.
                obtenerResumen();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }

    /**
     * Removes the selected row. With no selection, remove(null) removes nothing and the totals are
     * simply recomputed.
     */
    @FXML
    private void onBtnEliminarLinea(ActionEvent event) {
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        obtenerResumen();
    }

    /**
     * Runs the same code lookup as the add button, with the same empty-code message.
     */
    @FXML
    private void onBtnBuscarPS(ActionEvent event) {
        if (!txtCodigoPS.getText().isEmpty()) {
            buscarCodigoLector(txtCodigoPS.getText(), false);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }

    /**
     * Opens the product search scoped to the selected emisor, the selected sucursal and the
     * emisor's shared-inventory flag. Both combos need a selection. A cancelled search returns
     * null and adds nothing.
     */
    @FXML
    private void onBtnFiltrar(ActionEvent event) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();

        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(), cbxSucursal.getSelectionModel().getSelectedItem().getId(), emisorDto.getInventarioCompartido());

        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }

    /**
     * Exoneration applies only to a selected row whose exento flag is "N". An exempt row or no
     * selection shows a message instead.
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
     * Opens the exoneration dialog prefilled with the row's current exoneration data and, if the
     * user changed it, recomputes the row's tax. showAndWait blocks until the dialog closes, so
     * the controller's fields are read only after it is done.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ExoneracionViewController exoneracionViewController = (ExoneracionViewController) fxmlLoader.getController();
        exoneracionViewController.cargarExoneracion(detalleTv.getTipoDocumentoExoneracion(), detalleTv.getNumeroDocumentoExoneracion(), detalleTv.getInstitucionExoneracion(), detalleTv.getFechaDocExoneracion(), detalleTv.getPorcentajeCompraExoneracion());
        Stage stage = new Stage();

        stage.setScene(new Scene(root));
        stage.initStyle(StageStyle.UNDECORATED);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();

        if (exoneracionViewController.modifico == true) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
            // The exonerated amount is taken before the rate changes: the full-rate tax on
            // subTotal minus the row's current montoImpuesto, rounded to five places.
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(getMontoExonerado(detalleTv.ivaDefecto, detalleTv.getMontoImpuesto(), detalleTv.getSubTotal()))
                    .setScale(5, RoundingMode.HALF_UP));

            // The net tax is the current tax minus that exonerated amount.
            double impuestoNeto = detalleTv.getMontoImpuesto() - detalleTv.getMontoImpuestoExoneracion().doubleValue();
            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));

            // The new rate is the default rate reduced by the exoneration percentage, so 0.13 at
            // 50 gives 0.065.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));

            // refrescarDetalle rebuilds the row's tax and line total from the new rate before the
            // totals are refreshed.
            refrescarDetalle(detalleTv);

            obtenerResumen();
        }
    }

    /**
     * Lowers a rate by a percentage of itself: 0.13 with 50 gives 0.13 minus 0.065, which is
     * 0.065. A null argument throws inside the try and yields 0.0.
     */
    private Double calcularNuevoImpuesto(Double impuestoActual, Integer porcentaje) {
        Double impuestoNuevo = 0.0;
        Double aux = 0.0;

        try {
            aux = (impuestoActual * porcentaje) / 100;
            impuestoNuevo = impuestoActual - aux;
        } catch (Exception ex) {
            impuestoNuevo = 0.0;
        }

        return impuestoNuevo;
    }

    /**
     * Recomputes tax and line total from subTotal and the row's iva, which is used as a fraction
     * rather than a percent. A subTotal of 1000 at 0.065 gives tax 65 and total 1065, both rounded
     * to five decimals.
     */
    private void refrescarDetalle(DetalleComprobanteTv detTv) {
        Double subTotal = detTv.getSubTotal();
        Double iva = detTv.getIva();

        Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
        detTv.setMontoImpuesto(montoImpuesto);

        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
        detTv.setMontoTotalLinea(totalLinea);
    }

    /**
     * Shows a waiting panel in the global notifications box and lets its controller send the
     * purchase comprobante. It returns false only when the panel's FXML cannot be loaded.
     */
    public boolean mostrarComprobanteHilo(ComprobanteCompraDto comp) {
        try {
            FuncionesGenerales.procesaVBoxNotificaciones();

            GlobalApp.vBoxNotificaciones.setVisible(true);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));

            AnchorPane ancho = fxmlLoader.load();

            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            WaitingViewController waitingViewController = (WaitingViewController) fxmlLoader.getController();
            // The panel controller receives its own pane, the type code and the comprobante before
            // enviarComprobanteCompra is called.
            waitingViewController.setAnchorPane(ancho);
           
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteCompraDto(comp);
            waitingViewController.enviarComprobanteCompra();

        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Validates the screen and submits a purchase comprobante. The checks run in order: sucursal
     * activity code, at least one row, a parsable exchange rate, a registered counterpart, its
     * location fields, then its email. The first failure shows a message and returns without
     * sending.
     */
    @FXML
    private void OnEnviarFactura() {

        // A sucursal must be selected, and a null activity code blocks submission.
        String codigoActividad = cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();

        if (codigoActividad != null) {
            if (!tv_detalleComprobante.getItems().isEmpty()) {
                ComprobanteCompraDto comprobante = new ComprobanteCompraDto();
                BigDecimal tipoCambio;
                try {
                    // BigDecimal parsing rejects empty or non-numeric text such as "" or "5,5",
                    // which stops submission.
                    tipoCambio = new BigDecimal(txtTipoCambio.getText());
                } catch (NumberFormatException e) {
                    funcionesGenerales.MostrarModalInfo("Debe de ingresar un tipo de cambio válido.");
                    return;
                }

                comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
                // Combines the chosen date with the current time of day.
                comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));

                TipoComprobante tipoComprobante = cbxTipoComprobante.getValue();
                comprobante.setTipoCom(tipoComprobante.getCodigo());

                comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
                comprobante.setPlazoCredito(txtPlazoCredito.getText());

                try {
                    // The counterpart must already have an id, and the stored record is re-fetched
                    // from the service so the data sent is current. Any exception in this block
                    // leaves the receptor null.
                    if (receptorFactura.getId() == 0) {
                        funcionesGenerales.MostrarModalInfo("El emisor debe de estra registrado previamente para facturas electrónicas de compra.");
                        return;
                    }
                    Integer id = receptorFactura.getId();
                    receptorFactura = getReceptorId(id);

                    comprobante.setReceptor(receptorFactura);
                } catch (Exception e) {
                    comprobante.setReceptor(null);
                }

                // Only type "08" requires the counterpart, and that is the only type
                // cargarTiposComprobante offers.
                if (comprobante.getReceptor() == null && tipoComprobante.getCodigo().equals("08")) {
                    funcionesGenerales.MostrarModalInfo("El dato del Emisor es obligatorio en facturas electrónicas de compra.");
                    return;
                }

                if (comprobante.getReceptor().getCodigoProvincia() == null || comprobante.getReceptor().getCodigoCanton() == null
                        || comprobante.getReceptor().getCodigoDistrito() == null || comprobante.getReceptor().getCodigoBarrio() == null) {

                    funcionesGenerales.MostrarModalInfo("Los datos de ubicación del Emisor son obligatorios en facturas electrónicas de compra.");
                    return;
                }

                if (comprobante.getReceptor().getCorreo() == null) {
                    funcionesGenerales.MostrarModalInfo("Los datos del correo del Emisor son obligatorios en facturas electrónicas de compra.");
                    return;
                }

                // The company and the emisor are sent as DTOs carrying only their ids, with the
                // emisor linked to the company.
                EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                comprobante.setEmpresa(empresaDto);

                EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                emisorDto.setEmpresa(empresaDto);
                comprobante.setEmisor(emisorDto);

                ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                comprobante.setNormativa(resolucionHaciendaDto);

                comprobante.setSucursal(cbxSucursal.getSelectionModel().getSelectedItem());

                // Builds the detail lines. This step also stores recomputed exoneration amounts
                // back on the table rows.
                List<DetalleComCompraDto> listaDetalleComprobante = getDetalleComprobante();
                comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

                // No reference-document fields are set for this type; the free-text reference goes
                // into documentoReferencia below.
                comprobante.setTipoDocReferencia(null);
                comprobante.setNumeroDocReferencia(null);
                comprobante.setFechaEmisionReferencia(null);
                comprobante.setCodigoReferencia(null);
                comprobante.setRazonReferencia(null);

                // Active payment methods fill slots 1 to 4 in list order. A fifth or later active
                // method is not sent, and inactive ones do not take a slot.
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

                comprobante.setCodigoMonedaResumen(cbxMoneda.getSelectionModel().getSelectedItem().getCodigo());
                comprobante.setTipoCambioResumen(tipoCambio);

                // This runs after getDetalleComprobante, which may have set
                // montoImpuestoExoneracion on the rows. The summary uses that field together with
                // tipoDocumentoExoneracion to decide whether a row counts as exonerated.
                setResumenComprobante(comprobante);

                comprobante.setDocumentoReferencia(txtDocReferencia.getText());
                comprobante.setReversadoTotal("N");

                // Sending happens through the waiting panel. The screen is then replaced by a
                // freshly loaded copy that carries over only the type code, so rows and selections
                // start over.
                mostrarComprobanteHilo(comprobante);
                try {
                    ViewLoader.View<FacturacionCompraViewController> view = ViewLoader.load("/solridor/view/FacturacionCompraView.fxml");
                    view.controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                    GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
                } catch (IOException ex) {
                    Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                funcionesGenerales.MostrarModalInfo("Debe de ingresar como mínimo un producto o servicio.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
        }
    }

    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta;

        respuesta = service.saveReceptor(receptorDto);

        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        }
        Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());

        return null;
    }

    /**
     * Fetches a receptor by id. It returns null when the service reports failure, and otherwise
     * the result stored under ESTADO.OK's key.
     */
    private ReceptorDto getReceptorId(Integer id) {
        ReceptorDto receptorDto = new ReceptorDto();

        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");

        Respuesta respuesta = service.getReceptorId(id);

        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado(ESTADO.OK.VALUE());
            return receptorDto;
        }

        return null;
    }

    /**
     * Binds the columns to row properties and sets up editing. Cantidad, descuento and total de
     * línea use numeric editing cells and detalle a text cell. Each numeric commit recomputes the
     * row in the chain total, subtotal, tax, line total and then refreshes the summary.
     */
    private void crearRelacionDetalle() {
        tv_detalleComprobante.setEditable(true);

        Callback<TableColumn<DetalleComprobanteTv, Number>, //
                TableCell<DetalleComprobanteTv, Number>> cellFactory = //
                (TableColumn<DetalleComprobanteTv, Number> p) -> new EditingCellCompra();
        Callback<TableColumn<DetalleComprobanteTv, String>, //
                TableCell<DetalleComprobanteTv, String>> cellFactoryString = //
                (TableColumn<DetalleComprobanteTv, String> param) -> new EditingCellStringCompra();

        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        tbcUnidad.setCellValueFactory(cd -> cd.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        tbcDetalle.setEditable(true);

        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);

        // Quantity edit: total = quantity × unit price, subtotal = total − discount, tax =
        // subtotal × iva, line = tax + subtotal, each rounded to five decimals. For example, 3 ×
        // 1000 = 3000, a discount of 100 gives 2900, iva 0.13 gives 377, and the line is 3277.
        tbcCantidad.setOnEditCommit(t -> {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setCantidad(t.getNewValue().doubleValue());

            Double cantidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getCantidad();
            Double precioUnidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getPrecioUnitario();

            Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotal(total);

            Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();

            Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setSubTotal(subTotal);

            Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();

            Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

            Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);

            obtenerResumen();
        }
        );

        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(true);

        // A discount edit keeps the stored total and reruns subtotal, tax and line total. A total
        // of 3000 with a discount of 500 gives a subtotal of 2500.
        tbcDescuento.setOnEditCommit(t -> {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoDescuento(t.getNewValue().doubleValue());

            Double cantidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getCantidad();
            Double total = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoTotal();

            Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();

            Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setSubTotal(subTotal);

            Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();

            Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

            Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);

            obtenerResumen();
        }
        );

        tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);
        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);

        // Editing the line total sets quantity to 1, turns the entered amount into the unit price,
        // clears the discount and recomputes the row, so the figure typed is then overwritten by
        // the recomputed line total.
        tbcTotalLinea.setOnEditCommit(t -> {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotalLinea(t.getNewValue().doubleValue());


            t.getTableView().getItems().get(t.getTablePosition().getRow()).setCantidad(1.0);
            
            
            // When the product's price includes tax, the entered amount is divided by 1 +
            // rate/100, so 1130 at rate 13 gives a unit price of 1000. The recomputed line total
            // is then 1000 plus 1000 × iva.
            if (t.getTableView().getItems().get(t.getTablePosition().getRow()).getProductoServicioDto().getImpuestoIncluido().equalsIgnoreCase("S")) {

                double tarifaImpuesto = t.getTableView().getItems()
                        .get(t.getTablePosition().getRow()).getProductoServicioDto().getTarifaImpuesto().doubleValue();

                double variableImpuesto = (tarifaImpuesto / 100) + 1;

                double precioSinImpuesto = new BigDecimal(t.getNewValue().doubleValue() / variableImpuesto).setScale(5, RoundingMode.HALF_UP).doubleValue();

                t.getTableView().getItems().get(t.getTablePosition().getRow()).setPrecioUnitario(precioSinImpuesto);

            } else {
                // Otherwise the amount itself becomes the unit price and tax is added on top, so
                // 1130 at iva 0.13 gives a line of 1276.9.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setPrecioUnitario(t.getNewValue().doubleValue());
            }


            Double cantidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getCantidad();
            Double precioUnidad = t.getTableView().getItems().get(t.getTablePosition().getRow()).getPrecioUnitario();

            Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotal(total);

            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoDescuento(0.0);
            Double descuento = t.getTableView().getItems().get(t.getTablePosition().getRow()).getMontoDescuento();

            Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
            
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setSubTotal(subTotal);

            Double iva = t.getTableView().getItems().get(t.getTablePosition().getRow()).getIva();

            Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoImpuesto(montoImpuesto);

            Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setMontoTotalLinea(totalLinea);

            obtenerResumen();
        }
        );

    }

    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Recomputes the four summary labels from the rows. Each row's montoTotal goes to gravado or
     * exento by its exento flag, and to services or merchandise by its CABYS code. A row that fits
     * neither category still adds its discount and tax.
     */
    private void obtenerResumen() {

        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0.0;
        Double totalServiciosExentos = 0.0;
        Double totalServiciosExonerado = 0.0;

        Double totalMercanciaGravados = 0.0;
        Double totalMercanciaExentos = 0.0;
        Double totalMercanciaExonerado = 0.0;

        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;

        for (DetalleComprobanteTv detalle : listaDetalle) {

            // Category sums here ignore exoneration percentages; the full montoTotal of a
            // non-exempt row counts as gravado.
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }

            if (detalle.getMontoImpuestoExoneracion() != null) {
                if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                    totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }

            if (detalle.getMontoImpuestoExoneracion() != null) {
                if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                    totalMercanciaExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }
            }

            // Discounts and taxes are accumulated with five-decimal rounding at each step.
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();

        }

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        totalVenta = new BigDecimal(totalGravado + totalExento).setScale(5, RoundingMode.HALF_UP).doubleValue();
        // Net sale = total sale − discounts, and the comprobante total = net sale + taxes. A sale
        // of 3000 with a discount of 100 and taxes of 377 gives 3277.
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblTotalcom.setText(formatter.format(totalComprobante));

    }

    /**
     * Offers a single type, code "08" with "Factura compra", and preselects it.
     */
    private void cargarTiposComprobante() {

        List<TipoComprobante> lista = new ArrayList<TipoComprobante>();

        TipoComprobante tps1 = new TipoComprobante("08", "Factura compra");
        lista.add(tps1);

        ObservableList<TipoComprobante> tipoPsLsista = FXCollections.observableArrayList(lista);
        cbxTipoComprobante.setItems(tipoPsLsista);
        cbxTipoComprobante.getSelectionModel().selectFirst();
    }

    /**
     * Fills the comprobante's summary totals from the rows for submission. Unlike obtenerResumen,
     * it splits a row between gravado and exonerado by its exoneration percentage when
     * montoImpuestoExoneracion or tipoDocumentoExoneracion is set.
     */
    private void setResumenComprobante(ComprobanteCompraDto comp) {
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0.0;
        Double totalServiciosExentos = 0.0;
        Double totalServiciosExonerado = 0.0;

        Double totalMercanciaGravados = 0.0;
        Double totalMercanciaExentos = 0.0;
        Double totalMercanciaExonerado = 0.0;

        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;

        for (DetalleComprobanteTv detalle : listaDetalle) {

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                // A row counts as plain gravado only when both exoneration fields are null; if
                // either is set, it takes the split path.
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalServiciosGravados = new BigDecimal(totalServiciosGravados + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    // The taxed share is (100 − percentage)/100 of montoTotal, so 1000 at 50 gives
                    // 500 gravado.
                    Double gravadoExo = (100 - detalle.getPorcentajeCompraExoneracion()) / 100.0;
                    gravadoExo = new BigDecimal(gravadoExo * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalServiciosGravados = totalServiciosGravados + new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }
            }

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos = new BigDecimal(totalServiciosExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }

            // The exonerated share requires both fields to be set and is percentage/100 of
            // montoTotal, so 1000 at 50 gives 500 exonerado.
            if (detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null) {
                if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = detalle.getPorcentajeCompraExoneracion() / 100.0;
                    exonerado = new BigDecimal(exonerado * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalServiciosExonerado = totalServiciosExonerado + new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalMercanciaGravados = new BigDecimal(totalMercanciaGravados + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    Double gravadoExo = (100 - detalle.getPorcentajeCompraExoneracion()) / 100.0;
                    gravadoExo = new BigDecimal(gravadoExo * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalMercanciaGravados = totalMercanciaGravados + new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos = new BigDecimal(totalMercanciaExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }

            if (detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null) {
                if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = detalle.getPorcentajeCompraExoneracion() / 100.0;
                    exonerado = new BigDecimal(exonerado * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalMercanciaExonerado = totalMercanciaExonerado + new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }
            }

            // Discounts are summed here without rounding at each step; the final value is rounded
            // when it is stored.
            totalDescuentos = totalDescuentos + detalle.getMontoDescuento();

            // Taxes are the sum of each row's current montoImpuesto, which refrescarDetalle has
            // already reduced for exonerated rows.
            if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            } else {
                totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }

        }

        totalGravado = new BigDecimal(totalServiciosGravados + totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExento = new BigDecimal(totalServiciosExentos + totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExonerado = new BigDecimal(totalServiciosExonerado + totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
        // The sale total includes the exonerated share, so a row of 1000 at 50 still adds 1000:
        // 500 gravado plus 500 exonerado.
        totalVenta = new BigDecimal(totalGravado + totalExento + totalExonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        comp.setTotalServGravadosResumen(new BigDecimal(totalServiciosGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExentosResumen(new BigDecimal(totalServiciosExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExoneradosResumen(new BigDecimal(totalServiciosExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasGravadasResumen(new BigDecimal(totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExentasResumen(new BigDecimal(totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExoneradasResumen(new BigDecimal(totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalGravadoResumen(new BigDecimal(totalGravado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExentoResumen(new BigDecimal(totalExento).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExoneradoResumen(new BigDecimal(totalExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaResumen(new BigDecimal(totalVenta).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalDescuentosResumen(new BigDecimal(totalDescuentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaNetaResumen(new BigDecimal(totalVentaNeta).setScale(5, RoundingMode.HALF_UP));
        comp.setMontoImpuestoResumen(new BigDecimal(totalImpuestos).setScale(5, RoundingMode.HALF_UP).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalComprobanteResumen(new BigDecimal(totalComprobante).setScale(5, RoundingMode.HALF_UP));
        // Other charges and returned VAT are always sent as zero.
        comp.setTotalOtrosCargosResumen(new BigDecimal(0));
        comp.setTotalIvaDevueltoResumen(new BigDecimal(0));

    }

    /**
     * Passes the code field, the current selections and the code to the lookup. When it resolves a
     * product, the callback stores it and runs agregarProducto.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        codigoLookup.buscar(txtCodigoPS, cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(), codigo, avisarSiVacio, producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /**
     * Hands the code field and the newly selected emisor and sucursal to the lookup's
     * alTerminarCatalogos. Any product it resolves is added the same way as in buscarCodigoLector.
     */
    private void retomarCodigoPendiente() {
        codigoLookup.alTerminarCatalogos(txtCodigoPS, cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(), producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();

        ProductoServicioDto productoServicioDto = new ProductoServicioDto();
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;

        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(), cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }

        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");

        } else {
            productoServicioDto = null;
            funcionesGenerales.MostrarModalInfo("No se encontró ningún producto o servicio con el código digitado.");
        }
        return productoServicioDto;
    }

    /**
     * Converts the table rows to DetalleComCompraDto lines numbered from 1 in table order.
     * Quantity is rounded to three decimals and amounts to five.
     */
    private List<DetalleComCompraDto> getDetalleComprobante() {
        List<DetalleComCompraDto> listaDetalleComprobante = new ArrayList<DetalleComCompraDto>();

        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea = 0;

        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;

            DetalleComCompraDto detalle = new DetalleComCompraDto();

            detalle.setNumeroLinea(linea);
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));

            // A non-zero discount gets the fixed nature text "Descuento"; rows without a discount
            // leave it unset.
            if (Double.compare(det.getMontoDescuento(), 0) != 0) {
                detalle.setNaturlezaDescuento("Descuento");
            }

            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));

            BigDecimal impuestoNeto = new BigDecimal(BigInteger.ZERO);

            // Tax fields are filled only for non-exempt products, using the product's tax type,
            // tarifa code and rate. Exempt products, and taxed lines without an exoneration
            // document type, send impuestoNeto as null.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));

                impuestoNeto = new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP);

                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());

                    // The exonerated amount is recomputed from the row's default rate as subTotal
                    // × ivaDefecto − current tax, so 1000 × 0.13 − 65 = 65. It is also written
                    // back onto the table row.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.ivaDefecto, det.getMontoImpuesto(), det.getSubTotal())).setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    det.setMontoImpuestoExoneracion(impuestoExo);

                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    impuestoNeto.subtract(impuestoExo);

                    BigDecimal montoImpuesto;
                    montoImpuesto = new BigDecimal(BigInteger.ZERO);

                    // The line's montoImpuesto becomes the current tax plus the exonerated amount,
                    // which is the tax before exoneration: 65 + 65 = 130.
                    montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));

                    detalle.setMontoImpuesto(montoImpuesto);

                } else {
                    impuestoNeto = null;
                }
            } else {
                impuestoNeto = null;
            }

            // For exonerated lines, impuestoNeto holds the row's current reduced tax, 65 in the
            // example above.
            detalle.setImpuestoNeto(impuestoNeto);

            // The line total is taken from the row's own montoTotalLinea and is not recomputed
            // here.
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));

            detalle.setProductoServicio(det.getProductoServicioDto());

            listaDetalleComprobante.add(detalle);
        }

        return listaDetalleComprobante;
    }

    /**
     * Returns the tax that ivaDefecto gives on subTotal, rounded to five places, minus the tax
     * currently on the row. A subTotal of 1000 with ivaDefecto 0.13 and current tax 65 gives 65;
     * if the current tax already uses the default rate, the result is 0.
     */
    private Double getMontoExonerado(Double ivaDefecto, Double montoImpuestoActual, Double subTotal) {

        Double value = 0.0;

// 1. Monto de impuesto sin exoneración aplicada
        Double montoImpuesto = new BigDecimal(subTotal * ivaDefecto)
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

// 2. Diferencia = impuesto sin exoneración - impuesto actual (ya exonerado)
        value = montoImpuesto - montoImpuestoActual;

        return value;
    }

    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje) {
        Double value = 0.0;
        Double aux = 0.0;
        aux = (ivaDefecto * porcentaje) / 100;
        value = ivaDefecto - aux;

        return value;
    }

    /**
     * Checks a product's tax rate against the catalog from TarifaImpuestoService. An exempt
     * product passes. A non-exempt product passes only when a catalog entry with its tarifa code
     * exists and that entry's rate compares equal to the product's; compareTo is used, so 13 and
     * 13.00 match.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {

        Boolean isValid = null;

        if (ps.getExento().equalsIgnoreCase("N")) { //no es exento

            try {

                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");

                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();

                List<TarifaImpuestoDto> tarifasImpuesto;

                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }
                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {

                    // Codes are matched ignoring case. If several entries share a code, findAny
                    // may return any of them.
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream()
                            .filter((e) -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa()))
                            .findAny()
                            .orElse(null);

                    if (tarifaImpuestoDto != null) {
                        if (tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }

                } else {
                    isValid = false;
                }
            } catch (Exception ex) {
                // An exception shows this message, and then the generic message below as well,
                // because isValid is left false.
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }

        } else {
            isValid = true;
        }

        // Every failing path, including an empty catalog or a service error, ends here with the
        // configuration message, and false is returned to agregarProducto, which then adds
        // nothing.
        if (!isValid) {
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }

        return isValid;
    }

}
