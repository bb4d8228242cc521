/*
 * Lets the user pick a collaborator and a date range, lists that collaborator's sales detail in a
 * table with a total, opens the summary of a selected invoice and exports a PDF report. initialize
 * fills the collaborator combo and selects its first entry, sets the range from one month ago to
 * today, and binds the table columns. The search button passes the selected collaborator id and
 * both dates as text to getDetalleColaborador, whose result handler refills the table and then
 * calls calculaTotalColaborador. The detail list field is replaced on every search and is the list
 * the total is summed from.
 */
package solridor.controller;

import solridor.model.ColaboradorDto;
import solridor.model.DetalleVentasColaboradorTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.ColaboradoresService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ReporteColaboradoresViewController implements Initializable {

    @FXML
    private ComboBox<ColaboradorDto> cbxColaborador;
    @FXML
    private DatePicker dpFechaIni;
    @FXML
    private DatePicker dpFechaFin;
    @FXML
    private Label lblTotal;

    @FXML
    private Label lblColaborador;
    @FXML
    private TableView<DetalleVentasColaboradorTv> tv_detalle;
    @FXML
    private TableColumn<DetalleVentasColaboradorTv, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleVentasColaboradorTv, String> tbcFecha;
    @FXML
    private TableColumn<DetalleVentasColaboradorTv, String> tbcCliente;
    @FXML
    private TableColumn<DetalleVentasColaboradorTv, Number> tbcPorcentaje;
    @FXML
    private TableColumn<DetalleVentasColaboradorTv, Number> tbcMonto;

    private ObservableList<ColaboradorDto> colaboradores;
    /**
     * Rows of the last successful search; it is set to null before each result is handled, so
     * after a failed search it is null and the total shown is 0.00.
     */
    private ObservableList<DetalleVentasColaboradorTv> detalleColaboradorTv;

    NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Collaborators are loaded first so a default selection exists before any search; both range
     * bounds come from today's date in the system default time zone.
     */
    public void initialize(URL url, ResourceBundle rb) {
        cargarColaboradores();
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

        dpFechaIni.setValue(localDate.minusMonths(1));
        dpFechaFin.setValue(localDate);
        crearRelacionTv();
    }

    @FXML
    private void onBtnBuscar() {
        // LocalDate.toString gives ISO yyyy-MM-dd text for both bounds; the end date is sent as
        // picked, whereas onBtnReporte sends the day after it.
        getDetalleColaborador(cbxColaborador.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
    }

    @FXML
    private void onBtnVerFactura() {
        // The invoice key and the voucher id both come from the same selected row; with no row
        // selected only a warning notification is shown.
        if (tv_detalle.getSelectionModel().getSelectedItem() != null) {
            mostrarVerFactura(tv_detalle.getSelectionModel().getSelectedItem().getClaveFactura(), tv_detalle.getSelectionModel().getSelectedItem().getIdComprobante());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar una factura para continuar.");
        }
    }

    /**
     * Cargar Colaboradores*
     */
    private void cargarColaboradores() {
        // The service is looked up by name in the shared AppContext and cast; on a failed response
        // the combo is left unfilled and nothing is selected.
        ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
        Respuesta respuesta = service.getColaboradores(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            colaboradores = FXCollections.observableArrayList((List<ColaboradorDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            cbxColaborador.setItems(colaboradores);
            cbxColaborador.getSelectionModel().selectFirst();
        }

    }

    /**
     * Detalle colaborador*
     */
    private void getDetalleColaborador(Integer idColaborador, String inicio, String fin) {
        // A null id ends the call before any service request is made.
        if (idColaborador == null) {
            return;
        }
        String fechaIni = inicio;
        String fechaFin = fin;
        // The first lambda performs the service call and its Respuesta is handed to the second
        // lambda, which updates the table and also accepts a null Respuesta.
        FxIo.supply("factux-reporte-colab", () -> {
            ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
            return service.getDetalleColaborador(idColaborador, fechaIni, fechaFin);
        }, respuesta -> {
            // Reset first so that a failed result leaves null, which calculaTotalColaborador
            // treats as a zero total.
            detalleColaboradorTv = null;
            if (respuesta != null && respuesta.getEstado()) {
                detalleColaboradorTv = FXCollections.observableArrayList((List<DetalleVentasColaboradorTv>) respuesta.getResultado(ESTADO.OK.VALUE()));
                tv_detalle.setItems(detalleColaboradorTv);
            } else {
                // On failure the current rows are removed instead of the list being replaced.
                tv_detalle.getItems().clear();
            }
            calculaTotalColaborador(detalleColaboradorTv);
        }, tv_detalle);
    }

    /**
     * RELACIÓN CON LA TABLA*
     */
    private void crearRelacionTv() {
        // Each column returns a property field of the row object, so the cells follow later
        // changes to those properties.
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        tbcFecha.setCellValueFactory(cd -> cd.getValue().fecha);
        tbcCliente.setCellValueFactory(cd -> cd.getValue().cliente);
        tbcPorcentaje.setCellValueFactory(cd -> cd.getValue().porcentajeColaborador);
        tbcMonto.setCellValueFactory(cd -> cd.getValue().monto);
    }

    /**
     * Calcula total*
     */
    private void calculaTotalColaborador(ObservableList<DetalleVentasColaboradorTv> detalleColaborador) {
        // Sums getMonto over the rows, with null or empty input giving 0.0. Example: amounts
        // 1234.5 and 100 give 1334.5, shown as 1,334.50 when the default locale groups with commas
        // and uses a dot for decimals.
        Double total = 0.0;
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        if (detalleColaborador != null && !detalleColaborador.isEmpty()) {
            for (DetalleVentasColaboradorTv detalle : detalleColaborador) {
                total += detalle.getMonto();
            }
        }
        // The name is read from the combo's selection at the moment the result is handled, not
        // derived from the searched id.
        lblColaborador.setText(cbxColaborador.getSelectionModel().getSelectedItem().getNombre());
        lblTotal.setText(formatter.format(total));
    }

    public void mostrarVerFactura(String clave, int id) {
        // Loads the invoice summary view, hands the key and id to its controller, then shows it; a
        // load failure is only logged.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ComprobanteResumenView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }

        ComprobanteResumenViewController controller = fxmlLoader.<ComprobanteResumenViewController>getController();
        controller.setClaveComprobante(clave, id);
        FuncionesGenerales.showView(root1);
    }

    @FXML
    private void onBtnReporte() {
        ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
        // Unlike the search, the end date sent is the day after the selected one, and the company
        // id from GlobalApp is added; the service returns a JasperPrint under the OK key.
        Respuesta respuesta = service.getReporte(cbxColaborador.getSelectionModel().getSelectedItem().getId(), GlobalApp.idEmpresa, dpFechaIni.getValue().toString(), dpFechaFin.getValue().plusDays(1).toString());
        if (respuesta.getEstado()) {
            JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
            try {
                // The PDF is written to a new temp file, and try-with-resources closes the stream
                // before the file is opened.
                File file = File.createTempFile("ReporteColabordor", ".pdf");
                try (OutputStream out = new FileOutputStream(file)) {
                    JasperExportManager.exportReportToPdfStream(reporte, out);
                }
                // Opening runs on a new thread, and the notifications go back through
                // Platform.runLater because JavaFX controls must be touched on the FX application
                // thread. Without desktop support the file is written but not opened and no
                // notification appears.
                if (Desktop.isDesktopSupported()) {
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Reporte del colaborador generado correctamente."));
                    } catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                }
            } catch (Exception ex) {
                // Reached when creating or writing the PDF fails; a failed service response skips
                // the whole block without any message.
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error generando el reporte del colaborador.");
            }
        }
    }
}
