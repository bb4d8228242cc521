/*
 * Shows inventory movements of one kind, entries or exits, for a chosen issuer branch and date
 * range, and opens the screens to view or create a movement. initialize binds the table columns,
 * sets both pickers to today and starts an FxIo.supply load of the issuer and branch catalogs. The
 * first movement query needs both a selected branch and a type code, so whichever of the catalog
 * callback and setTipoMovimiento finishes second issues it. Each search, combo change and return
 * from the create screen ends in getMovimientos, which replaces the table rows.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioTv;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoInventarioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class MovimientoInventarioViewController implements Initializable {

    @FXML
    private JFXButton btnCrear;
    @FXML
    private JFXButton btnVer;
    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private ComboBox<String> cbxTipo;
    @FXML
    private Label lblTitulo;

    @FXML
    private TableView<MovimientoInventarioTv> tv_movimientos;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcCodigo;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcProducto;
    @FXML
    private TableColumn<MovimientoInventarioTv, Number> tbcCantidad;
    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcFecha;

    @FXML
    private TableColumn<MovimientoInventarioTv, String> tbcObs;
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<MovimientoInventarioTv> movimientosInventario;
    /**
     * Branch treated as current: set to the loader's default or first branch, and to the first
     * branch after an issuer change; picking another branch in the combo leaves it unchanged.
     * Starts as an empty dto, not null.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Type code from the caller, such as ENT or SAL; null until setTipoMovimiento runs, and while
     * null the catalog callback issues no movement query.
     */
    String tipoMovimiento = null;
    // Evita que los eventos de los combos recarguen datos mientras se aplican los catálogos iniciales
    private boolean aplicandoCatalogos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();

        // Today's date in the system time zone, reached through Instant; both pickers start on it,
        // so the first query covers a single day.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
        // Started only after the columns are bound and the pickers hold values, because its
        // callback may query movements with those picker values.
        iniciarCargaCatalogos();
    }

    private void iniciarCargaCatalogos() {
        // Copied to a local so the loader uses the company id in effect when loading started.
        Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply("factux-movinv-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    // A null result leaves both combos as they were and skips the movement query.
                    if (data == null) {
                        return;
                    }
                    // Raised while items and selections are replaced so the two combo handlers
                    // return early instead of starting their own loads; finally lowers it even if
                    // a step throws.
                    aplicandoCatalogos = true;
                    try {
                        emisoresLista = FXCollections.observableArrayList(data.emisores);
                        cbxEmisor.setItems(emisoresLista);
                        // Prefers the loader's default issuer, else the first one; an empty list
                        // leaves nothing selected.
                        if (data.emisor != null) {
                            cbxEmisor.getSelectionModel().select(data.emisor);
                        } else if (!emisoresLista.isEmpty()) {
                            cbxEmisor.getSelectionModel().selectFirst();
                        }
                        sucursalLista = FXCollections.observableArrayList(data.sucursales);
                        cbxSucursal.setItems(sucursalLista);

                        // Same rule for branches, and sucursalPrincipal follows whichever branch
                        // is chosen.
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
                    // Runs only if setTipoMovimiento already stored a code; otherwise
                    // setTipoMovimiento queries when called later, since by then a branch is
                    // selected.
                    if (tipoMovimiento != null && cbxSucursal.getSelectionModel().getSelectedItem() != null) {
                        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                                dpFechaIni.getValue().toString(),
                                dpFechaFin.getValue().toString(),
                                tipoMovimiento);
                    }
                },
                cbxEmisor, cbxSucursal);
    }

    /**
     * A null branch id returns without touching the table. Dates arrive as ISO year-month-day
     * strings from LocalDate.toString. On success the table gets a new list from the response's OK
     * result; a null or failed response clears the current rows instead of leaving stale ones.
     */
    private void getMovimientos(Integer idSucursal, String ini, String fin, String tipo) {
        if (idSucursal == null) {
            return;
        }
        String fechaIni = ini;
        String fechaFin = fin;
        String tipoFiltro = tipo;
        FxIo.supply("factux-movinv",
                () -> {
                    MovimientoInventarioService service = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
                    return service.getMovimientoInventarioFiltro(idSucursal, fechaIni, fechaFin, tipoFiltro);
                },
                respuesta -> {
                    if (respuesta != null && respuesta.getEstado()) {
                        movimientosInventario = FXCollections.observableArrayList((List<MovimientoInventarioTv>) respuesta.getResultado(ESTADO.OK.VALUE()));
                        tv_movimientos.setItems(movimientosInventario);
                    } else {
                        tv_movimientos.getItems().clear();
                    }
                },
                tv_movimientos);
    }

    /**
     * Synchronous issuer load for the global company; on success fills the combo and selects the
     * first issuer, on failure the combo keeps its items.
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
     * Empties the branch combo before querying, so a failed response leaves it empty; on success
     * the first branch is selected and stored in sucursalPrincipal.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            sucursalPrincipal = sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    /**
     * Each column reads an observable property straight from the row object, so changes to those
     * properties show without resetting the items.
     */
    private void crearRelacionTv() {

        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcObs.setCellValueFactory(cd -> cd.getValue().observaciones);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fechaFormat);
        tbcProducto.setCellValueFactory(cd -> cd.getValue().producto);
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
    }

    @FXML
    private void onBtnVerMov() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ShowMovInvView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(MovimientoInventarioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ShowMovInvViewController controller = fxmlLoader.<ShowMovInvViewController>getController();
        controller.setMovimiento(tv_movimientos.getSelectionModel().getSelectedItem(), cbxSucursal.getSelectionModel().getSelectedItem());
        FuncionesGenerales.showView(root1);
    }

    @FXML
    private void onBtnCrear() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantMovInvView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantMovInvViewController controller = fxmlLoader.<MantMovInvViewController>getController();
        controller.setSucursalEmisorDto(cbxSucursal.getSelectionModel().getSelectedItem());
        controller.setTipoMovimiento(tipoMovimiento);
        FuncionesGenerales.showView(root1);
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString(),
                tipoMovimiento);
    }

    @FXML
    private void onBtnBuscar() {
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString(),
                tipoMovimiento);
    }

    @FXML
    private void onCbxEmisorChanged() {
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        FxIo.supply("factux-movinv-suc",
                () -> FacturaInicioLoader.loadSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId()),
                sucursales -> {
                    sucursalLista = FXCollections.observableArrayList(sucursales);
                    cbxSucursal.setItems(sucursalLista);
                    // An issuer without branches leaves the combo empty and sucursalPrincipal
                    // unchanged.
                    if (!sucursalLista.isEmpty()) {
                        sucursalPrincipal = sucursalLista.get(0);
                        cbxSucursal.getSelectionModel().selectFirst();
                    }
                },
                cbxSucursal);
    }

    @FXML
    private void onCbxSucursalChanged() {
        if (aplicandoCatalogos || cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString(),
                tipoMovimiento);
    }

    public String getTipoMovimiento() {
        return tipoMovimiento;
    }

    /**
     * ENT and SAL, in any letter case, set the title, button texts and a one-entry type combo; any
     * other non-null code keeps the texts and gives the combo an empty list, where selectFirst
     * selects nothing. A null code is only stored. With a branch already selected the list is
     * queried at once.
     */
    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;
        if (tipoMovimiento != null) {
            List<String> lista = new ArrayList<>();
            if (tipoMovimiento.equalsIgnoreCase("ENT")) {
                lblTitulo.setText("Movimiento de Entrada al inventario");
                btnCrear.setText("Crear entrada");
                btnVer.setText("Ver entrada");
                lista.add("Entrada");
            } else if (tipoMovimiento.equalsIgnoreCase("SAL")) {
                lblTitulo.setText("Movimiento de Salida del inventario");
                btnCrear.setText("Crear salida");
                btnVer.setText("Ver salida");
                lista.add("Salida");
            }
            ObservableList<String> tipoLista = FXCollections.observableArrayList(lista);
            cbxTipo.setItems(tipoLista);
            cbxTipo.getSelectionModel().selectFirst();
            if (cbxSucursal.getSelectionModel().getSelectedItem() != null) {
                getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                        dpFechaIni.getValue().toString(),
                        dpFechaFin.getValue().toString(),
                        this.tipoMovimiento);
            }
        }
    }

}
