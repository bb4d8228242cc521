/*
 * JavaFX controller for a dialog that records a manual stock entry or withdrawal for one product
 * in one branch. The caller is expected to pass in the branch with setSucursalEmisorDto and the
 * movement type with setTipoMovimiento before the user types. The user then picks a product
 * through the search dialog, and that fills the current-stock fields. After that, each edit of the
 * quantity recomputes the projected stock. Applying builds a MovimientoInventarioTv, saves it
 * through the service stored in AppContext, shows a notification and hides the window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.MovimientoInventarioTv;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.MovimientoInventarioService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MantMovInvViewController implements Initializable {
    
    @FXML
    private Label lblTitulo;
    @FXML
    private Label lblTitulo2;
    @FXML
    private Label lblCantidadMov;
    @FXML
    private TextField txtCodigo;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private TextField txtPrecioU;
    @FXML
    private TextField txtExistencia;
    @FXML
    private JFXCheckBox checkActivo;
    @FXML
    private TextField txtCantidadMov;
    @FXML
    private TextField txtNuevoStock;
    @FXML
    private TextField txtCantiddActual;
    @FXML
    private TextArea txtObservaciones;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private TextField txtUnidadMedida;
    /**
     * Product from the most recent search. The search result replaces it even when that result is
     * null.
     */
    private ProductoServicioDto productoServicioDto = new ProductoServicioDto();
    private SucursalEmisorDto sucursalEmisorDto = new SucursalEmisorDto();
    private ObservableList<SucursalEmisorDto> sucursalLista;
    private FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Either "ENT" or "SAL". calcularNuevoStock dereferences it, so it must be set before the
     * quantity field changes.
     */
    String tipoMovimiento = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // The listener fires on every keystroke. When it reverts the text with setText(oldValue),
        // it fires again with the old text, so the stock preview is always recomputed.
        txtCantidadMov.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                
                // Up to 13 integer digits and 5 decimals; otherwise revert to the previous text
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtCantidadMov.setText(oldValue);
                }
                // A lone "." passes the pattern. BigDecimal then rejects it, so the movement
                // counts as 0 and the new stock equals the current stock.
                calcularNuevoStock(tipoMovimiento);
            }
        });
        
    }
    
    @FXML
    private void OnAplicar() {
        
        MovimientoInventarioTv mov = new MovimientoInventarioTv();
        try {
            // An empty field or "." makes Double.valueOf throw. The dialog then stays open and
            // nothing is saved.
            mov.setCantidad(Double.valueOf(txtCantidadMov.getText()));
        } catch (NumberFormatException ex) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe indicar una cantidad válida.");
            return;
        }
        mov.setTipo(tipoMovimiento);
        mov.setObservaciones(txtObservaciones.getText());
        mov.setIdSucursal(sucursalEmisorDto.getId());
        // Uses the branch id passed in by the caller, not whatever the combo box shows.
        mov.productoServicio = this.productoServicioDto;
        
        MovimientoInventarioService service = (MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService");
        Respuesta respuesta = service.save(mov);
        
        if (respuesta.getEstado()) {
            
            // Any type other than "ENT" is reported as a Salida.
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                    ((tipoMovimiento.equalsIgnoreCase("ENT") ? "Entrada" : "Salida") + " aplicada correctamente."));
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    ("Error al aplicar la " + (tipoMovimiento.equalsIgnoreCase("ENT") ? "Entrada." : "Salida.")));
        }
        // The window is hidden on both success and failure, so a failed save still closes the
        // dialog.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
        
    }
    
    @FXML
    private void OnBtnCancelar() {
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }
    
    @FXML
    private void onBtnBuscar() {
        
        // Search is scoped by emitter, branch and the emitter's shared-inventory flag.
        this.productoServicioDto = funcionesGenerales.mostrarBusquedaPS(sucursalEmisorDto.getEmisor().getId(),
                sucursalEmisorDto.getId(),
                sucursalEmisorDto.getEmisor().getInventarioCompartido());
        if (this.productoServicioDto != null) {
            txtCodigo.setText(this.productoServicioDto.getCodigo());
            txtDescripcion.setText(this.productoServicioDto.getDescripcion());
            txtPrecioU.setText(this.productoServicioDto.getPrecioConImp().toString());
            txtUnidadMedida.setText(this.productoServicioDto.getUnidadMedida());
            // Existence is copied into all three stock fields, so the preview starts with no
            // movement applied.
            txtExistencia.setText(this.productoServicioDto.getExistencia().toString());
            txtCantiddActual.setText(this.productoServicioDto.getExistencia().toString());
            txtNuevoStock.setText(this.productoServicioDto.getExistencia().toString());
            
            // Only "S", in any case, marks the product active.
            if (this.productoServicioDto.getActivo().equalsIgnoreCase("S")) {
                checkActivo.setSelected(true);
            } else {
                checkActivo.setSelected(false);
            }
            
        }
        
    }
    
    private void calcularNuevoStock(String tipo) {
        
        // The current stock is parsed without a fallback, so this needs a product to have been
        // loaded. Both values are rounded to 5 decimals with HALF_UP before becoming doubles.
        double actual = (new BigDecimal(txtCantiddActual.getText())).setScale(5, RoundingMode.HALF_UP).doubleValue();
        double mov = 0.0d;
        try {
            mov = (new BigDecimal(txtCantidadMov.getText())).setScale(5, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception ex) {
            mov = 0.0d;
        }
        double nuevo = 0.0d;
        // Example: current 10 and quantity "2.5" give 12.5 for ENT and 7.5 for SAL. Any other type
        // leaves the result at 0.0.
        if (tipo.equalsIgnoreCase("ENT")) {
            nuevo = actual + mov;
        } else if (tipo.equalsIgnoreCase("SAL")) {
            nuevo = actual - mov;
        }
        txtNuevoStock.setText(Double.toString(nuevo));
        
    }
    
    /**
     * The combo box holds only this one branch and preselects it. A null argument clears the field
     * but leaves the combo untouched.
     */
    public void setSucursalEmisorDto(SucursalEmisorDto sucursalEmisorDto) {
        this.sucursalEmisorDto = sucursalEmisorDto;
        if (sucursalEmisorDto != null) {
            List<SucursalEmisorDto> lista = new ArrayList<>();
            lista.add(sucursalEmisorDto);
            sucursalLista = FXCollections.observableArrayList(lista);
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }
    
    public String getTipoMovimiento() {
        return tipoMovimiento;
    }
    
    public void setTipoMovimiento(String tipoMovimiento) {
        // The value is stored even when it is neither "ENT" nor "SAL". In that case the labels and
        // observations keep their previous text.
        this.tipoMovimiento = tipoMovimiento;
        if (tipoMovimiento != null) {
            if (tipoMovimiento.equalsIgnoreCase("ENT")) {
                lblTitulo.setText("Entrada de inventario");
                lblTitulo2.setText("Movimiento de entrada");
                lblCantidadMov.setText("Cantidad a ingresar");
                // The default note carries today's date, for example "Entrada manual
                // [05-Mar-2024].". The month abbreviation follows the JVM's default locale.
                txtObservaciones.setText("Entrada manual ["
                        + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")) + "].");
            } else if (tipoMovimiento.equalsIgnoreCase("SAL")) {
                lblTitulo.setText("Salida de inventario");
                lblTitulo2.setText("Movimiento de salida");
                lblCantidadMov.setText("Cantidad a retirar");
                txtObservaciones.setText("Salida manual ["
                        + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")) + "].");
            }
        }
    }
}
