/*
 * Shows a sales summary (invoice, credit, debit and overall totals in colones) for one branch,
 * date range and economic activity, and can hand that summary to the ReenvioCorreo view.
 * initialize loads issuers, then the branches of the selected issuer, then its activities,
 * preferring the issuer and branch ids held in GlobalApp when they appear in the lists. The search
 * stores its result in reporteVentasSeleccionado through getResumenVentas and formats the string
 * totals. The send button builds a ResumenContableDto from that result plus the current combo and
 * picker values. sucursalPrincipal is shared state: cargarSucursales and initialize set it, and
 * cargarActividadesEmisor reads it.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.ResumenContableDto;
import solridor.model.ResumenVentasDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.ActividadService;
import solridor.service.EmisorService;
import solridor.service.ReporteVentasService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Objects;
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
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public class ReporteVentasViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private ComboBox<ActividadEmisorDto> cbxActividad;
    @FXML
    private Label txtTelefonoEmpresa;
    @FXML
    private Label lblDesde;
    @FXML
    private Label lblHasta;
    @FXML
    private HBox panelResultados;
    @FXML
    private JFXButton lblVentas;
    @FXML
    private JFXButton lblCreditos;
    @FXML
    private JFXButton lblTotal;
    @FXML
    private JFXButton lblDebitos;
    @FXML
    private HBox panelAcciones;
    @FXML
    private AnchorPane panelDescripcion;

    ObservableList<EmisorDto> emisoresLista;
    ObservableList<ActividadEmisorDto> actividadesLista;
    /**
     * Branch whose activity code feeds the activity list when the issuer has none of its own; it
     * starts as an empty DTO, is replaced by the first loaded branch, then by the GlobalApp branch
     * if that one is found.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    ObservableList<SucursalEmisorDto> sucursalLista;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Result of the last search; set to null when a search fails.
     */
    ResumenVentasDto reporteVentasSeleccionado = new ResumenVentasDto();
    /**
     * Formats picker dates as yyyy-MM-dd for the DTO built by onBtnEnviar.
     */
    DateTimeFormatter formatterReport = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
        // The order matters: branches need a selected issuer, and activities may fall back on
        // sucursalPrincipal, which must already hold the final branch.
        cargarEmisores();
        // If GlobalApp.idEmisor is not in the list, the first issuer chosen by cargarEmisores
        // stays selected; Objects.equals lets either id be null.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor))
                    .findAny()
                    .orElse(null);
            if (emi != null) cbxEmisor.getSelectionModel().select(emi);
        }
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        if (GlobalApp.idSucursal != null) {
            SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                    .filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal))
                    .findAny()
                    .orElse(null);
            if (suc != null) {
            // sucursalPrincipal is updated along with the selection so the activity fallback uses
            // this branch rather than the first one loaded.
            sucursalPrincipal = suc;
            cbxSucursal.getSelectionModel().select(suc);
            }
        }
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) cargarActividadesEmisor(cbxEmisor.getSelectionModel().getSelectedItem());

        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

        // Both pickers start on today, so the first search covers a single day.
        dpFechaFin.setValue(localDate);
        dpFechaIni.setValue(localDate);
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
    }

    @FXML
    private void onCbxActividadChanged(ActionEvent event) {
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        // The symbols are set by hand, so the output does not follow the default locale:
        // 1234567.891 becomes 1.234.567,89.
        DecimalFormatSymbols simbolosPersonalizados = new DecimalFormatSymbols();
        simbolosPersonalizados.setDecimalSeparator(',');
        simbolosPersonalizados.setGroupingSeparator('.');

        // Crear el formato con los símbolos personalizados
        DecimalFormat formatoDinero = new DecimalFormat("#,##0.00", simbolosPersonalizados);
        // Sends the selected branch id, both dates as ISO text and the activity code, which is %
        // when Todas is selected.
        this.reporteVentasSeleccionado = getResumenVentas(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString(),
                cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
        if (reporteVentasSeleccionado != null) {
            // The totals arrive as strings and are parsed with Double.parseDouble, which needs a
            // dot as the decimal point and throws on other text.
            lblVentas.setText("₡ " + formatoDinero.format(Double.parseDouble(reporteVentasSeleccionado.getTotalFacturas())));
            lblCreditos.setText("₡ " + formatoDinero.format(Double.parseDouble(reporteVentasSeleccionado.getTotalCreditos())));
            lblDebitos.setText("₡ " + formatoDinero.format(Double.parseDouble(reporteVentasSeleccionado.getTotalDebito())));
            lblTotal.setText("₡ " + formatoDinero.format(Double.parseDouble(reporteVentasSeleccionado.getTotalResumen())));

            // The range labels show the dates returned in the summary, not the picker values.
            lblDesde.setText(reporteVentasSeleccionado.getFechaInicio());
            lblHasta.setText(reporteVentasSeleccionado.getFechaFin());
        }
    }

    @FXML
    private void onBtnEnviar() {
        // A failed search leaves the field null and the send stops here.
        if (reporteVentasSeleccionado == null) {
            return;
        }

        ResumenContableDto resumenContableDto = new ResumenContableDto();
        // Dates and ids are read from the controls at click time, while the totals come from the
        // stored search result.
        resumenContableDto.setFechaIni(formatterReport.format(dpFechaIni.getValue()));
        resumenContableDto.setFechaFin(formatterReport.format(dpFechaFin.getValue()));
        resumenContableDto.setIdEmisor(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        resumenContableDto.setIdSucursal(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        resumenContableDto.setTotalFacturas(reporteVentasSeleccionado.getTotalFacturas());
        resumenContableDto.setTotalDebito(reporteVentasSeleccionado.getTotalDebito());
        resumenContableDto.setTotalCreditos(reporteVentasSeleccionado.getTotalCreditos());
        resumenContableDto.setTotalResumen(reporteVentasSeleccionado.getTotalResumen());
        resumenContableDto.setActividad(cbxActividad.getSelectionModel().getSelectedItem().getCodigo().toString());
        mostrarReenvioCorreo(resumenContableDto);

    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // The issuer list is read under the key Emisores rather than the OK key; on failure the
        // combo stays empty and initialize then skips loading branches and activities.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    public void mostrarReenvioCorreo(ResumenContableDto resumenContableDto) {
        // The controller gets its mode, ESTADO.REPORTE, and then the summary before the view is
        // shown; a load failure is only logged.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ReenvioCorreoViewController controller = fxmlLoader.<ReenvioCorreoViewController>getController();
        controller.setFuncion(ESTADO.REPORTE.VALUE());
        controller.setResumenContableDto(resumenContableDto);
        FuncionesGenerales.showView(root1);
    }

    private void cargarActividadesEmisor(EmisorDto emisor) {
        // The list is rebuilt on each call and the combo cleared first, so a failed fallback
        // lookup leaves the activity combo empty.
        actividadesLista = FXCollections.observableArrayList();
        cbxActividad.getItems().clear();

        // Pseudo-activity with code % and the label Todas, put at index 0 and selected by default
        // whenever the combo gets filled.
        ActividadEmisorDto todasActividades = new ActividadEmisorDto();
        todasActividades.setCodigo("%");
        todasActividades.setDescripcion("Todas");

        if (emisor.getActividadesEconomicas() != null && !emisor.getActividadesEconomicas().isEmpty()) {
            actividadesLista = FXCollections.observableArrayList(emisor.getActividadesEconomicas());
            actividadesLista.add(0, todasActividades);
            cbxActividad.setItems(actividadesLista);
            cbxActividad.getSelectionModel().selectFirst();
        } else {
            // With no activities on the issuer, the list becomes Todas followed by the one
            // activity whose code sucursalPrincipal holds.
            ActividadService actividadService = (ActividadService) AppContext.getInstance().get("ActividadService");

            Respuesta respuesta = actividadService.getByActividad(sucursalPrincipal.getCodigoActividad());
            ActividadDto actividadDto = null;

            if (respuesta.getEstado()) {
                actividadDto = (ActividadDto) respuesta.getResultado(ESTADO.OK.VALUE());
                ActividadEmisorDto act = new ActividadEmisorDto();
                act.setCodigo(actividadDto.getCodigo());
                act.setDescripcion(actividadDto.getActividad());
                actividadesLista.add(0, todasActividades);
                actividadesLista.add(act);
                cbxActividad.setItems(actividadesLista);
                cbxActividad.getSelectionModel().selectFirst();
            }
        }
    }

    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // Cleared before the request, so a failed response leaves no branches; on success the list
        // is read under the key SucursalEmisor and its first branch becomes both the selection and
        // sucursalPrincipal.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            sucursalPrincipal = sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    private ResumenVentasDto getResumenVentas(int sucursalId, String dateFrom, String dateTo, String activity) {
        ReporteVentasService service = (ReporteVentasService) AppContext.getInstance().get("ReporteVentasService");
        ResumenVentasDto resumenVentasDto;
        Respuesta respuesta = service.getResumenVentas(sucursalId, dateFrom, dateTo, activity);
        // On failure a modal reports the error and null is returned, which makes onBtnBuscar leave
        // the labels unchanged.
        if (respuesta.getEstado()) {
            resumenVentasDto = (ResumenVentasDto) respuesta.getResultado(ESTADO.OK.VALUE());
        } else {
            resumenVentasDto = null;
            funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos del comprobante.");
        }
        return resumenVentasDto;
    }

}
