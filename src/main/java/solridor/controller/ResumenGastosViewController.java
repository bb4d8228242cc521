/*
 * Shows an expenses summary (total expenses and their tax) for a date range. The opener sets
 * totals, dates and ids through the setters and then calls setDatosResumen to fill the labels. The
 * send button copies the values as strings into a ResumenContableDto and opens the resend-by-email
 * view in REPORTE_GASTOS mode, reusing the same email view as the accounting summary; the close
 * button hides the window.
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

public class ResumenGastosViewController implements Initializable {
    
     @FXML
    Label lblFechaFin;
    @FXML
    Label lblFechaIni;
    @FXML
    Label lblGastos;
    @FXML
    Label lblImpuesto;
    @FXML
    Label lblTotal;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    public Integer idEmisor;
    public Integer idSucursal;
    
    /**
     * Set by the opener before setDatosResumen or the send button is used.
     */
    Double totalGastos;
    Double totalImpuesto;
    
    LocalDate fechaIni;
    LocalDate fechaFin;

    /**
     * Two decimals with thousands grouping, e.g. 980.456 becomes "980.46" under the default
     * HALF_EVEN rounding.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    DateTimeFormatter formatterOut = DateTimeFormatter.ofPattern("EEEE, dd 'de' MMMM 'del' yyyy");
    /**
     * Dates sent in the DTO use dashes, as yyyy-MM-dd, unlike the slash form of the accounting
     * summary.
     */
    DateTimeFormatter formatterReport = DateTimeFormatter.ofPattern("yyyy-MM-dd");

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
        // Double.toString sends raw values, e.g. 980.5 as "980.5", not the grouped label text.
        resumenContableDto.setTotalGastos(totalGastos.toString());
        resumenContableDto.setTotalImpuestoGastos(totalImpuesto.toString());
        // Activity is set to null for expenses rather than the "%" wildcard used by the accounting
        // summary.
        resumenContableDto.setActividad(null);
        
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
        // REPORTE_GASTOS tells the shared email view that the DTO carries expense totals.
        controller.setFuncion(ESTADO.REPORTE_GASTOS.VALUE());
        controller.setResumenContableDto(resumenContableDto);

        FuncionesGenerales.showView(root1);
    }
    
    public void setDatosResumen(){
        // Each label is written only when its total was provided; otherwise it keeps its FXML
        // text.
        if (totalGastos !=null){
            lblGastos.setText(formatter.format(totalGastos));            
        }
        
        if (totalImpuesto !=null){
            lblImpuesto.setText(formatter.format(totalImpuesto));            
        }
        
        lblTotal.setText(formatter.format(totalGastos));
       
        // Shown in long form with weekday and month names from the default locale.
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

    public Double getTotalGastos() {
        return totalGastos;
    }

    public void setTotalGastos(Double totalGastos) {
        this.totalGastos = totalGastos;
    }

    public Double getTotalImpuesto() {
        return totalImpuesto;
    }

    public void setTotalImpuesto(Double totalImpuesto) {
        this.totalImpuesto = totalImpuesto;
    }
    
    
}
