/*
 * Lists ComprobanteHaciendaDto records for one emitter branch within a date range, drawing each
 * one as a ComprobanteCCController inside vboxComprobantes. initialize only sets both date pickers
 * to today, so nothing is loaded until cargarComprobantes is called; tipoComprobante and interno
 * should be set before that call because the query reads them. cargarComprobantes loads the
 * emitters, prefers GlobalApp.idEmisor, loads that emitter's branches, prefers
 * GlobalApp.idSucursal and then fills the list. Later searches, emitter changes and status checks
 * reuse the current combo selections. Every service call runs directly in the calling method
 * rather than through FxIo.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.customcontrol.ComprobanteCCController;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.service.ComprobanteHaciendaService;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.Respuesta;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

public class ComprobanteHaciendaViewController implements Initializable {
    @FXML
    JFXButton btnVerficar;
    @FXML
    VBox vboxComprobantes;
    /**
     * Result of the last successful voucher query.
     */
    ObservableList<ComprobanteHaciendaDto> comprobanteHaciendaLista;
EmisorDto emisorSeleccionado=null;
ObservableList<EmisorDto> emisoresLista;
ObservableList<SucursalEmisorDto> sucursalLista;
@FXML
ComboBox<EmisorDto> cbxEmisor;
@FXML
ComboBox<SucursalEmisorDto> cbxSucursal;
@FXML
DatePicker dpFechaIni;
@FXML
DatePicker dpFechaFin;

/**
 * Voucher type, sent only by the interno query; null unless setTipoComprobante is called.
 */
String tipoComprobante=null;
/**
 * true selects getComprobanteHaciendaFechas and false selects getComprobanteHaciendaRecepcion.
 */
boolean interno=true;

public String getTipoComprobante() {
    return tipoComprobante;
}
public void setTipoComprobante(String tipoComprobante) {
    this.tipoComprobante = tipoComprobante;
}
public void cargarComprobantes(){
    // cargarEmisores already selects the first emitter, so the global id only overrides that
    // choice when it is in the list; e.g. if idEmisor 7 is absent, the first emitter stays
    // selected.
    cargarEmisores();
    if (GlobalApp.idEmisor!= null) {
        EmisorDto emi= new EmisorDto();
        emi=cbxEmisor.getItems().stream().filter(c->Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
        if (emi != null) {
            cbxEmisor.getSelectionModel().select(emi);
        }
    }
    // Stops when no emitter could be loaded, leaving branches and vouchers untouched.
    if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
        return;
    }
    cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    // Same override for the branch: cargarSucursales selected the first one, and
    // GlobalApp.idSucursal replaces it only if found.
    if (GlobalApp.idSucursal != null) {
        SucursalEmisorDto suc= new SucursalEmisorDto();
        suc=cbxSucursal.getItems().stream().filter(c->Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
        if (suc != null) {
            cbxSucursal.getSelectionModel().select(suc);
        }
    }
    cargarComprobantesHacienda();
}
@Override
public void initialize(URL url, ResourceBundle rb) {
    // Both pickers start at today's date in the system time zone, so a first search covers one
    // day.
    Date date=new Date();
    Instant instant= date.toInstant();
    LocalDate localDate= instant.atZone(ZoneId.systemDefault()).toLocalDate();
    dpFechaIni.setValue(localDate);
    dpFechaFin.setValue(localDate);
}
@FXML
private void onCbxEmisorChanged(ActionEvent event){
    // Any exception, e.g. from an empty emitter selection, is swallowed and the branch combo is
    // left as it was.
    try {
    cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    } catch (Exception e) {
    }
}
private void cargarSucursales(Integer IdEmisor){
    SucursalEmisorService sucursalEmisorService=(SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
    Respuesta respuesta=sucursalEmisorService.getSucursalesEmi(IdEmisor);
    // The combo is cleared before the status check, so a failed lookup leaves it empty instead of
    // showing the previous emitter's branches.
    cbxSucursal.getItems().clear();
    if(respuesta.getEstado()){
        sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
        cbxSucursal.setItems(sucursalLista);
        cbxSucursal.getSelectionModel().selectFirst();


    }
}
private void cargarComprobantesHacienda(){
    // Without a branch there is nothing to query, and the current list stays.
    if (cbxSucursal.getSelectionModel().getSelectedItem() == null) {
        return;
    }
    ComprobanteHaciendaService comprobanteHaciendaService= (ComprobanteHaciendaService) AppContext.getInstance().get("ComprobanteHaciendaService");
    Respuesta respuesta;
    if(interno){
        // Dates are sent as LocalDate.toString text in ISO yyyy-MM-dd form; the reception query
        // below takes no voucher type.
        respuesta=comprobanteHaciendaService.getComprobanteHaciendaFechas(cbxSucursal.getSelectionModel().getSelectedItem().getId(), tipoComprobante, dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
    }else{
        respuesta=comprobanteHaciendaService.getComprobanteHaciendaRecepcion(cbxSucursal.getSelectionModel().getSelectedItem().getId(), dpFechaIni.getValue().toString(), dpFechaFin.getValue().toString());
    }
    // Cleared before the status check, so a failed query shows an empty list.
    vboxComprobantes.getChildren().clear();
    if (respuesta.getEstado()) {
        comprobanteHaciendaLista= FXCollections.observableArrayList((List<ComprobanteHaciendaDto>) respuesta.getResultado("Comprobantes"));
        if (! comprobanteHaciendaLista.isEmpty() ) {
            for (ComprobanteHaciendaDto com : comprobanteHaciendaLista) {
                ComprobanteCCController ccComprobante= new ComprobanteCCController(com);
                vboxComprobantes.getChildren().add(ccComprobante);
            }
        }
    }
}

private void cargarEmisores() {
    
        
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");

        // Emitters are those of the company in GlobalApp.idEmpresa; on failure the combo keeps its
        // previous items and selection.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        // si la respuesta se pudo realziar / Informacion correcta
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));

            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
           
        }
    }

private void  verificarEstado(){
    Integer response = 0;

            ComprobanteHaciendaService comprobanteHaciendaService = (ComprobanteHaciendaService) AppContext.getInstance().get("ComprobanteHaciendaService");
            // Needs both an emitter and a branch to be selected.
            response = comprobanteHaciendaService.getVerificarEstadoComp(cbxEmisor.getSelectionModel().getSelectedItem().getId(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
            
            // Codes other than 1, including 0 and 2, change nothing on screen.
            if (response == 0) {
            }

            // Solo el codigo 1 recarga la lista
            if (response == 1) {
                cargarComprobantesHacienda();
            }
            if (response == 2) {
            }
}

@FXML
private void OnbtnVerficar(ActionEvent event){
    verificarEstado();
}
@FXML
private void onBtnBuscar(ActionEvent event){
    cargarComprobantesHacienda();
}
public boolean isInterno() {
    return interno;
}
public void setInterno(boolean interno) {
    this.interno = interno;
}
}
