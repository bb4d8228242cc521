/*
 * Drives a JavaFX screen that searches issued electronic vouchers by issuer, branch, activity and
 * date range, and acts on the selected row. initialize binds the table columns, sets both date
 * pickers to today and fills the issuer, branch and activity combos through FxIo.supply callbacks.
 * Those callbacks are guarded by a shared generation counter and a reentrancy flag. A search
 * stores its rows in facturas together with the filters that produced them, and the accounting
 * summary reuses both. Row actions open detail, e-mail or summary views, or build a debit note,
 * credit note or resend from a fetched voucher and hand it to a waiting view that sends it.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadEmisorDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.EmisorDto;
import solridor.model.FacturasTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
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
import javafx.scene.layout.AnchorPane;

public class FacturasViewController implements Initializable {

    ObservableList<FacturasTv> facturasTv;
    /**
     * Rows of the last successful search. It is null after a failed one, which makes the summary
     * button warn instead of opening.
     */
    ObservableList<ComprobanteResumenDto> facturas;
    /**
     * Filters of the last successful search, written only together with facturas. The summary
     * therefore describes the rows shown, not whatever the pickers hold now.
     */
    LocalDate fechaIniBusqueda;
    LocalDate fechaFinBusqueda;
    String actividadBusqueda;
    Integer idEmisorBusqueda;
    Integer idSucursalBusqueda;
    public ComprobanteResumenDto facturaSeleccionada = new ComprobanteResumenDto();
    @FXML
    private JFXButton btnNotaCredito;
    EmisorDto emisorSeleccionado =null;
    ObservableList<EmisorDto> emisoresLista; 
    ObservableList<SucursalEmisorDto> sucursalLista;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    DatePicker dpFechaIni;
    @FXML
    DatePicker dpFechaFin;
    
    /**
     * Voucher type filter passed unchanged to the service on every search. It stays null unless
     * setTipoComprobante is called.
     */
    public String tipoComprobante;
    @FXML
    private TableView<FacturasTv> tv_facturas;
    @FXML
    private TableColumn<FacturasTv, String> tbcTipo;
    @FXML
    private TableColumn<FacturasTv, String> tbcCodigo;
    @FXML
    private TableColumn<FacturasTv, String> tbcFecha;
    @FXML
    private TableColumn<FacturasTv, String> tbcCliente;
    @FXML
    private TableColumn<FacturasTv, String> tbcEstado;
    @FXML
    private TableColumn<FacturasTv, Number> tbcTotal;
    @FXML
    private ComboBox<ActividadEmisorDto> cbxActividad;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales(); 
    /**
     * Activity combo items. Index 0 is the catch-all "%" entry that aplicarActividades inserts
     * each time it runs.
     */
    ObservableList<ActividadEmisorDto> actividadesLista;

    /**
     * Branch chosen while applying catalogs: either the one the loader resolved or the first in
     * the list.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * True while catalog results are pushed into the combos. The selection changes made there then
     * do not re-enter onCbxEmisorChanged and start another load.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation counter shared by the initial load and issuer changes. Each request captures
     * ++cargaCatalogos, and its callback applies data only if no newer request started. For
     * example, the initial load takes 1 and an issuer change takes 2, so a late reply for 1 is
     * dropped because 1 != 2.
     */
    private int cargaCatalogos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound first so the rows a later search sets render their properties.
        crearRelacionTv();
        tv_facturas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // In simplified mode only the credit-note button label changes; onBtnGeneraNotaCredito
        // still calls generarNota with type "03".
        if(GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
        btnNotaCredito.setText("GENERAR DEVOLUCIÓN");
    }
        // Today's date in the system time zone becomes both the start and end of the default
        // search range.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
        // Catalogs load last, after both pickers already hold a value.
        iniciarCargaCatalogos();
    }

    private void iniciarCargaCatalogos() {
        // The company id is read once here, so the supplier uses the value current when the
        // request was made.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        final int gen = ++cargaCatalogos;

        FxIo.supply("factux-facturas-cat",
            () -> FacturaInicioLoader.load(idEmpresa),
            data -> {
                // A stale generation or null data leaves the combos untouched.
                if (gen != cargaCatalogos || data == null) return;
                aplicandoCatalogos = true;
                try {
                    emisoresLista = FXCollections.observableArrayList(data.emisores);
                    cbxEmisor.setItems(emisoresLista);
                    // A preferred issuer from the loader wins; otherwise the first is selected,
                    // and an empty list leaves the combo with no selection.
                    if (data.emisor != null) {
                        cbxEmisor.getSelectionModel().select(data.emisor);
                    } else if (!emisoresLista.isEmpty()) {
                        cbxEmisor.getSelectionModel().selectFirst();
                    }

                    // A null branch list becomes an empty one, so setItems never receives null.
                    sucursalLista = FXCollections.observableArrayList(
                        data.sucursales == null ? Collections.<SucursalEmisorDto>emptyList() : data.sucursales);
                    cbxSucursal.setItems(sucursalLista);
                    if (data.sucursal != null) {
                        sucursalPrincipal = data.sucursal;
                        cbxSucursal.getSelectionModel().select(data.sucursal);
                    } else if (!sucursalLista.isEmpty()) {
                        sucursalPrincipal = sucursalLista.get(0);
                        cbxSucursal.getSelectionModel().selectFirst();
                    }

                    // Activities are applied inside the try, so finally clears the flag even if
                    // this step throws.
                    aplicarActividades(data.actividades);
                } finally {
                    aplicandoCatalogos = false;
                }
            },
            cbxEmisor, cbxSucursal, cbxActividad);
    }

    /**
     * Builds the activity list with a catch-all entry at the front and selects it, so a fresh
     * search covers all activities. Two loaded activities produce three items with "%" first; a
     * null list yields only the "%" entry.
     */
    private void aplicarActividades(List<ActividadEmisorDto> actividades) {
        ActividadEmisorDto allFilter = new ActividadEmisorDto();
        allFilter.setCodigo("%");
        allFilter.setDescripcion("Todas las actividades");
        allFilter.setPrincipal("N");
        actividadesLista = FXCollections.observableArrayList(
            actividades == null ? Collections.<ActividadEmisorDto>emptyList() : actividades);
        actividadesLista.add(0, allFilter);
        cbxActividad.setItems(actividadesLista);
        cbxActividad.getSelectionModel().selectFirst();
    }

    @FXML
    private void onBtnVerFactura(ActionEvent event) {
        // Opens the detail view with the selected row's clave and id; with nothing selected only a
        // warning appears.
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarVerFactura(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getClave(), tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
             NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnGenerarResumen(ActionEvent event) {
        // The summary needs a non-empty result from the last successful search.
        if (facturas != null && !facturas.isEmpty()) {
            mostrarResumenContable(facturas);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existen comprobantes para el rango de fechas indicado.");
        }
    }

    @FXML
    private void onBtnGeneraNotaDebito(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // A debit note cannot target another debit note ("02"). Any other type asks for
            // confirmation through a dialog with a text input.
            if (!tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("02")) {
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de crear una nota de débito para el movimiento?");
                // A null answer from the dialog skips generation. Otherwise the entered text
                // becomes the reference reason of the note.
                if (obs != null) {
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    generarNota(comp.getClave(), comp.getId(), "02", obs);
                }
            } else {
                 NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No se puede generar una nota de débito a otra nota de débito.");
            }
           
        } else {
             NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un comprobante.");
        }
    }

    @FXML
    private void onBtnGeneraNotaCredito(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            // Same rule for credit notes, with type "03" refused.
            if (!tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("03")) {
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de crear una nota de crédito para la factura?");
                if (obs != null) {
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    generarNota(comp.getClave(), comp.getId(), "03", obs);
                }
            } else {
                 NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No se puede generar una nota de crédito a otra nota de crédito.");
            }
            
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un comprobante.");
        }
    }
    
    @FXML
    private void onBtnReenviarFactura(ActionEvent event) {
        String obs = null;
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
             // Only types "01" and "04", the invoice and ticket kinds named in the warning, can be
             // resent.
             if (tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("01") || tv_facturas.getSelectionModel().getSelectedItem().getFactura().getTipoCom().equalsIgnoreCase("04")) {
                obs = funcionesGenerales.getConfirmacionMensajeInputView("¿Esta seguro de reenviar la factura?");
                if (obs != null) {
                    ComprobanteResumenDto comp = tv_facturas.getSelectionModel().getSelectedItem().getFactura();
                    // The resend looks up the voucher by clave only, whether or not the company is
                    // in simplified mode.
                    generarReenvioFactura(comp.getClave(), obs);
                }
            } else {
                 NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe seleccionar una factura o tiquete para reenviar.");
            }
        } else {
             NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un comprobante.");
        }
    }
    
    @FXML
    private void onBtnReenviarCorreo(ActionEvent event) {
        if (tv_facturas.getSelectionModel().getSelectedItem() != null) {
            mostrarReenvioCorreo(tv_facturas.getSelectionModel().getSelectedItem().getFactura().getId());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un comprobante.");
        }
    }
    
    /**
     * Loads the e-mail resend view, tells its controller it works on a voucher, passes the voucher
     * id and shows it. A load IOException is only logged.
     */
    public void mostrarReenvioCorreo(Integer idComp) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ReenvioCorreoViewController controller = (ReenvioCorreoViewController) fxmlLoader.getController();
        controller.setFuncion(ESTADO.COMPROBANTE.VALUE());
        controller.setIdComprobante(idComp);
        FuncionesGenerales.showView(root1);
    }

    /**
     * Loads the voucher detail view and hands its controller the clave and id before showing it.
     */
    public void mostrarVerFactura(String clave, int id) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteResumenView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ComprobanteResumenViewController controller = (ComprobanteResumenViewController) fxmlLoader.getController();
        controller.setClaveComprobante(clave, id);
        FuncionesGenerales.showView(root1);
    }

    /**
     * Sums totals by type over the given rows: "01" and "04" go to totalFacturas, "02" to
     * totalDebito, "03" to totalCredito, and other types are ignored. Rows of type 01 for 100, 04
     * for 50 and 03 for 30 give 150 invoiced, 0 debit and 30 credit.
     */
    public void mostrarResumenContable(ObservableList<ComprobanteResumenDto> facturas) {
        Double totalFacturas = facturas.stream()
            .filter(f
                -> (f.getTipoCom().equals("01"))
                || (f.getTipoCom().equals("04")))
            .mapToDouble(f
                -> f.getTotalComprobanteResumen().doubleValue()).sum();

        Double totalDebito = facturas.stream()
            .filter(f
                -> (f.getTipoCom().equals("02")))
            .mapToDouble(f
                -> f.getTotalComprobanteResumen().doubleValue()).sum();

        Double totalCredito = facturas.stream()
            .filter(f
                -> (f.getTipoCom().equals("03")))
            .mapToDouble(f
                -> f.getTotalComprobanteResumen().doubleValue()).sum();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ResumenContableView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The summary controller receives the filters of the search that produced the rows.
        // setDatosResumen is called only after every setter, so it sees all values.
        ResumenContableViewController controller = (ResumenContableViewController) fxmlLoader.getController();
        controller.setTotalFacturas(totalFacturas);
        controller.setTotalCredito(totalCredito);
        controller.setTotalDebito(totalDebito);
        controller.setActividad(actividadBusqueda);
        controller.setFechaIni(fechaIniBusqueda);
        controller.setFechaFin(fechaFinBusqueda);
        controller.setIdEmisor(idEmisorBusqueda);
        controller.setIdSucursal(idSucursalBusqueda);
        controller.setDatosResumen();
        FuncionesGenerales.showView(root1);
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        // With no branch selected, null is passed, and getFacturas treats that as nothing to
        // search.
        SucursalEmisorDto sucursal = cbxSucursal.getSelectionModel().getSelectedItem();
        getFacturas(sucursal == null ? null : sucursal.getId(), tipoComprobante);
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        // Ignores selection changes caused by catalog application, and a cleared selection.
        if (aplicandoCatalogos) return;
        if (cbxEmisor.getSelectionModel().isEmpty()) return;
        final EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Taking a new generation here also invalidates a pending initial load.
        final int gen = ++cargaCatalogos;
        FxIo.supply("factux-facturas-suc",
            () -> {
                FacturaInicioLoader.Data d = new FacturaInicioLoader.Data();
                d.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
                d.sucursal = FacturaInicioLoader.resolverSucursal(d.sucursales);
                d.actividades = FacturaInicioLoader.loadActividades(emisor, d.sucursal);
                return d;
            },
            data -> {
                if (gen != cargaCatalogos || data == null) return;
                aplicandoCatalogos = true;
                try {
                    // Unlike the initial load, the issuer combo keeps its list; only branches and
                    // activities are replaced.
                    sucursalLista = FXCollections.observableArrayList(data.sucursales);
                    cbxSucursal.setItems(sucursalLista);
                    if (data.sucursal != null) {
                        sucursalPrincipal = data.sucursal;
                        cbxSucursal.getSelectionModel().select(data.sucursal);
                    } else if (!sucursalLista.isEmpty()) {
                        sucursalPrincipal = sucursalLista.get(0);
                        cbxSucursal.getSelectionModel().selectFirst();
                    }
                    aplicarActividades(data.actividades);
                } finally {
                    aplicandoCatalogos = false;
                }
            },
            cbxSucursal, cbxActividad);
    }

    /**
     * Each column reads a property field of FacturasTv, cast to ObservableValue so the table
     * follows later changes to that property.
     */
    private void crearRelacionTv() {
        tbcTipo.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().tipo);
        tbcCodigo.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().codigo);
        tbcFecha.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().fecha);
        tbcCliente.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().cliente);
        tbcEstado.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().estado);
        tbcTotal.setCellValueFactory(cd -> (ObservableValue<Number>) cd.getValue().montoTotal);

    }

    private void getFacturas(Integer idSucursal, String tipo) {
        // No search runs without both a branch and an activity selection.
        if (idSucursal == null || cbxActividad.getSelectionModel().isEmpty()) return;
        // All filters are captured before the request, so the callback records exactly what was
        // sent. Dates go to the service as LocalDate.toString text (yyyy-MM-dd).
        final LocalDate fechaIni = dpFechaIni.getValue();
        final LocalDate fechaFin = dpFechaFin.getValue();
        final String ini = fechaIni.toString();
        final String fin = fechaFin.toString();
        final String actividad = cbxActividad.getSelectionModel().getSelectedItem().getCodigo();
        final Integer idEmisor = cbxEmisor.getSelectionModel().getSelectedItem().getId();
        final String tipoFiltro = tipo;
        FxIo.supply("factux-facturas",
            () -> {
                ComprobanteService comprobanteService = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
                return comprobanteService.getComprobanteFiltro(idSucursal, ini, fin, tipoFiltro, actividad);
            },
            respuesta -> {
                // On success, rows and filters are stored together and the table is rebuilt. A
                // failed or null reply clears both the rows and the table.
                if (respuesta != null && respuesta.getEstado()) {
                    facturas = FXCollections.observableArrayList((List<ComprobanteResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                    fechaIniBusqueda = fechaIni;
                    fechaFinBusqueda = fechaFin;
                    actividadBusqueda = actividad;
                    idEmisorBusqueda = idEmisor;
                    idSucursalBusqueda = idSucursal;
                    tv_facturas.setItems(converterTv(facturas));
                } else {
                    facturas = null;
                    tv_facturas.getItems().clear();
                }
            },
            tv_facturas);
    }

    /**
     * Wraps each DTO in a FacturasTv row, keeping the order; an empty input gives an empty table.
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
     * Reloads branches for an issuer and selects the first. A null id does nothing and a null list
     * becomes empty. Unlike the other loaders, it neither takes a generation nor sets
     * aplicandoCatalogos.
     */
    private void cargarSucursales(Integer IdEmisor) {
        if (IdEmisor == null) return;
        FxIo.supply("factux-facturas-sucursales",
            () -> FacturaInicioLoader.loadSucursales(IdEmisor),
            sucursales -> {
                sucursalLista = FXCollections.observableArrayList(
                    sucursales == null ? Collections.<SucursalEmisorDto>emptyList() : sucursales);
                cbxSucursal.setItems(sucursalLista);
                if (!sucursalLista.isEmpty()) {
                    cbxSucursal.getSelectionModel().selectFirst();
                }
            },
            cbxSucursal);
    }

    public void setTipoComprobante(String tipoComprobante) {
        this.tipoComprobante = tipoComprobante;
    }

    /**
     * Builds a debit or credit note of the given type from an existing voucher and hands it to
     * mostrarComprobanteHilo. If the lookup fails, nothing else happens, since the getters already
     * notify the user.
     */
    private void generarNota(String clave, int comId, String tipo, String obs) {
        // Obtiene el comprobante que la nota de crédito o débito va a desactivar.
        ComprobanteElectronicoDto comprobanteReversar;
        // Simplified mode fetches the source by id, otherwise by clave. The same split decides the
        // reference number further down: the id in simplified mode, the clave otherwise.
        if(GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
            comprobanteReversar = getComprobanteId(comId);
        }else{
            comprobanteReversar = getComprobanteClave(clave);
        }
        
        if (comprobanteReversar != null) {
            // comprobanteNuevo ends up as the same object as comprobanteReversar. So the source
            // type and emission date must be read before setFechaEmision and setTipoCom overwrite
            // them.
            String tipoDocRef = comprobanteReversar.getTipoCom();
            ComprobanteElectronicoDto comprobanteNuevo = new ComprobanteElectronicoDto();
            comprobanteNuevo = comprobanteReversar;
            comprobanteNuevo.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
            // A null id marks the record as new, and the document version is taken from the system
            // parameters.
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoCom(tipo);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            if(GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
                comprobanteNuevo.setNumeroDocReferencia(String.valueOf(comId));
            }else{
                comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            }
            
            // Notes carry reference code "01" and the not-fully-reversed flag "N"; the user's text
            // becomes the reference reason.
            comprobanteNuevo.setCodigoReferencia("01");
            comprobanteNuevo.setRazonReferencia(obs);
            comprobanteNuevo.setReversadoTotal("N");
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }
    
    
    /**
     * Same steps as generarNota, except the reference number is always the source clave, even in
     * simplified mode.
     */
    private void generarNotaSimplificada(String clave, int idComp, String tipo, String obs) {
        // Obtiene el comprobante que la nota de crédito o débito va a desactivar.
        ComprobanteElectronicoDto comprobanteReversar = null;
        if(GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
            comprobanteReversar = getComprobanteId(idComp);
        }else{
            comprobanteReversar = getComprobanteClave(clave);
        }
        
        if (comprobanteReversar != null) {
            String tipoDocRef = comprobanteReversar.getTipoCom();
            ComprobanteElectronicoDto comprobanteNuevo = new ComprobanteElectronicoDto();
            comprobanteNuevo = comprobanteReversar;
            comprobanteNuevo.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoCom(tipo);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            comprobanteNuevo.setCodigoReferencia("01");
            comprobanteNuevo.setRazonReferencia(obs);
            comprobanteNuevo.setReversadoTotal("N");
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }
    
    /**
     * Builds a resend from a voucher fetched by clave. It keeps the source voucher type, sets
     * reference code "04", and unlike the notes it does not reset the version.
     */
    private void generarReenvioFactura(String clave, String obs) {
        // Obtiene el comprobante que se va a reenviar.
        ComprobanteElectronicoDto comprobanteReversar = getComprobanteClave(clave);
        if (comprobanteReversar != null) {
            String tipoDocRef = comprobanteReversar.getTipoCom();
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            ComprobanteElectronicoDto comprobanteNuevo = new ComprobanteElectronicoDto();
            comprobanteNuevo = comprobanteReversar;
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setFechaEmision(date);
            comprobanteNuevo.setTipoDocReferencia(tipoDocRef);
            comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            comprobanteNuevo.setCodigoReferencia("04");
            comprobanteNuevo.setRazonReferencia(obs);
            comprobanteNuevo.setReversadoTotal("N");
            mostrarComprobanteHilo(comprobanteNuevo);
        }
    }

    /**
     * Fetches through the service and reads the DTO under the key "ComprobanteElectronico". On a
     * failed reply it shows an error notification and returns null, which callers treat as nothing
     * to do.
     */
    private ComprobanteElectronicoDto getComprobanteClave(String clave) {
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        Respuesta respuesta = service.getComprobanteClave(clave);
        ComprobanteElectronicoDto comprobanteDto = null;
        if (respuesta.getEstado()) {
            comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }
    
    /**
     * Same as getComprobanteClave but looks the voucher up by its numeric id.
     */
    private ComprobanteElectronicoDto getComprobanteId(int id) {
        ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        Respuesta respuesta = service.getComprobanteById(id);
        ComprobanteElectronicoDto comprobanteDto = null;
        if (respuesta.getEstado()) {
            comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }

    /**
     * Loads the waiting view, makes the global notification box visible and adds the view to it.
     * It then gives the controller its own pane, the voucher type and the voucher. Simplified mode
     * calls enviarFacturaSimplificada, otherwise enviarComprobanteElectronico.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();
            // The notification box is prepared before it is shown and receives the new pane.
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = (WaitingViewController) fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            if(GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")){
                waitingViewController.enviarFacturaSimplificada(); 
            }else{
                waitingViewController.enviarComprobanteElectronico();
            }  
            // true only means the send was started without throwing; any exception, including a
            // failed FXML load, returns false.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
