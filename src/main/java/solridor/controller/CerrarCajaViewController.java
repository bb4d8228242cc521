/*
 * Drives the register-closing window in two modes, chosen by setCierreCajaDto. With a null
 * closing, it loads the latest register, asks CajasService for that register's movement summary,
 * and lets the user enter a physical count and save. With an existing closing, it only displays
 * the stored figures and offers the PDF. The physical count comes from CierreFisicoViewController
 * through onBtnConteo, and each saved count refreshes totalFisico and the system-versus-physical
 * difference. cierreCajaDto is shared state: the service fills it, calcularDiferencia and
 * guardarCaja update it, and its id drives report generation.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
import solridor.model.CierreFisicoDto;
import solridor.model.GlobalApp;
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
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class CerrarCajaViewController implements Initializable {

    //<editor-fold defaultstate="collapsed" desc="Variables">
    @FXML
    private Label lblFechaApertura;
    @FXML
    private Label lblFechaCierre;
    @FXML
    private Label lblUsuarioApertura;
    @FXML
    private Label lblUsuarioCierre;
    @FXML
    private Label lblMontoVentasEfectivo;
    @FXML
    private Label lblMontoVentasBanco;
    @FXML
    private Label lblMontoVentasTarjeta;
    @FXML
    private Label lblMontoOtrosIngresos;
    @FXML
    private Label lblCanOtrosIngresos;
    @FXML
    private Label lblMontoGastos;
    @FXML
    private Label lblCanGastos;
    @FXML
    private Label lblTotalFisico;
    @FXML
    private Label lblTotalFisico2;
    @FXML
    private Label lblTotalVentasDia;
    @FXML
    private Label lblTotalSistema;
    @FXML
    private Label lblDiferencia;
    @FXML
    private Label lblMontoApertura;
    @FXML
    private Label lblMontoRetiros;
    @FXML
    private Label lblCantRetiros;
    @FXML
    private TextArea txaObservaciones;
    @FXML
    private JFXButton btnReporte;
    @FXML
    private JFXButton btnCerrarCaja;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * The Suma and Resta patterns put a literal sign and a space before the number, so a positive
     * 1500 renders as "+ 1,500.00 CRC" or "- 1,500.00 CRC". formatterSimpleMoneda shows a sign
     * only for negative values, through DecimalFormat's default minus prefix.
     */
    DecimalFormat formatterSimpleMonedaSuma = new DecimalFormat("+ #,##0.00 CRC");
    DecimalFormat formatterSimpleMonedaResta = new DecimalFormat("- #,##0.00 CRC");
    DecimalFormat formatterSimpleMoneda = new DecimalFormat("#,##0.00 CRC");
    DecimalFormat formatterSimple = new DecimalFormat("#,##0.00");
    DecimalFormat formatterEntero = new DecimalFormat("#,##0");

    /**
     * The register being closed. Only the live-closing path sets it, first in cargarCajaActual and
     * again in guardarCaja.
     */
    private CajaDto cajaActual;
    CierreCajaDto cierreCajaDto = new CierreCajaDto();
    /**
     * Denomination counts kept across openings of the count dialog, so reopening it shows the
     * previous entries. After a save in the dialog it is replaced by the dialog's object.
     */
    CierreFisicoDto cierreFisicoDto = new CierreFisicoDto();

    /**
     * Physical cash total from the last saved count. It stays 0.0 until a count is saved, so the
     * first difference shown equals minus the system total.
     */
    double totalFisico = 0.0;
    double totalVentasDia = 0.0;

    //</editor-fold>
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    //<editor-fold defaultstate="collapsed" desc="Eventos">
    public void setCierreCajaDto(CierreCajaDto cierreCajaDto, CajaDto caja){
        // In the live path this null is replaced by the summary that cargarReporteCaja fetches
        // from the service.
        this.cierreCajaDto = cierreCajaDto;
        // A null closing means a new closing is being made. The three loads must run in this
        // order: the summary lookup uses cajaActual's id, and the difference needs both the
        // register's opening amount and the summary totals.
        if(cierreCajaDto == null){
            cargarCajaActual();
            cargarReporteCaja();
            calcularDiferencia();
            
            btnReporte.setVisible(false);
            btnCerrarCaja.setDisable(false);
        }else{
            // Viewing a stored closing: figures come from the given DTO and caja rather than from
            // the service. Saving is disabled and only the report button is offered.
            btnReporte.setVisible(true);
            btnCerrarCaja.setDisable(true);
            
            lblFechaApertura.setText(FuncionesGenerales.getDateFormatedSort(caja.getFechaApertura()));
            lblFechaCierre.setText(FuncionesGenerales.getDateFormatedSort(caja.getFechaCierre()));
            lblUsuarioApertura.setText(caja.getUsuarioApertura());
            lblUsuarioCierre.setText(caja.getUsuarioCierre());
            lblMontoApertura.setText(formatterSimpleMoneda.format(caja.getMontoApertura()));
            lblTotalSistema.setText(formatterSimpleMoneda.format(cierreCajaDto.getTotalSistema()));
            lblTotalFisico.setText(formatterSimpleMoneda.format(cierreCajaDto.getTotalFisico()));
            lblTotalFisico2.setText(formatterSimpleMoneda.format(cierreCajaDto.getTotalFisico()));
            // Same sign-based label choice as calcularDiferencia, applied to the stored
            // difference.
            if(cierreCajaDto.getDiferencia().doubleValue() > 0){
                lblDiferencia.setText(formatterSimpleMonedaSuma.format(cierreCajaDto.getDiferencia()));
            }
            if(cierreCajaDto.getDiferencia().doubleValue() < 0){
                lblDiferencia.setText(formatterSimpleMoneda.format(cierreCajaDto.getDiferencia()));
            }
            if(cierreCajaDto.getDiferencia().doubleValue() == 0){
                lblDiferencia.setText(formatterSimpleMoneda.format(cierreCajaDto.getDiferencia()));
            }
            txaObservaciones.setText(cierreCajaDto.getObservaciones());
            llenarReporteCaja(cierreCajaDto);
        }
    }
    
    @FXML
    private void onBtnGuardar() {
        // The closing is saved only after the user accepts the confirmation dialog.
        if (funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de cerrar y guardar la caja?")) {
            guardarCaja();
        }
    }

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage) lblTotalFisico.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnConteo(){
        // Opens the physical-count dialog seeded with the current counts. The result is read right
        // after showView returns, and the labels and difference change only when the dialog set
        // guardado through its save button.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CierreFisicoView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }

        CierreFisicoViewController controller = (CierreFisicoViewController) fxmlLoader.getController();
        controller.setCierreFisicoDto(cierreFisicoDto);
        FuncionesGenerales.showView(root1);
        if (controller.guardado) {
            // Adopts the dialog's DTO and total, so the next opening of the dialog starts from
            // these counts.
            cierreFisicoDto = controller.cierreFisicoDto;
            totalFisico = controller.totalFisico;
            lblTotalFisico.setText(formatterSimpleMoneda.format(totalFisico));
            lblTotalFisico2.setText(formatterSimpleMoneda.format(totalFisico));
            calcularDiferencia();
        }
    }
    
    private void cargarCajaActual(){
        // Takes the most recent register as the one to close. The closing date shown is the
        // current time and the closing user is the logged-in user.
        cajaActual = funcionesGenerales.getUltimaCaja();
        try{
            if (cajaActual != null) {
                lblFechaApertura.setText(FuncionesGenerales.getDateFormatedSort(cajaActual.getFechaApertura()));
                lblFechaCierre.setText(FuncionesGenerales.getDateFormatedSort(LocalDateTime.now()));
                lblUsuarioApertura.setText(cajaActual.getUsuarioApertura());
                lblUsuarioCierre.setText(GlobalApp.usuarioLogueado.getNombre() + " " + GlobalApp.usuarioLogueado.getPrimerApellido());
                lblMontoApertura.setText(formatterSimpleMoneda.format(cajaActual.getMontoApertura()));
            }
        }catch(Exception e){}
    }
    
    private void cargarReporteCaja() {
        // Looks up the shared service by name from AppContext and fetches the closing summary for
        // cajaActual. When the response is not OK, the labels are left unchanged.
        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.getReporteCierre(cajaActual.getId());
        if (respuesta.getEstado()) {
            cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
            llenarReporteCaja(cierreCajaDto);
        }
    }
    
    /**
     * Used by both modes to fill the sales, income, expense and withdrawal labels. Counts use the
     * integer format; amounts use the currency formats.
     */
    private void llenarReporteCaja(CierreCajaDto reporte){
        lblMontoVentasEfectivo.setText(formatterSimpleMonedaSuma.format(reporte.getVentasEfectivo()));
        lblMontoVentasBanco.setText(formatterSimpleMoneda.format(reporte.getVentasBanco()));
        lblMontoVentasTarjeta.setText(formatterSimpleMoneda.format(reporte.getVentasTarjeta()));
        lblTotalVentasDia.setText(formatterSimpleMoneda.format(reporte.getTotalVentas()));

        lblCanOtrosIngresos.setText(formatterEntero.format(reporte.getCanOtrosIngresos()));
        lblCanGastos.setText(formatterEntero.format(reporte.getCanGastos()));
        lblCantRetiros.setText(formatterEntero.format(reporte.getCanRetiros()));

        lblMontoOtrosIngresos.setText(formatterSimpleMonedaSuma.format(reporte.getOtrosIngresos()));
        lblMontoGastos.setText(formatterSimpleMoneda.format(reporte.getGastos()));
        lblMontoRetiros.setText(formatterSimpleMonedaResta.format(reporte.getRetiros()));
    }

    /**
     * System total = sales + opening amount + other income − withdrawals. For example, 100,000 +
     * 50,000 + 10,000 − 20,000 = 140,000. A physical count of 145,000 then gives +5,000, shown as
     * "+ 5,000.00 CRC", while 135,000 gives −5,000, shown as "-5,000.00 CRC".
     */
    private void calcularDiferencia() {
        //Calulamos el total del sistema
        BigDecimal totalSistema = cierreCajaDto.getTotalVentas();
        totalSistema = totalSistema.add(cajaActual.getMontoApertura());
        totalSistema = totalSistema.add(cierreCajaDto.getOtrosIngresos());
        totalSistema = totalSistema.subtract(cierreCajaDto.getRetiros());
        lblTotalSistema.setText(formatterSimpleMoneda.format(totalSistema));

        // The double count is converted with new BigDecimal(double), so the physical total carries
        // the double's exact binary value.
        BigDecimal totalCajaFisico = new BigDecimal(totalFisico);
        // The difference is physical minus system, so a surplus is positive. All three values are
        // also stored in cierreCajaDto so guardarCaja sends them with the closing.
        BigDecimal diferencia = totalCajaFisico.subtract(totalSistema);

        //Actualizamos el dto
        cierreCajaDto.setTotalSistema(totalSistema);
        cierreCajaDto.setTotalFisico(totalCajaFisico);
        cierreCajaDto.setDiferencia(diferencia);

        // Exactly one of the three branches runs, and only a positive difference gets the explicit
        // plus prefix.
        if(diferencia.doubleValue() > 0){
            lblDiferencia.setText(formatterSimpleMonedaSuma.format(diferencia));
        }
        if(diferencia.doubleValue() < 0){
            lblDiferencia.setText(formatterSimpleMoneda.format(diferencia));
        }
        if(diferencia.doubleValue() == 0){
            lblDiferencia.setText(formatterSimpleMoneda.format(diferencia));
        }
    }

    private void guardarCaja() {
        // Re-reads the latest register before saving. The closing gets that register's id, opening
        // amount and opening date, plus the observation text, the current user and the current
        // time as its end; type "C" is sent as a literal.
        cajaActual = funcionesGenerales.getUltimaCaja();
        cierreCajaDto.setIdCaja(cajaActual.getId());
        cierreCajaDto.setObservaciones(txaObservaciones.getText());
        cierreCajaDto.setMontoApertura(cajaActual.getMontoApertura());
        cierreCajaDto.setUsuario(GlobalApp.usuarioLogueado.getNombre() + " " + GlobalApp.usuarioLogueado.getPrimerApellido());
        cierreCajaDto.setFecha(cajaActual.getFechaApertura());
        cierreCajaDto.setFechaFin(LocalDateTime.now());
        cierreCajaDto.setTipo("C");
        
        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        // On success, the response's result replaces cierreCajaDto, and its id is used to build
        // the PDF.
        Respuesta respuesta = service.saveCierre(cierreCajaDto);

        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Caja cerrada correctamente.");
            cierreCajaDto = (CierreCajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
            if(cierreCajaDto != null){
                generarReporte(cierreCajaDto.getId());
            }
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al cerrar la caja, intentente más tarde.");
        }
        // The window is hidden after both a successful and a failed save.
        Stage stage = (Stage) lblTotalFisico.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnReporte() {
        // Used in view mode, where cierreCajaDto is the stored closing passed to setCierreCajaDto
        // and carries its id.
        generarReporte(cierreCajaDto.getId());
    }

    private void generarReporte(Integer idCierre){
        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        // Asks the service for the filled report of this closing and company. Nothing is shown
        // when the response is not OK.
        Respuesta respuesta = service.getReporteCierreDia(idCierre, GlobalApp.idEmpresa);

        if (respuesta.getEstado()) {
            JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
            try {
                // Writes the PDF to a new temporary file and closes the stream before the file is
                // opened.
                File file = File.createTempFile("CierreCaja", ".pdf");
                OutputStream output = new FileOutputStream(file);
                JasperExportManager.exportReportToPdfStream(reporte, output);
                output.close();
    
                if (Desktop.isDesktopSupported()) {
                    // Desktop.open runs on its own thread, so the JavaFX thread does not wait on
                    // the external viewer. Notifications are posted back with Platform.runLater
                    // because JavaFX controls must be updated on the FX thread. When Desktop is
                    // unsupported, the file is written but not opened and no notice appears.
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Reporte de cierre de caja generado correctamente."));
                    } catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                } 
            } catch (Exception ex) {
                // Covers failures while creating, exporting to or closing the temporary file.
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error generando el reporte de cierre de caja.");
            }
        }
    }
    //</editor-fold>
}
