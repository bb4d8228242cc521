/*
 * Runs a point-of-sale screen that builds a sale line by line from scanned or searched product
 * codes, keeps running totals and change on screen, and turns the table into an electronic ticket
 * or invoice DTO when the cashier submits. initialize wires the table, payment fields and keyboard
 * shortcuts, then loads issuers, branches and sale conditions in the background. A shared
 * generation counter discards stale replies. Adding, removing, exempting and editing quantity,
 * discount or total all end in obtenerResumen, which refreshes the labels and the montoFactura
 * used for change. OnEnviarFactura validates, fills the DTO (getDetalleComprobante must run before
 * setResumenComprobante), hands it to a waiting panel and opens a fresh POS window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.MonedaDto;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.ResolucionHaciendaDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoComprobante;
import solridor.service.EmisorService;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.SucursalEmisorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AjusteVentana;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FactuxTheme;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.FxIo;
import solridor.util.Mensaje;
import solridor.util.NotificacionHelper;
import solridor.util.ProductoCodigoLookup;
import solridor.util.Respuesta;
import solridor.util.VALIDACION;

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
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Controller created by the FXML loader; the fields marked FXML are injected before initialize
 * runs, so none of them may be used from the constructor or field initialisers.
 */
public class FacturacionPosSimpliViewController implements Initializable {

    /**
     * Replaced by aplicarCatalogosInicio only when the loaded list of sale conditions is
     * non-empty; otherwise the combo keeps whatever items it already had.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;
    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    private ScrollPane scrollPos;
    @FXML
    private StackPane marcoPos;
    @FXML
    private VBox boxPos;
    @FXML
    private VBox boxLateral;
    @FXML
    ComboBox<CondicionVentaDto> cbxCondicionVenta;
    @FXML
    DatePicker dpFechaEmision;
    @FXML
    ImageView imgEditarPlazoCredito;
    @FXML
    ImageView imgEditarMedioPago;
    @FXML
    ImageView imgEditarEmisor;
    @FXML
    TextField txtCodigoPS;
    @FXML
    TextField txtPlazoCredito;
    @FXML
    TextField txtCantidad;
    @FXML
    TextField txtPagoEfectivo;
    @FXML
    TextField txtPagoOtro;
    @FXML
    Label lblTotalcom;
    @FXML
    Label lblDescuentos;
    @FXML
    Label lblSubTotal;
    @FXML
    Label lblVuelto;
    /**
     * Customer for the next document; starts as an empty DTO, is replaced only when the customer
     * search returns a selection, and OnEnviarFactura saves it first when its id is zero.
     */
    ReceptorDto receptorFactura = new ReceptorDto();
    /**
     * Payment-method entries from llenarMedioPagos; guardarMediosPago sets each entry's active
     * flag from the check boxes, and OnEnviarFactura copies the active codes into the DTO in list
     * order.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Hand-off slot: each path that finds a product (search dialog, code lookup, pending code)
     * stores it here and then calls agregarProducto, which reads it; a cancelled search dialog
     * leaves it null.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
    ObservableList<EmisorDto> emisoresLista;
    @FXML
    Text txtReceptor;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;

    @FXML
    private JFXCheckBox checkOtros;
    @FXML
    private JFXCheckBox checkEfectivo;
    @FXML
    private JFXCheckBox checkTerceros;
    @FXML
    private JFXCheckBox checkTarjeta;
    @FXML
    private JFXCheckBox checkCheque;
    @FXML
    private JFXCheckBox checkTransferencia;
    @FXML
    private JFXCheckBox checkModoRomana;
    @FXML
    private JFXCheckBox checkImprimeCopia;

    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;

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
     * Set through the setter by mostrarFacturacionPos on the window it opens, always with "04".
     */
    String tipoComprobanteGlobal = null;
    /**
     * Two instances of the same helper type: funcionesGenerales serves modals, product search and
     * the cash-box lookup, funGenerales the payment-method list and the customer search.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    FuncionesGenerales funGenerales = new FuncionesGenerales();
    /**
     * Document total last computed by obtenerResumen; the payment listeners read it to show
     * change, so it stays zero until the first line is added.
     */
    BigDecimal montoFactura = new BigDecimal(BigInteger.ZERO);
    /**
     * Two fixed decimals with grouping, using the default locale's symbols; used for the total,
     * discount, subtotal and change labels.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    /*Carga de catálogos en segundo plano + búsqueda por código.*/
    private boolean aplicandoCatalogos;
    /**
     * Generation number shared by the initial catalog load and every issuer change; each request
     * takes a new value and its reply is applied only if no later request has started.
     */
    private int cargaCatalogos;
    /**
     * Owns the code search, including codes typed before the catalogs finish, which it holds until
     * retomarCodigoPendiente runs.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        AjusteVentana.instalar(scrollPos, marcoPos, boxPos, boxLateral);

        // Columns are wired before any rows can arrive, because scans and the pending-code replay
        // add rows through this same table.
        crearRelacionDetalle();

        // Filled synchronously, so cbxTipoComprobante has a value even before the background
        // catalogs arrive.
        cargarTiposComprobante();
        /*Emisores, sucursales y condiciones se cargan en segundo plano
         *(iniciarCargaCatalogos).*/

        //llenar lista de medios de pago
        mediosPago = funGenerales.llenarMedioPagos();

        //validar que solo se digiten valores numericos en los montos de pago
        FuncionesGenerales.setValidationTextField(txtPagoEfectivo, VALIDACION.DECIMAL_5);
        FuncionesGenerales.setValidationTextField(txtPagoOtro, VALIDACION.DECIMAL_5);

        //----------------Establecer la fecha inicial ---------------------------------
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);

        // Started after the synchronous setup, so the combos and table are already configured when
        // the reply is applied.
        iniciarCargaCatalogos();

        /*La cantidad solo acepta hasta 16 enteros y 3 decimales; el vuelto se
         *recalcula con cada cambio en los montos de pago.*/
        txtCantidad.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                // Examples: "12.345" is kept, "12.3456" reverts to the previous text, and "" or a
                // lone "." pass the filter and are only rejected later, when agregarProducto
                // parses the quantity.
                if (!newValue.matches("\\d{0,16}([\\.]\\d{0,3})?")) {
                    txtCantidad.setText(oldValue);
                }
            }
        });

        // Each keystroke in either payment field recomputes change against montoFactura; with
        // false, validaPago never shows a dialog and yields 0.00 while the payment falls short.
        txtPagoEfectivo.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                String vuelto = validaPago(montoFactura, false);
                lblVuelto.setText(vuelto);
            }
        });

        txtPagoOtro.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                String vuelto = validaPago(montoFactura, false);
                lblVuelto.setText(vuelto);
            }
        });

        // Enter moves the cashier along quantity to code, cash to other payment, and other payment
        // to submit, so a whole sale can be rung up from the keyboard.
        txtCantidad.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                txtCodigoPS.requestFocus();
            }
        });

        txtPagoEfectivo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                txtPagoOtro.requestFocus();
                txtPagoOtro.selectAll();
            }
        });

        txtPagoOtro.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Enter in the last payment field submits directly and runs the same checks as the
                // button and F12.
                OnEnviarFactura();
            }
        });

        // Placed last because it defers its work with Platform.runLater, which runs after
        // initialize returns and the loader's caller has had a chance to attach the root to a
        // scene.
        configurarAtajosPos();
    }

    /*Atajos globales del POS: F2 foco código, F3 buscar PS, F4 cliente,
     *F5 cobrar (foco efectivo), F7 quitar línea, F12 enviar factura,
     *ESC regresar al código. La escena aún no existe en initialize():
     *si no está lista se espera a que se asigne.*/
    private void configurarAtajosPos() {
        // Deferred so the scene check happens after the current event, when the view may already
        // be inside a scene.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (txtCodigoPS.getScene() != null) {
                    registrarAtajosPos(txtCodigoPS.getScene());
                } else {
                    // If the root is still detached, the first non-null scene assigned triggers
                    // the registration.
                    txtCodigoPS.sceneProperty().addListener(new ChangeListener<Scene>() {
                        @Override
                        public void changed(ObservableValue<? extends Scene> obs,
                                Scene anterior, Scene actual) {
                            if (actual != null) {
                                registrarAtajosPos(actual);
                            }
                        }
                    });
                }
                /*Foco inicial en el código.*/
                txtCodigoPS.requestFocus();
            }
        });
    }

    private void registrarAtajosPos(Scene scene) {
        // An event filter on the scene sees key presses before the focused control does, so the
        // function keys work even while a text field or the table has focus; consume stops the key
        // from reaching that control.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                if (e.getCode() == KeyCode.F2) {
                    txtCodigoPS.requestFocus();
                    txtCodigoPS.selectAll();
                    e.consume();
                } else if (e.getCode() == KeyCode.F3) {
                    onBtnFiltrar();
                    e.consume();
                } else if (e.getCode() == KeyCode.F4) {
                    onBtnCliente();
                    e.consume();
                } else if (e.getCode() == KeyCode.F5) {
                    txtPagoEfectivo.requestFocus();
                    txtPagoEfectivo.selectAll();
                    e.consume();
                } else if (e.getCode() == KeyCode.F7) {
                    onBtnEliminarLinea();
                    e.consume();
                } else if (e.getCode() == KeyCode.F12) {
                    OnEnviarFactura();
                    e.consume();
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    txtCodigoPS.requestFocus();
                    e.consume();
                }
            }
        });
    }

    /*Carga en segundo plano de emisores+sucursales+condiciones; el contador
     *de generación descarta respuestas de cargas anteriores.*/
    private void iniciarCargaCatalogos() {
        // Captured as final values so the background supplier reads a fixed company id and
        // generation.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // Pre-increment: the first load gets 1, an issuer change during it gets 2, and when reply
        // 1 arrives gen no longer matches cargaCatalogos, so it is dropped.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxEmisor, cbxSucursal, cbxCondicionVenta);
        FxIo.supply("factux-pos-simpli-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    try {
                        if (gen != cargaCatalogos) {
                            return; /*carga posterior: respuesta vieja, descartada.*/
                        }
                        aplicarCatalogosInicio(data);
                    } finally {
                        // Only the newest request clears the busy state; a stale reply leaves the
                        // combos busy for the request that superseded it.
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxEmisor, cbxSucursal, cbxCondicionVenta);
                        }
                    }
                });
    }

    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        // A null result leaves the combos as they were and skips the pending-code replay.
        if (data == null) {
            return;
        }
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            // Preferred issuer from the loader wins, else the first entry; with an empty list
            // nothing is selected.
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }

            // Branches come in the same reply, so no per-issuer reload is needed here; this is why
            // the flag suppresses onCbxEmisorChanged during these selections.
            aplicarSucursales(data.sucursales, data.sucursal);

            if (data.condiciones != null && !data.condiciones.isEmpty()) {
                condicionesVentaLista = FXCollections.observableArrayList(data.condiciones);
                cbxCondicionVenta.setItems(condicionesVentaLista);
                cbxCondicionVenta.getSelectionModel().selectFirst();
            }
        } finally {
            // Cleared in finally so a failure while filling the combos cannot leave issuer changes
            // ignored for good.
            aplicandoCatalogos = false;
        }
        /*Si el cajero ya tecleó/escaneó un código mientras cargaban los
         *catálogos, se procesa ahora contra la sucursal ya resuelta.*/
        retomarCodigoPendiente();
    }

    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        // A null list becomes an empty one, which clears the combo and returns before any
        // selection or scale-mode change.
        sucursalLista = FXCollections.observableArrayList(
                sucursales == null ? Collections.<SucursalEmisorDto>emptyList() : sucursales);
        cbxSucursal.setItems(sucursalLista);
        if (sucursalLista.isEmpty()) {
            return;
        }
        // Example: with branches [A, B] and no preferred branch, A is selected and its usaRomana
        // flag ("S" in any case means on) sets the scale-code mode.
        SucursalEmisorDto seleccion = (sucursal != null) ? sucursal : sucursalLista.get(0);
        cbxSucursal.getSelectionModel().select(seleccion);
        if (checkModoRomana != null && seleccion != null) {
            checkModoRomana.setSelected(getBooleanValue(seleccion.getUsaRomana()));
        }
    }

    private void cargarTiposComprobante() {
        List<TipoComprobante> lista = new ArrayList<>();
        // The ticket is added first, so selectFirst makes "04" the default type and an invoice
        // must be picked explicitly.
        TipoComprobante tps1 = new TipoComprobante("01", "Factura electrónica");
        TipoComprobante tps2 = new TipoComprobante("04", "Tiquete electrónico");
        lista.add(tps2);
        lista.add(tps1);
        ObservableList<TipoComprobante> tipoPsLsista = FXCollections.observableArrayList(lista);
        cbxTipoComprobante.setItems(tipoPsLsista);
        cbxTipoComprobante.getSelectionModel().selectFirst();
    }

    /**
     * Synchronous variant of the issuer load: calls the service on the calling thread and selects
     * the first issuer only when the reply succeeds.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    /**
     * Clears the branch combo before checking the reply, so a failed call leaves it empty rather
     * than showing the previous issuer's branches.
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

    /**
     * Copies each check box into the entry with the matching code: 01 checkEfectivo, 02
     * checkTarjeta, 03 checkCheque, 04 checkTransferencia, 05 checkTerceros, 99 checkOtros;
     * entries with other codes keep their flag. It must run before isActivo is read.
     */
    public void guardarMediosPago() {
        for (MedioPagoDto medio : mediosPago) {
            if (medio.getCodigo().equalsIgnoreCase("01")) {
                medio.setActivo(checkEfectivo.isSelected());
            }
            if (medio.getCodigo().equalsIgnoreCase("02")) {
                medio.setActivo(checkTarjeta.isSelected());
            }
            if (medio.getCodigo().equalsIgnoreCase("03")) {
                medio.setActivo(checkCheque.isSelected());
            }
            if (medio.getCodigo().equalsIgnoreCase("04")) {
                medio.setActivo(checkTransferencia.isSelected());
            }
            if (medio.getCodigo().equalsIgnoreCase("05")) {
                medio.setActivo(checkTerceros.isSelected());
            }
            if (medio.getCodigo().equalsIgnoreCase("99")) {
                medio.setActivo(checkOtros.isSelected());
            }
        }
    }

    /**
     * Percentage-based tax: price 1000 with impuesto 13 gives 130.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * impuesto) / 100;
        return monto;
    }

    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        String codigoProducto = null;

        // In scale mode the scanned label is split into a product code and a quantity, and the
        // quantity is written to txtCantidad before the lookup runs.
        if (checkModoRomana.isSelected()) {
            codigoProducto = descomponerCodigoRomana(txtCodigoPS.getText());
        } else {
            codigoProducto = txtCodigoPS.getText();
        }

        buscarCodigoLector(codigoProducto, false);

    }

    private String descomponerCodigoRomana(String codigoRomana) {
        // Any text that is not exactly 13 characters yields null and leaves the quantity field
        // unchanged.
        if (codigoRomana.length() != 13) {
            return null;
        }

        // Example: "2123456012505" gives code "123456" and quantity text "01250", which becomes
        // 1.25; the first and last characters are not used, and non-digits in the quantity part
        // make Double.valueOf throw NumberFormatException.
        String codigo = codigoRomana.substring(1, 7);
        String cantidad = codigoRomana.substring(7, 12);
        Double can = Double.valueOf(cantidad);
        can = can / 1000;
        txtCantidad.setText(can.toString());
        return codigo;
    }

    private void agregarProducto() {
        EmisorDto emisor = (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem();
        String producto = productoServicioAgregar.getDescripcion();
        BigDecimal existencia = productoServicioAgregar.getExistencia();
        // Only warns; the product is still added. Example: invMinStock 5 and existencia 5 trigger
        // the notice, because the comparison includes equality.
        if (emisor.getInvNotificaStock().equalsIgnoreCase("S")) {
            if (productoServicioAgregar.getExistencia().compareTo(emisor.getInvMinStock()) <= 0) {
                funcionesGenerales.MostrarModalInfo("El producto/servicio [" + producto + "] esta a punto de agotarse. Cantidad restante [" + existencia.toEngineeringString() + "]");
            }
        }

        Double cantidad;
        // Empty text or a lone "." (both allowed by the quantity filter) fail here and abort the
        // add with a message.
        try {
            cantidad = Double.valueOf(txtCantidad.getText());
        } catch (NumberFormatException ex) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad válida.");
            return;
        }
        Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
        // The product's tax amount is per unit, so it is scaled by the quantity. Example: price
        // 1000, unit tax 130, quantity 2 gives subtotal 2000, tax 260 and line total 2260.
        Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
        Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        // Rows are matched by product code, so scanning the same product again grows the existing
        // row instead of adding a second one.
        Optional<DetalleComprobanteTv> matchingObject = listaDetalle.stream()
                .filter(p -> p.getCodigoProducto().equals(productoServicioAgregar.getCodigo()))
                .findFirst();

        if (matchingObject.isPresent()) {
            // Recomputed from the row's own price, discount and iva, so earlier edits to that row
            // survive; each step is rounded to five decimals HALF_UP. Example: a row at quantity
            // 2, price 1000, discount 0, iva 0.13, plus 1 more, gives total 3000, tax 390 and line
            // total 3390.
            Double newCantidad = matchingObject.get().getCantidad().doubleValue();
            newCantidad = newCantidad + cantidad;
            Double precioUnidad = matchingObject.get().getPrecioUnitario();
            Double total = new BigDecimal(newCantidad * precioUnidad).setScale(5, RoundingMode.HALF_UP).doubleValue();
            matchingObject.get().setMontoTotal(total);
            Double descuento = matchingObject.get().getMontoDescuento();
            Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
            matchingObject.get().setSubTotal(subTotal);
            Double iva = matchingObject.get().getIva();
            Double montoImpuesto2 = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
            matchingObject.get().setMontoImpuesto(montoImpuesto2);
            Double totalLinea = new BigDecimal(montoImpuesto2 + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
            matchingObject.get().setMontoTotalLinea(totalLinea);
            matchingObject.get().setCantidad(newCantidad);
        } else {
            // New rows start with no discount, so total and subtotal are both price times
            // quantity.
            DetalleComprobanteTv nuevo = new DetalleComprobanteTv(cantidad,
                    productoServicioAgregar.getUnidadMedida(),
                    productoServicioAgregar.getDescripcion(),
                    precioUni,
                    Double.valueOf(precioUni * cantidad),
                    0.0,
                    Double.valueOf(precioUni * cantidad),
                    montoImpuesto,
                    precioConImpuesto,
                    productoServicioAgregar.getCodigo(),
                    productoServicioAgregar
            );
            // Tipo and exento decide which summary bucket the row's amount lands in.
            nuevo.setTipo(productoServicioAgregar.getTipo());
            nuevo.setExento(productoServicioAgregar.getExento());

            tv_detalleComprobante.getItems().add(nuevo);
        }
        // Totals are refreshed after each row change, because montoFactura and the change label
        // depend on them.
        obtenerResumen();

        /*Devolver el foco al lector para escanear el siguiente producto.*/
        txtCodigoPS.clear();
        txtCodigoPS.requestFocus();
    }

    @FXML
    private void onBtnEliminarLinea() {
        // With no row selected nothing matches, and the totals are recomputed all the same.
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        obtenerResumen();
    }

    @FXML
    private void onBtnBuscarPS() {
        // Same path as pressing Enter in the code field, but an empty field shows a message
        // instead of searching.
        if (!txtCodigoPS.getText().isEmpty()) {
            String codigoProducto = null;
            if (checkModoRomana.isSelected()) {
                codigoProducto = descomponerCodigoRomana(txtCodigoPS.getText());
            } else {
                codigoProducto = txtCodigoPS.getText();
            }
            buscarCodigoLector(codigoProducto, false);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }

    @FXML
    private void onBtnFiltrar() {
        EmisorDto emisorDto = (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem();
        // Opens the product search for the selected issuer and branch; both combos must have a
        // selection, since their items are dereferenced directly. A cancelled search returns null
        // and nothing is added.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(),
                ((SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem()).getId(),
                emisorDto.getInventarioCompartido());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }

    @FXML
    private void onBtnCliente() {
        // A cancelled search keeps the previous customer; the label shows a name only for a
        // customer with an id, so the initial empty DTO reads "Sin cliente".
        ReceptorDto seleccionado = funGenerales.BusquedaClientesController(
                ((EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem()).getId());
        if (seleccionado != null) {
            receptorFactura = seleccionado;
        }
        if (receptorFactura != null && receptorFactura.getId() != null) {
            txtReceptor.setText(receptorFactura.getNombre());
        } else {
            txtReceptor.setText("Sin cliente");
        }
    }

    @FXML
    private void onBtnExonerarLinea() {

        // Only taxed rows (exento N) can carry an exemption; exempt rows and a missing selection
        // get a message instead.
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

    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        Stage stage;
        Parent root = null;
        // The dialog is pre-filled with the row's current exemption data so it can be edited
        // rather than re-entered.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));

        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();
        exoneracionViewController.cargarExoneracion(detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());

        stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        // showAndWait blocks until the dialog closes, so its public fields can be read right
        // afterwards.
        stage.showAndWait();
        if (exoneracionViewController.modifico == true) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
            // The new rate is derived from ivaDefecto rather than the current iva, so editing an
            // exemption twice does not compound. Example: ivaDefecto 0.13 with 50 percent gives
            // 0.065; with 100 percent it gives 0.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));
            refrescarDetalle(detalleTv);
            obtenerResumen();
        }
    }

    /**
     * Any exception, such as a null percentage failing to unbox, yields 0.0.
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
     * Recomputes only the tax and the line total from the stored subtotal; quantity, price and
     * discount are untouched. Example: subtotal 2000 and iva 0.065 give tax 130 and line total
     * 2130.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        Double montoImpuesto2 = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto2);
        Double totalLinea = new BigDecimal(montoImpuesto2 + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }

    /**
     * Opens a modal summary dialog, passing the document, the change text and a copy count (two
     * when checkImprimeCopia is ticked, else one), and blocks until it closes.
     */
    public void mostrarPostFacturacion(ComprobanteElectronicoDto comp, String vuelto) {
        Stage stage;
        Parent root = null;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PostFacturacionView.fxml"));

        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }

        PostFacturacionViewController controller
                = fxmlLoader.getController();

        Integer copiesInvoice = 1;

        if (checkImprimeCopia.isSelected()) {
            copiesInvoice = 2;
        }

        controller.mostrarComprobanteHilo(comp, vuelto, copiesInvoice);

        stage = new Stage();

        stage.setScene(new Scene(root));

        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
    }

    /**
     * Adds a WaitingView panel to the shared notification box and has its controller send the
     * document with the same copy rule as above; returns false only when the FXML fails to load.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        AnchorPane ancho;
        FXMLLoader fxmlLoader;

        try {
            FuncionesGenerales.procesaVBoxNotificaciones();

            GlobalApp.vBoxNotificaciones.setVisible(true);

            fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            ancho = fxmlLoader.load();

            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);

            Integer copiesInvoice = 1;

            if (checkImprimeCopia.isSelected()) {
                copiesInvoice = 2;
            }

            WaitingViewController waitingViewController = fxmlLoader.getController();

            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setCopies(copiesInvoice);
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarFacturaSimplificada();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    @FXML
    private void onCbxEmisorChanged() {
        /*Al cambiar el emisor se recargan sus sucursales en segundo plano.*/
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        final EmisorDto emisor = (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem();
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal);
        FxIo.supply("factux-pos-simpli-suc",
                () -> {
                    // Builds a partial Data holding only the branches and the resolved branch; the
                    // issuer and condition combos are not touched.
                    FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
                    data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
                    data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
                    return data;
                },
                data -> {
                    try {
                        // A null reply is treated like a stale one; the finally below still clears
                        // the busy state if this is the newest request.
                        if (gen != cargaCatalogos || data == null) {
                            return; /*cambio posterior de emisor: respuesta vieja.*/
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

    @FXML
    private void OnEnviarFactura() {
        // Checks run in this order: branch activity code, at least one row, customer, cash box;
        // each failure shows a message and leaves the sale on screen. The branch combo must have a
        // selection here.
        String codigoActividad = ((SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem()).getCodigoActividad();
        if (codigoActividad == null) {
            funcionesGenerales.MostrarModalInfo("La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
            return;
        }
        if (tv_detalleComprobante.getItems().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar como mínimo un producto o servicio.");
            return;
        }

        ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
        comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
        // The date comes from the picker and the time of day from the clock at submission.
        comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));
        TipoComprobante tipoComprobante = (TipoComprobante) cbxTipoComprobante.getValue();
        comprobante.setTipoCom(tipoComprobante.getCodigo());
        comprobante.setCondicionVenta(((CondicionVentaDto) cbxCondicionVenta.getSelectionModel().getSelectedItem()).getCodigo());
        comprobante.setPlazoCredito(txtPlazoCredito.getText());

        try {
            // An id of zero marks a customer that is not stored yet, so it is saved first with the
            // current issuer and company; a failed save leaves the receptor unset. Any exception
            // in this block, such as from a null id, also leaves it unset.
            if (receptorFactura.getId().intValue() == 0) {
                ReceptorDto creado = new ReceptorDto();
                receptorFactura.setId(null);
                receptorFactura.setEmisor(new EmisorDto(((EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem()).getId()));

                receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                creado = guardarReceptorService(receptorFactura);
                if (creado != null) {
                    comprobante.setReceptor(creado);
                }
            } else {
                comprobante.setReceptor(receptorFactura);
            }
        } catch (Exception e) {
            comprobante.setReceptor(null);
        }

        /*Solo las facturas electrónicas exigen el dato del cliente; los
         *tiquetes pueden ir sin él.*/
        if (comprobante.getReceptor() == null && tipoComprobante.getCodigo().equals("01")) {
            funcionesGenerales.MostrarModalInfo("El dato del cliente es obligatorio en facturas electrónicas.");
            return;
        }

        /*Sin caja abierta el comprobante queda sin caja, salvo que la empresa
         *la requiera.*/
        CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
        // The last cash box is linked only when its estado is "A" in any case; when the company's
        // reqCaja is "S" the sale is blocked with a warning, otherwise the document goes out with
        // no box.
        if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
            comprobante.setIdCaja(cajaActual.getId());
        } else {
            comprobante.setIdCaja(null);
            if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                        "No existe ninguna caja abierta para las facturas.");
                return;
            }
        }

        EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
        comprobante.setEmpresa(empresaDto);

        EmisorDto emisorDto = new EmisorDto(((EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem()).getId());
        emisorDto.setEmpresa(empresaDto);
        comprobante.setEmisor(emisorDto);

        // Every document from this screen carries the resolution with id 1 as its normativa.
        ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);

        comprobante.setNormativa(resolucionHaciendaDto);

        SucursalDto sucursalDto = new SucursalDto(((SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem()).getId());
        sucursalDto.setEmpresa(empresaDto);

        comprobante.setSucursal(sucursalDto);

        // Must run before setResumenComprobante: it writes montoImpuestoExoneracion back onto each
        // exempted row, and the summary counts exonerated amounts only for rows where that value
        // is set.
        List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
        comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

        //----sin referencia---------------------------------------------
        comprobante.setTipoDocReferencia(null);
        comprobante.setNumeroDocReferencia(null);
        comprobante.setFechaEmisionReferencia(null);
        comprobante.setCodigoReferencia(null);
        comprobante.setRazonReferencia(null);

        comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
        comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());

        guardarMediosPago();
        int cont = 1; //máximo 4 medios de pago en el comprobante
        // Active methods fill slots 1 to 4 in list order; a fifth active method still advances the
        // counter but is not stored. Example: with only cash and card ticked, medioPago1 gets "01"
        // and medioPago2 gets "02".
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
                cont += 1;
            }
        }

        // Everything not paid in the other field is booked as cash. Example: total 10000 and other
        // 3000 give cash 7000 and card 3000, whatever was typed in the cash field.
        Double pagoOtro = txtPagoOtro.getText().isEmpty() ? 0.0 : Double.valueOf(txtPagoOtro.getText());
        Double total = montoFactura.doubleValue();
        Double aPagarEfectivo = total - pagoOtro;

        comprobante.setMontoEfectivo(BigDecimal.valueOf(aPagarEfectivo));
        comprobante.setMontoTarjeta(BigDecimal.valueOf(pagoOtro));

        comprobante.setCodigoMonedaResumen("CRC");
        comprobante.setTipoCambioResumen(new BigDecimal(1));

        setResumenComprobante(comprobante);

        comprobante.setDocumentoReferencia(null);
        comprobante.setReversadoTotal("N");
        comprobante.setBorrador("S");
        // validaPago receives the total from setResumenComprobante rather than montoFactura; null
        // means the payment is short, a message was shown and nothing is sent.
        String vuelto = validaPago(comprobante.getTotalComprobanteResumen(), true);
        if (vuelto != null) {
            // After sending, this window closes and a fresh POS window opens, so the next sale
            // starts from a clean state instead of clearing fields here.
            mostrarComprobanteHilo(comprobante);
            Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
            stage.close();
            mostrarFacturacionPos();
        }
    }

    private void mostrarFacturacionPos() {
        Stage stage;
        Parent root = null;
        // Loads a new instance of this same view; show rather than showAndWait lets the caller
        // return at once.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosSimpliView.fxml"));

        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }

        FacturacionPosSimpliViewController controller
                = fxmlLoader.getController();

        controller.setTipoComprobanteGlobal("04");

        stage = new Stage();
        stage.setScene(new Scene(root));
        FactuxTheme.applyWindowIcon(stage);

        stage.setTitle("Factux POS");
        stage.initModality(Modality.NONE);
        stage.show();
    }

    /**
     * Change is cash paid minus the part not covered by the other field. Example: total 10000,
     * other 3000 and cash 8000 give 7000 due in cash and 1000 change, formatted with two decimals.
     */
    private String validaPago(BigDecimal totalComprobante, boolean mensaje) {
        String vueltoFormatter = null;
        Double pagoEfectivo = txtPagoEfectivo.getText().isEmpty() ? 0.0 : Double.valueOf(txtPagoEfectivo.getText());
        Double pagoOtro = txtPagoOtro.getText().isEmpty() ? 0.0 : Double.valueOf(txtPagoOtro.getText());
        Double total = totalComprobante.doubleValue();
        Double aPagarEfectivo = total - pagoOtro;
        Double vuelto = pagoEfectivo - aPagarEfectivo;
        // Silent mode (mensaje false) turns negative change into "0.00" for the label.
        if (vuelto < 0.0 && mensaje == false) {
            return "0.00";
        } else {
            vueltoFormatter = formatter.format(vuelto);
        }
        if (mensaje == false) {
            return vueltoFormatter;
        } else {
            // Checking mode accepts exact or excess payment. Example: total 10000, other 3000 and
            // cash 6000 need 7000 in cash, so the message shows and null is returned.
            if (aPagarEfectivo <= pagoEfectivo) {
                return vueltoFormatter;
            } else {
                vuelto = 0.0;
                funcionesGenerales.MostrarModalInfo("El monto a pagar no cubre el total de la factura.");
                return null;
            }
        }

    }

    /**
     * The window is fetched before saving so it can own the error dialog; on success the DTO from
     * the reply replaces the argument and is returned.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        EmpresaDto empresa = new EmpresaDto(GlobalApp.idEmpresa);
        receptorDto.setEmpresa(empresa);
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();

        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto);
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
            return null;
        }
    }

    private void crearRelacionDetalle() {
        // The table must be editable for any cell editing; each column's own editable flag then
        // decides which ones the cashier may change.
        tv_detalleComprobante.setEditable(true);

        // Price-related editing is allowed only when the logged-in user's flag is "S" in any case;
        // a missing user or flag means no such editing.
        boolean permiteEditarPrecios = GlobalApp.usuarioLogueado != null
                && GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios() != null
                && GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios().equalsIgnoreCase("S");

        // Numeric editable columns get a new EditingCell for each cell from this factory.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCell();
                    }
                };

        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString
                = new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellString();
                    }
                };

        //--CODIGO PRODUCTO----------------------------------------
        tbcCodigo.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, String> cd) {
                return cd.getValue().codigoProducto;
            }
        });

        //--UNIDAD DE MEDIDA----------------------------------------
        tbcUnidad.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, String> cd) {
                return cd.getValue().unidadMedida;
            }
        });

        //--DETALLE----------------------------------------
        tbcDetalle.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, String> cd) {
                return cd.getValue().detalle;
            }
        });
        // The description uses a plain text cell and is editable only with price permission; it
        // has no commit handler of its own.
        tbcDetalle.setCellFactory(TextFieldTableCell.<DetalleComprobanteTv>forTableColumn());
        tbcDetalle.setEditable(permiteEditarPrecios);

        //--CANTIDAD----------------------------------------
        tbcCantidad.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().cantidad;
            }
        });
        tbcCantidad.setCellFactory(cellFactory);
        // Quantity is editable regardless of the price permission.
        tbcCantidad.setEditable(true);
        tbcCantidad.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setCantidad(t.getNewValue().doubleValue());
                // After the new quantity is stored, the chain total, subtotal, tax and line total
                // is rebuilt from the row, each step rounded to five decimals. Example: quantity
                // 3, price 500, discount 100, iva 0.13 give 1500, 1400, 182 and 1582.
                Double cantidad = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getCantidad();
                Double precioUnidad = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getPrecioUnitario();
                Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotal(total);
                Double descuento = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setSubTotal(subTotal);
                Double iva = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }
        }
        );

        //--PRECIO UNITARIO----------------------------------------
        tbcPrecioUnidad.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().precioUnitario;
            }
        });

        //--TOTAL----------------------------------------
        tbcTotal.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().montoTotal;
            }
        });

        //--MONTO DESCUENTO----------------------------------------
        tbcDescuento.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().montoDescuento;
            }
        });
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(permiteEditarPrecios);
        tbcDescuento.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                // Without permission the column is already non-editable; this guard also refreshes
                // the table so any rejected value disappears.
                if (!permiteEditarPrecios) {
                    t.getTableView().refresh();
                    return;
                }
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoDescuento(t.getNewValue().doubleValue());
                Double cantidad = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getCantidad();
                Double total = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getMontoTotal();
                Double descuento = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getMontoDescuento();
                // A discount change keeps quantity and total and rebuilds subtotal, tax and line
                // total. Example: total 2000, discount 200, iva 0.13 give 1800, 234 and 2034.
                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setSubTotal(subTotal);
                Double iva = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }
        }
        );

        //--SUB TOTAL----------------------------------------
        tbcSubTotal.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().subTotal;
            }
        });

        //--IMPUESTO----------------------------------------
        tbcImpuesto.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().montoImpuesto;
            }
        });

        //--TOTAL LINEA----------------------------------------
        tbcTotalLinea.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DetalleComprobanteTv, Number>, ObservableValue<Number>>() {
            @Override
            public ObservableValue<Number> call(TableColumn.CellDataFeatures<DetalleComprobanteTv, Number> cd) {
                return cd.getValue().montoTotalLinea;
            }
        });
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(permiteEditarPrecios);
        tbcTotalLinea.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                if (!permiteEditarPrecios) {
                    t.getTableView().refresh();
                    return;
                }
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotalLinea(t.getNewValue().doubleValue());
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setCantidad(1.0);
                // Editing the line total turns the row into one unit at a derived price. With
                // impuestoIncluido "S" the tax is backed out (1130 at tarifa 13 divides by 1.13 to
                // give 1000); otherwise the typed amount becomes the unit price. The discount
                // resets to zero and the chain is rebuilt, so the stored line total is recomputed,
                // e.g. back to 1130 when iva is 0.13.
                if (((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getProductoServicioDto().getImpuestoIncluido().equalsIgnoreCase("S")) {
                    double tarifaImpuesto = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())).getProductoServicioDto().getTarifaImpuesto().doubleValue();
                    double variableImpuesto = (tarifaImpuesto / 100) + 1;
                    double precioSinImpuesto = new BigDecimal((t.getNewValue().doubleValue() / variableImpuesto)).
                            setScale(5, RoundingMode.HALF_UP).doubleValue();
                    ((DetalleComprobanteTv) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())).setPrecioUnitario(precioSinImpuesto);
                } else {
                    ((DetalleComprobanteTv) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())).setPrecioUnitario(t.getNewValue().doubleValue());
                }
                Double cantidad = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getCantidad();
                Double precioUnidad = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getPrecioUnitario();
                Double total = new BigDecimal(cantidad * precioUnidad).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotal(total);
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoDescuento(0.0);
                Double descuento = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setSubTotal(subTotal);
                Double iva = ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }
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
     * Screen totals: each row's montoTotal goes to a taxed or exempt bucket by tipo (S or P) and
     * exento (N or S); rows with other values stay out of the sale total, but their discount and
     * tax are still summed. Exonerated buckets stay zero here. Example: one taxed row of 2000 with
     * tax 260 shows subtotal 2000 and total 2260.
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
        //---Recorrer la lista de detalles-----------------
        for (DetalleComprobanteTv detalle : listaDetalle) {

            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }

            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }

            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }

            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }

            // Discounts and taxes are summed over every row regardless of bucket, rounded to five
            // decimals at each step.
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
        }

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;

        totalVenta = new BigDecimal(totalGravado + totalExento).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblTotalcom.setText(formatter.format(totalComprobante));

        // Stored for the payment listeners and the cash/card split in OnEnviarFactura, then change
        // is refreshed at once so the label matches the new total.
        montoFactura = new BigDecimal(totalComprobante);
        String vuelto = validaPago(montoFactura, false);
        lblVuelto.setText(vuelto);
    }

    /**
     * Builds the document summary from the rows. Unlike obtenerResumen, it splits exempted taxed
     * rows: the non-exonerated share stays in the taxed bucket, and the exonerated share goes to a
     * service or goods bucket chosen by CabysUtil from the product's CABYS code rather than by
     * tipo. The sale total here includes the exonerated buckets.
     */
    private void setResumenComprobante(ComprobanteElectronicoDto comp) {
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
        //---Recorrer la lista de detalles-----------------
        for (DetalleComprobanteTv detalle : listaDetalle) {

            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N")) {
                // A row counts as exempted when either exemption field is set. Example: montoTotal
                // 2000 at porcentajeCompraExoneracion 50 adds 1000 to the taxed bucket.
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalServiciosGravados = new BigDecimal(totalServiciosGravados + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    Double gravadoExo = (100 - Double.valueOf(detalle.getPorcentajeCompraExoneracion())) / 100.0;
                    gravadoExo = new BigDecimal(gravadoExo * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalServiciosGravados = totalServiciosGravados + (new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue());
                }
            }

            if (detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos = new BigDecimal(totalServiciosExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            // The exonerated share needs both fields set and is counted only for taxed rows; in
            // the same example the other 1000 lands here when the CABYS code is a service.
            if (detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null) {
                if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) //validar que el producto es un servicio
                {
                    if (detalle.getExento().equalsIgnoreCase("N")) {
                        Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion())) / 100.0;
                        exonerado = new BigDecimal(exonerado * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        totalServiciosExonerado = totalServiciosExonerado + (new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue());
                    }
                }
            }

            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N")) {
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                    totalMercanciaGravados = new BigDecimal(totalMercanciaGravados + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    Double gravadoExo = (100 - Double.valueOf(detalle.getPorcentajeCompraExoneracion())) / 100.0;
                    gravadoExo = new BigDecimal(gravadoExo * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    totalMercanciaGravados = totalMercanciaGravados + (new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue());
                }
            }

            if (detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos = new BigDecimal(totalMercanciaExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            // For goods only montoImpuestoExoneracion is checked; in this class it is set only by
            // getDetalleComprobante, which is why that method must run first.
            if (detalle.getMontoImpuestoExoneracion() != null) {
                if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) //validar que el producto es una mercancía
                {
                    if (detalle.getExento().equalsIgnoreCase("N")) {
                        Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion())) / 100.0;
                        exonerado = new BigDecimal(exonerado * detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                        totalMercanciaExonerado = totalMercanciaExonerado + (new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue());
                    }
                }
            }

            // Discounts are added without rounding; both tax branches add the row's montoImpuesto,
            // which already reflects any exemption.
            totalDescuentos += detalle.getMontoDescuento();
            if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            } else {
                totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        }

        comp.setTotalImpAsumidoEmisor(BigDecimal.ZERO);

        totalGravado = new BigDecimal(totalServiciosGravados + totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExento = new BigDecimal(totalServiciosExentos + totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExonerado = new BigDecimal(totalServiciosExonerado + totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();

        // Example: taxed 1000, exonerated 1000, no discount and tax 130 give venta 2000, neta 2000
        // and total 2130.
        totalVenta = new BigDecimal(totalGravado + totalExento + totalExonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

        // Every amount is stored at scale 5 HALF_UP; other charges and returned VAT are always
        // zero, as is the tax assumed by the issuer set above.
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
        comp.setTotalOtrosCargosResumen(new BigDecimal(0));
        comp.setTotalIvaDevueltoResumen(new BigDecimal(0));

    }

    /**
     * Búsqueda por código delegada a ProductoCodigoLookup; el producto
     * encontrado se agrega al detalle.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        // The callback stores the found product and then adds it; agregarProducto reads
        // productoServicioAgregar, so this order matters.
        codigoLookup.buscar(txtCodigoPS, (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem(),
                (SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem(), codigo, avisarSiVacio,
                producto -> {
            productoServicioAgregar = producto;
            agregarProducto();
        });
    }

    /**
     * Procesa el código que se tecleó antes de que terminaran de cargar
     * los catálogos.
     */
    private void retomarCodigoPendiente() {
        // Uses the issuer and branch just applied, so a code scanned during loading is looked up
        // against the resolved branch.
        codigoLookup.alTerminarCatalogos(txtCodigoPS, (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem(),
                (SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem(),
                producto -> {
            productoServicioAgregar = producto;
            agregarProducto();
        });
    }

    /**
     * With inventarioCompartido "S" the product is looked up per issuer; otherwise per issuer and
     * branch, so the branch combo must have a selection. A failed reply shows a message and
     * returns null.
     */
    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();
        ProductoServicioDto productoServicioDto = new ProductoServicioDto();
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(),
                    ((SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem()).getId(),
                    codigo);
        }
        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            productoServicioDto = null;
            funcionesGenerales.MostrarModalInfo("No se encontró ningún producto o servicio con el código digitado.");
        }
        return productoServicioDto;
    }

    private List<DetalleComElectronicoDto> getDetalleComprobante() {

        // Converts each row into a detail DTO numbered from 1, with quantity at scale 3 and
        // amounts at scale 5 HALF_UP.
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;
            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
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
            // Only a non-zero discount gets a nature text.
            if (Double.compare(det.getMontoDescuento(), 0.0) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }
            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
            BigDecimal impuestoNeto = new BigDecimal(BigInteger.ZERO);
            // Exempt products carry no tax codes and a null impuestoNeto; exemption is read from
            // the product, not from the row.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));
                impuestoNeto = new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP);

                // Example: subtotal 1000, ivaDefecto 0.13 and current tax 65 after a 50 percent
                // exemption give exonerated 130 − 65 = 65, reported montoImpuesto 65 + 65 = 130,
                // and impuestoNeto 65.
                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.ivaDefecto, det.getMontoImpuesto(), det.getSubTotal())).setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    // Written back onto the row because setResumenComprobante decides exonerated
                    // amounts from this field.
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());

                    impuestoNeto.subtract(impuestoExo);
                    BigDecimal montoImpuesto = new BigDecimal(0);
                    /*El impuesto del detalle se reporta sin exonerar (neto + exonerado).*/
                    montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));
                    detalle.setMontoImpuesto(montoImpuesto);
                } else {
                    // Taxed rows with no exemption also send a null impuestoNeto.
                    impuestoNeto = null;
                }
            } else {
                impuestoNeto = null;
            }
            detalle.setImpuestoNeto(impuestoNeto);
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            detalle.setImpAsumidoEmisorFabrica(BigDecimal.ZERO);
            listaDetalleComprobante.add(detalle);
        }

        return listaDetalleComprobante;
    }

    /**
     * The exempted amount is the full tax at the default rate minus the row's current tax, with
     * the full tax rounded to five decimals first.
     */
    private Double getMontoExonerado(Double ivaDefecto, Double montoImpuestoActual, Double subTotal) {
        Double value = 0.0;
        Double montoImpuesto = new BigDecimal(subTotal * ivaDefecto).setScale(5, RoundingMode.HALF_UP).doubleValue();
        value = montoImpuesto - montoImpuestoActual;
        return value;
    }

    /**
     * Example: ivaDefecto 0.13 and porcentaje 40 give 0.13 − 0.052 = 0.078. Unlike
     * calcularNuevoImpuesto there is no catch, so a null percentage throws.
     */
    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje) {

        Double value = 0.0;
        Double aux = (ivaDefecto * porcentaje) / 100;
        value = ivaDefecto - aux;

        return value;
    }

    /**
     * "S" in any case is true and any other text is false; null throws NullPointerException.
     */
    private boolean getBooleanValue(String value) {
        return value.equalsIgnoreCase("S") ? true : false;
    }

    /**
     * Exempt products pass without a lookup. Taxed ones pass only if the tariff catalog loads,
     * contains the product's codigoTarifa in any case, and that entry's rate compares equal to the
     * product's tarifaImpuesto. Each failure shows a message, and an exception shows two.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {
        List<TarifaImpuestoDto> tarifasImpuesto;
        TarifaImpuestoDto tarifaImpuestoDto;
        Boolean isValid;

        if (ps.getExento().equalsIgnoreCase("N")) {
            try {
                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();

                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }

                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
                    tarifaImpuestoDto = tarifasImpuesto.stream().filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa())).findAny().orElse(null);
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
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }
        } else {
            isValid = true;
        }

        if (!isValid) {
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }

        return isValid;
    }

}
