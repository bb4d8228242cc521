/*
 * Runs a point-of-sale invoicing screen in JavaFX: catalogs of emisores, sucursales and
 * condiciones de venta load in the background, and scanned or typed product codes become rows of
 * the detail table. Each row keeps its own amounts, and cell edits recompute them. obtenerResumen
 * then refreshes the on-screen totals, montoFactura and the change label. OnEnviarFactura turns
 * the rows and selections into a ComprobanteElectronicoDto, hands it to a waiting view that sends
 * it, then closes this window and opens a fresh one. The shared state is montoFactura,
 * productoServicioAgregar, receptorFactura and mediosPago, plus the
 * cargaCatalogos/aplicandoCatalogos pair that orders the asynchronous catalog loads.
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
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AjusteVentana;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FacturacionUtil;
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
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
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

public class FacturacionPosViewController implements Initializable  {

    /**
     * Filled only when the catalog loader returns a non-empty list of condiciones; otherwise the
     * combo keeps whatever items it had.
     */
    ObservableList<CondicionVentaDto> condicionesVentaLista;
    ObservableList<MonedaDto> monedasLista;
    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    private javafx.scene.control.ScrollPane scrollPos;
    @FXML
    private javafx.scene.layout.StackPane marcoPos;
    @FXML
    private javafx.scene.layout.VBox boxPos;
    @FXML
    private javafx.scene.layout.VBox boxLateral;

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
     * Starts as an empty receptor; onBtnCliente replaces it only when the search dialog returns
     * one. In OnEnviarFactura any exception while resolving it ends with no receptor and a
     * comprobante of type "04".
     */
    ReceptorDto receptorFactura = new ReceptorDto();
    /**
     * Replaced in initialize by llenarMedioPagos; guardarMediosPago then flips each entry's activo
     * flag from the checkboxes just before the invoice is sent.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * The product that agregarProducto works on; it is set by the filter dialog and by the
     * code-lookup callbacks, and onBtnFiltrar can set it to null when the dialog returns nothing.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
    ObservableList<EmisorDto> emisoresLista;


    @FXML Text txtReceptor;
    @FXML ComboBox<EmisorDto> cbxEmisor;
    @FXML ComboBox<SucursalEmisorDto> cbxSucursal;

    @FXML
    private JFXCheckBox checkOtros;
    @FXML
    private JFXCheckBox checkEfectivo;
    @FXML
    private JFXCheckBox checkPlataformaDigital;
    @FXML
    private JFXCheckBox checkTarjeta;
    @FXML
    private JFXCheckBox checkSinpeMovil;
    @FXML
    private JFXCheckBox checkTransferencia;
    @FXML
    private JFXCheckBox checkModoRomana;
    @FXML
    private JFXCheckBox checkImprimeCopia;
    @FXML ComboBox<TipoComprobante> cbxTipoComprobante;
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
    //TIPO COMPROBANTE GLOBAL
    String tipoComprobanteGlobal=null;

    /**
     * funcionesGenerales serves the info modals, session, caja and search helpers; funGenerales
     * serves the payment-method list and the client search.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    FuncionesGenerales funGenerales = new FuncionesGenerales();
    /**
     * Last screen total computed by obtenerResumen; the payment-field listeners read it to refresh
     * the change label, and OnEnviarFactura stores it as montoEfectivo.
     */
    BigDecimal montoFactura=new BigDecimal(BigInteger.ZERO);


    /**
     * Two decimals with grouping, using the default locale's symbols; for example 1234.5 is shown
     * as 1,234.50 under an English locale.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");

    /** true mientras se aplica sucursales/condiciones (evita recarga doble). */
    private boolean aplicandoCatalogos;
    /** Generación de la última carga de catálogos (ignora respuestas viejas). */
    private int cargaCatalogos;
    /**
     * Used both for direct code searches and for resuming a code that was entered before the
     * catalogs finished loading.
     */
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    @Override
    public void initialize(URL url, ResourceBundle rb) {  
        // Must run before anything else on the screen is used; the rest of initialize only wires
        // controls.
        AjusteVentana.instalar(scrollPos, marcoPos, boxPos, boxLateral);
        // The table columns are bound before any row can be added, because agregarProducto and the
        // edit handlers rely on the row properties being shown in the cells.
        crearRelacionDetalle();
		cargarTiposComprobante();
		mediosPago = funGenerales.llenarMedioPagos();
        FuncionesGenerales.setValidationTextField(txtPagoEfectivo, VALIDACION.DECIMAL_5);
        FuncionesGenerales.setValidationTextField(txtPagoOtro, VALIDACION.DECIMAL_5);
		// Defaults the emission date to today in the system time zone; OnEnviarFactura later joins
		// this date with the current clock time.
		Date date = new Date();
		Instant instant = date.toInstant();
		LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
		dpFechaEmision.setValue(localDate);


        txtCantidad.textProperty().addListener(new ChangeListener<String>(){  
            @Override  
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {  
            	// Allows up to 16 integer digits and an optional dot with up to 3 decimals;
            	// "12.345" is kept, while typing a fourth decimal ("1.2345") puts the old text
            	// back. An empty field or a lone "." also matches, and agregarProducto then
            	// reports "Debe de ingresar una cantidad válida." because Double.valueOf throws on
            	// it.
            	if(!newValue.matches("\\d{0,16}([\\.]\\d{0,3})?")){
                    txtCantidad.setText(oldValue);
                }
            }  
        });  
        
        // Recomputes the change on every keystroke against montoFactura; with the message flag
        // false, validaPago never opens a modal and shows "0.00" when the payment falls short.
        txtPagoEfectivo.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				String vuelto = validaPago(montoFactura,false);
		        lblVuelto.setText(vuelto);
			}
		});
        
        txtPagoOtro.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				String vuelto = validaPago(montoFactura,false);
		        lblVuelto.setText(vuelto);
			}
		});
        
        // Enter in the quantity moves focus back to the code field, so a cashier can type a
        // quantity and then scan.
        txtCantidad.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				txtCodigoPS.requestFocus();	
			}    	   
       });

		// Together with the next handler this gives a keyboard-only checkout: Enter in cash moves
		// to the other-payment field and selects its text, and Enter there sends the invoice.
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
                OnEnviarFactura();
            }
        });

        // The shortcuts are registered last, and the catalog load starts asynchronously, so
        // initialize returns before the combos are filled.
        configurarAtajosPos();
        iniciarCargaCatalogos();
	}

    /**
     * Registra los atajos de teclado del POS como filtro de evento en la Scene,
     * para que funcionen sin importar qué control tenga el foco.
     */
    private void configurarAtajosPos() {
        // Deferred with runLater because during initialize the node is usually not attached to a
        // Scene yet; if it still has none, a listener registers the shortcuts once one is
        // assigned.
        Platform.runLater(() -> {
            if (txtCodigoPS.getScene() != null) {
                registrarAtajosPos(txtCodigoPS.getScene());
            } else {
                // Escena aún no asignada: esperar a que se asigne.
                txtCodigoPS.sceneProperty().addListener(new ChangeListener<Scene>() {
                    @Override
                    public void changed(ObservableValue<? extends Scene> obs, Scene anterior, Scene actual) {
                        if (actual != null) {
                            registrarAtajosPos(actual);
                        }
                    }
                });
            }
            // Leaves the code field focused so a barcode scanner's input lands there right away.
            txtCodigoPS.requestFocus();
        });
    }

    private void registrarAtajosPos(Scene scene) {
        // An event filter runs in the capture phase, before the focused control sees the key;
        // consuming the event keeps F2, F3, F4, F5, F7, F12 and Escape from also reaching that
        // control, while every other key passes through untouched.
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

	//LLENAR LOS TIPOS DE COMPROBANTE
		private void cargarTiposComprobante(){
			// Tiquete ("04") is added first so selectFirst picks it. OnEnviarFactura later
			// overrides the type anyway: "01" when a receptor is set, "04" when none is.
			List<TipoComprobante> lista = new ArrayList<>();
			TipoComprobante tps1 = new TipoComprobante("01", "Factura electrónica");
			TipoComprobante tps4 = new TipoComprobante("04", "Tiquete electrónico");
			lista.add(tps4);
			lista.add(tps1);
			ObservableList<TipoComprobante> tipoPsLsista = FXCollections.observableArrayList(lista);
			cbxTipoComprobante.setItems(tipoPsLsista);
			cbxTipoComprobante.getSelectionModel().selectFirst();
		}
	//LLENAR LOS TIPOS DE COMPROBANTE

    /**
     * Carga emisores, sucursales y condiciones de venta en segundo plano.
     */
    private void iniciarCargaCatalogos() {
        // The company id is captured before the background call so the reply can be compared
        // against the company active when it arrives.
        Integer idEmpresa = GlobalApp.idEmpresa;
        // Each load takes a new generation number. The counter is shared with onCbxEmisorChanged,
        // so a reply whose number is no longer current is dropped without touching the combos.
        final int gen = ++cargaCatalogos;
        // FxBusy.on and FxBusy.off bracket the load; off is called only for the current
        // generation, so an outdated reply cannot release the combos while a newer load is still
        // running.
        FxBusy.on(cbxEmisor, cbxSucursal, cbxCondicionVenta);
        FxIo.supply("factux-pos-catalogos",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    try {
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        // Also drops the reply when the active company changed or became null
                        // while the loader ran.
                        if (GlobalApp.idEmpresa == null || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                            return;
                        }
                        aplicarCatalogosInicio(data);
                    } finally {
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxEmisor, cbxSucursal, cbxCondicionVenta);
                        }
                    }
                });
    }

    /** Aplica catálogos ya resueltos. */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        // A null result leaves the combos as they were and does not resume a pending code.
        if (data == null) {
            return;
        }
        // The flag makes onCbxEmisorChanged return early while the emisor is selected here, so
        // this programmatic selection does not start a second sucursal load.
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            // Prefers the emisor chosen by the loader; otherwise the first one, and none when the
            // list is empty.
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }
            aplicarSucursales(data.sucursales, data.sucursal);

            if (data.condiciones != null && !data.condiciones.isEmpty()) {
                condicionesVentaLista = FXCollections.observableArrayList(data.condiciones);
                cbxCondicionVenta.setItems(condicionesVentaLista);
                cbxCondicionVenta.getSelectionModel().selectFirst();
            }
        } finally {
            aplicandoCatalogos = false;
        }
        // Runs after the combos are filled so a code typed during loading is looked up against the
        // emisor and sucursal now selected.
        retomarCodigoPendiente();
    }

    /** Puebla el combo de sucursales y deja una seleccionada (uso inicial y al cambiar emisor). */
    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        // A null list is treated as empty; with no sucursales the combo is cleared and the romana
        // checkbox is left unchanged.
        sucursalLista = FXCollections.observableArrayList(sucursales == null ? Collections.emptyList() : sucursales);
        cbxSucursal.setItems(sucursalLista);
        if (sucursalLista.isEmpty()) {
            return;
        }
        // Uses the sucursal resolved by the loader when there is one, otherwise the first in the
        // list.
        SucursalEmisorDto seleccion = sucursal != null ? sucursal : sucursalLista.get(0);
        cbxSucursal.getSelectionModel().select(seleccion);
        // Sincroniza el modo romana con la configuración de la sucursal seleccionada.
        if (checkModoRomana != null && seleccion != null) {
            // The sucursal's usaRomana flag sets scale-barcode mode, so scanned codes are decoded
            // by descomponerCodigoRomana for this sucursal.
            checkModoRomana.setSelected(getBooleanValue(seleccion.getUsaRomana()));
        }
    }

	/**
	 * Maps each checkbox to the payment method with the matching code; methods with any other code
	 * keep their current flag. OnEnviarFactura calls it right before choosing medioPago1, so the
	 * list order decides which active method wins.
	 */
	public void guardarMediosPago() {
		for (MedioPagoDto medio : mediosPago) {
			if (medio.getCodigo().equalsIgnoreCase("01")) {//efectivo
				medio.setActivo(checkEfectivo.isSelected());
			}
			if (medio.getCodigo().equalsIgnoreCase("02")) {//tarjeta
				medio.setActivo(checkTarjeta.isSelected());
			}
			if (medio.getCodigo().equalsIgnoreCase("03")) {//sinpe movil
				medio.setActivo(checkSinpeMovil.isSelected());
			}
			if (medio.getCodigo().equalsIgnoreCase("04")) {//transferencia
				medio.setActivo(checkTransferencia.isSelected());
			}
			if (medio.getCodigo().equalsIgnoreCase("05")) {//plataforma digital
				medio.setActivo(checkPlataformaDigital.isSelected());
			}
			if (medio.getCodigo().equalsIgnoreCase("99")) {//otros
				medio.setActivo(checkOtros.isSelected());
			}
		}
	}

	/**
	 * Treats the tax as a percentage: a price of 1000 with impuesto 13 gives 130.
	 */
	private Double getMontoImpuesto(Double precio, Double impuesto) {
		Double monto = (precio * impuesto) / 100;
		return monto;
	}

    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae){
        String codigoProducto =null;
        // In scale mode the scanned text is decoded first; that also overwrites the quantity
        // field, and a text whose length is not 13 yields a null code for the lookup.
        if(checkModoRomana.isSelected()){
            codigoProducto = descomponerCodigoRomana(txtCodigoPS.getText());
        }else{
            codigoProducto = txtCodigoPS.getText();
        }
        buscarCodigoLector(codigoProducto, false);
    }

    // --- Código romana: posiciones 1-6 código, 7-11 cantidad
    private String descomponerCodigoRomana(String codigoRomana){
        // Only 13-character scale codes are decoded; any other length returns null and leaves the
        // quantity field as it was.
        if(codigoRomana.length()!=13){
            return null;
        }
        // For "2123456012505": index 0 is skipped, the code is "123456", the quantity digits
        // "01250" become 1250 / 1000 = 1.25, and the last character is ignored. Non-numeric
        // quantity digits make Double.valueOf throw.
        String codigo = codigoRomana.substring(1,7);
        String cantidad = codigoRomana.substring(7,12);
        Double can = Double.valueOf(cantidad);
        can = can / 1000;
        txtCantidad.setText(can.toString());
        return codigo;
    }

    /**
     * Runs checks in order: rows marked exento "S" are refused, a low-stock warning is only
     * informational, then the CABYS check, the tax-rate check and the quantity parse must all
     * pass. Only then is the row merged or added and the totals refreshed.
     */
    private void agregarProducto() {
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        String producto = productoServicioAgregar.getDescripcion();
        BigDecimal existencia = productoServicioAgregar.getExistencia();
        //Primero verifica que el producto/servicio tenga configurado el IVA en el sistema
        if (productoServicioAgregar.getExento().equalsIgnoreCase("S")) {
            funcionesGenerales.MostrarModalInfo("El producto/servicio debe se tener almenos un impuesto configurado.");
            return;
        }
        //Advertencia de producto/servicio con existencia minima
        if (emisor.getInvNotificaStock().equalsIgnoreCase("S")) {
            // The warning also fires when stock equals the minimum: existencia 5 against
            // invMinStock 5 warns.
            if (productoServicioAgregar.getExistencia().compareTo(emisor.getInvMinStock()) <= 0) {
                funcionesGenerales.MostrarModalInfo(
                        "El producto/servicio [" + producto + "] esta a punto de agotarse. Cantidad restante ["
                                + existencia.toEngineeringString() + "]");
            }
        }
        //Valida el código CABYS del producto/servicio
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
        	if(isProductoServicioValidoIVA(productoServicioAgregar)) {
        		Double cantidad;
        		try {
        			cantidad = Double.valueOf(txtCantidad.getText());
        		} catch (NumberFormatException ex) {
        			funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad válida.");
        			return;
        		}
        		// For a new row, with precioSinImp 1000, montoImpuesto per unit 130 and quantity
        		// 2, the tax is 260 and the price with tax is 2260.
        		Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
        		Double montoImpuesto=productoServicioAgregar.getMontoImpuesto().doubleValue()*cantidad;
        		Double precioConImpuesto=(precioUni*cantidad)+montoImpuesto;
        		ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        		// Rows are matched by product code, and only the first match is merged; scanning
        		// the same product again adds to its quantity instead of creating a second row.
        		Optional<DetalleComprobanteTv> matchingObject = listaDetalle.stream().
        		        filter(p -> p.getCodigoProducto().equals(productoServicioAgregar.getCodigo())).
        		        findFirst();    
        		if (matchingObject.isPresent()) {	
        			//aumentar la cantidad de la linea en el detalle
        			Double newCantidad =Double.valueOf(matchingObject.get().getCantidad().doubleValue())+cantidad;
        			Double precioUnidad = matchingObject.get().getPrecioUnitario(); 
        			Double total=new BigDecimal(newCantidad*precioUnidad).setScale(5,RoundingMode.HALF_UP).doubleValue();
        			matchingObject.get().setMontoTotal(total);
        			Double descuento = matchingObject.get().getMontoDescuento(); 
        			Double subTotal=new BigDecimal(total-descuento).setScale(5,RoundingMode.HALF_UP).doubleValue();
        			matchingObject.get().setSubTotal(subTotal);
        			Double iva = matchingObject.get().getIva(); 
        			Double montoImpuesto2=new BigDecimal(subTotal*iva).setScale(5,RoundingMode.HALF_UP).doubleValue();
        			matchingObject.get().setMontoImpuesto(montoImpuesto2);
        			// The base becomes the subtotal, with no emisor-assumed tax. The net tax uses
        			// ivaDefecto, the rate before any exoneration, while montoImpuesto uses iva,
        			// which may already be reduced.
        			matchingObject.get().setBaseImponible(BigDecimal.valueOf(subTotal));
        			matchingObject.get().setImpuestoAsumidoEmisor(BigDecimal.ZERO);
        			matchingObject.get().setMontoImpuestoNeto(new BigDecimal(subTotal*matchingObject.get().getIvaDefecto()).setScale(5,RoundingMode.HALF_UP));
        			Double totalLinea=new BigDecimal(montoImpuesto2+subTotal).setScale(5,RoundingMode.HALF_UP).doubleValue();
        			matchingObject.get().setMontoTotalLinea(totalLinea);
        			// The quantity is stored last, after every amount has been derived from the
        			// new quantity.
        			matchingObject.get().setCantidad(newCantidad);
        		} else {
        			//agregar producto nuevo al detalle
        			DetalleComprobanteTv nuevo = new DetalleComprobanteTv(cantidad,
        					productoServicioAgregar.getUnidadMedida(), productoServicioAgregar.getDescripcion(), 
        					precioUni, Double.valueOf(precioUni*cantidad), 
        					0.0,Double.valueOf(precioUni*cantidad), 
        					montoImpuesto, precioConImpuesto, productoServicioAgregar.getCodigo(),
        					productoServicioAgregar);
        			// The type and exento flag are copied to the row because obtenerResumen and
        			// onBtnExonerarLinea read them from the row, not from the product.
        			nuevo.setTipo(productoServicioAgregar.getTipo());
        			nuevo.setExento(productoServicioAgregar.getExento());
        			tv_detalleComprobante.getItems().add(nuevo);  
        		}
        		obtenerResumen();
        		txtCodigoPS.clear();
        		//Devuelve el foco al campo de código.
        		txtCodigoPS.requestFocus();
        	}
        } else {
            funcionesGenerales
                    .MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }
	
    @FXML
    private void onBtnEliminarLinea(){
        // With no row selected, remove(null) removes nothing; the totals are recomputed either
        // way.
        tv_detalleComprobante.getItems().remove(tv_detalleComprobante.getSelectionModel().
                getSelectedItem());
        obtenerResumen();
    }

	@FXML
    private void onBtnBuscarPS(){
        // Same path as pressing Enter in the code field, except that an empty field is rejected
        // with a message before any lookup.
        if(!txtCodigoPS.getText().isEmpty()){
            String codigoProducto=null;
            if(checkModoRomana.isSelected()){
                codigoProducto = descomponerCodigoRomana(txtCodigoPS.getText());
            }else{
                codigoProducto = txtCodigoPS.getText();
            }
            buscarCodigoLector(codigoProducto, false);
        }else{
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
	}

	@FXML
	private void onBtnFiltrar(){
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        // The search dialog is scoped to the selected emisor and sucursal and to the emisor's
        // shared-inventory flag; a null result, such as a cancelled dialog, adds nothing.
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPS(emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(), emisorDto.getInventarioCompartido());
        if(productoServicioAgregar!=null){
        	agregarProducto();    
        }
	}
	
	@FXML
	private void onBtnCliente(){
        ReceptorDto seleccionado = funGenerales.BusquedaClientesController(
                cbxEmisor.getSelectionModel().getSelectedItem().getId());
        // A null dialog result keeps the previously chosen receptor; the label shows "Sin cliente"
        // only while the current receptor has no id.
        if (seleccionado != null) {
            receptorFactura = seleccionado;
        }
		if (receptorFactura != null && receptorFactura.getId()!=null) {
			txtReceptor.setText(receptorFactura.getNombre());
		} else {
			txtReceptor.setText("Sin cliente");
		}
	}

	@FXML
	private void onBtnExonerarLinea() {
		if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
			// Exoneration applies only to rows marked exento "N"; rows marked "S" and an empty
			// selection each get their own message.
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
		FXMLLoader fxmlLoader = new FXMLLoader(getClass()
				.getResource("/solridor/view/ExoneracionView.fxml"));
		Parent root1 = null;
		try {
			// A failed FXML load is only logged, and the method carries on with a null root.
			root1 = (Parent) fxmlLoader.load();
		} catch (IOException ex) {
			Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
		}
		final ExoneracionViewController exoneracionViewController = (ExoneracionViewController) fxmlLoader
				.getController();
		// The dialog opens with the row's current exoneration data, so it can be edited rather
		// than re-entered.
		exoneracionViewController.cargarExoneracion(detalleTv.getTipoDocumentoExoneracion(),
				detalleTv.getNumeroDocumentoExoneracion(), detalleTv.getInstitucionExoneracion(),
				detalleTv.getFechaDocExoneracion(), detalleTv.getPorcentajeCompraExoneracion());
		Stage stage = new Stage();
		stage.setScene(new Scene(root1));
		stage.initStyle(StageStyle.UNDECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		// showAndWait blocks until the modal dialog closes; the row is updated only when the
		// dialog reports a change.
		stage.showAndWait();
		if (exoneracionViewController.modifico) {
			detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
			detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
			detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
			detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
			detalleTv.setPorcentajeCompraExoneracion(exoneracionViewController.porcentajeCompraExoneracion);
			// Calcular impuesto con el porcentaje de exoneracion
			detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(),
					exoneracionViewController.porcentajeCompraExoneracion));
			// Recomputes tax and line total on the existing subtotal: 10000 × 0.065 = 650, for a
			// line total of 10650.
			refrescarDetalle(detalleTv);
			obtenerResumen();
		}
	}

	/**
	 * Reduces a rate by a percentage of itself: 0.13 with 50 gives 0.13 − 0.065 = 0.065. A null
	 * argument makes the unboxing throw, which is caught and yields 0.0.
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
	 * Updates only montoImpuesto and montoTotalLinea; the base, emisor-assumed and net tax fields
	 * on the row are left as they were.
	 */
	private void refrescarDetalle(DetalleComprobanteTv det) {

		Double subTotal = det.getSubTotal();
		Double iva = det.getIva();
		Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP).doubleValue();

		det.setMontoImpuesto(montoImpuesto);
		Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP).doubleValue();
		det.setMontoTotalLinea(totalLinea);
	}

	public void mostrarPostFacturacion(ComprobanteElectronicoDto comp, String vuelto) {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PostFacturacionView.fxml"));
		Parent root1 = null;
		try {
			root1 = (Parent) fxmlLoader.load();
		} catch (IOException ex) {
			Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
		}

		final PostFacturacionViewController controller = (PostFacturacionViewController) fxmlLoader.getController();
		// One printed copy by default, two when the copy checkbox is ticked.
		Integer copiesInvoice = 1;
		
		if (checkImprimeCopia.isSelected()) {
			copiesInvoice = 2;
		}
		
		controller.mostrarComprobanteHilo(comp, vuelto, copiesInvoice);
		Stage stage = new Stage();
		stage.setScene(new Scene(root1));
		stage.initStyle(StageStyle.UNDECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.showAndWait();

	}

	/**
	 * Shows a waiting view in the global notifications box and starts sending the comprobante from
	 * there. It returns true once sending has started and false only when the waiting view fails
	 * to load.
	 */
	public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
		try {
			FuncionesGenerales.procesaVBoxNotificaciones();
			GlobalApp.vBoxNotificaciones.setVisible(true);
			FXMLLoader fxmlLoader = new FXMLLoader(getClass()
					.getResource("/solridor/view/WaitingView.fxml"));
			AnchorPane ancho = (AnchorPane) fxmlLoader.load();
			GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
			
			//Comprobar si se selecciona el agregar copia
			Integer copiesInvoice = 1;
			
			// Same copy rule as the post-invoicing view: two copies when the checkbox is ticked,
			// otherwise one.
			if (checkImprimeCopia.isSelected()) {
				copiesInvoice = 2;
			}
			
			WaitingViewController waitingViewController = ((WaitingViewController) fxmlLoader.getController());
			waitingViewController.setAnchorPane(ancho);
			waitingViewController.setTipo(comp.getTipoCom());
			waitingViewController.setCopies(copiesInvoice);
			waitingViewController.setComprobanteElectronicoDto(comp);
			waitingViewController.enviarComprobanteElectronico();
			return true;
		} catch (IOException ex) {
			return false;
			
		}
	}

    @FXML
    private void onCbxEmisorChanged() {
        // Returns early during the programmatic selections made while catalogs are applied, and
        // when the selection was cleared.
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        final EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Taking a new generation also outdates any catalog or sucursal load still running, so
        // only the reply for the last chosen emisor is applied.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal);
        FxIo.supply("factux-pos-sucursales", () -> {
            FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
            data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
            data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
            return data;
        }, data -> {
            // An outdated or null reply is dropped; the busy state is released only when this
            // request is still the current one.
            if (gen != cargaCatalogos || data == null) {
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxSucursal);
                }
                return;
            }
            // Recarga explícita de sucursales (sin condiciones de venta).
            aplicandoCatalogos = true;
            try {
                aplicarSucursales(data.sucursales, data.sucursal);
            } finally {
                aplicandoCatalogos = false;
                FxBusy.off(cbxSucursal);
            }
        });
    }

    /** Retoma la búsqueda de un código pendiente una vez cargados los catálogos. */
    private void retomarCodigoPendiente() {
        // The casts match the combos' element types; the callback feeds the found product through
        // the same validations as a manual entry.
        codigoLookup.alTerminarCatalogos(txtCodigoPS,
                (EmisorDto) cbxEmisor.getSelectionModel().getSelectedItem(),
                (SucursalEmisorDto) cbxSucursal.getSelectionModel().getSelectedItem(),
                encontrado -> {
                    productoServicioAgregar = encontrado;
                    agregarProducto();
                });
    }
	
	@FXML
	private void OnEnviarFactura(){
    	// An expired session closes it instead of invoicing; an invalid certificate stops here
    	// with nothing built.
    	if(!funcionesGenerales.isValidSession()) {
    		funcionesGenerales.closeSession(cbxEmisor.getScene());
    	}else {
    		if (!FacturacionUtil.isValidCertificate()) {
    			return;
    		}
    		// The selected sucursal must have an activity code, which goes onto the comprobante;
    		// without it only a configuration message is shown.
    		String codigoActividad =((SucursalEmisorDto)cbxSucursal.getSelectionModel().getSelectedItem()).getCodigoActividad();
    		//Valida que se tenga configurado un codigo de actividad, para asociarlo al comprobante al guardar
    		if(codigoActividad !=null){
    			if (!tv_detalleComprobante.getItems().isEmpty()) {
        			ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
        			comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
        			comprobante.setCodigoActividadEmisor(codigoActividad);
        			// Joins the picked date with the current time of day, so a back-dated invoice
        			// still gets the present clock time.
        			comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));
        			TipoComprobante tipoComprobante = cbxTipoComprobante.getValue();
        			comprobante.setTipoCom(tipoComprobante.getCodigo());
        			comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
        			comprobante.setPlazoCredito(txtPlazoCredito.getText());
        			
        			//Comprueba si es una factura o una tiquete
        			try {
        				//Comprueba si es un receptor nuevo o es receptor ya existente          		
                        if(receptorFactura.getId().intValue()==0) {
                        	ReceptorDto creado=new ReceptorDto();                          	
                        	receptorFactura.setId(null);
                        	receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
        			        receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                        	creado=guardarReceptorService(receptorFactura);
                        	if(creado!=null) {
                                comprobante.setReceptor(creado);
                        	}
                        }else {
                            comprobante.setReceptor(receptorFactura); 
                        }                          	
    				} catch (Exception e) {
    					comprobante.setReceptor(null);
    				}
        			// The document type follows the receptor, not the combo: with a receptor it is
        			// "01", without one it is "04".
        			if(comprobante.getReceptor()==null) {
        				comprobante.setTipoCom("04");
        			}else {
        				comprobante.setTipoCom("01");
        			}
        			
        			
        			//Requerimientos para el funcionamiento de las cajas
        			CajaDto cajaActual=funcionesGenerales.getUltimaCaja();
        			// Only an open caja (estado "A") is linked. Without one the invoice carries a
        			// null caja, and when the company requires a caja ("S") a warning is shown and
        			// nothing is sent.
        			if(cajaActual!=null && cajaActual.getEstado().equalsIgnoreCase("A")){
                        comprobante.setIdCaja(cajaActual.getId());	
        			}else {
        				comprobante.setIdCaja(null);
        				//Si es obligatorio agregar una caja para enviar las facturas
        				if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,"No existe ninguna caja abierta para las facturas.");
                            return;
        				}
        			}
        			
        			EmpresaDto empresaDto= new EmpresaDto(GlobalApp.idEmpresa);
        			comprobante.setEmpresa(empresaDto);
        			EmisorDto emisorDto=new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        			emisorDto.setEmpresa(empresaDto);
        			comprobante.setEmisor(emisorDto);
                    //Resolucion de hacienda por defecto 1   
        			ResolucionHaciendaDto resolucionHaciendaDto= new ResolucionHaciendaDto(Integer.valueOf(1));
        			comprobante.setNormativa(resolucionHaciendaDto);
        			SucursalDto sucursalDto=new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        			sucursalDto.setEmpresa(empresaDto);
                    comprobante.setSucursal(sucursalDto);
                    // Must run before setResumenComprobante: converting the rows also writes
                    // montoImpuestoExoneracion back onto each exonerated table row, and the
                    // summary classifies rows as exonerated by that value.
                    List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                    comprobante.setListaDetalleComprobantes(listaDetalleComprobante);
                    comprobante.setTipoDocReferencia(null);
                    comprobante.setNumeroDocReferencia(null);
                    comprobante.setFechaEmisionReferencia(null);
                    comprobante.setCodigoReferencia(null);
                    comprobante.setRazonReferencia(null);
                    comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo()); 
	                comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario()); 
	                // Stores the screen total computed by obtenerResumen, not the amounts typed
	                // into the payment fields.
	                comprobante.setMontoEfectivo(montoFactura);
	                
	                //INGRESAS DATOS DEL RESUMEN DEL COMPROBANTE
	                comprobante.setCodigoMonedaResumen("CRC");
		    		// The summary is always in colones at an exchange rate of 1, and
		    		// setResumenComprobante fills in the totals that the payment line below reads.
		    		comprobante.setTipoCambioResumen(new BigDecimal(1));
		    		setResumenComprobante(comprobante);
                    //INGRESAS DATOS DEL RESUMEN DEL COMPROBANTE
		    		
		    		//agrega medios de pagos
		    		guardarMediosPago();
		    		// Only the first active method in list order receives the whole total, written
		    		// as code:amount, for example "02:5650.00000"; if no checkbox is ticked, cash
		    		// "01" is used.
		    		BigDecimal total = comprobante.getTotalComprobanteResumen().setScale(5, RoundingMode.HALF_UP);
		    		boolean asignado = false;
		    		for (MedioPagoDto m : mediosPago) {
		    		    if (m.isActivo()) {
		    		        comprobante.setMedioPago1(m.getCodigo() + ":" + total);
		    		        asignado = true;
		    		        break;
		    		    }
		    		}
		    		if (!asignado) {
		    		    comprobante.setMedioPago1("01:" + total);
		    		}
                    comprobante.setDocumentoReferencia(null);
		            comprobante.setReversadoTotal("N");
		            comprobante.setBorrador("N");
        			//Verifica que el pago sea suficiente para cubrir el costo de la factura y asi darle el vuelto al cliente si corresponde
        			
        			String vuelto = validaPago(comprobante.getTotalComprobanteResumen(),true);
        			if(vuelto!=null) {
        				mostrarComprobanteHilo(comprobante);
        				// After sending starts, this window closes and a new POS window with an
        				// empty controller takes its place, which resets all the screen state.
        				Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        				stage.close();
        				mostrarFacturacionPos();
        			}
        		}else {
        			funcionesGenerales.MostrarModalInfo("Debe de ingresar como mínimo un producto o servicio.");
        		}
    			
    		}else {
    			funcionesGenerales.MostrarModalInfo("La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
    		}
    	}
	}
	
	private void mostrarFacturacionPos() {
		// The load runs initialize on the new controller first; the document type is set on it
		// only afterwards.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionPosView.fxml"));
		Parent root1 = null;
		try {
			root1 = (Parent) fxmlLoader.load();
		} catch (IOException ex) {
			Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
		}
		final FacturacionPosViewController controller = (FacturacionPosViewController) fxmlLoader.getController();
		controller.setTipoComprobanteGlobal("04");
		Stage stage = new Stage();
		stage.setScene(new Scene(root1));
		FactuxTheme.applyWindowIcon(stage);
		stage.setTitle("Factux POS");
		// Non-modal, so the new POS window does not block other windows of the application.
		stage.initModality(Modality.NONE);
		stage.show();
	}

	private String validaPago(BigDecimal totalComprobante,boolean mensaje) {
		String vueltoFormatter = null;
		// Empty payment fields count as zero; any other text must parse as a number.
		Double pagoEfectivo = txtPagoEfectivo.getText().isEmpty() ? 0.0 : Double.valueOf(txtPagoEfectivo.getText());
		Double pagoOtro = txtPagoOtro.getText().isEmpty() ? 0.0 : Double.valueOf(txtPagoOtro.getText());
		Double total = totalComprobante.doubleValue();
		// Cash only has to cover what the other payment leaves: total 5650, other 1000 and cash
		// 5000 give 4650 due in cash and a change of 350, shown as "350.00".
		Double aPagarEfectivo = total - pagoOtro;
		Double vuelto = pagoEfectivo - aPagarEfectivo;
		// In live-update mode (mensaje false) a shortfall is shown as "0.00" rather than a
		// negative change.
		if(vuelto < 0 &&  mensaje == false) {
			//Muestra 0.00, para que este formateado el input str.
			return "0.00";
		}else {
			vueltoFormatter = formatter.format(vuelto);
			if(mensaje == false) {
				return vueltoFormatter;
			}else {
				// In submit mode a shortfall shows a modal and returns null, which OnEnviarFactura
				// treats as "do not send"; an exact payment (change 0) passes.
				if(aPagarEfectivo > pagoEfectivo) {
					vuelto=0.0;
					funcionesGenerales.MostrarModalInfo("El monto a pagar no cubre el total de la factura.");
					return null;
				}else {
					return vueltoFormatter;
					}
			}
		}
		
	}
	
	
	//Insertar el receptor
		private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
			//Agrega la empresa al receptor
	        EmpresaDto empresa = new EmpresaDto(GlobalApp.idEmpresa);
	        // The company is set again here, so the receptor always carries the active company
	        // whoever calls this method.
	        receptorDto.setEmpresa(empresa);
	    	Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
			// The service is looked up by name in the application context registry.
			ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
			Respuesta respuesta = service.saveReceptor(receptorDto);
			// On success, the receptor returned under "Receptor" is what the comprobante gets. On
			// failure an error modal owned by this window is shown and null is returned.
			if (respuesta.getEstado()) {
				receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
				return receptorDto;			
			} else {
				Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Guardar Receptor", stage, respuesta.getMensaje());
			}
			return null;
		}

	
	private void crearRelacionDetalle() {
		tv_detalleComprobante.setEditable(true);
		// Price-related editing needs a logged-in user whose flag is "S" (any case); a missing
		// user or flag means read-only prices.
		boolean permiteEditarPrecios = GlobalApp.usuarioLogueado != null
				&& GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios() != null
				&& GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios().equalsIgnoreCase("S");
		Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory = (TableColumn<DetalleComprobanteTv, Number> p) -> new EditingCell();
		Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryCom = (TableColumn<DetalleComprobanteTv, String> p) -> new EditingCellString();
		// Each column is bound to the row's property objects directly, so the setters used in the
		// edit handlers refresh the visible cells.
		tbcCodigo.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, String> cd) -> cd.getValue().codigoProducto);
		tbcUnidad.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, String> cd) -> cd.getValue().unidadMedida);
		tbcDetalle.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, String> cd) -> cd.getValue().detalle);
		tbcDetalle.setCellFactory(TextFieldTableCell.forTableColumn());
		// The description, discount and line-total columns are editable only with the price
		// permission; quantity is always editable.
		tbcDetalle.setEditable(permiteEditarPrecios);

 		//Editable
 		tbcCantidad.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().cantidad);
 		tbcCantidad.setCellFactory(cellFactory);
 		tbcCantidad.setEditable(true);

         // A new quantity recomputes the whole line from the row's unit price, discount and rate,
         // then refreshes the totals.
         tbcCantidad.setOnEditCommit(
                 new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
                     @Override
                     public void handle(CellEditEvent<DetalleComprobanteTv, Number> t) {
                         DetalleComprobanteTv detalle = t.getRowValue();
                         double cantidad = t.getNewValue().doubleValue();
                         detalle.setCantidad(cantidad);

                         double precioUnitario = detalle.getPrecioUnitario();
                         double montoTotal = round(cantidad * precioUnitario);
                         detalle.setMontoTotal(montoTotal);

                         // A row without a discount is treated as a discount of 0.
                         double descuento = detalle.getMontoDescuento() != null ? detalle.getMontoDescuento() : 0.0;
                         double subTotal = round(montoTotal - descuento);
                         detalle.setSubTotal(subTotal);

                         ProductoServicioDto ps = detalle.getProductoServicioDto();
                         double iva = detalle.getIva();
                         double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue();
                         double variableImpuesto = (tarifaImpuesto / 100) + 1;

                         // Discount codes "01" and "03" on an esIVA product (tax type "01") switch
                         // to a tax-included base. For 2 × 1000 at 13%, the base is 2000 / 1.13 =
                         // 1769.91150 and the tax 230.08850, which the emisor assumes, so the net
                         // tax is 0 and the line total stays 2000.
                         boolean usaMontoTotalComoBaseImponible =
                                 "01".equals(detalle.getCodigoDescuento()) || "03".equals(detalle.getCodigoDescuento());
                         boolean esIVA = "01".equals(ps.getTipoImpuesto());

                         BigDecimal baseImponible;
                         if (usaMontoTotalComoBaseImponible && esIVA) {
                             baseImponible = BigDecimal.valueOf(montoTotal)
                                     .divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
                         } else {
                             // Otherwise the base is the subtotal: 2000 at iva 0.13 gives a tax of
                             // 260, all of it net, and a line total of 2260.
                             baseImponible = BigDecimal.valueOf(subTotal);
                         }
                         detalle.setBaseImponible(baseImponible);

                         double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                                 .setScale(5, RoundingMode.HALF_UP).doubleValue();
                         detalle.setMontoImpuesto(montoImpuesto);

                         if (usaMontoTotalComoBaseImponible && esIVA) {
                             detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                             detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                         } else {
                             detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                             detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                         }

                         // The line total adds only the net tax, so tax assumed by the emisor
                         // never raises what the customer pays.
                         double totalLinea = round(subTotal + detalle.getMontoImpuestoNeto().doubleValue());
                         detalle.setMontoTotalLinea(totalLinea);

                         obtenerResumen();
                     }

                     // Rounds to 5 decimals HALF_UP, the scale used for every stored amount.
                     private double round(double value) {
                         return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).doubleValue();
                     }
                 }
         );
		tbcPrecioUnidad.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().precioUnitario);
		tbcTotal.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().montoTotal);
		tbcDescuento.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().montoDescuento);
		tbcDescuento.setCellFactory(cellFactory);
		tbcDescuento.setEditable(permiteEditarPrecios);
		tbcDescuento.setOnEditCommit(
				new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
					@Override
					public void handle(CellEditEvent<DetalleComprobanteTv, Number> t) {
						// The permission is checked again on commit; refreshing the table puts the
						// old value back on screen.
						if (!permiteEditarPrecios) {
							t.getTableView().refresh();
							return;
						}
						((DetalleComprobanteTv) t.getTableView().getItems()
								.get(t.getTablePosition().getRow()))
								.setMontoDescuento(t.getNewValue().doubleValue());
                        Double cantidad = ((DetalleComprobanteTv) t.getTableView().getItems()
                                .get(t.getTablePosition().getRow()))
                                .getCantidad();
						
              			Double total = ((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).getMontoTotal();

              			Double descuento = ((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).getMontoDescuento();

              			//Calcula el subtotal
              			Double subTotal = new BigDecimal(total - descuento).setScale(5, RoundingMode.HALF_UP)
              					.doubleValue();

              			((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).setSubTotal(subTotal);
              			//Calcula el impuesto
              			Double iva = ((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).getIva();

              			Double montoImpuesto = new BigDecimal(subTotal * iva).setScale(5, RoundingMode.HALF_UP)
              					.doubleValue();

              			((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).setMontoImpuesto(montoImpuesto);
              			// A discount edit always resets the base to the subtotal with no
              			// emisor-assumed tax, whatever the discount code; the net tax uses
              			// ivaDefecto, as in agregarProducto.
              			t.getRowValue().setBaseImponible(BigDecimal.valueOf(subTotal));
              			t.getRowValue().setImpuestoAsumidoEmisor(BigDecimal.ZERO);
              			t.getRowValue().setMontoImpuestoNeto(new BigDecimal(subTotal * t.getRowValue().getIvaDefecto()).setScale(5, RoundingMode.HALF_UP));
              			//Calcula el monto total de la linea
                        Double totalLinea = new BigDecimal(montoImpuesto + subTotal).setScale(5, RoundingMode.HALF_UP)
                                .doubleValue();

              			((DetalleComprobanteTv) t.getTableView().getItems()
              					.get(t.getTablePosition().getRow())).setMontoTotalLinea(totalLinea);
                       obtenerResumen();
					}
				});

		tbcSubTotal.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().subTotal);
		tbcImpuesto.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().montoImpuesto);
 

		tbcTotalLinea.setCellValueFactory((CellDataFeatures<DetalleComprobanteTv, Number> cd) -> cd.getValue().montoTotalLinea);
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
	                    DetalleComprobanteTv detalle = t.getRowValue();
	                    double nuevoTotalLinea = t.getNewValue().doubleValue();
	                    detalle.setMontoTotalLinea(nuevoTotalLinea);
	                    // Fijamos cantidad = 1 (porque editás el total directamente)
	                    detalle.setCantidad(1.0);
	                    
	                    ProductoServicioDto ps = detalle.getProductoServicioDto();
	                    double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue();
	                    double iva = detalle.getIva(); // Valor decimal, ej: 0.13
	                    double variableImpuesto = (tarifaImpuesto / 100) + 1;

	                    double subTotal;
	                    BigDecimal baseImponible;

	                    // With tax included, an entered total of 2260 at 13% gives a price of 2260
	                    // / 1.13 = 2000, a tax of 260 and a recomputed line total of 2260.
	                    if ("S".equalsIgnoreCase(ps.getImpuestoIncluido())) {
	                        // CASO: IMPUESTO INCLUIDO
	                        // El precio unitario es el total dividido por (1 + tarifa)
	                        double precioUnitario = new BigDecimal(nuevoTotalLinea / variableImpuesto)
	                                .setScale(5, RoundingMode.HALF_UP).doubleValue();
	                        detalle.setPrecioUnitario(precioUnitario);

	                        // El subtotal (base imponible desglosada)
	                        double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
	                                .setScale(5, RoundingMode.HALF_UP).doubleValue();
	                        detalle.setMontoTotal(montoTotal);
	                        // Editing the total clears any discount on the row.
	                        detalle.setMontoDescuento(0.0);
	                        subTotal = montoTotal;
	                        baseImponible = BigDecimal.valueOf(subTotal);
	                    } else {
	                        // CASO: IMPUESTO NO INCLUIDO (Estándar)
	                        // El precio unitario es el total (porque cantidad es 1)
	                        double precioUnitario = nuevoTotalLinea;
	                        detalle.setPrecioUnitario(precioUnitario);

	                        double montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
	                                .setScale(5, RoundingMode.HALF_UP).doubleValue();
	                        detalle.setMontoTotal(montoTotal);
	                        detalle.setMontoDescuento(0.0);
	                        subTotal = montoTotal;
	                        baseImponible = BigDecimal.valueOf(subTotal);
	                    }

	                    detalle.setSubTotal(subTotal);

	                    // REGLA DE LA BASE IMPONIBLE
	                    boolean usaMontoTotalComoBaseImponible = "01".equals(detalle.getCodigoDescuento()) || "03".equals(detalle.getCodigoDescuento());
	                    boolean esIVA = "01".equals(ps.getTipoImpuesto());

	                    // Same discount-code rule as the quantity edit, but the base is taken from
	                    // the entered total rather than from the subtotal.
	                    if (usaMontoTotalComoBaseImponible && esIVA) {
	                        baseImponible = BigDecimal.valueOf(nuevoTotalLinea).divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
	                    }

	                    detalle.setBaseImponible(baseImponible);

	                    // CALCULAR EL IMPUESTO SOBRE LA BASE
	                    // El impuesto siempre se calcula como Base * (TarifaDecimal)
	                    double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
	                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
	                    detalle.setMontoImpuesto(montoImpuesto);

	                    // DISTRIBUIR IMPUESTO EN ASUMIDO Y NETO
	                    if (usaMontoTotalComoBaseImponible && esIVA) {
	                        detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
	                        detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
	                    } else {
	                        detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
	                        detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
	                    }

	                    // TOTAL LINEA INCLUIDO IMPUESTO
	                    double totalLinea = BigDecimal.valueOf(subTotal)
	                            .add(detalle.getMontoImpuestoNeto())
	                            .setScale(5, RoundingMode.HALF_UP)
	                            .doubleValue();

	                    // Overwrites the value typed in at the start of the handler with the total
	                    // recomputed from subtotal plus net tax.
	                    detalle.setMontoTotalLinea(totalLinea);

	                    obtenerResumen();
	                }
	            }
	        );
	}

	/**
	 * Only mostrarFacturacionPos sets this value.
	 */
	public String getTipoComprobanteGlobal() {
		return tipoComprobanteGlobal;
	}

	public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
		this.tipoComprobanteGlobal = tipoComprobanteGlobal;
	}

	/**
	 * Computes the on-screen totals from the table rows only; the exonerated totals stay at zero
	 * here, unlike in setResumenComprobante.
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
            //-----Verificar si es servicio
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
            	totalServiciosExentos += detalle.getMontoTotal();
            }
            //--------------------------
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
            	totalMercanciaGravados += detalle.getMontoTotal();
            }
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
            	totalMercanciaExentos += detalle.getMontoTotal();
            }            
			totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP).doubleValue();
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
		}
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
		totalExento = totalServiciosExentos + totalMercanciaExentos;
		totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
		// One taxed good with a total of 2000, a discount of 200 and a tax of 234 gives a subtotal
		// of 2000, a net sale of 1800 and a total of 2034.
		totalVenta = new BigDecimal(totalGravado + totalExento).setScale(5, RoundingMode.HALF_UP).doubleValue();
		totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos).setScale(5, RoundingMode.HALF_UP).doubleValue();
        
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos).setScale(5, RoundingMode.HALF_UP).doubleValue();

		lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblTotalcom.setText(formatter.format(totalComprobante));
        // Updating montoFactura and the change label here keeps the payment fields in step with
        // every change to the rows.
        montoFactura = new BigDecimal(totalComprobante);
        String vuelto = validaPago(montoFactura, false);
        lblVuelto.setText(vuelto);
	}

	/**
	 * Builds the comprobante's summary totals from the rows, splitting exonerated lines between
	 * taxed and exonerated and leaving out tax assumed by the emisor.
	 */
	private void setResumenComprobante(ComprobanteElectronicoDto comp) {
		ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
		Double totalServiciosGravados = 0.0;
		Double totalServiciosExentos = 0.0;
		Double totalServiciosExonerado = 0.0;
		Double totalMercanciaGravados = 0.0;
		Double totalMercanciaExentos = 0.0;
		Double totalMercanciaExonerado = 0.0;
        Double totalImpuestosAsumidos = 0.0;
        Double totalGravado = 0.0;
        Double totalExento = 0.0;
        Double totalExonerado = 0.0;
        Double totalVenta = 0.0;
        Double totalDescuentos = 0.0;
        Double totalVentaNeta = 0.0;
        Double totalImpuestos = 0.0;
        Double totalComprobante = 0.0;
        for (DetalleComprobanteTv detalle : listaDetalle) {
            // Each row's total is rounded to 5 decimals before it is classified.
            BigDecimal total = new BigDecimal(detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP);
            //-----Verificar si es servicio
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys())) {
            	//gravados//
            	if(detalle.getExento().equalsIgnoreCase("N")) {
                	// Rows count as exonerated here only after getDetalleComprobante has set
                	// montoImpuestoExoneracion on them.
                	if(detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                		totalServiciosGravados += total.doubleValue();
                	}else {
                		//Se saca la diferencia al 100% de lo gravado para sacar lo gravado despues de la exoneracion                	
                		Double gravadoExo = (1-( Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto()*100)))*total.doubleValue() ;
                		totalServiciosGravados = totalServiciosGravados + (gravadoExo);
                	}
            		
            	} else {
            		//exentos
            		totalServiciosExentos = totalServiciosExentos + total.doubleValue();
            	}   
            	//exonerados
        		if(detalle.getMontoImpuestoExoneracion() != null && detalle.getTipoDocumentoExoneracion() != null 
        				&& detalle.getExento().equalsIgnoreCase("N")) {
        			Double exonerado =(Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto()*100)*total.doubleValue() );
                    totalServiciosExonerado = totalServiciosExonerado + (exonerado);
        		}
            }

            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys())) {
            	//gravados
            	if(detalle.getExento().equalsIgnoreCase("N")) {
                	if(detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                		totalMercanciaGravados += total.doubleValue();
                	}else {
                		//Se saca la diferencia al 100% de lo gravado para sacar lo gravado despues de la exoneracion                	
                		Double gravadoExo = (1-( Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto()*100)))*total.doubleValue() ;
                		totalMercanciaGravados = totalMercanciaGravados + (gravadoExo);
                	}
            		
            	} else {
            		//exentos
            		totalMercanciaExentos = totalMercanciaExentos + total.doubleValue();
            	}                          	   
            	//exonerados
        		if(detalle.getMontoImpuestoExoneracion() != null 
        				&& detalle.getExento().equalsIgnoreCase("N")) {
        			Double exonerado =(Double.valueOf(detalle.getPorcentajeCompraExoneracion().intValue())/(detalle.getIvaDefecto()*100)*total.doubleValue());
        			totalMercanciaExonerado = totalMercanciaExonerado + (exonerado);
        		}                
            }
			totalDescuentos = totalDescuentos + detalle.getMontoDescuento();
            // getImpuestoAsumidoEmisor is unboxed for every row, so each row must have it set, as
            // the edit handlers and agregarProducto's merge do.
            totalImpuestosAsumidos = totalImpuestosAsumidos+detalle.getImpuestoAsumidoEmisor().doubleValue();
            totalImpuestos = totalImpuestos + detalle.getMontoImpuesto();
		}
        // The assumed total is stored before being subtracted from the tax total.
        comp.setTotalImpAsumidoEmisor(new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP));
        // For the quantity-edit example with discount code "01", the tax of 230.08850 is fully
        // assumed, so the summary tax is 0 and the total stays 2000.
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
		totalExento = totalServiciosExentos + totalMercanciaExentos;
		totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
		// The sale total includes the exonerated amount, so the split above does not change the
		// sale total of a fully taxed line.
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
	    //Parametros por defecto
	    comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
		comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO);	    
	}

    /**
     * Busca el producto por código y lo agrega al detalle al encontrarlo.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        // Every caller in this class passes false for avisarSiVacio; the callback sends the found
        // product through agregarProducto's checks.
        codigoLookup.buscar(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                codigo, avisarSiVacio,
                encontrado -> {
                    productoServicioAgregar = encontrado;
                    agregarProducto();
                });
    }
	
	private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
		String invCompartido = emisorDto.getInventarioCompartido();
		ProductoServicioDto productoServicioDto = new ProductoServicioDto();
		ProductoServicioService service  =(ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = null;
    	// With shared inventory ("S", any case) the code is searched across the emisor; otherwise
    	// only within the selected sucursal.
    	if(invCompartido.equalsIgnoreCase("S")) {
         respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
    	}else {
    		respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(), 
        			cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
    	}
		
		// A failed search shows a message and returns null.
		if (respuesta.getEstado()) {
			productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
		} else {
            productoServicioDto = null;
            funcionesGenerales.MostrarModalInfo("No se encontró ningún producto o servicio con el código digitado.");
        }
		return productoServicioDto;
	}

	private List<DetalleComElectronicoDto> getDetalleComprobante() {
		List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
		ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
		// Line numbers start at 1 and follow the table's current order.
		Integer linea=0;
		for (DetalleComprobanteTv det : listaDetalle) {
			linea++;
			DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
			detalle.setNumeroLinea(linea);
			detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
			detalle.setCodigo(det.getProductoServicioDto().getCodigo());
			// Quantities are sent at 3 decimals, the same limit the quantity field's pattern
			// allows; amounts are sent at 5.
			detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
			detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
			detalle.setUnidadMedidaComercial(null);
			detalle.setDetalle(det.getDetalle().get());
			detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP));
			detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP));
			detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));
			detalle.setCodigoDescuento(det.getCodigoDescuento());
			// The discount nature text is set only for a non-zero discount.
			if (Double.compare(det.getMontoDescuento(), 0.0) != 0) {
				detalle.setNaturalezaDescuento("Descuento");
			}
			detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
			detalle.setImpAsumidoEmisorFabrica(det.getImpuestoAsumidoEmisor().setScale(5, RoundingMode.HALF_UP));
			detalle.setBaseImponible(det.getBaseImponible().setScale(5, RoundingMode.HALF_UP));
			detalle.setImpuestoNeto(det.getMontoImpuestoNeto().setScale(5, RoundingMode.HALF_UP));

			// Tax fields are filled only for products whose own exento flag is "N", and the
			// exoneration fields only when the row has a document type.
			if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
				detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto());
				detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
				detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
				detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));
				if (det.getTipoDocumentoExoneracion() != null) {
					detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
					detalle.setInstitucionExoneracion(det.getInstitucionExoneracion());
					detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
					detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());

					// With a subtotal of 10000, ivaDefecto 0.13 and 50%, the exonerated amount is
					// 1300 − 650 = 650.
					BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.ivaDefecto,
							det.getPorcentajeCompraExoneracion(), det.getSubTotal())).setScale(5, RoundingMode.HALF_UP);
					detalle.setMontoImpuestoExoneracion(impuestoExo);
					// Written back to the table row as well, because setResumenComprobante relies
					// on it to classify the row as exonerated.
					det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());

                    //Se resta el de la exoneracion al impuesto
					detalle.setImpuestoNeto(detalle.getImpuestoNeto().subtract(impuestoExo));

					//Monto total Impuesto 
					BigDecimal montoImpuesto = new BigDecimal(0);
					// The row's montoImpuesto already uses the reduced rate (650 in the example),
					// so adding the exonerated 650 reports the gross 1300, while the net tax drops
					// by 650.
					montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion().setScale(5, RoundingMode.HALF_UP));
					detalle.setMontoImpuesto(montoImpuesto);
				}
			}

			detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
			listaDetalleComprobante.add(detalle);
		}

		return listaDetalleComprobante;
	}

	/**
	 * The second argument is the exoneration percentage; the result is the tax at ivaDefecto minus
	 * the tax at the reduced rate, each rounded to 5 decimals.
	 */
	private Double getMontoExonerado(Double ivaDefecto, Integer montoImpuestoActual,Double subTotal) {
		Double value =0.0;
		//Se calcula el monto Impuesto antes de exonerar
		Double montoImpuesto=new BigDecimal(subTotal * ivaDefecto).setScale(5, RoundingMode.HALF_UP).doubleValue();

		Double montoImpuestoRestante=new BigDecimal(subTotal * calcularIvaSinExonerar(ivaDefecto, montoImpuestoActual)).setScale(5, RoundingMode.HALF_UP).doubleValue();
		value = montoImpuesto-montoImpuestoRestante;
		
		return value;
	}
	//Calcular el iva neto
    private Double calcularIvaSinExonerar(Double ivaDefecto, Integer porcentaje) {
		Double value =0.0;
		// Same formula as calcularNuevoImpuesto without the exception handling: 0.13 with 50 gives
		// 0.065.
		Double aux = (ivaDefecto*porcentaje)/100;
		value= ivaDefecto-aux;    	
    	return value;     			
	}
	
	private boolean getBooleanValue(String value){
		// True only for "S" in any case; any other text gives false.
		return value.equalsIgnoreCase("S") ? true : false; 
	}
	
	private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {
		Boolean isValid;
		//se verifica si es exento para no hacer la validacion
		if(ps.getExento().equalsIgnoreCase("N")) {
			try {
				TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
				// All tax rates are fetched on every call and matched to the product's rate code,
				// ignoring case.
				Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
				List<TarifaImpuestoDto> tarifasImpuesto;
				if (respuesta.getEstado()) {
					tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
				} else {
					tarifasImpuesto = null;
				}
				if(tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
					TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream().
							filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa())).
							findAny().
							orElse(null);
					if(tarifaImpuestoDto != null) {
						// compareTo ignores scale, so a catalog rate of 13 matches a product rate
						// of 13.00; any difference, a missing code or an empty or failed catalog
						// makes the product invalid.
						if (tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0) {
							isValid = false;
						}else {
							isValid = true;
						}
					}else {
						isValid = false;
					}
				}else {
					isValid = false;
				}
			
				
			}catch(Exception ex) {
            // An exception shows this message and then, because the result becomes false, the
            // general misconfiguration message too.
            funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, revise el producto o servicio antes de factrar.");
				isValid = false;
			}
			
		}else {
			isValid = true;
			}
		// Any invalid result tells the user to update the product, and agregarProducto then adds
		// nothing.
		if(!isValid) {
			funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, debe actualizarlo antes de continuar.");
		}
		
		return isValid;
	}
	
		
}
