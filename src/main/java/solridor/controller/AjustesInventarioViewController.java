/*
 * Edits each issuer's inventory stock alert: whether to notify ("S" or "N") and the minimum stock
 * quantity. `initialize` builds the two notify options, loads the company's issuers from
 * `EmisorService`, selects `GlobalApp.idEmisor` and copies that issuer's values into the controls.
 * Changing the issuer reloads the values, and changing the notify option enables or disables the
 * quantity field. Saving writes both values into the selected `EmisorDto` and sends it through
 * `saveEmisor`. The notify options must load first, because `cargarValores` falls back to
 * `notificarTypeLista.get(1)`.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class AjustesInventarioViewController implements Initializable {

    @FXML
    ComboBox<NotificarType> cbxNotifica;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    TextField txtCantidadNotificar;

    ObservableList<EmisorDto> emisoresLista;
    ObservableList<NotificarType> notificarTypeLista;

    EmisorDto emisorSeleccionado;
    NotificarType notificaSeleccionado;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cargarTiposNotificacion();
        cargarEmisores();
        // When `idEmisor` is null, `emisorSeleccionado` stays null even though the combo shows its
        // first issuer. When the id is not in the list, `emi` is null. In both cases
        // `cargarValores` returns without filling the controls.
        if (GlobalApp.idEmisor != null) {
            EmisorDto emi = new EmisorDto();
            emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
            emisorSeleccionado = emi;
            cbxEmisor.getSelectionModel().select(emi);
        }
        cargarValores(emisorSeleccionado);
    }

    //<editor-fold defaultstate="collapsed" desc="Eventos FXML">   
    @FXML
    private void onCbxNotificarChanged(ActionEvent event) {
        notificaSeleccionado = cbxNotifica.getSelectionModel().getSelectedItem();
        validarEstadoNotificacion();
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
        cargarValores(emisorSeleccionado);
    }

    @FXML
    private void OnBtnGuardar(ActionEvent event) {
         guardarEmisor();
    }
    //</editor-fold>
   
    //<editor-fold defaultstate="collapsed" desc="Metodos">   
    private void guardarEmisor(){
        // This relies on an issuer and a notify option both being selected.
        emisorSeleccionado.setInvNotificaStock(cbxNotifica.getSelectionModel().getSelectedItem().getValor());
        String invMinStockValue = txtCantidadNotificar.getText();
        if (invMinStockValue == null || invMinStockValue.trim().isEmpty()){
            // Blank text stores zero; non-numeric text makes the `BigDecimal` constructor throw
            // `NumberFormatException`.
            emisorSeleccionado.setInvMinStock(new BigDecimal(BigInteger.ZERO));
        } else
        {    
            emisorSeleccionado.setInvMinStock(new BigDecimal(invMinStockValue));
        }
        
        EmisorService service = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = service.saveEmisor(emisorSeleccionado);
                    
        // On success only a message is shown; the returned issuer is not applied back to the
        // combo.
        if (respuesta.getEstado()) {
            EmisorDto resp = (EmisorDto) respuesta.getResultado("Emisor");
            funcionesGenerales.MostrarModalInfo("Ajustes del inventario guardado correctamente.");
        }else{
            funcionesGenerales.MostrarModalInfo("Error al guardar los ajustes");
        }
    }
      
    private void cargarValores(EmisorDto emisorDto) {
        if (emisorSeleccionado == null) {
            return;
        }
        NotificarType notificarType = new NotificarType();
        // The issuer's stored value is matched without case; a null or unknown value falls back to
        // index 1, the "N" option.
        notificarType = cbxNotifica.getItems().stream().filter(c -> c.getValor().
                equalsIgnoreCase(emisorSeleccionado.getInvNotificaStock()))
                .findAny().orElse(notificarTypeLista.get(1));
        notificaSeleccionado = notificarType;
        cbxNotifica.getSelectionModel().select(notificarType);
        // A missing minimum is shown as "0" rather than left blank.
        if (emisorSeleccionado.getInvMinStock()!= null) {
            txtCantidadNotificar.setText(emisorSeleccionado.getInvMinStock().toEngineeringString());
        }else{
            txtCantidadNotificar.setText("0");
        };
        validarEstadoNotificacion();
    }
    
    private void validarEstadoNotificacion(){
        // The quantity is editable only while "S" is selected.
        txtCantidadNotificar.setDisable(!notificaSeleccionado.getValor().equalsIgnoreCase("S"));   
    }
    
    private void  cargarEmisores(){
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // Issuers come back under the "Emisores" key; on failure the combo stays empty and
        // `emisoresLista` stays null.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));        
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();       
        };
    }
    
    private void  cargarTiposNotificacion(){
        List<NotificarType> lista = new ArrayList<>();
        // Order matters: "S" is first and becomes the default, and "N" at index 1 is the fallback
        // used by `cargarValores`.
        NotificarType tps1 = new NotificarType("S", "Si notificar");       
        NotificarType tps2 = new NotificarType("N", "No notificar");
        lista.add(tps1);
        lista.add(tps2);
        notificarTypeLista = FXCollections.observableArrayList(lista);
        cbxNotifica.setItems(notificarTypeLista);
        cbxNotifica.getSelectionModel().selectFirst();
    }
    //</editor-fold>
    
    class NotificarType {
        private String valor;
        private String  descripcion;

        public NotificarType(String valor, String  descripcion) {
            this.valor = valor;
            this.descripcion = descripcion;
        }
        
        @Override
        public String toString(){
            return this.descripcion;
        }

        public NotificarType() {
        }

        public String getValor() {
            return valor;
        }

        public void setValor(String valor) {
            this.valor = valor;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public void setDescripcion(String descripcion) {
            this.descripcion = descripcion;
        }
        
        
    }
}
