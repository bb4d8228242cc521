/*
 * Form that opens a new cash register. initialize fills the opening user and time from the
 * logged-in user and restricts what can be typed as the opening amount. setUltimaCaja shows the
 * previous register's closing data and proposes its closing amount as the new opening amount.
 * onBtnGuardar builds a CajaDto with estado "A", a zero closing amount and the current branch,
 * saves it, and then hides the window whether the save succeeded or not.
 */
package solridor.controller;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CrearCajaViewController implements Initializable {

    @FXML
    private TextField txtFechaCierre;
    @FXML
    private TextField txtMontoAperturaCierre;
    @FXML
    private TextArea txtObservaciones;
    @FXML
    private TextField txtUsuarioCierre;
    @FXML
    private TextField txtTotalCierre;
    @FXML
    private TextField txtFechaApertura;
    @FXML
    private TextField txtUsuarioApertura;
    @FXML
    private TextField txtMontoApertura;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtUsuarioApertura.setText(GlobalApp.usuarioLogueado.getNombreUsuario());
        txtFechaApertura.setText(FuncionesGenerales.getDateFormated(LocalDateTime.now()));
        txtMontoApertura.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Allows up to 13 integer digits and an optional dot with up to 5 decimals; any
                // other edit reverts to the old text. "123.45" stays, while "12a" reverts. "" and
                // "." also pass, which is why onBtnGuardar checks them again.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtMontoApertura.setText(oldValue);
                }
            }
        });
    }

    /**
     * Acts only on a register that has an id; otherwise the values set in initialize remain. Both
     * montoApertura and montoCierre must be non-null, since toEngineeringString is called on each.
     */
    public void setUltimaCaja(CajaDto caja) {

        if (caja != null && caja.getId() != null) {
            txtFechaCierre.setText(FuncionesGenerales.getDateFormated(caja.getFechaCierre()));
            txtFechaApertura.setText(FuncionesGenerales.getDateFormated(LocalDateTime.now()));
            txtUsuarioCierre.setText(caja.getUsuarioCierre());
            txtUsuarioApertura.setText(GlobalApp.usuarioLogueado.getNombreUsuario());
            txtMontoAperturaCierre.setText(caja.getMontoApertura().toEngineeringString());
            txtTotalCierre.setText(caja.getMontoCierre().toEngineeringString());
            // setText goes through the listener above, so a closing amount with more than five
            // decimals would be reverted and leave the field as it was.
            txtMontoApertura.setText(caja.getMontoCierre().toEngineeringString());
        }
    }

    @FXML
    private void onBtnGuardar() {
        CajaDto caja = new CajaDto();
        caja.setEstado("A");
        caja.setUsuarioApertura(GlobalApp.usuarioLogueado.getNombreUsuario());
        SucursalEmisorDto sucursalEmisorDto = new SucursalEmisorDto(GlobalApp.idSucursal);
        caja.setSucursal(sucursalEmisorDto);
        caja.setMontoCierre(BigDecimal.ZERO);
        caja.setObservaciones(txtObservaciones.getText());
        String montoApertura = txtMontoApertura.getText();
        // Rejects the inputs the listener lets through but BigDecimal cannot parse; "5." and ".5"
        // pass both checks and parse as 5 and 0.5.
        if (montoApertura == null || montoApertura.isEmpty() || montoApertura.equals(".")) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ingrese un monto de apertura válido.");
            return;
        }
        caja.setMontoApertura(new BigDecimal(montoApertura));

        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.save(caja, "A");
        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Caja abierta correctamente.");
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al abrir la caja, intentente de nuevo.");
        }
        // Hidden on failure too, so a failed save means reopening the form; the stage is reached
        // through any field already in the scene.
        Stage stage = (Stage) txtFechaCierre.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage) txtFechaCierre.getScene().getWindow();
        stage.hide();
    }

}
