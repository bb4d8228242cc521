/*
 * Captures a customer's credit payment split into cash, card and transfer amounts, and saves it as
 * a credit movement. Each amount field has a listener that rejects text that is not a plain
 * decimal and recomputes the total shown in the label. The opener should supply the customer and
 * issuer through the setters, or the movement carries the freshly constructed defaults. On save,
 * the movement is linked to the last cash register when that register is open. When no register is
 * open and the company requires one, the save is refused. Otherwise the window hides after saving
 * or cancelling.
 */
package solridor.controller;

import solridor.model.CajaDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.MovimientoCreditoService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class AbonoCreditoViewController implements Initializable {

    @FXML
    private TextField txtMontoEfectivo;
    @FXML
    private TextField txtMontoTarjeta;
    @FXML
    private TextField txtMontoTransferencia;
    @FXML 
    private Label lblTotal;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Running sum of the three amounts, refreshed by calcularTotal on every text change;
     * onBtnGuardar stores this value as the movement's abono.
     */
    private BigDecimal total = BigDecimal.ZERO;
    private ReceptorDto cliente = new ReceptorDto();
    private EmisorDto emisor = new EmisorDto();
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtMontoEfectivo.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                // Accepts up to 13 integer digits and an optional point with up to 5 decimals;
                // empty text and a lone "." also match. A rejected edit restores the previous
                // text, which fires this listener again with valid text. Example: "12.345678" is
                // refused and "12." is kept.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtMontoEfectivo.setText(oldValue);
                }
                calcularTotal();
            }
        });
        
        txtMontoTarjeta.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtMontoTarjeta.setText(oldValue);
                }
                calcularTotal();
            }
        });
        
        txtMontoTransferencia.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtMontoTransferencia.setText(oldValue);
                }
                calcularTotal();
            }
        });
    }    

    private void calcularTotal(){
        // Empty text and a lone "." count as zero because Double.valueOf cannot parse them, and
        // the field regex lets any other text parse. Example: "10.5", "" and "4" give a total of
        // 14.5.
        Double efectivo = (txtMontoEfectivo.getText().isEmpty() || txtMontoEfectivo.getText() == null || txtMontoEfectivo.getText().equals("."))? 0.0 : Double.valueOf(txtMontoEfectivo.getText());
        Double tarjeta = (txtMontoTarjeta.getText().isEmpty() || txtMontoTarjeta.getText() == null || txtMontoTarjeta.getText().equals("."))? 0.0 : Double.valueOf(txtMontoTarjeta.getText());
        Double transferencia = (txtMontoTransferencia.getText().isEmpty() || txtMontoTransferencia.getText() == null || txtMontoTransferencia.getText().equals("."))? 0.0 : Double.valueOf(txtMontoTransferencia.getText());
        total = BigDecimal.valueOf(efectivo).add(BigDecimal.valueOf(tarjeta)).add(BigDecimal.valueOf(transferencia));
        lblTotal.setText("Total abono:  "+FuncionesGenerales.getDecimalFormated(total));
   }
    
    @FXML
    private void onBtnGuardar(){
        // The amounts are read again here so that the per-method breakdown stored below reflects
        // the field text at save time.
        Double efectivo = (txtMontoEfectivo.getText().isEmpty() || txtMontoEfectivo.getText() == null || txtMontoEfectivo.getText().equals("."))? 0.0 : Double.valueOf(txtMontoEfectivo.getText());
        Double tarjeta = (txtMontoTarjeta.getText().isEmpty() || txtMontoTarjeta.getText() == null || txtMontoTarjeta.getText().equals("."))? 0.0 : Double.valueOf(txtMontoTarjeta.getText());
        Double transferencia = (txtMontoTransferencia.getText().isEmpty() || txtMontoTransferencia.getText() == null || txtMontoTransferencia.getText().equals("."))? 0.0 : Double.valueOf(txtMontoTransferencia.getText());
        MovimientoCreditoDto mov = new MovimientoCreditoDto();
        
        mov.setEmisor(this.emisor);
        mov.setCliente(this.cliente);
        
        //verificar si hay caja abierta
        CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
        // A register counts as open when its estado is "A", and its id then links the movement to
        // it. Otherwise the movement has no register, which the code allows only when the
        // company's reqCaja is not "S".
        if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
            mov.setIdCaja(cajaActual.getId());
        } else {
            mov.setIdCaja(null);
            
            if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para registrtar el movimiento.");
                // Returning here skips closeModal, so the dialog stays open after the warning.
                return;
            }
        }
        
        // A payment moves no product, so quantity and price are zero and the whole sum goes into
        // abono, alongside the per-method amounts.
        mov.setCantidadProducto(BigDecimal.ZERO);
        mov.setPrecio(BigDecimal.ZERO);
        mov.setAbono(total);
        mov.setTipo("A");
        mov.setEstado("A");
        mov.setMontoEfectivo(BigDecimal.valueOf(efectivo));
        mov.setMontoTransferencia(BigDecimal.valueOf(transferencia));
        mov.setMontoTarjeta(BigDecimal.valueOf(tarjeta));
        
        // The service is looked up by name in the shared context; the cast throws if something of
        // another type is registered under that key.
        MovimientoCreditoService service = (MovimientoCreditoService)AppContext.getInstance().get("MovimientoCreditoService");
        Respuesta respuesta = service.save(mov);
        
        if (respuesta.getEstado()) { 
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Abono aplicado correctamente.");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al aplicar el abono, intente mas tarde.");
        }
         
        // The window closes after either outcome, and the notification is the only feedback the
        // user gets.
        closeModal(); 
    }
    
    
    @FXML
    private void onBtnCancelar(){
        closeModal();
    }
    
    /**
     * The value is attached to the movement unchanged when the user saves.
     */
    public void setCliente(ReceptorDto cliente){
        this.cliente = cliente;
    }
    
    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }
    
    
    private void closeModal() {
        Stage stage = (Stage) lblTotal.getScene().getWindow();
        stage.hide();
    }
}
