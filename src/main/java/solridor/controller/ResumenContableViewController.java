/*
 * Shows an accounting summary (invoices, debit notes, credit notes and their net) for a date
 * range. The opener fills the totals, dates and ids through the setters and then calls
 * setDatosResumen, which writes them to the labels and computes the net total. The send button
 * copies the same values as strings into a ResumenContableDto and opens the resend-by-email view
 * in REPORTE mode; the close button hides the window.
 */
package solridor.controller;

import solridor.model.ResumenContableDto;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ResumenContableViewController implements Initializable {
    
     @FXML
    Label lblFechaFin;
    @FXML
    Label lblFechaIni;
    @FXML
    Label lblFacturas;
    @FXML
    Label lblCredito; //Notas de credito
    @FXML
    Label lblDebito; //Notas de debito
    @FXML
    Label lblTotal;
    @FXML
    Label lblSumCredito;
    @FXML
    Label lblSumDebito;
    @FXML
    Label lblSumFacturas;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    public Integer idEmisor;
    public Integer idSucursal;
    
    /**
     * Set by the opener through the setters; totalResumen is computed in setDatosResumen instead.
     */
    Double totalFacturas;
    Double totalDebito;
    Double totalCredito;
    Double totalResumen;
    /**
     * Defaults to the "%" wildcard unless setActividad gives a specific value; sent as is in the
     * DTO.
     */
    String actividad  = "%";
    
    LocalDate fechaIni;
    LocalDate fechaFin;

    /**
     * Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50" under a
     * locale that uses comma grouping.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    /**
     * Day and month names come from the default locale; literals in quotes ("de", "del") are kept
     * as written.
     */
    DateTimeFormatter formatterOut = DateTimeFormatter.ofPattern("EEEE, dd 'de' MMMM 'del' yyyy");
    /**
     * Dates sent in the DTO use slashes between year, two-digit month and two-digit day.
     */
    DateTimeFormatter formatterReport = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @Override
    public void initialize(URL url, ResourceBundle rb) {        
        
    }    
    
    @FXML
    private void onBtnCerrar(ActionEvent event) {
        // Any label in the scene leads to the window; hiding the stage does not discard this
        // controller.
        Stage stage = (Stage) lblFechaFin.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnEnviar(ActionEvent event) {
        ResumenContableDto resumenContableDto = new ResumenContableDto();
        // fechaIni and fechaFin must be set before sending, since format reads them directly.
        resumenContableDto.setFechaIni(formatterReport.format(fechaIni));
        resumenContableDto.setFechaFin(formatterReport.format(fechaFin));
        resumenContableDto.setIdEmisor(idEmisor);
        resumenContableDto.setIdSucursal(idSucursal);
        // Double.toString sends the raw value, e.g. 1234.5 as "1234.5", not the grouped label
        // text.
        resumenContableDto.setTotalFacturas(totalFacturas.toString());
        resumenContableDto.setTotalDebito(totalDebito.toString());
        resumenContableDto.setTotalCreditos(totalCredito.toString());
        // totalResumen is only assigned in setDatosResumen, so that method has to run before the
        // send button is used.
        resumenContableDto.setTotalResumen(totalResumen.toString());
        resumenContableDto.setActividad(actividad);
        
        mostrarReenvioCorreo(resumenContableDto);
    }
    
    public void mostrarReenvioCorreo(ResumenContableDto resumenContableDto) {
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReenvioCorreoView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        }
        catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The controller exists only after load, so the mode and DTO are set on it before the view
        // is shown.
        ReenvioCorreoViewController controller = (ReenvioCorreoViewController)fxmlLoader.getController();
        // REPORTE tells the email view to handle a sales summary rather than an expenses summary.
        controller.setFuncion(ESTADO.REPORTE.VALUE());
        controller.setResumenContableDto(resumenContableDto);

        FuncionesGenerales.showView(root1);
    }
    
    public void setDatosResumen(){
        // Each total fills two labels: its own line and its copy in the sum section.
        if (totalFacturas !=null){
            lblFacturas.setText(formatter.format(totalFacturas));
            lblSumFacturas.setText(formatter.format(totalFacturas));
        }
        if (totalDebito !=null){
            lblDebito.setText(formatter.format(totalDebito));
            lblSumDebito.setText(formatter.format(totalDebito));
        }
        if (totalCredito !=null){
            lblCredito.setText(formatter.format(totalCredito));
            lblSumCredito.setText(formatter.format(totalCredito));
        }
        
        // Net total is invoices plus debit notes minus credit notes, e.g. 1000 + 50 - 200 = 850,
        // shown as "850.00".
        totalResumen = totalFacturas + totalDebito - totalCredito;
        lblTotal.setText(formatter.format(totalResumen));
        
        // Shown in long form, e.g. weekday, day, month name and year in the default locale.
        lblFechaIni.setText(fechaIni.format(formatterOut));
        lblFechaFin.setText(fechaFin.format(formatterOut));
    }

    private String stringOf(Integer value){
        String string = null;
        try {
            string = String.valueOf(value);
        } catch (Exception ex) {
            string = "";
        }
        return string;
    }

    private String stringOf(String value){
        String string = null;
        try {
            string = String.valueOf(value);
        } catch (Exception ex) {
            string = "-";
        }
        return string;
    }

    private Integer getIntergerOf(String value){
        Integer response;
        try {
            response = Integer.valueOf(value);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }

    public Double getTotalFacturas() {
        return totalFacturas;
    }

    public void setTotalFacturas(Double totalFacturas) {
        this.totalFacturas = totalFacturas;
    }

    public Double getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(Double totalDebito) {
        this.totalDebito = totalDebito;
    }

    public Double getTotalCredito() {
        return totalCredito;
    }

    public void setTotalCredito(Double totalCredito) {
        this.totalCredito = totalCredito;
    }

    public LocalDate getFechaIni() {
        return fechaIni;
    }

    public void setFechaIni(LocalDate fechaIni) {
        this.fechaIni = fechaIni;
    }

    public LocalDate getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(LocalDate fechaFin) {
        this.fechaFin = fechaFin;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
    }
    
    
}
