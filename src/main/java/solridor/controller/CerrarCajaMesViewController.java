/*
 * JavaFX controller for a window that builds, saves and reprints a monthly cash closing for the
 * current branch. In the new-closing flow, initialize loads the month and year choices from the
 * current date and computes the month's date range. Generar asks CajasService for the month's
 * totals, and Guardar saves the closing as type "M", then exports its PDF and hides the window.
 * setCierreCajaDto switches the same window to read-only display of an existing closing, with a
 * button to reprint it. The closing DTO and the date-range fields are shared state rewritten by
 * these paths.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CierreCajaDto;
import solridor.model.GlobalApp;
import solridor.model.MesDto;
import solridor.model.NotificacionType;
import solridor.service.CajasService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class CerrarCajaMesViewController implements Initializable {

    @FXML
    private Label lblFechaIni;
    @FXML
    private Label lblFechaFin;
    @FXML
    private Label lblUsuario;
    @FXML
    private Label lblTitulo;
    @FXML
    private Label lblMontoVentasEfectivo;
    @FXML
    private Label lblMontoVentasTarjeta;
    @FXML
    private Label lblCanOtrosIngresos;
    @FXML
    private Label lblMontoOtrosIngresos;
    @FXML
    private Label lblCanGastos;
    @FXML
    private Label lblMontoGastos;
    @FXML
    private Label lblTotalVentas;
    @FXML
    private TextArea txaObservaciones;
    @FXML
    private Label lblCantRetiros;
    @FXML
    private Label lblMontoRetiros;
    @FXML
    private Label lblMontoVentasBanco;
    @FXML
    private Label lblTotalIngresos;
    @FXML
    private Label lblTotalEgresos;
    @FXML
    private Label lblDiferencia;
    @FXML
    private ComboBox<MesDto> cbxMes;
    @FXML
    private ComboBox<String> cbxAno;
    @FXML
    JFXButton btnGuardar;;
    @FXML
    JFXButton btnGenerar;;
    @FXML
    JFXButton bntReporte;

    /**
     * Range bounds in the API string format, recomputed by calcularFechasCierre and passed to
     * getReporteCierreMes.
     */
    private String fechaInicial;
    private String fechaFinal;

    /**
     * First day of the chosen month at 00:00, and the last day of that month at the same time of
     * day; guardarCaja stores both on the closing.
     */
    LocalDateTime fechaSeleccionada;
    LocalDateTime fechaFin;
    /**
     * Set once in initialize; every computed range takes its year from this value, not from
     * cbxAno.
     */
    private LocalDateTime fechaActual;

    /**
     * Replaced on a month change, after generation and after saving; llenarReporteCaja also writes
     * the computed difference into it.
     */
    private CierreCajaDto cierreCajaDto = new CierreCajaDto();

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    //Formatos
    DecimalFormat formatterSimpleMonedaSuma = new DecimalFormat("+ #,##0.00 CRC");
    /**
     * The "+ " and "- " prefixes are literal text, so 1234.5 formats as "+ 1,234.50 CRC" or "-
     * 1,234.50 CRC".
     */
    DecimalFormat formatterSimpleMonedaResta = new DecimalFormat("- #,##0.00 CRC");
    DecimalFormat formatterSimpleMoneda = new DecimalFormat("#,##0.00 CRC");
    DecimalFormat formatterSimple = new DecimalFormat("#,##0.00");
    DecimalFormat formatterEntero = new DecimalFormat("#,##0");

    /**
     * Order matters: fechaActual must be set before fillMonths reads its year and month, and
     * calcularFechasCierre needs the month that fillMonths selects.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        limpiarReporteCaja();
        // The reprint button only makes sense for a saved closing, so it stays hidden until
        // setCierreCajaDto shows it.
        bntReporte.setVisible(false);

        fechaActual = LocalDateTime.now();
        lblUsuario.setText(GlobalApp.usuarioLogueado.getNombreUsuario());
        fillMonths();
        calcularFechasCierre();
    }

    @FXML
    private void onBtnGuardar() {
        // The save runs only when the user confirms the dialog.
        if (funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de cerrar y guardar la caja?")) {
            guardarCaja();
        }
    }

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage) cbxMes.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onCbxMesChanged() {
        // A fresh DTO drops the previous month's generated totals, so a save after changing month
        // does not reuse figures for another range.
        cierreCajaDto = new CierreCajaDto();
        limpiarReporteCaja();
        calcularFechasCierre();
    }

    @FXML
    private void onBtnGenerar() {
        generarCierreMes();
    }

    /**
     * Expects initialize to have already filled cbxMes, because the month lookup searches those
     * items. The year list is replaced with only the closing's year. All inputs and the save
     * button are then disabled, so the view cannot produce a new closing.
     */
    public void setCierreCajaDto(CierreCajaDto cierreCajaDto) {
        this.cierreCajaDto = cierreCajaDto;
        llenarReporteCaja(cierreCajaDto);

        lblFechaIni.setText(FuncionesGenerales.getDateSimpleFormated(cierreCajaDto.getFecha()));
        lblFechaFin.setText(FuncionesGenerales.getDateSimpleFormated(cierreCajaDto.getFechaFin()));
        txaObservaciones.setText(cierreCajaDto.getObservaciones());
        lblUsuario.setText(cierreCajaDto.getUsuario());

        int mes = cierreCajaDto.getFecha().getMonthValue();
        MesDto selected = new MesDto();
        // Month numbers 1 to 12 are unique in the list, so at most one item matches; no match
        // yields null and clears the selection.
        selected = cbxMes.getItems().stream().filter((MesDto c) -> (c.getNumero() == mes)).findAny().orElse(null);
        cbxMes.getSelectionModel().select(selected);
        this.cierreCajaDto = cierreCajaDto;

        List<String> yearList = new ArrayList<>();
        yearList.add(String.valueOf(cierreCajaDto.getFecha().getYear()));

        ObservableList<String> years = FXCollections.observableArrayList(yearList);
        cbxAno.setItems(years);
        cbxAno.getSelectionModel().selectFirst();

        txaObservaciones.setDisable(true);
        cbxMes.setDisable(true);
        cbxAno.setDisable(true);
        btnGuardar.setDisable(true);

        btnGenerar.setVisible(false);
        bntReporte.setVisible(true);
    }

    /**
     * Uses the range strings from the last calcularFechasCierre call and the current branch. On
     * failure, only the labels are reset, and the previous DTO is kept.
     */
    private void generarCierreMes() {
        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.getReporteCierreMes(GlobalApp.idSucursal, fechaInicial, fechaFinal);
        if (respuesta.getEstado()) {
            cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
            llenarReporteCaja(cierreCajaDto);
        } else {
            limpiarReporteCaja();
        }
    }

    /**
     * Copies the form into the current DTO with an opening amount of zero. The totals are whatever
     * the last generation left in it, or the fresh DTO's values if nothing was generated. The
     * window hides whether the save succeeds or fails.
     */
    private void guardarCaja() {
        cierreCajaDto.setObservaciones(txaObservaciones.getText());
        cierreCajaDto.setMontoApertura(BigDecimal.ZERO);
        cierreCajaDto.setUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
        cierreCajaDto.setFecha(fechaSeleccionada);
        cierreCajaDto.setFechaFin(fechaFin);
        cierreCajaDto.setTipo("M");
        cierreCajaDto.setIdSucursal(GlobalApp.idSucursal);

        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.saveCierre(cierreCajaDto);
        
        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Cierre del mes [" + ((MesDto)cbxMes.getSelectionModel().getSelectedItem()).getDescripcion() + "] generado correctamente.");
            // The DTO returned by the service supplies the id used to build the PDF; if it is
            // null, no report is produced.
            cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
            if (cierreCajaDto != null) {
                generarReporte(cierreCajaDto.getId());
            }
            
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al guardar el cierre del mes, intentente más tarde.");
        }

        Stage stage = (Stage) cbxMes.getScene().getWindow();
        stage.hide();
    }

    /**
     * The year list holds only the current year, and the current month is preselected, so the
     * first range shown is the current month.
     */
    private void fillMonths() {
        List<MesDto> lista = new ArrayList();
        lista.add(new MesDto(1, "Enero"));
        lista.add(new MesDto(2, "Febrero"));
        lista.add(new MesDto(3, "Marzo"));
        lista.add(new MesDto(4, "Abril"));
        lista.add(new MesDto(5, "Mayo"));
        lista.add(new MesDto(6, "Junio"));
        lista.add(new MesDto(7, "Julio"));
        lista.add(new MesDto(8, "Agosto"));
        lista.add(new MesDto(9, "Septiembre"));
        lista.add(new MesDto(10, "Octubre"));
        lista.add(new MesDto(11, "Noviembre"));
        lista.add(new MesDto(12, "Diciembre"));

        ObservableList<MesDto> meses = FXCollections.observableArrayList(lista);

        List<String> yearList = new ArrayList<>();
        yearList.add(String.valueOf(fechaActual.getYear()));

        ObservableList<String> years = FXCollections.observableArrayList(yearList);

        int mes = fechaActual.getMonthValue();
        MesDto selected = new MesDto();
        cbxMes.setItems(meses);
        selected = cbxMes.getItems().stream().filter((MesDto c) -> (c.getNumero() == mes)).findAny().orElse(null);
        cbxMes.getSelectionModel().select(selected);

        cbxAno.setItems(years);
        cbxAno.getSelectionModel().selectFirst();
    }

    /**
     * The range covers whole days from the 1st to the month's last day. For February in a leap
     * year it runs from the 1st at 00:00 to the 29th at 00:00. The observation text is overwritten
     * each time, which discards any edits the user made.
     */
    private void calcularFechasCierre() {
        //Calculando rango de fechas
        fechaSeleccionada = LocalDateTime.of(fechaActual.getYear(), ((MesDto) cbxMes.getSelectionModel().getSelectedItem()).getNumero(), 1, 0, 0);
        fechaFin = fechaSeleccionada.with(TemporalAdjusters.lastDayOfMonth());

        lblFechaIni.setText(FuncionesGenerales.getDateSimpleFormated(fechaSeleccionada));
        lblFechaFin.setText(FuncionesGenerales.getDateSimpleFormated(fechaFin));
        fechaInicial = FuncionesGenerales.getDateApiFormated(fechaSeleccionada);
        fechaFinal = FuncionesGenerales.getDateApiFormated(fechaFin);

        String obs = "Cierre " + ((MesDto) cbxMes.getSelectionModel().getSelectedItem()).getDescripcion() + " del " + fechaSeleccionada.getYear();
        txaObservaciones.setText(obs);

        lblTitulo.setText("Resumen del mes " + ((MesDto) cbxMes.getSelectionModel().getSelectedItem()).getDescripcion() + " del " + fechaSeleccionada.getYear());
    }

    /**
     * Income is totalVentas plus otrosIngresos, and expenses are gastos plus retiros. For example,
     * sales of 1000 and other income of 200 give 1200, while expenses of 300 and withdrawals of
     * 100 give 400. The difference of 800 is shown as "+ 800.00 CRC". The difference is stored on
     * the cierreCajaDto field rather than on the argument; both callers pass that same object.
     */
    private void llenarReporteCaja(CierreCajaDto reporte) {
        lblMontoVentasEfectivo.setText(formatterSimpleMonedaSuma.format(reporte.getVentasEfectivo()));
        lblMontoVentasBanco.setText(formatterSimpleMonedaSuma.format(reporte.getVentasBanco()));
        lblMontoVentasTarjeta.setText(formatterSimpleMonedaSuma.format(reporte.getVentasTarjeta()));
        lblTotalVentas.setText(formatterSimpleMoneda.format(reporte.getTotalVentas()));

        lblCanOtrosIngresos.setText(formatterEntero.format(reporte.getCanOtrosIngresos()));
        lblCanGastos.setText(formatterEntero.format(reporte.getCanGastos()));
        lblCantRetiros.setText(formatterEntero.format(reporte.getCanRetiros()));
        lblMontoOtrosIngresos.setText(formatterSimpleMonedaSuma.format(reporte.getOtrosIngresos()));
        lblMontoGastos.setText(formatterSimpleMonedaResta.format(reporte.getGastos()));
        lblMontoRetiros.setText(formatterSimpleMonedaResta.format(reporte.getRetiros()));

        BigDecimal totalIngresos = reporte.getTotalVentas().add(reporte.getOtrosIngresos());
        BigDecimal totalEgresos = reporte.getGastos().add(reporte.getRetiros());

        lblTotalIngresos.setText(formatterSimpleMonedaSuma.format(totalIngresos));
        lblTotalEgresos.setText(formatterSimpleMonedaResta.format(totalEgresos));

        BigDecimal diferencia = totalIngresos.subtract(totalEgresos);

        cierreCajaDto.setDiferencia(diferencia);

        // A negative difference uses the unprefixed format, so -50 shows as "-50.00 CRC"; zero
        // shows as "0.00 CRC".
        if (diferencia.doubleValue() > 0) {
            lblDiferencia.setText(formatterSimpleMonedaSuma.format(diferencia));
        }

        if (diferencia.doubleValue() < 0) {
            lblDiferencia.setText(formatterSimpleMoneda.format(diferencia));
        }

        if (diferencia.doubleValue() == 0) {
            lblDiferencia.setText(formatterSimpleMoneda.format(diferencia));
        }
    }

    /**
     * Zeroes the sales, counts and per-category amounts; the total-income, total-expense and
     * difference labels keep their previous text.
     */
    private void limpiarReporteCaja() {
        lblMontoVentasEfectivo.setText(formatterSimpleMonedaSuma.format(0));
        lblMontoVentasBanco.setText(formatterSimpleMonedaSuma.format(0));
        lblMontoVentasTarjeta.setText(formatterSimpleMonedaSuma.format(0));
        lblTotalVentas.setText(formatterSimpleMoneda.format(0));

        lblCanOtrosIngresos.setText(formatterEntero.format(0));
        lblCanGastos.setText(formatterEntero.format(0));
        lblCantRetiros.setText(formatterEntero.format(0));
        lblMontoOtrosIngresos.setText(formatterSimpleMonedaSuma.format(0));
        lblMontoGastos.setText(formatterSimpleMonedaResta.format(0));
        lblMontoRetiros.setText(formatterSimpleMonedaResta.format(0));
    }

    /**
     * Fetches the compiled report by closing id and company id, then writes it to a temporary PDF.
     * The PDF is opened on a separate thread so the UI thread is not blocked while the viewer
     * starts. If the desktop API is unsupported, the file is written but not opened and no
     * notification appears.
     */
    private void generarReporte(Integer idCierre) {
        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.getReporteCierreMes(idCierre,GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
            try {
                File file = File.createTempFile("CierreMes", ".pdf");
                // try-with-resources closes the stream before the file is handed to the viewer.
                try (OutputStream output = new FileOutputStream(file)) {
                    JasperExportManager.exportReportToPdfStream(reporte, output);
                }

                if (Desktop.isDesktopSupported()) {
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        // Notifications touch the UI, so they are sent back to the JavaFX thread
                        // with Platform.runLater.
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Reporte de cierre de mes generado correctamente."));
                    } catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                }

            } catch (Exception ex) {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error generando el reporte de cierre de mes.");
            }

        }
    }

    @FXML
    private void onBtnReporte() {
        // Reprints using the id of the closing loaded through setCierreCajaDto.
        generarReporte(cierreCajaDto.getId());
    }
    
}
