/*
 * Runs a JavaFX screen for building an internal record, sent with comprobante type "04", one
 * detail line at a time, and hands the result to a waiting view for sending. The emisor, sucursal,
 * actividad, moneda and condición de venta catalogs load through FacturaInicioLoader. A generation
 * counter discards stale results, and the aplicandoCatalogos flag makes the combo handlers ignore
 * selections made in code. Products enter the table by code lookup or search and must pass CABYS
 * and IVA checks. Each edit to cantidad, descuento or total de línea recomputes that row and then
 * obtenerResumen, which refreshes the labels and montoFactura. OnEnviarFactura builds a
 * ComprobanteElectronicoDto from the selections, receptor, payment media, getDetalleComprobante
 * and setResumenComprobante, starts the waiting view, then replaces itself with a fresh copy of
 * the screen.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadEmisorDto;
import solridor.model.CajaDto;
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

public class RegistroInternoViewController  implements Initializable {
    
    /**
     * Backing lists for the combos; they are replaced whole each time a catalog result is applied,
     * and the monedas and condiciones lists keep their previous items when a load brings none.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;
    
    @FXML JFXButton btnEnviarFactura;
    
    @FXML ComboBox<CondicionVentaDto> cbxCondicionVenta;
    @FXML ComboBox<MonedaDto> cbxMoneda;
    @FXML ComboBox<ActividadEmisorDto> cbxActividad;
    
    @FXML DatePicker dpFechaEmision;
    
    @FXML ImageView imgEditarPlazoCredito;
    @FXML ImageView imgEditarMedioPago;
    @FXML ImageView imgEditarEmisor;
    @FXML ImageView btnBuscarCliente;
    
    @FXML Label txtPlazoCredito;
    @FXML Label txtReceptor;
    @FXML Label txtMedioPago;
    @FXML Label lblTotalcom;
    @FXML Label lblImpuestos;
    @FXML Label lblExonerado;
    @FXML Label lblDescuentos;
    @FXML Label lblSubTotal;
    
    @FXML TextField txtCodigoPS;
    @FXML TextField txtCantidad;
    @FXML TextField txtMinutos;
    @FXML TextField txtTipoCambio;
    
    /**
     * Receptor for the document; the client search and edit modals replace it only when they
     * return a non-null receptor, and OnEnviarFactura treats id 0 as a client that still has to be
     * saved.
     */
    ReceptorDto receptorFactura = new ReceptorDto();
    
    /**
     * Payment media as last returned by the medio de pago modal; OnEnviarFactura maps the active
     * entries to the four medio slots and reads every entry's monto.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();
    
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Product waiting to be added; it is set by the code lookup callbacks or the search modal and
     * then read by agregarProducto, so it must be assigned before that call.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
        
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<ActividadEmisorDto> actividadesLista;

    @FXML ComboBox<EmisorDto> cbxEmisor;
    @FXML ComboBox<SucursalEmisorDto> cbxSucursal;
    
    
    /**
     * Two-decimal display with grouping, using the default locale's symbols; for example 2825.5 is
     * shown as 2,825.50 in an English locale.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    
    
    @FXML private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    
    @FXML private TableColumn<DetalleComprobanteTv, String>  tbcCodigo;  
    @FXML private TableColumn<DetalleComprobanteTv, String>  tbcDetalle;
    @FXML private TableColumn<DetalleComprobanteTv, String>  tbcDetalleColaborador;
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcCantidad;    
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcPrecioUnidad;    
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcTotal;
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcDescuento;
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcSubTotal;
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcImpuesto;    
    @FXML private TableColumn<DetalleComprobanteTv, Number>  tbcTotalLinea;
    
    /**
     * Set by whoever loads this view; OnEnviarFactura passes "04" into the fresh screen it opens
     * after sending.
     */
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Sucursal whose activity code drives the default actividad; reset to an empty DTO when an
     * emisor has no sucursales.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    
    /**
     * Free text from the observations modal, sent as the document reference of the comprobante.
     */
    String observacionesFactura = null;
    
    /**
     * Grand total last computed by obtenerResumen; the payment-media modal receives it, and it
     * becomes the cash amount when no medio carries an amount.
     */
    BigDecimal montoFactura = new BigDecimal(BigInteger.ZERO);
    /**
     * True while catalog results are being pushed into the combos, so that onCbxEmisorChanged and
     * onCbxSucursalChanged return early instead of starting new loads.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation number of the latest catalog request; every new request increments it, and a
     * callback whose captured number no longer matches drops its result.
     */
    private int cargaCatalogos;
    /**
     * Shared lookup used by both buscarCodigoLector and retomarCodigoPendiente, so a code typed
     * before the catalogs finish can be picked up afterwards.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();
    
     
    /**
     * Wires the table, the modal icons, the date and exchange-rate inputs, then starts the catalog
     * load last so every control is ready when results arrive.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
         
        // Column factories must be set before any row is added, including rows added by a pending
        // code lookup once the catalogs load.
        crearRelacionDetalle();
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        // Initial payment media list; the medio de pago modal later replaces it with its own
        // result.
        mediosPago = funGenerales.llenarMedioPagos();
        
        // The modal receives the current label text and its return value becomes the new label, so
        // the label itself is the only store of the credit term read by OnEnviarFactura.
        imgEditarPlazoCredito.setOnMouseClicked(e -> 
                txtPlazoCredito.setText(funGenerales.MostrarInputModal(txtPlazoCredito.getText(), "Plazo del crédito")));
        
        imgEditarMedioPago.setOnMouseClicked(e -> {
        // The modal gets the current list and the current montoFactura, so totals must be
        // refreshed before the user opens it.
        mediosPago = funGenerales.MostrarModalMedioPago( mediosPago, montoFactura);
            // Builds a label such as " - Efectivo - Tarjeta" by appending " - " and the
            // description of each active medio in list order.
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if(m.isActivo()){
                    medios = medios + " - " + m.getDescripcion();
                }             
            }
            
            txtMedioPago.setText(medios);
        });
        
         imgEditarEmisor.setOnMouseClicked(e -> {
             
              // Opens the client form for the selected emisor with the current receptor; a null
              // return keeps the previous receptor, and the label shows "Sin cliente" while the
              // receptor has no id.
              ReceptorDto creado = funGenerales.ClienteViewController(cbxEmisor.getSelectionModel().getSelectedItem().getId(),  receptorFactura, false);
             if (creado != null ) {
                 receptorFactura = creado;
             }
             
             if( receptorFactura != null && receptorFactura.getId() != null){
                 txtReceptor.setText(receptorFactura.getNombre());
             } else {
                 txtReceptor.setText("Sin cliente");
             }
             
        });
        
         btnBuscarCliente.setOnMouseClicked(e -> {
             
             // Client search scoped to the selected emisor; cancelling (null) leaves
             // receptorFactura unchanged before the label is refreshed.
             ReceptorDto seleccionado = funGenerales.BusquedaClientesController(cbxEmisor.getSelectionModel().getSelectedItem().getId());
             if (null != seleccionado) {
                 receptorFactura = seleccionado;
             }
             
             if( receptorFactura != null && receptorFactura.getId() != null){
                 txtReceptor.setText(receptorFactura.getNombre());
             } else {
                 txtReceptor.setText("Sin cliente");
             }
             
        });
         
         // Defaults the emission date to today in the system time zone; OnEnviarFactura later adds
         // the current time of day to whatever date is chosen.
         Date date = new Date();
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate localDate = instant.atZone(zone).toLocalDate();

        dpFechaEmision.setValue(localDate);
        
         txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                // Accepts up to four integer digits and up to two decimals, reverting any other
                // edit; "1234.56" and "" pass, "12345" is rolled back, and "." also passes, which
                // is why OnEnviarFactura still catches NumberFormatException.
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    txtTipoCambio.setText(oldValue);
                }
            }
        });
         
         // Adds the collaborator button column after the FXML-defined columns, so it always
         // appears last.
         addButtonToTable();
         // Runs last, after all handlers are in place, because its callback may trigger a pending
         // product addition.
         iniciarCargaCatalogos();
    }

    /* Carga asincrónica de catálogos; el contador gen descarta respuestas obsoletas. */
    private void iniciarCargaCatalogos() {
        // The company id is captured now and compared again in the callback, so a result loaded
        // for one company is never applied after the user switches company.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // For example, if this call gets gen 1 and the emisor handler then raises the counter to
        // 2, this result is discarded when it arrives.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
        // FacturaInicioLoader.load produces the catalogs and the callback receives them;
        // everything that touches the controls stays inside the callback.
        FxIo.supply("factux-interno-catalogos",
                () -> FacturaInicioLoader.load(idEmpresa),
                data -> {
                    try {
                        // Superseded request: return without applying; the newer request owns the
                        // busy indicators.
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        // Discards the result when the global company is now null or different
                        // from the captured one.
                        if (GlobalApp.idEmpresa == null || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                            return;
                        }
                        aplicarCatalogosInicio(data);
                    } finally {
                        // Only the current generation clears the busy state, and the finally block
                        // does so even when applying the data throws.
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
                        }
                    }
                });
    }

    /**
     * Applies a full catalog bundle in dependency order: emisor, then sucursales, then
     * actividades, which read the sucursalPrincipal that aplicarSucursales has just set. A null
     * bundle changes nothing.
     */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        if (data == null) {
            return;
        }
        // Selecting items below fires the combo handlers; the flag makes them return at once
        // instead of reloading sucursales and actividades a second time.
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            // Prefers the emisor chosen by the loader and falls back to the first one; with an
            // empty list nothing is selected.
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }
            // Must run before aplicarActividades because the activity default depends on
            // sucursalPrincipal.
            aplicarSucursales(data.sucursales, data.sucursal);
            aplicarActividades(data.actividades);

            // Monedas and condiciones are only replaced when the bundle has at least one entry,
            // and the first entry becomes the selection.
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
        // Runs after the flag is cleared and every combo holds a selection, so a product code
        // entered during loading can be resolved against the chosen emisor and sucursal.
        retomarCodigoPendiente();
    }

    /**
     * Replaces the sucursal list and sets sucursalPrincipal: the suggested sucursal if given, else
     * the first entry, else an empty DTO. A null list is treated as empty.
     */
    private void aplicarSucursales(java.util.List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        sucursalLista = FXCollections.observableArrayList(sucursales != null ? sucursales : Collections.emptyList());
        cbxSucursal.setItems(sucursalLista);
        // With no sucursales the principal becomes an empty DTO rather than keeping a sucursal
        // from the previous emisor.
        if (sucursalLista.isEmpty()) {
            sucursalPrincipal = new SucursalEmisorDto();
            return;
        }
        // For example, with sucursales [A, B] and no suggestion, A becomes principal and is
        // selected.
        sucursalPrincipal = sucursal != null ? sucursal : sucursalLista.get(0);
        cbxSucursal.getSelectionModel().select(sucursalPrincipal);
    }

    /**
     * Replaces the activity list and lets FacturacionUtil pick the default using the principal
     * sucursal's activity code, which is null when there is no principal.
     */
    private void aplicarActividades(java.util.List<ActividadEmisorDto> actividades) {
        actividadesLista = FXCollections.observableArrayList(actividades != null ? actividades : Collections.emptyList());
        cbxActividad.setItems(actividadesLista);
        // sucursalPrincipal must already reflect the current emisor here; both callers run
        // aplicarSucursales or set it first.
        String codigoSucursal = sucursalPrincipal != null ? sucursalPrincipal.getCodigoActividad() : null;
        FacturacionUtil.seleccionarActividadPorDefecto(cbxActividad, codigoSucursal);
    }

    /**
     * Reloads sucursales and actividades for the newly chosen emisor; ignored while catalogs are
     * being applied in code or when the selection is cleared.
     */
    @FXML
    private void onCbxEmisorChanged() {
        // This guard is what keeps aplicarCatalogosInicio's programmatic select from starting a
        // second load.
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Raising the counter also invalidates any initial or activity load still in flight, so
        // their late results cannot overwrite this emisor's data.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal, cbxActividad);
        // The loader step builds a partial bundle: sucursales for the emisor, the sucursal the
        // loader resolves from them, and actividades for that pair.
        FxIo.supply("factux-interno-sucursales", () -> {
            FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
            data.emisor = emisor;
            data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
            data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
            data.actividades = FacturaInicioLoader.loadActividades(emisor, data.sucursal);
            return data;
        }, data -> {
            try {
                // A stale generation or a null bundle leaves the current combos untouched.
                if (gen != cargaCatalogos || data == null) {
                    return;
                }
                aplicandoCatalogos = true;
                try {
                    aplicarSucursales(data.sucursales, data.sucursal);
                    aplicarActividades(data.actividades);
                } finally {
                    aplicandoCatalogos = false;
                }
            } finally {
                // Busy is cleared only on the two combos this request disabled, and only if it is
                // still the newest request.
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxSucursal, cbxActividad);
                }
            }
        });
    }

    /**
     * Updates the principal sucursal at once and then reloads actividades for the emisor and this
     * sucursal; ignored during programmatic selection or when cleared.
     */
    @FXML
    private void onCbxSucursalChanged() {
        if (aplicandoCatalogos || cbxSucursal.getSelectionModel().isEmpty()) {
            return;
        }
        // sucursalPrincipal changes even when no emisor is selected, so the next activity default
        // uses it.
        sucursalPrincipal = cbxSucursal.getSelectionModel().getSelectedItem();
        // Without an emisor there is nothing to load actividades for.
        if (cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        SucursalEmisorDto sucursal = sucursalPrincipal;
        // Local copies of emisor and sucursal are captured so the loader uses the values current
        // at this moment, even if the combos change before it finishes.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxActividad);
        FxIo.supply("factux-interno-actividades",
                () -> FacturaInicioLoader.loadActividades(emisor, sucursal),
                actividades -> {
                    try {
                        // A later emisor or sucursal change makes this result stale, and it is
                        // dropped.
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
    
    /**
     * Percentage-form tax: precio 1000 with impuesto 13 gives 130. Elsewhere in this class iva is
     * kept as a fraction such as 0.13, so the forms must not be mixed.
     */
    private Double getMontoImpuesto(Double precio, Double impuesto){
        
        Double monto = (precio * impuesto)/100;
        return monto;
    }
    
    /**
     * Enter in the code field triggers the same lookup as the buttons, without checking for empty
     * text first.
     */
    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae){
       buscarCodigoLector(txtCodigoPS.getText(), false);
           
    }
    
    /**
     * Rejects an empty code with a modal before looking it up.
     */
    @FXML
    private void onBtnAgregarProducto(){
        if (txtCodigoPS.getText().isEmpty()){
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        } else {
          buscarCodigoLector(txtCodigoPS.getText(), false);
        }
    }
    
    /**
     * Adds productoServicioAgregar as a new row after CABYS and IVA checks, using the quantity and
     * minutes fields, then refreshes the totals.
     */
    private void agregarProducto(){
        
        // The CABYS modal may complete the product; only a false result stops the addition.
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar) == false){
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        } else {
            
            // A product that fails the IVA check has already shown its own modal, so nothing more
            // is reported here.
            if (isProductoServicioValidoIVA(productoServicioAgregar)) {
                if (txtCantidad.getText().isEmpty()) {
                    funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad.");
                    return;
                }
                // Quantity is parsed as a decimal number.
                Double cantidad = Double.valueOf(txtCantidad.getText());
                
                // Minutes are added as fractions of an hour: cantidad 2 with minutos 30 gives 2 +
                // 30/60 = 2.5.
                Double minutos = txtMinutos.getText().isEmpty() ? 0d : Double.valueOf(txtMinutos.getText());
                minutos = (minutos / 60 );
                cantidad  = cantidad + minutos;
                                
                Double precioUni  = productoServicioAgregar.getPrecioSinImp().doubleValue();
                // The product's tax is per unit, so it scales with quantity. For example,
                // precioSinImp 1000, montoImpuesto 130 and cantidad 2.5 give total and subtotal
                // 2500, tax 325 and line total 2825.
                Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
                Double precioConImpuesto = (precioUni*cantidad) + montoImpuesto;
                
                // New rows start with zero discount, so the subtotal equals precio × cantidad.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                    cantidad, 
                    productoServicioAgregar.getUnidadMedida(),    
                    productoServicioAgregar.getDescripcion(),
                    precioUni,
                    precioUni*cantidad, //MONTO TOTAL
                    0.0, 
                    (precioUni*cantidad), //SUB TOTAL
                    montoImpuesto, 
                    precioConImpuesto, //TOTAL
                    productoServicioAgregar.getCodigo(), 
                    productoServicioAgregar);
                
                // Tipo and exento decide which summary bucket the row falls into and whether it
                // can be exonerated.
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());            
                tv_detalleComprobante.getItems().add(nuevo);
                
                obtenerResumen();
            }
            
        }
        
    }
    
    /**
     * Removes the selected row and recomputes the totals; with no selection the argument is null,
     * no row matches, and only the totals are refreshed.
     */
    @FXML
    private void onBtnEliminarLinea() {
        // Totals are not stored per table, so obtenerResumen must follow every change to the rows.
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().getSelectedItem());
        
        obtenerResumen();
    }
    
    /**
     * The modal receives the current observations and returns the text to keep.
     */
    @FXML
    private void onBtnObservacion(){
        observacionesFactura = funcionesGenerales.mostrarModalObsFacturacion(observacionesFactura);
    }
    
    /**
     * Same lookup as onBtnAgregarProducto, with the same empty-code check.
     */
    @FXML
    private void onBtnBuscarPS(){
        
        if(!txtCodigoPS.getText().isEmpty()){
            buscarCodigoLector(txtCodigoPS.getText(), false);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }
    
    /**
     * Opens the product search for the selected emisor and sucursal, honouring the emisor's
     * shared-inventory setting, and adds the chosen product.
     */
    @FXML
    private void onBtnFiltrar(){ 
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // The search result replaces productoServicioAgregar, including with null when the user
        // cancels.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(), 
                cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                emisorDto.getInventarioCompartido());
             
        // A cancelled search adds nothing.
        if(productoServicioAgregar != null){
            agregarProducto();
        }       
    }
    
    /**
     * Exoneration is only offered for a selected row whose exento flag is "N"; exempt rows and an
     * empty selection each get an info modal.
     */
    @FXML
    private void onBtnExonerarLinea(){        
        if ( tv_detalleComprobante.getSelectionModel().getSelectedItem() != null ){
            // Rows marked as exempt carry no tax, so there is nothing to exonerate.
            if(tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")){
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }
    }
    
    /**
     * Edits the exoneration data of the selected row in a modal and, if it changed, recomputes the
     * row's exonerated tax, net tax, reduced iva and totals.
     */
    public void mostrarExoneracionLinea(){     
     
        // The row is captured before the modal opens, so edits apply to that row even if the
        // selection changes meanwhile.
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        ExoneracionViewController exoneracionViewController = ((ExoneracionViewController) fxmlLoader.getController());          
         
        // Preloads the modal with the row's current exoneration data so an existing exoneration
        // can be edited.
        exoneracionViewController.cargarExoneracion(
                detalleTv.getTipoDocumentoExoneracion(), 
                detalleTv.getNumeroDocumentoExoneracion(), 
                detalleTv.getInstitucionExoneracion(), 
                detalleTv.getFechaDocExoneracion(), 
                detalleTv.getPorcentajeCompraExoneracion());
        
        // Undecorated and application-modal; showAndWait blocks until the modal closes, so the
        // modifico flag is final when read below.
        Stage stage = new Stage();
        stage.setScene(new Scene(root1));       
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        
        // Nothing changes on the row unless the modal reports a modification.
        if(exoneracionViewController.modifico){
            
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);                            
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
            
            // Exonerated tax is the purchase percentage of the subtotal: subTotal 1000 with 13
            // gives 130.
            Double impuestoExonerado = getMontoExonerado(
                    detalleTv.ivaDefecto,
                    exoneracionViewController.porcentajeCompraExoneracion,
                    detalleTv.getSubTotal());
            
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(impuestoExonerado).setScale(5, RoundingMode.HALF_UP));
            
            // Net tax is computed from the row's tax before refrescarDetalle overwrites it; with
            // tax 130 and exonerated 130 the net is 0.
            double impuestoNeto = detalleTv.getMontoImpuesto() - detalleTv.getMontoImpuestoExoneracion().doubleValue();
            
            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));
                       
            // With ivaDefecto 0.13 and porcentaje 5 the row's iva becomes 0.08; with 13 it becomes
            // 0, and refrescarDetalle then derives the row's tax from this rate.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));
             
           //modificar el impuesto de la linea
           refrescarDetalle(detalleTv);
                      
           // The summary must be refreshed after the row so the labels and montoFactura match the
           // new tax.
           obtenerResumen();
          
        }
      
    }
    
    /**
     * Lowers a fractional rate by percentage points: ((0.13 × 100) − 5) / 100 = 0.08.
     */
    private Double calcularNuevoImpuesto(Double impuestoActual, Integer porcentaje){
        
        Double impuestoNuevo = 0.0;
        try{
            // A null rate or percentage throws during unboxing; the catch then returns 0.0, which
            // leaves the row untaxed.
            impuestoNuevo = ( (impuestoActual*100) - porcentaje) / 100;
        } catch (Exception ex){
            impuestoNuevo = 0.0;
        }
        
        return impuestoNuevo;
        
    }
    
    /**
     * Recomputes a row's tax and line total from its current subtotal and iva, rounding each to
     * five decimals; quantity, price and discount are left as they are.
     */
    private void refrescarDetalle(DetalleComprobanteTv det){
        
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();  
        
        // iva is used as a fraction: subTotal 1000 with iva 0.08 gives tax 80 and line total 1080.
        Double montoImpuesto = ( new BigDecimal(subTotal*iva).setScale(5, RoundingMode.HALF_UP)).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        
        Double totalLinea = (new BigDecimal(montoImpuesto+subTotal)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);
    }
    
    /**
     * Adds a waiting panel to the global notifications box and hands it the comprobante, whose
     * sending starts in enviarRegistroInterno. Returns true once the panel loads and false if its
     * FXML cannot be read.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        
        try {

            // The notifications box is prepared and shown before the panel is attached, so the
            // panel is visible from the start.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
          
            WaitingViewController waitingViewController = (WaitingViewController) fxmlLoader.getController();
            
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            // Type, pane and comprobante are set first because the sending step uses them.
            waitingViewController.enviarRegistroInterno();
           
            return true;

        } catch (IOException ex) {
          
            // On a load failure nothing is sent and the notifications box stays visible.
            return false;
        }
    }
    
    /**
     * Validates the screen, builds the comprobante, starts sending and replaces the screen with a
     * fresh one. It stops early on a sucursal without an activity code, an empty detail, a bad
     * exchange rate, or a missing open cash register when the company requires one.
     */
    @FXML
    private void OnEnviarFactura(){
        
        // The activity code is checked on the sucursal, while the value sent comes from the
        // actividad combo below.
        String codigoActividad = cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();
        if (codigoActividad != null){
        
           // At least one detail row is required, otherwise an error notification is shown.
           if( !tv_detalleComprobante.getItems().isEmpty()){
            
            ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
            BigDecimal tipoCambio;
            // Values the field's filter lets through but that are not numbers, such as "" or ".",
            // end here with a modal and no comprobante is sent.
            try {
                tipoCambio = new BigDecimal(txtTipoCambio.getText());
            } catch (NumberFormatException e) {
                funcionesGenerales.MostrarModalInfo("Debe de ingresar un tipo de cambio válido.");
                return;
            }
            comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
            
            // If no actividad is selected the exception is swallowed and the comprobante goes out
            // without an activity code.
            try{
                comprobante.setCodigoActividadEmisor(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
            } catch (Exception e){
                
            }
            
            // The chosen date is combined with the current time of day at the moment of sending.
            comprobante.setFechaEmision( dpFechaEmision.getValue().atTime(LocalTime.now()));
            // The document type is always "04" on this screen, whatever tipoComprobanteGlobal
            // holds.
            TipoComprobante tipoComprobante = new TipoComprobante("04", "");
            comprobante.setTipoCom(tipoComprobante.getCodigo());
            comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
            comprobante.setPlazoCredito(txtPlazoCredito.getText());           
       
           try{
               // Id 0 marks a client typed in but not yet saved; a null id, as in "Sin cliente",
               // throws during unboxing and the catch below leaves the receptor null.
               if(receptorFactura.getId() == 0){ //Cliente nuevo                   
                   ReceptorDto creado = new ReceptorDto();
                   receptorFactura.setId(null);
                   // The new client is tied to the selected emisor and current company, and its id
                   // is nulled so the service creates it.
                   receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                   receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                   // If saving fails the service method has already shown an error, and the
                   // comprobante keeps no receptor.
                   creado = guardarReceptorService(receptorFactura);
                   if( creado != null){
                       comprobante.setReceptor(creado);
                   }              
               } else {
                   comprobante.setReceptor(receptorFactura);
               }
           } catch (Exception e){
               comprobante.setReceptor(null);
           }
            
            // An open cash register (estado "A") is attached; otherwise none is, and sending is
            // blocked only when the company's reqCaja is "S".
            CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
            if( cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A") )             
                comprobante.setIdCaja(cajaActual.getId());
            else {
                comprobante.setIdCaja(null);
                if(GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")){
                    NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para las facturas.");
                    return;
                }                
            }            
            
            EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);          
            comprobante.setEmpresa(empresaDto);
            
            EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            emisorDto.setEmpresa(empresaDto);            
            comprobante.setEmisor(emisorDto);
            
            // Normativa is always resolution id 1.
            ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
            comprobante.setNormativa(resolucionHaciendaDto);
            
            SucursalDto sucursalDto = new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
            sucursalDto.setEmpresa(empresaDto);
            comprobante.setSucursal(sucursalDto);
            
            // Built before setResumenComprobante because it also stores each exonerated row's
            // exonerated tax back on the row.
            List<DetalleComElectronicoDto> listaDetalleComprobante = this.getDetalleComprobante();
            comprobante.setListaDetalleComprobantes(listaDetalleComprobante);   
            
            comprobante.setTipoDocReferencia( null);
            comprobante.setNumeroDocReferencia( null);
            comprobante.setFechaEmisionReferencia( null);
            comprobante.setCodigoReferencia( null);
            comprobante.setRazonReferencia( null);
            
            // Active media fill slots 1 to 4 in list order; a fifth active medio gets no slot. For
            // example, active [01, 04] sets medio 1 to 01 and medio 2 to 04.
            int cont = 1;
            for (MedioPagoDto m : mediosPago) {
                if(m.isActivo()){
                    if (cont == 1){
                        comprobante.setMedioPago1(m.getCodigo());
                    }
                    if (cont == 2){
                        comprobante.setMedioPago2(m.getCodigo());
                    }
                    if (cont == 3){
                        comprobante.setMedioPago3(m.getCodigo());
                    }
                    if (cont == 4){
                        comprobante.setMedioPago4(m.getCodigo());
                    }
                    cont++;
                }             
            }
            
            // Sums the monto of every medio in the list, active or not.
            BigDecimal montoActual = mediosPago.stream().map(x -> x.getMonto()).reduce(BigDecimal.ZERO, BigDecimal::add);
            
            // Amounts for codes 01, 02 and 04 are copied into the cash, card and transfer fields
            // whatever their active flag.
            for (MedioPagoDto medio : mediosPago) {
                if (medio.getCodigo().equalsIgnoreCase("01")) //Efectivo
                    comprobante.setMontoEfectivo(medio.getMonto());
                
                if (medio.getCodigo().equalsIgnoreCase("02")) //Tarjeta
                    comprobante.setMontoTarjeta(medio.getMonto());
                
                if (medio.getCodigo().equalsIgnoreCase("04")) //Transferencia
                    comprobante.setMontoTransferencia(medio.getMonto());
            }
            
            // When no medio carries an amount, the whole invoice total is recorded as cash; for
            // example, with montoFactura 2825 and all montos 0, montoEfectivo becomes 2825.
            if( montoActual.compareTo(BigDecimal.ZERO) == 0) //Sin monto en medios pago.
                comprobante.setMontoEfectivo(montoFactura);
            
            MonedaDto mon = cbxMoneda.getValue();
            comprobante.setCodigoMonedaResumen(mon.getCodigo());
            
            comprobante.setTipoCambioResumen(tipoCambio);
            comprobante.setTotalImpAsumidoEmisor(BigDecimal.ZERO);
            // Fills every summary total from the current rows; it reads the exoneration amounts
            // getDetalleComprobante has just stored.
            setResumenComprobante(comprobante);
            
            comprobante.setDocumentoReferencia(observacionesFactura);
            comprobante.setReversadoTotal("N");           
            // Marked as a draft and not reversed; the waiting view sends it in that state.
            comprobante.setBorrador("S");
            comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
            comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
              
            // Sending starts here, before the screen reloads, so the comprobante must be complete
            // at this point.
            mostrarComprobanteHilo(comprobante);
            
            try {

               // Replaces the main panel with a new instance of this screen, which clears the
               // rows, receptor and payment media for the next record.
               ViewLoader.View<RegistroInternoViewController> view = ViewLoader.load("/solridor/view/RegistroInternoView.fxml");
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
     * Saves a receptor through ReceptorService and returns the stored copy, or shows an error
     * modal owned by this window and returns null.
     */
    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        // The window is taken from the send button so the error modal is owned by this screen.
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        
        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto);
        // On success the saved receptor comes from the "Receptor" entry of the response, so the
        // caller gets the stored version with its new id.
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
        }
        
        return null;
    }
    
    /**
     * Binds every column to the row's properties and installs edit handlers. Editing cantidad,
     * descuento or total de línea recomputes that row's amounts and then the summary.
     */
    private void crearRelacionDetalle() {
             
        tv_detalleComprobante.setEditable(true);
               
        
        // Numeric cells use EditingCellColInterno for in-place editing of cantidad, descuento and
        // total de línea.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory =
            new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCellColInterno();
            }
        };
            
        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString =
            new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCellColInternoString();
            }
        };
                
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        tbcDetalleColaborador.setCellValueFactory(cd -> cd.getValue().detalleColaborador);
        
        // With no commit handler, the default commit writes the edited text straight into the
        // row's detalle property, which getDetalleComprobante reads when sending.
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle );       
        tbcDetalle.setCellFactory(TextFieldTableCell.<DetalleComprobanteTv>forTableColumn());        
        tbcDetalle.setEditable(true); 
                   
        // After a new quantity: total = cantidad × precio, subtotal = total − descuento, tax =
        // subtotal × iva, line = subtotal + tax, each rounded to five decimals.
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);           
        tbcCantidad.setCellFactory(cellFactory);
        tbcCantidad.setEditable(true);
        tbcCantidad.setOnEditCommit( new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {                         
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setCantidad( (Double)((Number)event.getNewValue()).doubleValue());
                
                //CALCULAR EL PRECIO TOTAL
                Double cantidad     = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getCantidad();
                Double precioUnidad = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getPrecioUnitario();                     
                Double total = (new  BigDecimal( cantidad * precioUnidad)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotal(total);
                                
                //CALCULAR EL DESCUENTO
                Double descuento = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = (new  BigDecimal( total - descuento)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setSubTotal(subTotal);
               
                //CALCULAR LOS IMPUESTOS
                Double iva = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getIva();
                Double montoImpuesto = ( new BigDecimal(subTotal*iva).setScale(5, RoundingMode.HALF_UP)).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoImpuesto(montoImpuesto);
                
                //Calcular Total de linea
                Double totalLinea = (new BigDecimal(montoImpuesto+subTotal)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotalLinea(totalLinea);
                   
                obtenerResumen();
                
            }
        });
        
        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        
        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);           
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(true);
        // A new discount keeps the stored total and reworks subtotal, tax and line total from it.
        tbcDescuento.setOnEditCommit( new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {                         
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoDescuento( (Double)((Number)event.getNewValue()).doubleValue());                
                
                Double cantidad = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getCantidad(); //Cantidad
                Double total = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getMontoTotal();
                
                //CALCULAR EL DESCUENTO
                Double descuento = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = (new  BigDecimal( total - descuento)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setSubTotal(subTotal);
               
                //CALCULAR EL IMPUESTO
                Double iva = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getIva(); 
                Double montoImpuesto = ( new BigDecimal(subTotal*iva).setScale(5, RoundingMode.HALF_UP)).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoImpuesto(montoImpuesto);
                
                //Calcular Total de linea
                Double totalLinea = (new BigDecimal(montoImpuesto+subTotal)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotalLinea(totalLinea);
                
                obtenerResumen();
                                
            }
        });       
        
        tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);
        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
        
        // Editing the line total turns it into a target amount: quantity becomes 1, the discount
        // is reset to 0, and price, tax and total are derived from the typed value.
        tbcTotalLinea.setCellFactory(cellFactory);
        tbcTotalLinea.setEditable(true);
        // The typed total is only provisional; the recomputation below overwrites it with subtotal
        // + tax.
        tbcTotalLinea.setOnEditCommit( new EventHandler<TableColumn.CellEditEvent<DetalleComprobanteTv, Number>>() {                         
            @Override
            public void handle(TableColumn.CellEditEvent<DetalleComprobanteTv, Number> event) {
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotalLinea( (Double)((Number)event.getNewValue()).doubleValue() );  
                
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                        setCantidad(1.0);               
                
                // When the product's price includes tax ("S"), the tax is backed out of the typed
                // amount with the product's own tarifa; otherwise the typed amount is taken as the
                // unit price.
                if ( ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                        getProductoServicioDto().getImpuestoIncluido().equalsIgnoreCase("S")){  //Es precio con impuesto                  
                           
                    double tarifaImpuesto = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                                  getProductoServicioDto().getTarifaImpuesto().doubleValue();
                    // Tarifa 13 gives a divisor of 1.13, so a typed 1130 gives a price of 1000
                    // and, with iva 0.13, a recomputed line total of 1130. Without included tax a
                    // typed 1130 becomes the price and the line ends at 1276.9.
                    double variableImpuesto = (tarifaImpuesto/100) + 1;
                   
                    double precioSinImpuesto =  new  BigDecimal( (Double)((Number)event.getNewValue()).doubleValue()/variableImpuesto).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    
                     ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                     setPrecioUnitario(precioSinImpuesto);
                   
                } else {
                    ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setPrecioUnitario( (Double)((Number)event.getNewValue()).doubleValue() );
                }
                
               
                //Cantidad * Precio Unitario = Precio Total
                Double cantidad     = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getCantidad();
                Double precioUnidad = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getPrecioUnitario();                     
                Double total = (new  BigDecimal( cantidad * precioUnidad)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotal(total);
                
                //Ponerle el descuento 0
                 ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoDescuento(0.0);
                                
                //CALCULAR EL DESCUENTO
                Double descuento = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getMontoDescuento();
                Double subTotal = (new  BigDecimal( total - descuento)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setSubTotal(subTotal);
               
                //CALCULAR LOS IMPUESTOS
                Double iva = ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).getIva();
                // The tax uses the row's iva, which an exoneration may have lowered, and not the
                // product tarifa used to back out the price.
                Double montoImpuesto = ( new BigDecimal(subTotal*iva).setScale(5, RoundingMode.HALF_UP)).doubleValue();                
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoImpuesto(montoImpuesto);
                
                //Calcular Total de linea
                Double totalLinea = (new BigDecimal(montoImpuesto+subTotal)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                ((DetalleComprobanteTv) event.getTableView().getItems().get( event.getTablePosition().getRow())).
                    setMontoTotalLinea(totalLinea);
                   
                obtenerResumen();
                
            }
        });
    }
    
    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    /**
     * Read by the code that loads this view; OnEnviarFactura sets it on the fresh screen it opens.
     */
    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
        
    }
    
    /**
     * Fills the screen from a proforma: copies its receptor and adds one row per detail with the
     * proforma's stored amounts, without recomputing them.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {
        
        // The proforma's receptor replaces the current one; the label shows "Sin cliente" while
        // its id is null.
        receptorFactura = proformaDto.getReceptor();
       
         if( receptorFactura.getId() != null){
             txtReceptor.setText(receptorFactura.getNombre());
         } else {
             txtReceptor.setText("Sin cliente");
         }
        
        if ( !proformaDto.getListaDetalleComprobantes().isEmpty() ){
                        
            for(DetalleComProformaDto det:  proformaDto.getListaDetalleComprobantes() ){
                  // Quantity and amounts come straight from the proforma detail, so any
                  // inconsistency between them is kept.
                  Double cantidad =  det.getCantidad().doubleValue();
                  Double precioUni = det.getPrecioUnitario().doubleValue();
                                    
                  Double montoImpuesto;
                  // A missing tax amount, or any failure reading it, becomes 0.
                  try{
                      montoImpuesto = det.getMontoImpuesto().doubleValue();
                  } catch (Exception e) {
                      montoImpuesto = 0.0;
                  }

                  // Tipo and exento come from the linked product, exactly as in agregarProducto.
                  DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                      cantidad, 
                      det.getProductoServicio().getUnidadMedida(),    
                      det.getDetalle(),
                      precioUni,
                      det.getMontoTotal().doubleValue(), //MONTO TOTAL
                      det.getMontoDescuento().doubleValue(),
                      det.getSubTotal().doubleValue(), //SUB TOTAL
                      montoImpuesto, 
                      det.getMontoTotalLinea().doubleValue(), //TOTAL
                      det.getProductoServicio().getCodigo(), 
                      det.getProductoServicio());

                  nuevo.setTipo(det.getProductoServicio().getTipo());
                  nuevo.setExento(det.getProductoServicio().getExento());            
                  tv_detalleComprobante.getItems().add(nuevo); 
                  
                  // Recomputes the summary after each added row; the final iteration leaves the
                  // totals for the full list.
                  obtenerResumen();
            }  
        }        
    }
    
    /**
     * Recomputes the on-screen totals and montoFactura from all rows. Subtotal is the sum of
     * gravado and exento line totals before discount, and the grand total is subtotal − discounts
     * + taxes.
     */
    private void obtenerResumen(){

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
        
        // Rows are bucketed by tipo "S" or "P" and exento "N" or "S"; a row with any other tipo
        // still adds its discount and tax but no sale amount.
        for(DetalleComprobanteTv detalle : listaDetalle){            
            
            // Sale buckets use montoTotal, the amount before discount.
            if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N") ){
                totalServiciosGravados += detalle.getMontoTotal();
            }
            
            if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S") ){
                totalServiciosExentos += detalle.getMontoTotal();
            }
            
            // The exonerado label sums the exonerated tax amounts of non-exempt rows, not a share
            // of the sale.
            if(detalle.getMontoImpuestoExoneracion() != null){
                if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N") ){
                    totalServiciosExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }
            }
            
            if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N") ){
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            
            if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S") ){
                totalMercanciaExentos += detalle.getMontoTotal();
            }
            
            if(detalle.getMontoImpuestoExoneracion() != null){
                if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N") ){
                    totalMercanciaExonerado += detalle.getMontoImpuestoExoneracion().doubleValue();
                }
            }
            
            
            // Discounts and taxes are re-rounded to five decimals after each addition.
            totalDescuentos = (new BigDecimal(totalDescuentos + detalle.getMontoDescuento().doubleValue())).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos = (new BigDecimal(totalImpuestos + detalle.getMontoImpuesto().doubleValue())).setScale(5, RoundingMode.HALF_UP).doubleValue();
        }
        
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        // For example, a taxed service totalling 1000 with tax 130 and an exempt product totalling
        // 500 with discount 50 give subtotal 1500, net 1450 and grand total 1580.
        totalVenta = (new BigDecimal(totalGravado + totalExento)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = (new BigDecimal(totalVenta - totalDescuentos)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalComprobante = (new BigDecimal(totalVentaNeta + totalImpuestos)).setScale(5, RoundingMode.HALF_UP).doubleValue();
     
        // Labels show two decimals, while the values keep five.
        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblExonerado.setText(formatter.format(totalExonerado));
        lblTotalcom.setText(formatter.format(totalComprobante));
        
        // Kept for the payment-media modal and as the default cash amount when sending.
        montoFactura = new BigDecimal(totalComprobante);
        
    }
    
    /**
     * Writes every summary total to the comprobante. Unlike obtenerResumen, it splits each
     * exonerated row's sale amount between gravado and exonerado, so the sale total includes an
     * exonerado share.
     */
    private void setResumenComprobante(ComprobanteElectronicoDto comp){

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
        
        // Each row contributes to exactly one of gravado or exento by tipo and exento flag, plus
        // an exonerado share when it carries exoneration data.
        for(DetalleComprobanteTv detalle : listaDetalle){  
            
            if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N") ){
                // Rows without any exoneration data count entirely as gravado.
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null){ 
                    totalServiciosGravados = new BigDecimal(totalServiciosGravados + detalle.getMontoTotal()  ).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {                    
                    // The exonerated share of the sale is porcentaje / (ivaDefecto × 100). With
                    // ivaDefecto 0.13 and porcentaje 5 that share is 5/13, so of a total of 1000,
                    // 615.38462 stays gravado and 384.61538 counts as exonerado.
                    Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())/ ( detalle.getIvaDefecto() *100 )) ) *  (detalle.getMontoTotal());                   
                    totalServiciosGravados += new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }                    
            }
            
            if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("S") ){
                totalServiciosExentos = new BigDecimal(totalServiciosExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            
            // Services count as exonerated here when both the exonerated tax and the document type
            // are present.
            if (detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null){
                if ( detalle.getTipo().equalsIgnoreCase("S") && detalle.getExento().equalsIgnoreCase("N") ){
                    // The complementary share of the earlier split; with porcentaje 13 and
                    // ivaDefecto 0.13 the whole total of 1000 is exonerado and none is gravado.
                    Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion())/ ( detalle.getIvaDefecto() *100 )) *  (detalle.getMontoTotal());
                    totalServiciosExonerado += new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }
            }
            
            
            // Products use the same gravado/exonerado split as services.
            if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N") ){
                if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null){ 
                    totalMercanciaGravados = new BigDecimal(totalMercanciaGravados + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                } else {
                    Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())/ ( detalle.getIvaDefecto() *100 )) ) *  (detalle.getMontoTotal()); 
                    totalMercanciaGravados += new BigDecimal(gravadoExo).setScale(5, RoundingMode.HALF_UP).doubleValue();
                }                   
            }
            
            if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("S") ){
                totalMercanciaExentos = new BigDecimal(totalMercanciaExentos + detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
            
            
            // For products, the exonerated tax amount alone decides the exonerado share.
            if (detalle.getMontoImpuestoExoneracion() != null){
                if ( detalle.getTipo().equalsIgnoreCase("P") && detalle.getExento().equalsIgnoreCase("N") ){   
                       Double exonerado = (Double.valueOf(detalle.getPorcentajeCompraExoneracion())/ ( detalle.getIvaDefecto() *100 )) *  (detalle.getMontoTotal()); 
                       totalMercanciaExonerado += new BigDecimal(exonerado).setScale(5, RoundingMode.HALF_UP).doubleValue();
                   }
            }                      
            // Discounts are summed unrounded here and rounded only when written to the
            // comprobante.
            totalDescuentos = (totalDescuentos + detalle.getMontoDescuento());
            if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null){
                totalImpuestos = (new BigDecimal(totalImpuestos + detalle.getMontoImpuesto().doubleValue())).setScale(5, RoundingMode.HALF_UP).doubleValue(); 
            }else {
                totalImpuestos = (new BigDecimal(totalImpuestos + detalle.getMontoImpuesto().doubleValue())).setScale(5, RoundingMode.HALF_UP).doubleValue();                               
            }
            
        }
        
        totalGravado = (new BigDecimal((totalServiciosGravados + totalMercanciaGravados))).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExento = (new BigDecimal((totalServiciosExentos + totalMercanciaExentos))).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalExonerado = (new BigDecimal((totalServiciosExonerado + totalMercanciaExonerado))).setScale(5, RoundingMode.HALF_UP).doubleValue();
        // The sale total adds gravado, exento and exonerado, so an exonerated row still counts in
        // full: 615.38462 + 384.61538 = 1000.
        totalVenta = (new BigDecimal(totalGravado + totalExento + totalExonerado)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = (new BigDecimal(totalVenta - totalDescuentos)).setScale(5, RoundingMode.HALF_UP).doubleValue();
        // Grand total = net sale + taxes, where taxes are the rows' already-reduced tax amounts.
        totalComprobante = (new BigDecimal(totalVentaNeta + totalImpuestos)).setScale(5, RoundingMode.HALF_UP).doubleValue();
     
       
        // Every total is written with five decimals.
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
             
        comp.setMontoImpuestoResumen(new BigDecimal( totalImpuestos ).setScale(5, RoundingMode.HALF_UP).setScale(5, RoundingMode.HALF_UP));       
        comp.setTotalComprobanteResumen(new BigDecimal(totalComprobante).setScale(5, RoundingMode.HALF_UP));  
        
        // Other charges and returned IVA are always zero on this screen.
        comp.setTotalOtrosCargosResumen(new BigDecimal( 0 ));
        comp.setTotalIvaDevueltoResumen(new BigDecimal( 0 ));              
       
    }
    
   
    /**
     * Resolves a typed code through the shared lookup for the current emisor and sucursal; a found
     * product becomes productoServicioAgregar and is added at once.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        codigoLookup.buscar(txtCodigoPS, cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(), codigo, avisarSiVacio, producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /**
     * Gives the lookup the emisor and sucursal just selected, so it can resolve a code it was
     * holding, using the same add callback as buscarCodigoLector.
     */
    private void retomarCodigoPendiente() {
        codigoLookup.alTerminarCatalogos(txtCodigoPS, cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(), producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }
        
    /**
     * Fetches a product by code, by emisor alone when the emisor shares inventory ("S") or by
     * emisor and selected sucursal otherwise. Returns null and shows an error notification when
     * nothing matches.
     */
    private ProductoServicioDto getProductoServicio(String codigo){       
        
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();  
        String invCompartido = emisorDto.getInventarioCompartido();
        
        ProductoServicioDto productoServicioDto = new ProductoServicioDto();       
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        
        Respuesta respuesta = null;
        // Shared inventory ignores the sucursal; any other value requires a selected sucursal.
        if (invCompartido.equalsIgnoreCase("S")){ //Inventario Compartido
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);    
        } else { //Inventario por sucursal
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }              
        
        // The product is taken from the "ProductoServicio" entry of a successful response.
        if(respuesta.getEstado()){
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {          
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No se encontró ningún producto o servicio con el código digitado.");
        }
              
        return productoServicioDto;
    }
    
    /**
     * Converts each table row into a DetalleComElectronicoDto for sending. It also stores the
     * recomputed exonerated tax back on each exonerated row, which setResumenComprobante relies
     * on.
     */
    private List<DetalleComElectronicoDto> getDetalleComprobante(){
        
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();     
               
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea =0;
        for(DetalleComprobanteTv det : listaDetalle){
            
            // Line numbers start at 1 and follow the table order.
            linea++;
            
            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
            detalle.setNumeroLinea(linea);
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            // Quantity is sent with three decimals and money amounts with five, rounded half-up.
            detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP)); 
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP)); 
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));
            
            // A discount label is set only for rows whose discount is not exactly zero.
            if(Double.compare(det.getMontoDescuento(), 0.0) != 0){ 
                detalle.setNaturalezaDescuento("Descuento");
            }
            
            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));            
            
            BigDecimal impuestoNeto = new BigDecimal(BigInteger.ZERO);
            
            // Only non-exempt products carry tax fields; exempt rows send no tax data and a null
            // net tax.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")){
                      
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto( new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));
                // Starts as the row's own tax amount, which after an exoneration is already
                // reduced; that value is what reaches setImpuestoNeto in the exonerated case.
                impuestoNeto = new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP);
                
                
                // Without an exoneration document the net tax is left null.
                if ( det.getTipoDocumentoExoneracion() == null ){ //No Aplica Exoneración                 
                    
                    impuestoNeto = null;
                    
                }else{
                    
                    // Exoneration fields are copied from the row as edited in the exoneration
                    // modal.
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());                    
                   
                    // Recomputed from the current subtotal: porcentaje 13 on subtotal 1000 gives
                    // 130, even if the subtotal changed after the modal was used.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.ivaDefecto,
                            det.getPorcentajeCompraExoneracion(),
                            det.getSubTotal()).doubleValue()).setScale(5, RoundingMode.HALF_UP);          
                    detalle.setMontoImpuestoExoneracion(impuestoExo);                   
                    // Written back to the table row as well, so the summary computed next sees the
                    // same value.
                    det.setMontoImpuestoExoneracion(impuestoExo);                   
                    
                    detalle.setPorcentajeCompraExoneracion( det.getPorcentajeCompraExoneracion()); //Exonerado : Porcentaje de Compra                    
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    
                    impuestoNeto.subtract(impuestoExo);

                    //Impuesto de la linea sumando el monto exonerado
                    BigDecimal montoImpuesto = new BigDecimal(0);
                    // The sent tax is the gross tax again, the row's reduced tax plus the
                    // exonerated amount; for example, 0 + 130 = 130 for a full exoneration of
                    // subtotal 1000 at 13%.
                    montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));                                
                    detalle.setMontoImpuesto( montoImpuesto );      
                }                        
               
            } else {
                // Exempt products send no net tax.
                impuestoNeto = null;
            }
                        

            detalle.setImpuestoNeto( impuestoNeto );            
            detalle.setMontoTotalLinea( new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa( new EmpresaDto(GlobalApp.idEmpresa)); 
            detalle.setProductoServicio( det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            // Collaborator id and percentage come from the row, as set through the collaborator
            // column.
            detalle.setIdColaborador(det.getColaborador().getId());
            detalle.setPorcentajeColaborador(det.getColaborador().getPorcentaje());
            detalle.setImpAsumidoEmisorFabrica(BigDecimal.ZERO);
            
            listaDetalleComprobante.add(detalle);            
        }
        return listaDetalleComprobante;
    }
        
    /**
     * Exonerated tax as a plain percentage of the subtotal: porcentaje 13 on subtotal 1000 gives
     * 130. The returned value does not depend on ivaDefecto.
     */
    private Double getMontoExonerado(Double ivaDefecto, Integer porcentajeExoneracion, Double subTotal){
        
        Double value = 0.00;  
        
        Double montoImpuesto = ( new BigDecimal( subTotal*ivaDefecto ).
                setScale(5, RoundingMode.HALF_UP)).doubleValue();
            
        // Integer × Double is computed in double, so a percentage such as 5 on subtotal 999 gives
        // 49.95 without truncation.
        value = porcentajeExoneracion * subTotal / 100;
            
        return value;
    }
    
    /**
     * Lowers a fractional rate by a percentage of itself: ivaDefecto 0.13 with porcentaje 50 gives
     * 0.13 − 0.065 = 0.065.
     */
    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje){
        
        Double value = 0.00;  
        
        Double aux = (ivaDefecto*porcentaje)/100;
        value = ivaDefecto - aux;
            
        return value;
    }
    
    /**
     * Appends a column with one icon button per row; the button opens the collaborator modal for
     * that row and updates its collaborator and the text shown in the collaborator column.
     */
    private void addButtonToTable() {
        
        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn<>("  % Colaborador");

        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
                    @Override
                    public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                        final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {

                            private final JFXButton btn = new JFXButton();

                            {
                                // Each cell builds its own button and icon once; the button is
                                // reused as the cell moves between rows.
                                ImageView img = new ImageView(funcionesGenerales.obtenerImagen("colaborador.png"));
                                img.setFitHeight(18);
                                img.setFitWidth(18);
                                btn.setStyle("-fx-background-color: transparent;");
                                btn.setGraphic(img);
                                
                            // getIndex() is read on click, so the action always targets the row
                            // the cell shows at that moment.
                            btn.setOnAction((ActionEvent event) -> {                               
                                DetalleComprobanteTv data = getTableView().getItems().get(getIndex());                                
                                FuncionesGenerales funGenerales = new FuncionesGenerales();
                                getTableView().getItems().get(getIndex()).
                                        setColaborador(funGenerales.mostrarColaboradorFactView(data.getColaborador()));
                                
                                // Shows "-" when no percentage is set, otherwise the
                                // collaborator's name followed by " %" and the percentage, such as
                                // " %10" after the name.
                                String nombre;
                                if( data.getColaborador().getPorcentaje() == null){
                                    nombre = "-";
                                } else {
                                    nombre = data.getColaborador().getNombre() + " %" + data.getColaborador().getPorcentaje();
                                }
                                
                                getTableView().getItems().get(getIndex()).setDetalleColaborador(nombre);                                                                    
                            });
                            }

                            // Empty cells must drop the button, otherwise recycled cells below the
                            // last row would still show it.
                            @Override
                            public void updateItem(Void item, boolean empty) {
                                super.updateItem(item, empty);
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
     * Checks that a taxable product's tax code exists in the tax-rate catalog and that its rate
     * matches the product's rate. Exempt products always pass, and any failure shows a modal.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps){
        
        Boolean isValid;
        // Only products with exento "N" are checked against the catalog.
        if( ps.getExento().equalsIgnoreCase("N") ){                    
            try {

                List<TarifaImpuestoDto> tarifasImpuesto;
                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
                
                if (respuesta.getEstado()) {                    
                    // A failed response is treated like an empty catalog, which makes the product
                    // invalid.
                    tarifasImpuesto = ((List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                } else {
                    tarifasImpuesto = null;
                }

                if (tarifasImpuesto == null || tarifasImpuesto.isEmpty()) {
                    isValid = false;

                } else {

                    // Matches on the product's tarifa code, ignoring case; a code missing from the
                    // catalog makes the product invalid.
                    TarifaImpuestoDto tarifaImpuestoDto
                            = (TarifaImpuestoDto) tarifasImpuesto.stream().filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa())).findAny().orElse(null);

                    if (tarifaImpuestoDto != null) {
                        // For example, a product with code rate 13 in the catalog but a stored
                        // tarifa of 4 fails the check.
                        if (tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }

                }
                    
            } catch (Exception ex) {                    
                // An exception shows this modal and then, through the check below, the general
                // configuration modal as well.
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
                isValid = false;
            }
        } else {
            isValid = true;
        }
        
        // Every invalid outcome ends here with the same instruction to update the product.
        if (!isValid){
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
        }
        
        return isValid;
    }
   
}
