/*
 * Drives the expense search screen. A catalog load fills the emitter combo box, and the search
 * button fetches receipts for that emitter and the picked date range. Each result is wrapped in a
 * GastosTv row for the table. The summary button totals the current receipts and opens a separate
 * summary view. comprobantes and the three *Busqueda fields are set together only on a successful
 * search, so the summary always describes the last list actually shown.
 */
package solridor.controller;

import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.EmisorDto;
import solridor.model.GastosTv;
import solridor.model.GlobalApp;
import solridor.service.ComprobanteRecepcionService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class GastosViewController implements Initializable {

    @FXML private ComboBox<EmisorDto>  cbxEmisor;
    @FXML private DatePicker dpFechaIni;
    @FXML private DatePicker dpFechaFin;

    @FXML
    private TableView<GastosTv> tv_facturas;

    @FXML private TableColumn<GastosTv, String> tbcClave;
    @FXML private TableColumn<GastosTv, String> tbcTipo;
    @FXML private TableColumn<GastosTv, String> tbcEmisor;
    @FXML private TableColumn<GastosTv, String> tbcFechaFactura;
    @FXML private TableColumn<GastosTv, String> tbcFechaRecepcion;
    @FXML private TableColumn<GastosTv, Number> tbcImpuestos;
    @FXML private TableColumn<GastosTv, Number> tbcMontoTotal;


    EmisorDto emisorSeleccionado = null;

    ObservableList<EmisorDto>  emisoresLista;;
    ObservableList<ComprobanteRecepcionResumenDto> comprobantes;
    /**
     * Date range and emitter of the last successful search, kept apart from the live picker and
     * combo values.
     */
    LocalDate fechaIniBusqueda;
    LocalDate fechaFinBusqueda;
    Integer idEmisorBusqueda;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any rows can arrive, so later setItems calls render at once.
        crearRelacionTv();
        tv_facturas.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Today's date in the system time zone, so both pickers start on the same day and a first
        // search covers just that day.
        Date fecha = new Date();
        Instant instant = fecha.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);

        iniciarCargaCatalogos();

    }

    @FXML
    private void onBtnGenerarResumen(ActionEvent event){
        // comprobantes is null after a failed search and empty when nothing matched; both cases
        // show the info message instead of opening the summary.
        if (comprobantes != null && !comprobantes.isEmpty()){
            mostrarResumenContable(comprobantes);
        } else {
            funcionesGenerales.MostrarModalInfo("No existen comprobantes en para el rango de fechas indicado.");
        }
    }

    @FXML private void onBtnBuscar(ActionEvent event) {
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // With no emitter selected, the click does nothing. That happens before the catalog
        // arrives or when the catalog has no emitters.
        if (emisor == null) return;
        getComprobantes(emisor.getId());
    }

    private void crearRelacionTv() {
        // Each column reads one property of its GastosTv row; the key column shows the consecutivo
        // value.
        tbcClave.setCellValueFactory(cd -> cd.getValue().consecutivo);
        tbcEmisor.setCellValueFactory(cd -> cd.getValue().emisor);
        tbcFechaFactura.setCellValueFactory(cd -> cd.getValue().fechaFactura);
        tbcFechaRecepcion.setCellValueFactory(cd -> cd.getValue().fechaRecepcion);
        tbcImpuestos.setCellValueFactory(cd -> cd.getValue().montoImpuestos);
        tbcMontoTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        tbcTipo.setCellValueFactory(cd -> cd.getValue().tipo);
    }

    private void iniciarCargaCatalogos() {
        // The company id is read once here and captured by the loader lambda.
        Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply(
                "factux-gastos-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    // A null catalog leaves the combo box without items.
                    if (data == null) return;
                    emisoresLista = FXCollections.observableArrayList(data.emisores);
                    cbxEmisor.setItems(emisoresLista);
                    // The emitter chosen by the loader is preferred; otherwise the first entry is
                    // used, and an empty list leaves nothing selected.
                    if (data.emisor != null) {
                        cbxEmisor.getSelectionModel().select(data.emisor);
                    } else if (!emisoresLista.isEmpty()) {
                        cbxEmisor.getSelectionModel().selectFirst();
                    }
                },
                cbxEmisor);
    }

    private void getComprobantes(Integer idEmisor) {
        if (idEmisor == null) return;
        LocalDate fechaIni = dpFechaIni.getValue();
        LocalDate fechaFin = dpFechaFin.getValue();
        // The dates are sent to the service as LocalDate ISO text in year-month-day form.
        String ini = fechaIni.toString();
        String fin = fechaFin.toString();
        FxIo.<Respuesta>supply(
                "factux-gastos",
                () -> {
                    // The service is looked up by name in the AppContext registry on every search.
                    ComprobanteRecepcionService comprobanteService =
                            (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
                    return comprobanteService.getGastosEmisor(idEmisor, ini, fin);
                },
                respuesta -> {
                    // On a null or failed response the list is set to null and the table is
                    // emptied, so stale rows and totals cannot survive a failed search.
                    if (respuesta != null && respuesta.getEstado()) {
                        comprobantes = FXCollections.observableArrayList(
                                (List<ComprobanteRecepcionResumenDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                        // These are the values captured when the search started, not the pickers'
                        // state when the answer arrives.
                        fechaIniBusqueda = fechaIni;
                        fechaFinBusqueda = fechaFin;
                        idEmisorBusqueda = idEmisor;
                        tv_facturas.setItems(converterTv(comprobantes));
                    } else {
                        comprobantes = null;
                        tv_facturas.getItems().clear();
                    }
                },
                tv_facturas);
    }

    /**
     * Wraps each receipt in a GastosTv and keeps the input order; an empty input yields an empty
     * list.
     */
    private ObservableList<GastosTv> converterTv(ObservableList<ComprobanteRecepcionResumenDto> facturas) {

        ObservableList<GastosTv> facturasTv = FXCollections.observableArrayList();

        for(ComprobanteRecepcionResumenDto compDto : facturas){

            GastosTv compTv = new GastosTv(compDto);

            facturasTv.add(compTv);

        }

        return facturasTv;

    }

    public void mostrarResumenContable(ObservableList<ComprobanteRecepcionResumenDto> comprobantes) {

        // Both totals are summed as doubles, so receipts of 100.00 and 50.50 give a total of
        // 150.5.
        Double totalGastos = comprobantes.stream().mapToDouble(f -> f.getTotalComprobante().doubleValue()).sum();
        Double totalIva = comprobantes.stream().mapToDouble(f -> f.getTotalImpuesto().doubleValue()).sum();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ResumenGastosView.fxml"));
        Parent root = null;
        try {
            root = (Parent)fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Every value is set on the summary controller before setDatosResumen is called.
        ResumenGastosViewController controller= fxmlLoader.getController();

        controller.setTotalGastos(totalGastos);
        controller.setTotalImpuesto(totalIva);
        // The stored search range and emitter are passed, so the summary matches the listed
        // receipts even if the pickers changed afterwards.
        controller.setFechaIni(fechaIniBusqueda);
        controller.setFechaFin(fechaFinBusqueda);
        controller.setIdEmisor(idEmisorBusqueda);
        controller.setDatosResumen();

        FuncionesGenerales.showView(root);

    }
}
