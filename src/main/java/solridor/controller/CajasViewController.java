/*
 * A JavaFX screen that lists the cash registers (cajas) of one branch within a date range and
 * opens the closing detail of the selected one. initialize binds the table columns, presets an
 * eight-day range ending today and starts the catalog load. The emitter and branch combos are then
 * filled through FxIo.supply callbacks. Changing the emitter reloads the branches. Changing the
 * branch or pressing Buscar queries the cajas for the picked dates. The aplicandoCatalogos flag is
 * shared by the catalog callback and both combo handlers, so that selections made while the
 * catalogs are applied are ignored.
 */
package solridor.controller;

import solridor.model.CajaDto;
import solridor.model.CajaTv;
import solridor.model.CierreCajaDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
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
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class CajasViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;

    @FXML
    private DatePicker dpFechaIni, dpFechaFin;

    @FXML
    private TableView<CajaTv> tv_cajas;
    @FXML
    private TableColumn<CajaTv, String> tbcEstado;
    @FXML
    private TableColumn<CajaTv, String> tbcFechaApertura;
    @FXML
    private TableColumn<CajaTv, String> tbcFechaCierre;
    @FXML
    private TableColumn<CajaTv, Number> tbcMontoCierre;
    @FXML
    private TableColumn<CajaTv, Number> tbcApertura;
    @FXML
    private TableColumn<CajaTv, String> tbcObs;

    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Starts as an empty DTO and is replaced by the preselected or first branch whenever a
     * non-empty branch list is applied; an empty list leaves the previous value.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Last DTO list fetched for the selected branch; the table shows CajaTv wrappers built from
     * it, not these objects.
     */
    ObservableList<CajaDto> cajas;
    //Evita que los eventos de los combos se disparen mientras se aplican los catalogos
    private boolean aplicandoCatalogos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any code can fill the table.
        crearRelacionTv();
        //Cargar fechas predeterminadas de la semana
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

        // The range is inclusive, so it spans today minus seven days through today, which is eight
        // calendar days.
        dpFechaIni.setValue(localDate.minusDays(7));
        dpFechaFin.setValue(localDate);
        // Runs after the dates are set, so any later query always has both pickers filled.
        iniciarCargaCatalogos();
    }

    private void cargarEmisores() {
        //Cargar Emisores
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            // The list is read from the response under the key "Emisores" and cast without a
            // check.
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    private void cargarSucursales(Integer IdEmisor) {
        //Cargar Sucursales
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // The combo is emptied first, so a failed response leaves no stale branches.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            //Predeterminar la principal
            sucursalPrincipal = sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    private void iniciarCargaCatalogos() {
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // The loader returns the emitters, branches and preselected items together; a null result
        // leaves both combos as they were.
        FxIo.supply("factux-cajas-cat", () -> FacturaInicioLoader.load(idEmpresa, false), data -> {
            if (data == null) { return; }
            // The flag is raised before items are set, so the combo handlers return early. As a
            // result, this initial selection does not query any cajas. The finally block clears
            // the flag even if applying throws.
            aplicandoCatalogos = true;
            try {
                emisoresLista = FXCollections.observableArrayList(data.emisores);
                cbxEmisor.setItems(emisoresLista);
                if (data.emisor != null) {
                    // The preselected emitter is matched against the new items by the combo's
                    // selection model.
                    cbxEmisor.getSelectionModel().select(data.emisor);
                } else if (!emisoresLista.isEmpty()) {
                    cbxEmisor.getSelectionModel().selectFirst();
                }
                sucursalLista = FXCollections.observableArrayList(data.sucursales);
                cbxSucursal.setItems(sucursalLista);
                if (data.sucursal != null) {
                    sucursalPrincipal = data.sucursal;
                    cbxSucursal.getSelectionModel().select(data.sucursal);
                } else if (sucursalLista != null && !sucursalLista.isEmpty()) {
                    sucursalPrincipal = sucursalLista.get(0);
                    cbxSucursal.getSelectionModel().selectFirst();
                }
            } finally {
                aplicandoCatalogos = false;
            }
        }, cbxEmisor, cbxSucursal);
    }

    private void getCajas(Integer idSucursal, String ini, String fin) {
        // Without a branch id nothing is queried and the table keeps its current rows.
        if (idSucursal == null) { return; }
        final String fechaIni = ini;
        final String fechaFin = fin;
        FxIo.supply("factux-cajas", () -> {
            CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
            return service.getCajasSucursalEmisor(idSucursal, fechaIni, fechaFin);
        }, respuesta -> {
            // A null or failed response empties the table, so rows from an earlier branch or range
            // are not shown as current.
            if (respuesta == null || !respuesta.getEstado()) {
                tv_cajas.getItems().clear();
                return;
            }
            // The list is stored under the key ESTADO.OK.VALUE() in the response.
            cajas = FXCollections.observableArrayList((List<CajaDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            tv_cajas.setItems(converterTv(cajas));
        }, tv_cajas);
    }

    private void crearRelacionTv() {
        // Each factory returns the property object held by the CajaTv itself, so the cells reflect
        // later changes to those properties.
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcObs.setCellValueFactory(cd -> cd.getValue().observaciones);
        tbcFechaApertura.setCellValueFactory(cd -> cd.getValue().fechaApertura);
        tbcFechaCierre.setCellValueFactory(cd -> cd.getValue().fechaCierre);
        tbcMontoCierre.setCellValueFactory(cd -> cd.getValue().montoCierre);
        tbcApertura.setCellValueFactory(cd -> cd.getValue().montoApertura);
    }

    private ObservableList<CajaTv> converterTv(ObservableList<CajaDto> cajas) {
        ObservableList<CajaTv> cajasTv = FXCollections.observableArrayList();
        // One CajaTv is built per DTO, in the same order as the service returned them.
        for (CajaDto cajaDto : cajas) {
            CajaTv cajTv = new CajaTv(cajaDto);
            cajasTv.add(cajTv);
        }
        return cajasTv;
    }

    @FXML
    private void onBtnVerCaja() {
        if (tv_cajas.getSelectionModel().getSelectedItem() != null) {
            // Only a caja that has a closing id can be opened; otherwise a warning is shown.
            if (tv_cajas.getSelectionModel().getSelectedItem().getCaja().getIdCierre() != null) {
                CierreCajaDto cierreCajaDto = null;
                Parent root;
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CerrarCajaView.fxml"));
                root = null;
                try {
                    // If loading fails, root stays null and the error is logged under
                    // PrincipalController's logger, yet the method goes on to use the controller
                    // and the root.
                    root = (Parent) fxmlLoader.load();
                } catch (IOException ex) {
                    Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                }

                CerrarCajaViewController controller = (CerrarCajaViewController) fxmlLoader.getController();
                CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
                // The closing is fetched inline here rather than through FxIo.supply.
                Respuesta respuesta = service.getCierreById(tv_cajas.getSelectionModel().getSelectedItem().getCaja().getIdCierre());
                if (respuesta.getEstado()) {
                    cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
                }
                // cierreCajaDto is still null if the service answered with a failure; the selected
                // caja is passed with it either way.
                controller.setCierreCajaDto(cierreCajaDto, tv_cajas.getSelectionModel().getSelectedItem().getCaja());
                FuncionesGenerales.showView(root);
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "La caja no tiene un cierre asociado.");
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe seleccionar una caja para continuar.");
        }
    }

    @FXML
    private void onCbxEmisorChanged() {
        // Ignored while the catalog callback is selecting an emitter, since that callback already
        // sets matching branches.
        if (aplicandoCatalogos) { return; }
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) { return; }
        FxIo.supply("factux-cajas-suc",
                () -> FacturaInicioLoader.loadSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId()),
                sucursales -> {
                    sucursalLista = FXCollections.observableArrayList(sucursales);
                    // This selection is not guarded by aplicandoCatalogos, so a branch handler
                    // bound to selection changes runs as usual.
                    cbxSucursal.setItems(sucursalLista);
                    if (!sucursalLista.isEmpty()) {
                        sucursalPrincipal = sucursalLista.get(0);
                        cbxSucursal.getSelectionModel().selectFirst();
                    }
                },
                cbxSucursal);
    }

    @FXML
    private void onCbxSucursalChanged() {
        if (aplicandoCatalogos) { return; }
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) { return; }
        // LocalDate.toString gives ISO yyyy-MM-dd strings, which are passed to the service as they
        // are.
        getCajas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString());
    }

    @FXML
    private void onBtnBuscar() {
        // Unlike the combo handlers, this does not check aplicandoCatalogos; it only needs a
        // selected branch.
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) { return; }
        getCajas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString());
    }

}
