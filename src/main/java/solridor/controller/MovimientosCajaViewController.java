/*
 * Lists cash movements of one type for a chosen issuer branch and date range and opens the screen
 * to record a new one. initialize loads issuers and branches synchronously through the services,
 * preselects those matching GlobalApp.idEmisor and GlobalApp.idSucursal when present, and sets
 * both pickers to today; no movements load until setTipoMovimiento is called. Queries go through
 * getMovimientos, which fetches MovimientoCajaDto results with FxIo.supply and wraps each in a
 * MovimientoCajaTv row for the table.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCajaDto;
import solridor.model.MovimientoCajaTv;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoCajaService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;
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

public class MovimientosCajaViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private Label lblTipo;
    @FXML
    private TableView<MovimientoCajaTv> tv_movimientos;
    @FXML
    private TableColumn<MovimientoCajaTv, String> tbcDetalle;
    @FXML
    private TableColumn<MovimientoCajaTv, Number> tbcMonto;
    @FXML
    private TableColumn<MovimientoCajaTv, String> tbcFecha;

    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Dtos from the last successful query; the table shows MovimientoCajaTv rows built from them.
     */
    ObservableList<MovimientoCajaDto> movimientosCaja;
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    String tipoMovimiento = null;
    /**
     * Today's date in the system zone, computed once when the controller is created;
     * setTipoMovimiento uses it for both date bounds.
     */
    Date date = new Date();
    Instant instant = date.toInstant();
    LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();

        cargarEmisores();
        // Replaces the first-issuer default with the one whose id equals GlobalApp.idEmisor;
        // Objects.equals tolerates null ids, and without a match the first issuer stays.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = new EmisorDto();
            emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
            if (emi != null) cbxEmisor.getSelectionModel().select(emi);
        }
        // Branches load only when an issuer ended up selected, so not after a failed or empty
        // issuer query.
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        // Same preselection for the branch; without a match the first branch chosen by
        // cargarSucursales stays.
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = new SucursalEmisorDto();
            suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
            if (suc != null) {
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().select(sucursalPrincipal);
            }
        }

        // Pickers start on today, the same range setTipoMovimiento queries.
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);

    }

    @FXML
    private void onBtnVerMovimiento() {

    }

    @FXML
    private void onBtnCrearMovimiento() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantMovCajaView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantMovCajaViewController controller = fxmlLoader.<MantMovCajaViewController>getController();
        controller.setTipo(tipoMovimiento);

        FuncionesGenerales.showView(root1);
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
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }

    @FXML
    private void onCbxSucursalChanged() {
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                dpFechaIni.getValue().toString(),
                dpFechaFin.getValue().toString(),
                tipoMovimiento);
    }

    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;

        if (tipoMovimiento.equalsIgnoreCase("E")) {
            lblTipo.setText("Gastos (No efectivo)");
        }
        if (tipoMovimiento.equalsIgnoreCase("I")) {
            lblTipo.setText("Ingresos");
        }
        if (tipoMovimiento.equalsIgnoreCase("R")) {
            lblTipo.setText("Retiros efectivo");
        }
        if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
            getMovimientos(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                    localDate.toString(),
                    localDate.toString(),
                    tipoMovimiento);
        }

    }

    /**
     * Synchronous issuer load for the global company; on success selects the first issuer, which
     * initialize may then replace.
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
     * A null branch id does nothing; a successful response replaces the rows with converted dtos,
     * and a null or failed one clears the table.
     */
    private void getMovimientos(Integer idSucursal, String ini, String fin, String tipo) {
        if (idSucursal == null) {
            return;
        }
        String fechaIni = ini;
        String fechaFin = fin;
        String tipoFiltro = tipo;
        FxIo.supply("factux-movcaja",
                () -> {
                    MovimientoCajaService service = (MovimientoCajaService) AppContext.getInstance().get("MovimientoCajaService");
                    return service.getMovimientosCajaFiltro(idSucursal, fechaIni, fechaFin, tipoFiltro);
                },
                respuesta -> {
                    if (respuesta != null && respuesta.getEstado()) {
                        movimientosCaja = FXCollections.observableArrayList((List<MovimientoCajaDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                        tv_movimientos.setItems(converterTv(movimientosCaja));
                    } else {
                        tv_movimientos.getItems().clear();
                    }
                },
                tv_movimientos);
    }

    /**
     * Builds a new list holding one MovimientoCajaTv per dto, in input order; an empty input gives
     * an empty list.
     */
    private ObservableList<MovimientoCajaTv> converterTv(ObservableList<MovimientoCajaDto> cajas) {
        ObservableList<MovimientoCajaTv> cajasTv = FXCollections.observableArrayList();
        for (MovimientoCajaDto cajaDto : cajas) {
            MovimientoCajaTv cajTv = new MovimientoCajaTv(cajaDto);
            cajasTv.add(cajTv);
        }
        return cajasTv;
    }

    /**
     * Binds each column to the matching observable property of a MovimientoCajaTv row.
     */
    private void crearRelacionTv() {
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        tbcMonto.setCellValueFactory(cd -> cd.getValue().monto);
    }
}
