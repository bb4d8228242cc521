/*
 * Read-only detail form for one inventory movement. initialize does nothing, so the fields stay
 * blank until a caller passes the movement and an optional branch to setMovimiento. That method
 * sets the titles by movement type, shows the branch, and copies product data, quantity, date and
 * notes into the controls. The cancel button only hides the window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.MovimientoInventarioTv;
import solridor.model.SucursalEmisorDto;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ShowMovInvViewController implements Initializable {

    
    @FXML
    private Label lblTitulo;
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
    private Label lblTitulo2;
    
    @FXML
    private TextField txtCantidadMov;
    @FXML
    private Label lblCantidadMov;

    @FXML
    private TextArea txtObservaciones;

    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    
    @FXML
    private TextField txtUnidadMedida;
    @FXML
    private Label lblFecha;
    /**
     * Holds at most one branch, the one passed to setMovimiento, so the combo box can only show
     * that branch.
     */
    private ObservableList<SucursalEmisorDto> sucursalLista;
  
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setMovimiento(MovimientoInventarioTv mov, SucursalEmisorDto sucursalEmisorDto ){
        
        // The type is compared ignoring case: "ENT" gives entry wording and "SAL" gives exit
        // wording. Any other value leaves all three labels unchanged.
        if (mov.getTipo().equalsIgnoreCase("ENT")) {
            lblTitulo.setText("Entrada de inventario");
            lblTitulo2.setText("Movimiento de entrada - "+mov.getCodigo());
            lblCantidadMov.setText("Cantidad ingresada");
        }else if(mov.getTipo().equalsIgnoreCase("SAL")){
            lblTitulo.setText("Salida de inventario");
            lblTitulo2.setText("Movimiento de salida - "+mov.getCodigo());
            lblCantidadMov.setText("Cantidad retirada");
        }
        
        // With a null branch the combo box keeps its current items. Otherwise it gets a
        // one-element list whose entry is selected so that it shows.
        if (sucursalEmisorDto != null) {
            List<SucursalEmisorDto> lista = new ArrayList<>();
            lista.add(sucursalEmisorDto);
            sucursalLista = FXCollections.observableArrayList(lista);
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
        
        txtCodigo.setText(mov.getProductoServicio().getCodigo());
        txtUnidadMedida.setText(mov.getProductoServicio().getUnidadMedida());
        
        txtDescripcion.setText(mov.getProductoServicio().getDescripcion()); 
        // toPlainString writes the number without an exponent, so a value of 1E+3 shows as "1000"
        // rather than "1E+3".
        txtPrecioU.setText(mov.getProductoServicio().getPrecioConImp().toPlainString()); 
        txtExistencia.setText(mov.getProductoServicio().getExistencia().toPlainString()); 
        // Only "S", in either case, checks the box; every other value clears it.
        if(mov.getProductoServicio().getActivo().equalsIgnoreCase("S")){
            checkActivo.setSelected(true);
        }else{
            checkActivo.setSelected(false);
        }
        
        txtCantidadMov.setText(mov.getCantidad().toString());
        
        lblFecha.setText(mov.getFechaFormat());
        
        txtObservaciones.setText(mov.getObservaciones());
                
    }
    
    @FXML
    private void OnBtnCancelar(ActionEvent event) {
        // The window is reached through the button's scene and hidden rather than closed.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }
    
}
