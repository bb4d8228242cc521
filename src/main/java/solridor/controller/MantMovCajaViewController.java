package solridor.controller;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCajaDto;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.MovimientoCajaService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MantMovCajaViewController implements Initializable {

    @FXML private TextArea txtObservaciones;
    @FXML private Label lblTipo;
    @FXML private TextField txtMonto;

    private String tipo;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void onBtnGuardar(){
        guardarMovimiento();
        Stage stage = (Stage) txtObservaciones.getScene().getWindow();
        stage.hide();
    }
    
    @FXML
    private void onBtnCancelar(){
        Stage stage = (Stage) txtObservaciones.getScene().getWindow();
        stage.hide();
    }
    
    /**
     * Set el movimiento requerido:
     * E: Egreso
     * I: Ingreso
     * R: Retiro de efectivo
     * @param tipo 
     */
    public void setTipo(String tipo){
        this.tipo = tipo; 
        if(tipo.equalsIgnoreCase("E")){
            lblTipo.setText("egreso");
        }
        if(tipo.equalsIgnoreCase("I")){
            lblTipo.setText("ingreso");
        }
        if(tipo.equalsIgnoreCase("R")){
            lblTipo.setText("retiro efectivo");
        }
    }
    
    /**
     * Guarda el movimiento de caja
     */
    private void guardarMovimiento() {
        MovimientoCajaDto mov = new MovimientoCajaDto();
        mov.setDetalle(txtObservaciones.getText());
        mov.setEstado("A");
        try {
            // Surrounding spaces are trimmed, so " 12.50 " saves as 12.50; the amount is checked
            // before any caja lookup.
            mov.setMonto(new BigDecimal(txtMonto.getText().trim()));
        } catch (NumberFormatException e) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "El monto ingresado no es válido.");
            return;
        }
        mov.setSucursalEmisor(new SucursalEmisorDto(GlobalApp.idSucursal));
        mov.setTipo(tipo);
        
        // Se busca la caja abierta y no cerrada para asignarla a este movimiento
        CajaDto cajaActual = funcionesGenerales.getUltimaCaja();

        // Si la caja actual existe y está abierta asocia el movimiento a esa caja
        // SI NO LO ASOCIA CON CAJA NULL
        if(cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")){
            mov.setIdCaja(cajaActual.getId());
        }else{
            mov.setIdCaja(null);
            
            // Si no existe caja pero la configuración de la empresa requiere que tenga
            // se muestra un mensaje de que no puede hacer movimientos en caja
            if(GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")){
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para asociar el "+ lblTipo.getText() +".");
                
                return;
            }
        }
        
        // Se obtiene la instancia del servicio MovimientoCajaService
        MovimientoCajaService service = (MovimientoCajaService) AppContext.getInstance().get("MovimientoCajaService");
        Respuesta respuesta = service.save(mov);
        
        if(respuesta.getEstado()){
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "El "+ lblTipo.getText() +" se guardó satisfactoriamente.");
        }else{
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un problema al guardar el "+ lblTipo.getText() +".");
        }
    }

}
