/*
 * Drives an invoice-entry screen. It fills the emitter, branch, activity, currency and
 * sale-condition combos from a catalog load, collects detail lines in a table and recalculates
 * each line's tax and the on-screen totals after every change. On send, it assembles a
 * ComprobanteElectronicoDto with summary totals and hands it to a waiting view. The fields
 * cargaCatalogos and aplicandoCatalogos are shared by every catalog load so that stale results are
 * dropped and programmatic combo changes don't start new loads. montoFactura, written by
 * obtenerResumen, feeds the payment modal and the cash fallback at send time. initialize must
 * build the table bindings before the catalog load starts, and a pending product code is retried
 * only after catalogs are applied.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadEmisorDto;
import solridor.model.CajaDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComProformaDto;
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
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FacturacionUtil;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.FxIo;
import solridor.util.Mensaje;
import solridor.util.NotificacionHelper;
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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class FacturacionColViewController implements Initializable {

    /**
     * Backing lists for the condition and currency combos; both are replaced only when a catalog
     * load returns a non-empty list, so an empty result keeps the previous items.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;

    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    ComboBox<CondicionVentaDto> cbxCondicionVenta;
    @FXML
    ComboBox<MonedaDto> cbxMoneda;
    @FXML
    ComboBox<ActividadEmisorDto> cbxActividad;

    @FXML
    DatePicker dpFechaEmision;
    @FXML
    ImageView imgEditarPlazoCredito, imgEditarMedioPago, imgEditarEmisor, btnBuscarCliente;
    @FXML
    Label txtPlazoCredito, txtReceptor, txtMedioPago, lblTotalcom, lblImpuestos, lblExonerado, lblDescuentos, lblSubTotal, lblImpuestosAsumidos;
    @FXML
    TextField txtCodigoPS, txtCantidad, txtMinutos, txtTipoCambio;

    /**
     * Starts as an empty ReceptorDto and is replaced by the client dialogs. On send, an id of 0
     * marks a client that still has to be saved before it can be attached to the invoice.
     */
    ReceptorDto receptorFactura = new ReceptorDto();
    /**
     * Payment methods seeded by llenarMedioPagos and edited through the payment modal. On send,
     * the active ones fill up to four code slots in list order, and their amounts split the
     * payment into cash, card and transfer.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();

    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Product picked by code lookup or by the search dialog. agregarProducto reads it, so every
     * path that sets it calls agregarProducto right after.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();

    ObservableList<EmisorDto> emisoresLista;
    ObservableList<ActividadEmisorDto> actividadesLista;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    /**
     * Display format with grouping and two decimals, so 1234.5 is shown as "1,234.50"; the stored
     * amounts keep scale 5.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalleColaborador;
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
     * Document type code that the previous screen passes in through setTipoComprobanteGlobal after
     * a send; this class only stores it and exposes it.
     */
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Current branch. Its codigoActividad decides the default activity, so it is always reassigned
     * before aplicarActividades runs.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Free text from the observations modal; it is sent as the document reference of the invoice.
     */
    String observacionesFactura = null;
    /**
     * Grand total from the last obtenerResumen run; it is passed to the payment modal and used as
     * the cash amount when no payment amounts were entered.
     */
    BigDecimal montoFactura = new BigDecimal(BigInteger.ZERO);

    /**
     * True while code fills the combos, so the emitter and branch change handlers return at once
     * instead of starting a reload for a selection they didn't get from the user.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation counter. Every load increments it and captures the value, and a callback whose
     * value no longer matches drops its data and leaves the busy state to the newer load.
     */
    private int cargaCatalogos;
    /**
     * Keeps the state of code lookups between the key and button handlers and the end of a catalog
     * load, so a pending code can be resumed.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Column bindings and edit handlers have to exist before any row is added, whether from a
        // lookup, the search dialog or cargarProforma.
        crearRelacionDetalle();
        cargarTiposComprobante();
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        // The initial payment methods come from FuncionesGenerales; the local funGenerales
        // instance is reused by all four click handlers below.
        mediosPago = funGenerales.llenarMedioPagos();

        // The modal gets the current text as its starting value, and whatever it returns replaces
        // the credit-term label.
        this.imgEditarPlazoCredito.setOnMouseClicked(event -> {
            this.txtPlazoCredito.setText(funGenerales.MostrarInputModal(this.txtPlazoCredito.getText(), "Plazo del crédito"));
        });
        // The modal gets montoFactura so it can work against the current total. The label is then
        // rebuilt from the active methods only; for example, two active methods described A and B
        // give " - A - B".
        this.imgEditarMedioPago.setOnMouseClicked(event -> {
            this.mediosPago = funGenerales.MostrarModalMedioPago(this.mediosPago, montoFactura);
            String medios = "";
            for (MedioPagoDto m : this.mediosPago) {
                if (m.isActivo()) {
                    medios = medios + " - " + m.getDescripcion();
                }
            }
            this.txtMedioPago.setText(medios);
        });
        // Opens the client edit dialog for the selected emitter's id with the current receptor. A
        // null result keeps the previous receptor, and the label shows a name only when the
        // receptor has an id.
        this.imgEditarEmisor.setOnMouseClicked(event -> {
            ReceptorDto creado = funGenerales.ClienteViewController(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (creado != null) {
                receptorFactura = creado;
            }
            if (receptorFactura != null && receptorFactura.getId() != null) {
                this.txtReceptor.setText(receptorFactura.getNombre());
            } else {
                this.txtReceptor.setText("Sin cliente");
            }
        });
        // Client search scoped to the selected emitter. Cancelling returns null, which keeps the
        // current receptor rather than clearing it.
        this.btnBuscarCliente.setOnMouseClicked(event -> {
            ReceptorDto seleccionado = funGenerales.BusquedaClientesController(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            if (seleccionado != null) {
                receptorFactura = seleccionado;
            }
            if (receptorFactura != null && receptorFactura.getId() != null) {
                this.txtReceptor.setText(receptorFactura.getNombre());
            } else {
                this.txtReceptor.setText("Sin cliente");
            }
        });
        // The emission date defaults to today in the system time zone; OnEnviarFactura adds the
        // current clock time to the picked date.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        this.dpFechaEmision.setValue(localDate);

        // Rejects any edit that leaves the text outside at most four integer digits with an
        // optional dot and up to two decimals by restoring the old value. For example, "540.25"
        // stays, while "540.255" or "12345" reverts. An empty field passes here, but it fails the
        // BigDecimal parse at send time, which shows an error.
        this.txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue,
                    final String newValue) {
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    FacturacionColViewController.this.txtTipoCambio.setText(oldValue);
                }
            }
        });
        // The collaborator button column is appended after the columns declared in FXML, so it is
        // always the last one.
        this.addButtonToTable();
        // Runs last, so the listeners and table exist before the catalog callback selects items.
        iniciarCargaCatalogos();
    }

    /**
     * Captures the company id and a new generation, disables the five catalog combos, and runs
     * FacturaInicioLoader.load through FxIo.supply. The callback drops the result if a newer load
     * started or the global company changed meanwhile. It turns the busy state off only while its
     * generation is still the latest, because a newer load turns it on again and must be the one
     * to clear it.
     */
    private void iniciarCargaCatalogos() {
        Integer idEmpresa = GlobalApp.idEmpresa;
        int gen = ++cargaCatalogos;
        FxBusy.on(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
        FxIo.supply("factux-col-catalogos",
                () -> FacturaInicioLoader.load(idEmpresa),
                data -> {
                    try {
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        if (GlobalApp.idEmpresa == null || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                            return;
                        }
                        aplicarCatalogosInicio(data);
                    } finally {
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
                        }
                    }
                });
    }

    /**
     * A null result leaves the screen unchanged. The order is fixed: the emitter first, then the
     * branches, which set sucursalPrincipal, then the activities, which read that branch's
     * activity code. The flag is reset in the finally block before retomarCodigoPendiente, so
     * product lookups resumed there run as normal user actions.
     */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        if (data == null) {
            return;
        }
        aplicandoCatalogos = true;
        try {
            this.emisoresLista = FXCollections.observableArrayList(data.emisores);
            this.cbxEmisor.setItems(emisoresLista);
            // The emitter chosen by the loader wins; otherwise the first one is selected, and with
            // no emitters nothing is selected.
            if (data.emisor != null) {
                this.cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!this.emisoresLista.isEmpty()) {
                this.cbxEmisor.getSelectionModel().selectFirst();
            }
            aplicarSucursales(data.sucursales, data.sucursal);
            aplicarActividades(data.actividades);

            // An empty or null currency list keeps the current combo contents, and the first
            // currency is the default.
            if (data.monedas != null && !data.monedas.isEmpty()) {
                this.monedasLista = FXCollections.observableArrayList(data.monedas);
                this.cbxMoneda.setItems(monedasLista);
                this.cbxMoneda.getSelectionModel().selectFirst();
            }

            if (data.condiciones != null && !data.condiciones.isEmpty()) {
                this.condicionesVentaLista = FXCollections.observableArrayList(data.condiciones);
                this.cbxCondicionVenta.setItems(condicionesVentaLista);
                cbxCondicionVenta.getSelectionModel().selectFirst();
            }
        } finally {
            aplicandoCatalogos = false;
        }
        retomarCodigoPendiente();
    }

    /**
     * A null list is treated as empty. With no branches, sucursalPrincipal becomes a blank
     * SucursalEmisorDto, so later reads of its activity code get a value from an object instead of
     * from a null field.
     */
    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        this.sucursalLista = FXCollections.observableArrayList(
                sucursales == null ? Collections.emptyList() : sucursales);
        this.cbxSucursal.setItems(sucursalLista);
        if (this.sucursalLista.isEmpty()) {
            this.sucursalPrincipal = new SucursalEmisorDto();
            return;
        }
        // The loader's resolved branch is preferred; otherwise the first branch in the list
        // becomes the principal branch and is selected.
        this.sucursalPrincipal = sucursal != null ? sucursal : this.sucursalLista.get(0);
        this.cbxSucursal.getSelectionModel().select(this.sucursalPrincipal);
    }

    /**
     * A null list is treated as empty. The default activity is chosen by FacturacionUtil from the
     * code of sucursalPrincipal, which is null-guarded here.
     */
    private void aplicarActividades(List<ActividadEmisorDto> actividades) {
        this.actividadesLista = FXCollections.observableArrayList(
                actividades == null ? Collections.emptyList() : actividades);
        this.cbxActividad.setItems(actividadesLista);
        String codigoSucursal = this.sucursalPrincipal != null ? this.sucursalPrincipal.getCodigoActividad() : null;
        FacturacionUtil.seleccionarActividadPorDefecto(this.cbxActividad, codigoSucursal);
    }

    /**
     * Ignores programmatic changes and cleared selections. For a user choice, it reloads the
     * branches, resolves the default branch and loads its activities in one supplier, then applies
     * them under the same generation check as the initial load.
     */
    @FXML
    private void onCbxEmisorChanged() {
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Incrementing here makes any load still in flight, including the initial one, discard its
        // result when it returns.
        int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal, cbxActividad);
        FxIo.supply("factux-col-sucursales", () -> {
            FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
            data.emisor = emisor;
            data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
            data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
            data.actividades = FacturaInicioLoader.loadActividades(emisor, data.sucursal);
            return data;
        }, data -> {
            try {
                if (gen != cargaCatalogos || data == null) {
                    return;
                }
                // Setting the flag stops the branch selection made by aplicarSucursales from
                // firing onCbxSucursalChanged and starting a third load.
                aplicandoCatalogos = true;
                try {
                    aplicarSucursales(data.sucursales, data.sucursal);
                    aplicarActividades(data.actividades);
                } finally {
                    aplicandoCatalogos = false;
                }
            } finally {
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxSucursal, cbxActividad);
                }
            }
        });
    }

    /**
     * Takes the user's branch as sucursalPrincipal right away, even with no emitter selected, and
     * then reloads only the activities for that emitter and branch.
     */
    @FXML
    private void onCbxSucursalChanged() {
        if (aplicandoCatalogos || cbxSucursal.getSelectionModel().isEmpty()) {
            return;
        }
        this.sucursalPrincipal = cbxSucursal.getSelectionModel().getSelectedItem();
        if (cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Both values are captured into locals so the supplier works with the selection as it was
        // when the change happened.
        SucursalEmisorDto sucursal = this.sucursalPrincipal;
        int gen = ++cargaCatalogos;
        FxBusy.on(cbxActividad);
        FxIo.supply("factux-col-actividades",
                () -> FacturaInicioLoader.loadActividades(emisor, sucursal),
                actividades -> {
                    try {
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        aplicandoCatalogos = true;
                        try {
                            aplicarActividades(actividades);
                        } finally {
                            aplicandoCatalogos = false;
                        }
                    } finally {
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxActividad);
                        }
                    }
                });
    }

    @FXML
    private void onBtnAplicarDescuento() {
        // Works on the selected row only; without a selection it shows a message and returns.
        DetalleComprobanteTv seleccionado = this.tv_detalleComprobante.getSelectionModel().getSelectedItem();
        if (seleccionado == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
            return;
        }
        // The modal receives the row itself, and the discount it returns is applied to that row.
        CodigoDescuentoDto descuento = funcionesGenerales.MostrarModalDescuento(seleccionado);

        applyDiscountLogic(seleccionado, descuento);
    }

    /**
     * Recomputes one row after a discount. For example, total 100, discount 10 with code "02" and
     * iva 0.13 gives subTotal 90, base 90, tax 11.7, net tax 11.7 and line total 101.7. The same
     * discount with code "01" on an IVA product gives base 100 and tax 13, which the emitter
     * assumes, so net tax is 0 and the line total is 90.
     */
    private void applyDiscountLogic(DetalleComprobanteTv det, CodigoDescuentoDto descuento) {
        // 1. Asignar monto y código de descuento
        det.setMontoDescuento(descuento.getMonto());
        det.setCodigoDescuento(descuento.getCodigo());

        // 2. Calcular montos básicos
        double total = det.getMontoTotal(); // Importe total línea (Cantidad * Precio)
        // The subtraction is done in double and then rounded HALF_UP to 5 decimals, the scale used
        // for every stored monetary amount in this class.
        double subTotal = new BigDecimal(total - descuento.getMonto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setSubTotal(subTotal);

        // 3. Lógica para determinar la Base Imponible del IVA
        // Regla: Códigos 01 y 03 + IVA = el impuesto se calcula sobre el total sin descuento.
        boolean usaMontoTotalComoBaseImponible
                = "01".equals(descuento.getCodigo()) || "03".equals(descuento.getCodigo());

        // Verificar si el producto es IVA (Tipo 01).
        // Si es otro impuesto, se calcula sobre el neto post-descuento.
        boolean esIVA = "01".equals(det.getProductoServicioDto().getTipoImpuesto());

        BigDecimal baseImponible;
        if (usaMontoTotalComoBaseImponible && esIVA) {
            // PARA CASOS 01/03: Base = Total Original, Neto = 0
            baseImponible = BigDecimal.valueOf(total);
        } else {
            // PARA EL RESTO (Cálculo Convencional): Base = Subtotal Neto
            baseImponible = BigDecimal.valueOf(subTotal);
        }

        // Stored so getDetalleComprobante can send the base exactly as it was decided here.
        det.setBaseImponible(baseImponible);

        // 4. Cálculo del Impuesto según la tarifa (iva) definida
        double iva = det.getIva(); // Esta variable debe contener el decimal (ej: 0.13 o 0.04)
        double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        // 5. Distribución Final del Impuesto
        if (usaMontoTotalComoBaseImponible && esIVA) {
            det.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
            det.setMontoImpuestoNeto(BigDecimal.ZERO);
        } else {
            det.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
            det.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
        }

        // Monto impuesto total
        det.setMontoImpuesto(montoImpuesto);

        // 6. Total de la línea
        // Formula: SubTotal Neto + Impuesto Neto
        double totalLinea = BigDecimal.valueOf(subTotal).add(det.getMontoImpuestoNeto())
                .setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);

        // 7. Refrescar el resumen general
        obtenerResumen();
    }

    private Double getMontoImpuesto(Double precio, Double impuesto) {
        Double monto = (precio * (impuesto)) / 100;
        return monto;
    }

    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        // Enter in the code field starts the same lookup as the buttons, with the empty-code
        // warning turned off.
        buscarCodigoLector(this.txtCodigoPS.getText(), false);
    }

    @FXML
    private void onBtnAgregarProducto() {
        // The empty check is done here, so the lookup itself is asked not to warn again.
        if (this.txtCodigoPS.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        } else {
            buscarCodigoLector(this.txtCodigoPS.getText(), false);
        }
    }

    /**
     * Adds productoServicioAgregar as a new row. It rejects products flagged exento "S", products
     * that fail the CABYS modal and products whose IVA tariff doesn't match the catalog, and it
     * needs a quantity.
     */
    private void agregarProducto() {
        if (productoServicioAgregar.getExento().equalsIgnoreCase("S")) {
            funcionesGenerales.MostrarModalInfo("El producto/servicio debe se tener almenos un impuesto configurado.");
            return;
        }
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            if (this.isProductoServicioValidoIVA(productoServicioAgregar)) {

                if (this.txtCantidad.getText().isEmpty()) {
                    funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad.");
                    return;
                }
                Double cantidad = Double.valueOf(this.txtCantidad.getText());

                // Minutes become a fraction of an hour added to the quantity. For example,
                // quantity 2 and 30 minutes give 2.5.
                Double minutos = this.txtMinutos.getText().isEmpty() ? 0d : Double.valueOf(this.txtMinutos.getText());
                minutos = minutos / 60;

                cantidad = cantidad + minutos;
                Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();

                // The product's tax per unit is scaled by the quantity. For example, price 1000,
                // unit tax 130 and quantity 2.5 give amount 2500, tax 325 and line total 2825.
                Double montoImpuesto = (productoServicioAgregar.getMontoImpuesto().doubleValue()) * cantidad;
                Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto;

                // Constructor order: quantity, unit, description, unit price, total, discount (0),
                // subtotal (equal to total), tax, line total, code and product.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        productoServicioAgregar.getUnidadMedida(),
                        productoServicioAgregar.getDescripcion(),
                        precioUni,
                        (precioUni * cantidad),
                        0.00,
                        precioUni * cantidad,
                        (Double) montoImpuesto,
                        precioConImpuesto,
                        productoServicioAgregar.getCodigo(),
                        productoServicioAgregar);
                // Type and exento flag are copied so the summary and exoneration checks can read
                // them from the row.
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                obtenerResumen();
            }
        } else {
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }

    @FXML
    private void onBtnEliminarLinea() {
        // With no selection, nothing is removed, but the totals are still recalculated.
        this.tv_detalleComprobante.getItems().remove(this.tv_detalleComprobante.getSelectionModel().getSelectedItem());
        obtenerResumen();
    }

    @FXML
    private void onBtnObservacion() {
        // The modal starts from the current observation text, and its return value replaces it.
        this.observacionesFactura = funcionesGenerales.mostrarModalObsFacturacion(this.observacionesFactura);
    }

    @FXML
    private void onBtnBuscarPS() {
        // Same lookup as pressing Enter, guarded by the empty-field message.
        if (!this.txtCodigoPS.getText().isEmpty()) {
            buscarCodigoLector(this.txtCodigoPS.getText(), false);

        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }

    @FXML
    private void onBtnFiltrar() {
        // Opens the product search for the selected emitter and branch, passing the emitter's
        // shared-inventory flag. A null return means nothing was picked, so nothing is added.
        EmisorDto emisorDto = this.cbxEmisor.getSelectionModel().getSelectedItem();
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(), cbxSucursal.getSelectionModel().getSelectedItem().getId(), emisorDto.getInventarioCompartido());
        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }
    
    @FXML
    private void onBtnExonerarLinea() {
        if (this.tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            // Only rows with exento "N" can carry an exoneration; exempt rows get an explanatory
            // message instead.
            if (this.tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }
    }

    /**
     * Opens the exoneration form as an undecorated application-modal window, prefilled with the
     * row's current data, and waits until it closes. Only when the form reports modifico does it
     * copy the fields back and recompute the row, its tax rate and the totals.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();

        exoneracionViewController.cargarExoneracion(
                detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());

        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        // showAndWait blocks this handler until the window closes, so the controller's fields can
        // be read right after it.
        stage.showAndWait();

        if (exoneracionViewController.modifico) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            // The entered percentage is adjusted by FacturacionUtil against the row's default rate
            // before it is stored.
            detalleTv.setPorcentajeCompraExoneracion(FacturacionUtil.ajustarPorcentajeExoneracion(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));
            // The exonerated tax is that percentage of the subtotal, rounded to two decimals and
            // then to scale 5. For example, 13 on a subtotal of 1000 gives 130.
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(getMontoExonerado(
                    detalleTv.getPorcentajeCompraExoneracion().intValue(),
                    detalleTv.getSubTotal()))
                    .setScale(5, RoundingMode.HALF_UP)
            );
            // The net tax is taken from the tax the row had before the exoneration, for example
            // 130 - 130 = 0.
            double impuestoNeto = (detalleTv.getMontoImpuesto() - (detalleTv.getMontoImpuestoExoneracion()).doubleValue());
            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));
            // The rate drops by the exoneration points. For example, a default of 0.13 with 4
            // points gives 0.09.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));

            // Recomputes the tax and the line total with the reduced rate, replacing the
            // montoImpuesto that was just used for the net tax.
            refrescarDetalle(detalleTv);
            obtenerResumen();
        }
    }

    /**
     * Subtracts the points as a fraction, floors the result at zero and rounds to two decimals.
     * For example, 0.13 with 4 gives 0.09, and 0.13 with 20 gives 0.0.
     */
    private Double calcularNuevoImpuesto(double impuestoActual, int puntosExoneracion) {
        double valorExonerar = puntosExoneracion / 100.0;
        double impuestoNuevo = impuestoActual - valorExonerar;
        if (impuestoNuevo < 0) {
            impuestoNuevo = 0;
        }
        return Math.round(impuestoNuevo * 100.0) / 100.0;
    }

    /**
     * Applies subTotal × iva at scale 5 and adds it to the subtotal for the line total. For
     * example, 1000 at 0.09 gives tax 90 and total 1090. Only montoImpuesto and montoTotalLinea
     * are rewritten.
     */
    private void refrescarDetalle(DetalleComprobanteTv det) {
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        Double montoImpuesto = new BigDecimal(subTotal * (iva)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }

    /**
     * Makes the global notification box visible, adds a waiting view to it and gives that view the
     * document type and the comprobante to send. It returns true once the send has been started
     * and false if the view's FXML can't be loaded.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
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
     * Checks in order: a valid certificate, a branch activity code, at least one line and a
     * numeric exchange rate. It then fills the comprobante from the screen, validates the client
     * and the cash register, builds the detail and summary, hands it off to be sent, and replaces
     * the main panel with a fresh instance of this view so the form starts empty.
     */
    @FXML
    private void OnEnviarFactura() {
        if (!FacturacionUtil.isValidCertificate()) {
            return;
        }
        // A branch must be selected here; its activity code, not the activity combo, decides
        // whether the send can go on.
        String codigoActividad = this.cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();
        if (codigoActividad != null) {
            //obtenemos los dtos TV
            if (!this.tv_detalleComprobante.getItems().isEmpty()) {
                BigDecimal tipoCambio;
                try {
                    // Any text the field listener allows but BigDecimal can't parse, such as an
                    // empty field, stops the send with an error notification.
                    tipoCambio = new BigDecimal(this.txtTipoCambio.getText());
                } catch (NumberFormatException e) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar un tipo de cambio válido.");
                    return;
                }
                ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();

                comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
                try {
                    comprobante.setCodigoActividadEmisor(this.cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
                } catch (Exception e) {

                }

                // The date comes from the picker and the time from the clock at the moment of
                // sending.
                comprobante.setFechaEmision(this.dpFechaEmision.getValue().atTime(LocalTime.now()));
                TipoComprobante tipoComprobante = this.cbxTipoComprobante.getValue();

                comprobante.setTipoCom(tipoComprobante.getCodigo());
                comprobante.setCondicionVenta(this.cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
                comprobante.setPlazoCredito(this.txtPlazoCredito.getText());
                try {
                    // A receptor with id 0 was filled in the dialog but not yet stored. It is
                    // attached to the emitter and company and saved, and the saved copy goes on
                    // the invoice. If the save fails, or anything in this block throws, the
                    // invoice has no receptor.
                    if (receptorFactura.getId() == 0) {
                        ReceptorDto creado = new ReceptorDto();
                        receptorFactura.setId(null);
                        receptorFactura.setEmisor(new EmisorDto(this.cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                        receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                        creado = guardarReceptorService(receptorFactura);
                        if (creado != null) {
                            comprobante.setReceptor(creado);
                        }
                    } else {
                        comprobante.setReceptor(receptorFactura);
                    }
                    comprobante.setCodigoActividadReceptor("000000");
                } catch (Exception e) {
                    comprobante.setReceptor(null);
                }

                // Only type "01" requires a client; a type "04" document may be sent without one.
                if (comprobante.getReceptor() == null && tipoComprobante.getCodigo().equals("01")) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "El dato del cliente es obligatorio en facturas electrónicas.");
                    return;
                }

                // Asignar la caja abierta a la factura
                CajaDto cajaActual = funcionesGenerales.getUltimaCaja();

                // The open cash register is used only when its estado is "A". Without one, the
                // invoice has no register, and sending is blocked only when the company's reqCaja
                // flag is "S".
                if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
                    comprobante.setIdCaja(cajaActual.getId());
                } else {
                    comprobante.setIdCaja(null);
                    if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                        NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para las facturas.");
                        return;
                    }
                }

                EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                comprobante.setEmpresa(empresaDto);

                // Emitter, company and branch are sent as DTOs built from their ids.
                EmisorDto emisorDto = new EmisorDto(this.cbxEmisor.getSelectionModel().getSelectedItem().getId());
                emisorDto.setEmpresa(empresaDto);
                comprobante.setEmisor(emisorDto);

                ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                comprobante.setNormativa(resolucionHaciendaDto);

                SucursalDto sucursalDto = new SucursalDto(this.cbxSucursal.getSelectionModel().getSelectedItem().getId());
                sucursalDto.setEmpresa(empresaDto);
                comprobante.setSucursal(sucursalDto);

                List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                comprobante.setListaDetalleComprobantes(listaDetalleComprobante);

                // This flow sets no referenced document, so all five reference fields are null.
                comprobante.setTipoDocReferencia(null);
                comprobante.setNumeroDocReferencia(null);
                comprobante.setFechaEmisionReferencia(null);
                comprobante.setCodigoReferencia(null);
                comprobante.setRazonReferencia(null);

                // The first four active methods, in list order, fill the slots 1 to 4, and any
                // further active ones are ignored. For example, active codes "01" then "04" give
                // medioPago1 "01" and medioPago2 "04".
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

                // Calcular cuanto se ve el pago en diferentes medios
                BigDecimal montoActual = mediosPago.stream().map(x -> x.getMonto()).reduce(BigDecimal.ZERO, BigDecimal::add);

                //setea la informacion en base a lo que aparezca en el pago
                for (MedioPagoDto medio : mediosPago) {
                    if (medio.getCodigo().equalsIgnoreCase("01")) {
                        comprobante.setMontoEfectivo(medio.getMonto());
                    }
                    if (medio.getCodigo().equalsIgnoreCase("02")) {
                        comprobante.setMontoTarjeta(medio.getMonto());
                    }
                    if (medio.getCodigo().equalsIgnoreCase("04")) {
                        comprobante.setMontoTransferencia(medio.getMonto());
                    }
                }
                // When no amount was entered in any method, the whole montoFactura is recorded as
                // cash.
                if (montoActual.compareTo(BigDecimal.ZERO) == 0) {
                    comprobante.setMontoEfectivo(montoFactura);
                }

                MonedaDto mon = this.cbxMoneda.getValue();
                comprobante.setCodigoMonedaResumen(mon.getCodigo());
                comprobante.setTipoCambioResumen(tipoCambio);

                // Must run after getDetalleComprobante, which writes the recalculated exonerated
                // tax back onto the rows that setResumenComprobante then reads.
                setResumenComprobante(comprobante);
                comprobante.setDocumentoReferencia(this.observacionesFactura);
                comprobante.setReversadoTotal("N");
                comprobante.setBorrador("N");
                comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
                comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
                mostrarComprobanteHilo(comprobante);
                try {
                    // The new view instance receives the type just sent; loading failures are only
                    // logged.
                    ViewLoader.View<FacturacionColViewController> view = ViewLoader.load(
                            "/solridor/view/FacturacionColView.fxml");
                    view.controller.setTipoComprobanteGlobal(comprobante.getTipoCom());
                    GlobalApp.panelPrincipalGlobal.getChildren().setAll(view.asAnchor());
                } catch (IOException ex) {
                    Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                }

            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar como mínimo un producto o servicio.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
        }

    }

    /**
     * Saves the receptor through the ReceptorService from AppContext and returns the stored copy
     * from the "Receptor" result. On failure, it shows the service message in a modal owned by the
     * send button's window and returns null.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {

        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto);
        if (respuesta.getEstado()) {

            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");

            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
        }

        return null;
    }

    private void crearRelacionDetalle() {

        // Numeric columns use EditingCellCol cells and the description uses a text field cell.
        // Only quantity, description and line total can be edited, because the discount column is
        // switched off.
        tv_detalleComprobante.setEditable(true);
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellCol();
            }
        };

        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString
                = new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellColString();
            }
        };

        // Each column reads a JavaFX property of the row, so setters on the row refresh the table
        // without a manual refresh.
        this.tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        this.tbcDetalleColaborador.setCellValueFactory(cd -> cd.getValue().detalleColaborador);

        this.tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        this.tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
        this.tbcDetalle.setEditable(true);

        this.tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        this.tbcCantidad.setCellFactory(cellFactory);
        this.tbcCantidad.setEditable(true);
        // After a quantity change, the row is recomputed while keeping its discount and discount
        // code. For example, price 500, quantity 3, discount 100 and iva 0.13 without a special
        // code give total 1500, subtotal 1400, tax 182 and line total 1582.
        this.tbcCantidad.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                DetalleComprobanteTv detalle = t.getRowValue();
                double cantidad = t.getNewValue().doubleValue();

                // 1. Actualizar cantidad y monto total base
                detalle.setCantidad(cantidad);
                double precioUnitario = detalle.getPrecioUnitario();
                double montoTotal = round(cantidad * precioUnitario);
                detalle.setMontoTotal(montoTotal);

                // 2. Recalcular Subtotal descontando el monto que ya se le aplicó anteriormente
                double descuento = (detalle.getMontoDescuento() != null) ? detalle.getMontoDescuento().doubleValue() : 0.0;
                double subTotal = round(montoTotal - descuento);
                detalle.setSubTotal(subTotal);

                // 3. Reconfigurar tasas y reglas
                ProductoServicioDto ps = detalle.getProductoServicioDto();
                double iva = detalle.getIva();

                // 4. Determinar si la base imponible es el total bruto o el subtotal con descuento
                boolean usaMontoTotalComoBaseImponible
                        = "01".equals(detalle.getCodigoDescuento()) || "03".equals(detalle.getCodigoDescuento());
                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                BigDecimal baseImponible;
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // Códigos 01/03 con IVA: la base se calcula sobre el total bruto
                    baseImponible = BigDecimal.valueOf(montoTotal);
                } else {
                    // Caso convencional: En base al total con descuento
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setBaseImponible(baseImponible);

                // 5. Calcular montos monetarios finales
                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                // Definir si el impuesto lo asume el emisor o es neto
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // Recalcular el Total de la Línea final a pagar por el cliente
                double totalLinea = round(subTotal + detalle.getMontoImpuestoNeto().doubleValue());
                detalle.setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }

            // Rounds HALF_UP to 5 decimals through the double's exact binary value.
            private double round(double value) {
                return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        });

        this.tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        this.tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        this.tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        this.tbcDescuento.setCellFactory(cellFactory);
        // The column is read-only, so this handler runs only if editing is turned on. It taxes
        // subTotal × iva directly and leaves the base, net tax and assumed tax as they were.
        this.tbcDescuento.setEditable(false);
        this.tbcDescuento.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                (t.getTableView().getItems().get(t.getTablePosition().getRow())).setMontoDescuento(t.getNewValue().doubleValue());
                Double cantidad = (t.getTableView().getItems().get(t.getTablePosition().getRow())).getCantidad();

                Double total = (t.getTableView().getItems().get(t.getTablePosition().getRow())).getMontoTotal();
                Double descuento = (t.getTableView().getItems().get(t.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (t.getTableView().getItems().get(t.getTablePosition().getRow())).setSubTotal(subTotal);
                Double iva = (t.getTableView().getItems().get(t.getTablePosition().getRow())).getIva();
                Double montoImpuesto = new BigDecimal(subTotal * (iva)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (t.getTableView().getItems().get(t.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);
                Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
                (t.getTableView().getItems().get(t.getTablePosition().getRow())).setMontoTotalLinea(totalLinea);

                obtenerResumen();
            }
        });

        this.tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        this.tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);

        this.tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);

        this.tbcTotalLinea.setCellFactory(cellFactory);
        this.tbcTotalLinea.setEditable(true);
        // Treats the typed value as the new total for a single unit and clears any discount. With
        // impuestoIncluido "S" and tarifa 13, typing 1130 gives price 1000, tax 130 and line total
        // 1130. Without it, 1130 becomes the price, the tax is 146.9 and the line total is 1276.9,
        // which replaces the typed value.
        this.tbcTotalLinea.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> t) {
                DetalleComprobanteTv detalle = t.getRowValue();
                double nuevoTotalLinea = t.getNewValue().doubleValue();

                // 1. Actualizar el importe del encabezado
                detalle.setMontoTotalLinea(nuevoTotalLinea);
                detalle.setCantidad(1.0); // Al editar el total de la línea, se trabaja con una unidad

                // 2. Obtener configuración tributaria y parámetros
                ProductoServicioDto ps = detalle.getProductoServicioDto();
                // tarifaImpuesto is a percentage (13), while iva is a fraction (0.13);
                // variableImpuesto turns the tariff into a divisor such as 1.13.
                double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue();
                double iva = detalle.getIva();
                double variableImpuesto = (tarifaImpuesto / 100) + 1;

                double montoImpuesto;
                double montoTotal;
                double subTotal;
                BigDecimal baseImponible;

                // CASO A: IVA está INCLUIDO en el precio
                if ("S".equalsIgnoreCase(ps.getImpuestoIncluido())) {
                    // Deconstruimos el precio para aislar la base de cálculo.
                    double precioUnitario = new BigDecimal(nuevoTotalLinea / variableImpuesto)
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setPrecioUnitario(precioUnitario);

                    montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setMontoTotal(montoTotal);

                    // Se elimina el descuento de la línea
                    detalle.setMontoDescuento(0.0);
                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);

                } // CASO B: IVA NO está INCLUIDO (El total base es el Precio sin Impuesto)
                else {
                    // El nuevo total se asigna directamente como nuevo Precio Unitario
                    double precioUnitario = nuevoTotalLinea;
                    detalle.setPrecioUnitario(precioUnitario);

                    montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP)
                            .doubleValue();
                    detalle.setMontoTotal(montoTotal);

                    detalle.setMontoDescuento(0.0);
                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setSubTotal(subTotal);

                // 3. Descuentos con códigos 01 y 03 sobre IVA
                boolean usaMontoTotalComoBaseImponible
                        = "01".equals(detalle.getCodigoDescuento()) || "03".equals(detalle.getCodigoDescuento());
                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                // For codes "01" or "03" on IVA, the base is taken back out of the typed total in
                // both cases, for example 1130 / 1.13 = 1000, and the subtotal computed above is
                // left as it is.
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    // La base se retrocalcula sobre el nuevo total de la línea
                    baseImponible = BigDecimal.valueOf(nuevoTotalLinea)
                            .divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
                }

                detalle.setBaseImponible(baseImponible);

                // 4. Cálculo del Monto de Impuesto
                montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                // Ubicar dónde se carga el impuesto dependiendo de la regla del descuento
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // 5. Sincronizar el nuevo Total de la Línea final
                double totalLinea = BigDecimal.valueOf(subTotal)
                        .add(detalle.getMontoImpuestoNeto())
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();

                // The line total is rebuilt from the subtotal plus the net tax, so the stored
                // value can differ from the number typed.
                detalle.setMontoTotalLinea(totalLinea);

                // 6. Recalcular los totales de la vista principal
                obtenerResumen();
            }
        });
    }

    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Loads a proforma into the screen. It copies its receptor and adds one row per detail with
     * the proforma's stored amounts. A tax that is missing or can't be read becomes 0, and the
     * totals are recalculated after each row, so the last call leaves the final totals.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {

        this.receptorFactura = proformaDto.getReceptor();
        if (receptorFactura.getId() != null) {
            this.txtReceptor.setText(receptorFactura.getNombre());
        } else {
            this.txtReceptor.setText("Sin cliente");
        }
        if (!proformaDto.getListaDetalleComprobantes().isEmpty()) {
            for (DetalleComProformaDto det : proformaDto.getListaDetalleComprobantes()) {
                Double cantidad = (det.getCantidad()).doubleValue();

                Double precioUni = det.getPrecioUnitario().doubleValue();
                Double montoImpuesto;
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue();
                } catch (Exception e) {
                    montoImpuesto = 0.00;
                }

                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        det.getProductoServicio().getUnidadMedida(),
                        det.getDetalle(),
                        precioUni,
                        det.getMontoTotal().doubleValue(),
                        det.getMontoDescuento().doubleValue(),
                        (det.getSubTotal().doubleValue()),
                        (Double) montoImpuesto,
                        det.getMontoTotalLinea().doubleValue(),
                        det.getProductoServicio().getCodigo(),
                        det.getProductoServicio()
                );
                nuevo.setTipo(det.getProductoServicio().getTipo());
                nuevo.setExento(det.getProductoServicio().getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                obtenerResumen();
            }
        }
    }

    /**
     * Recomputes the on-screen totals from all rows. Taxed and exempt sales add up each row's
     * amount before discount, split by whether the CABYS code is a service or goods. Exonerated
     * tax is only displayed. Taxes are counted net of the tax the emitter assumes. For example,
     * one goods row of 1000 with discount 100 and tax 117 gives sale 1000, net sale 900 and total
     * 1017.
     */
    private void obtenerResumen() {
        ObservableList<DetalleComprobanteTv> listaDetalle = this.tv_detalleComprobante.getItems();
        Double totalServiciosGravados = 0.00;
        Double totalServiciosExentos = 0.00;
        Double totalServiciosExonerado = 0.00;

        Double totalMercanciaGravados = 0.00;
        Double totalMercanciaExentos = 0.00;
        Double totalMercanciaExonerado = 0.00;

        Double totalGravado = 0.00;
        Double totalExento = 0.00;
        Double totalExonerado = 0.00;
        Double totalVenta = 0.00;
        Double totalDescuentos = 0.00;
        Double totalVentaNeta = 0.00;
        Double totalImpuestos = 0.00;
        Double totalComprobante = 0.00;

        for (DetalleComprobanteTv detalle : listaDetalle) {
            // A row whose CABYS code is neither a service nor goods adds nothing to the sale
            // totals, but its discount and tax still count.
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }
            if (detalle.getMontoImpuestoExoneracion() != null
                    && CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }
            if (detalle.getMontoImpuestoExoneracion() != null
                    && CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())
                    && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
            }
            // Discounts and taxes are rounded to scale 5 after each row, while the sale subtotals
            // add up unrounded doubles.
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento())
                    .setScale(5, RoundingMode.HALF_UP)
                    .doubleValue();
            // Subtracting the assumed tax keeps the displayed tax equal to what the customer pays.
            // For example, tax 130 fully assumed adds 0.
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()
                    - detalle.getImpuestoAsumidoEmisor().doubleValue())
                    .setScale(5, RoundingMode.HALF_UP)
                    .doubleValue();
        }
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        totalVenta = new BigDecimal(totalGravado + totalExento)
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos)
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos)
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        this.lblSubTotal.setText(formatter.format(
                totalVenta));
        this.lblDescuentos.setText(formatter.format(totalDescuentos));
        this.lblImpuestos.setText(formatter.format(totalImpuestos));
        this.lblExonerado.setText(formatter.format(totalExonerado));
        this.lblTotalcom.setText(formatter.format(totalComprobante));
        // The stored grand total feeds the payment modal and the cash fallback used when sending.
        this.montoFactura = new BigDecimal(totalComprobante);
    }

    /**
     * Offers only "01" and "04" and selects "01" first, so by default a client is required at send
     * time.
     */
    private void cargarTiposComprobante() {
        List<TipoComprobante> lista = new ArrayList<>();
        TipoComprobante tps1 = new TipoComprobante("01", "Factura electrónica");

        TipoComprobante tps2 = new TipoComprobante("04", "Tiquete electrónico");

        lista.add(tps1);
        lista.add(tps2);

        ObservableList<TipoComprobante> tipoPsLsista = FXCollections.observableArrayList(lista);

        this.cbxTipoComprobante.setItems(tipoPsLsista);
        this.cbxTipoComprobante.getSelectionModel().selectFirst();

    }

    /**
     * Builds the summary that is sent with the comprobante. Unlike obtenerResumen, an exonerated
     * row splits its amount between taxed and exonerated in the ratio of the exoneration
     * percentage to the full rate × 100. For example, amount 1000, ivaDefecto 0.13 and percentage
     * 4 give 307.69 exonerated and 692.31 taxed. The exonerated part counts in the total sale.
     */
    private void setResumenComprobante(ComprobanteElectronicoDto comp) {
        ObservableList<DetalleComprobanteTv> listaDetalle = this.tv_detalleComprobante.getItems();
        Double totalServiciosGravados = 0.00;
        Double totalServiciosExentos = 0.00;
        Double totalServiciosExonerado = 0.00;

        Double totalMercanciaGravados = 0.00;
        Double totalMercanciaExentos = 0.00;
        Double totalMercanciaExonerado = 0.00;

        Double totalImpuestosAsumidos = 0.00;

        Double totalGravado = 0.00;
        Double totalExento = 0.00;
        Double totalExonerado = 0.00;
        Double totalVenta = 0.00;
        Double totalDescuentos = 0.00;
        Double totalVentaNeta = 0.00;
        Double totalImpuestos = 0.00;
        Double totalComprobante = 0.00;

        for (DetalleComprobanteTv detalle : listaDetalle) {
            // The row amount is rounded to scale 5 first, so both parts of the split come from the
            // same figure.
            BigDecimal total = new BigDecimal(detalle.getMontoTotal())
                    .setScale(5, RoundingMode.HALF_UP);

            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    // A row counts as exonerated when either the exonerated tax or the exoneration
                    // document type is set.
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalServiciosGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())
                                / (detalle.getIvaDefecto() * 100))) * total.doubleValue();
                        totalServiciosGravados += gravadoExo;
                    }
                } else {
                    totalServiciosExentos += total.doubleValue();
                }
                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getTipoDocumentoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion())
                            / (detalle.getIvaDefecto() * 100))
                            * total.doubleValue();
                    totalServiciosExonerado += exonerado;
                }
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) {
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalMercanciaGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())
                                / (detalle.getIvaDefecto() * 100))
                                ) * total.doubleValue();
                        totalMercanciaGravados += gravadoExo;
                    }
                } else {
                    totalMercanciaExentos += total.doubleValue();
                }
                if (detalle.getMontoImpuestoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado = (Double.valueOf(
                            detalle.getPorcentajeCompraExoneracion())
                            / (detalle.getIvaDefecto() * 100))
                            * total.doubleValue();
                    totalMercanciaExonerado += exonerado;
                }
            }
            // Plain double sums with no rounding per row; the rounding to scale 5 happens only
            // when each total is stored.
            totalDescuentos = totalDescuentos + detalle.getMontoDescuento();
            totalImpuestosAsumidos = totalImpuestosAsumidos + detalle.getImpuestoAsumidoEmisor().doubleValue();
            totalImpuestos = totalImpuestos + detalle.getMontoImpuesto();

        }

        // The assumed total is stored on its own and then taken out of the tax total, so the
        // comprobante's tax and grand total are what the customer pays.
        comp.setTotalImpAsumidoEmisor(new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP));
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;

        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        // Total sale is taxed plus exempt plus exonerated, so a fully exonerated row still counts
        // at its full amount.
        totalVenta = totalGravado + totalExento + totalExonerado;

        totalVentaNeta = totalVenta - totalDescuentos;

        totalComprobante = totalVentaNeta + totalImpuestos;

        comp.setTotalServGravadosResumen(BigDecimal.valueOf(totalServiciosGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExentosResumen(BigDecimal.valueOf(totalServiciosExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExoneradosResumen(BigDecimal.valueOf(totalServiciosExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasGravadasResumen(BigDecimal.valueOf(totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExentasResumen(BigDecimal.valueOf(totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExoneradasResumen(BigDecimal.valueOf(totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalGravadoResumen(BigDecimal.valueOf(totalGravado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExentoResumen(BigDecimal.valueOf(totalExento).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExoneradoResumen(BigDecimal.valueOf(totalExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaResumen(BigDecimal.valueOf(totalVenta).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalDescuentosResumen(BigDecimal.valueOf(totalDescuentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaNetaResumen(BigDecimal.valueOf(totalVentaNeta).setScale(5, RoundingMode.HALF_UP));
        comp.setMontoImpuestoResumen(BigDecimal.valueOf(totalImpuestos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalComprobanteResumen(BigDecimal.valueOf(totalComprobante).setScale(5, RoundingMode.HALF_UP));
        // Other charges and returned IVA are always zero in this flow.
        comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
        comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO);
    }

    /**
     * Busca el código leído por el lector mediante {@link ProductoCodigoLookup}
     * y agrega el producto encontrado.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        // Delegates to ProductoCodigoLookup with the current emitter and branch. A product it
        // finds becomes productoServicioAgregar and goes through agregarProducto's checks like any
        // other addition.
        codigoLookup.buscar(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                codigo, avisarSiVacio,
                producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /**
     * Runs once the catalogs have been applied, giving the lookup the emitter and branch that are
     * now selected and the same add callback as buscarCodigoLector.
     */
    private void retomarCodigoPendiente() {
        codigoLookup.alTerminarCatalogos(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /**
     * Emitters with shared inventory "S" are searched by emitter and code only; any other emitter
     * is also filtered by the selected branch. A failed reply shows a not-found notification and
     * returns null.
     */
    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = this.cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();
        ProductoServicioDto productoServicioDto = new ProductoServicioDto();
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(
                    emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(
                    emisorDto.getId(),
                    this.cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }
        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No se encontró ningún producto o servicio con el código digitado.");
        }
        return productoServicioDto;
    }

    /**
     * Turns each row into a DetalleComElectronicoDto. Line numbers start at 1, quantity is rounded
     * to 3 decimals and money to 5. Tax fields are filled only for products with exento "N", and
     * exoneration fields only when the row has a document type.
     */
    private List<DetalleComElectronicoDto> getDetalleComprobante() {
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = this.tv_detalleComprobante.getItems();

        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea = linea + 1;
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
            detalle.setCodigoDescuento(det.getCodigoDescuento());

            // The discount nature is set only for a non-zero discount; otherwise it stays unset.
            if (Double.compare(det.getMontoDescuento(), 0.00) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }

            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
            detalle.setImpAsumidoEmisorFabrica(det.getImpuestoAsumidoEmisor().setScale(5, RoundingMode.HALF_UP));
            detalle.setBaseImponible(det.getBaseImponible().setScale(5, RoundingMode.HALF_UP));
            detalle.setImpuestoNeto(det.getMontoImpuestoNeto().setScale(5, RoundingMode.HALF_UP));
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));
                if (det.getTipoDocumentoExoneracion() != null) {
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(FacturacionUtil.extraerCodigoInstitucion(det.getInstitucionExoneracion()));
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    // The exonerated tax is recalculated from the percentage and subtotal and also
                    // written back to the row, which setResumenComprobante relies on to detect
                    // exonerated rows.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(
                            det.getPorcentajeCompraExoneracion().intValue(),
                            det.getSubTotal()))
                            .setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    BigDecimal montoImpuesto = BigDecimal.ZERO;
                    // The DTO's tax is the row's remaining tax plus the exonerated part, which
                    // gives the gross tax. For example, 0 after exoneration plus 130 gives 130.
                    montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));
                    detalle.setMontoImpuesto(montoImpuesto);
                }
            }
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            // colaboradores
            detalle.setIdColaborador(det.getColaborador().getId());
            detalle.setPorcentajeColaborador(det.getColaborador().getPorcentaje());
            listaDetalleComprobante.add(detalle);
        }
        return listaDetalleComprobante;
    }

    /**
     * Returns 0 for a null or non-positive subtotal or percentage; otherwise it gives the
     * percentage of the subtotal rounded to two decimals. For example, 13 and 1234.56 give
     * 160.4928, which rounds to 160.49.
     */
    private Double getMontoExonerado(int porcentajeExoneracion, Double subTotal) {
        if (subTotal == null || subTotal <= 0 || porcentajeExoneracion <= 0) {
            return 0.00;
        }
        double porcentajeDecimal = porcentajeExoneracion / 100.0;
        double monto = subTotal * porcentajeDecimal;
        return Math.round(monto * 100.0) / 100.0;
    }

    /**
     * Adds a column whose cells hold a button. The button opens the collaborator dialog for its
     * row, stores the result and writes a label for the collaborator column, "name %percentage",
     * or "-" when no percentage is set.
     */
    private void addButtonToTable() {
        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn("  % Colaborador");
        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
            @Override
            public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {
                    private final JFXButton btn = new JFXButton();

                    {
                        // Each cell builds its own button and icon once; later updateItem calls
                        // only show or hide it.
                        ImageView img = new ImageView(funcionesGenerales.obtenerImagen("colaborador.png"));
                        img.setFitHeight(18);
                        img.setFitWidth(18);
                        btn.setStyle("-fx-background-color: transparent;");
                        btn.setGraphic(img);
                        btn.setOnAction((ActionEvent event) -> {
                            // data is the same row object that setColaborador updates, so reading
                            // its collaborator afterwards sees the dialog's result.
                            DetalleComprobanteTv data = getTableView().getItems().get(getIndex());
                            FuncionesGenerales funGenerales = new FuncionesGenerales();

                            getTableView().getItems().get(getIndex()).setColaborador(funGenerales.mostrarColaboradorFactView(data.getColaborador()));
                            String nombre;
                            if (data.getColaborador().getPorcentaje() == null) {
                                nombre = "-";
                            } else {
                                nombre = data.getColaborador().getNombre()
                                        + " %" + data.getColaborador().getPorcentaje();
                            }

                            getTableView().getItems().get(getIndex()).setDetalleColaborador(nombre);

                        });
                    }

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused while scrolling, so empty rows must drop the button, or
                        // a click would index a row that doesn't exist.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(btn);
                        }
                    }
                };
                cell.setStyle("-fx-alignment: CENTER;");
                return cell;
            }
        };

        colBtn.setCellFactory(cellFactory);

        tv_detalleComprobante.getColumns().add(colBtn);

    }

    /**
     * Valida que la tarifa de impuesto del producto coincida con la del catálogo de tarifas.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {
        Boolean isValid;
        if (ps.getExento().equalsIgnoreCase("N")) {
            try {
                List<TarifaImpuestoDto> tarifasImpuesto;

                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
                if (respuesta.getEstado()) {
                    // A failed service reply is handled like an empty catalog, so the product is
                    // invalid.
                    tarifasImpuesto = (List) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }

                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream()
                            .filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa()))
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
                // An exception shows this message, and since isValid is then false, the general
                // IVA message follows, so the user sees two modals.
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
