/*
 * Popup form that creates or edits a collaborator's name, role, percentage and active or inactive
 * state. A caller editing an existing record passes it in through setColaboradorDto; otherwise a
 * fresh record is filled. Saving copies the form into that record, tags it with the global company
 * id, sends it to the service taken from AppContext and reports the outcome as a notification.
 */
package solridor.controller;

import solridor.model.ColaboradorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.ColaboradoresService;
import solridor.util.AppContext;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MantColaboradorViewController implements Initializable {

    @FXML private TextField txtPorcentaje;
    @FXML private TextField txtNombre;
    @FXML private TextField txtRol;

    @FXML private ComboBox<String> cbxEstado;

    /**
     * Starts as an empty record, so saving without setColaboradorDto creates a new collaborator;
     * after setColaboradorDto, fields not on the form keep the values of the passed record.
     */
    private ColaboradorDto colaboradorDto = new ColaboradorDto();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Estados posibles
        List<String> estados = Arrays.asList("Activo", "Inactivo");
        ObservableList<String> listaEstados = FXCollections.observableArrayList(estados);
        cbxEstado.setItems(listaEstados);
        // New records default to "Activo"; setColaboradorDto relies on this two-item order, first
        // for active and last for inactive.
        cbxEstado.getSelectionModel().selectFirst();
    }

    /**
     * Metodo que guarda los colaboradores
     */
    @FXML
    private void onBtnGuardar(){
        // The window hides after every save attempt, including when guardarColaborador returns
        // early on an invalid percentage.
        guardarColaborador();
        Stage stage = (Stage) txtNombre.getScene().getWindow();
        stage.hide();
    }

    /**
     * Metodo que cierra el popup sin hacer nada
     */
    @FXML
    private void onBtnCancelar(){
        Stage stage = (Stage) txtNombre.getScene().getWindow();
        stage.hide();
    }

    /** Metodo que recibe el colaboradorDto en caso de que sea una edición */
    public void setColaboradorDto(ColaboradorDto colaboradorDto){
        this.colaboradorDto = colaboradorDto;
        txtNombre.setText(colaboradorDto.getNombre());
        // Expects the passed record to carry a non-null percentage and state.
        txtPorcentaje.setText(colaboradorDto.getPorcentaje().toPlainString());
        txtRol.setText(colaboradorDto.getRol());

        // Only "A", in any case, selects "Activo"; any other state selects the last item,
        // "Inactivo".
        if(colaboradorDto.getEstado().equalsIgnoreCase("A")){
            cbxEstado.getSelectionModel().selectFirst();
        }else{
            cbxEstado.getSelectionModel().selectLast();
        }
    }

    /** Metodo que guarda los colaboradores */
    private void guardarColaborador(){
        colaboradorDto.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
        colaboradorDto.setEstado("A");
        colaboradorDto.setNombre(txtNombre.getText());
        colaboradorDto.setRol(txtRol.getText());
        BigDecimal porcentaje;
        try {
            // Text such as "12,5" or "abc" throws NumberFormatException here, so an error
            // notification is shown and nothing is sent to the service.
            porcentaje = new BigDecimal(txtPorcentaje.getText());
        } catch (NumberFormatException e) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "El porcentaje ingresado no es válido.");
            return;
        }
        colaboradorDto.setPorcentaje(porcentaje);
        // Maps the selected label to the stored code: "Activo" becomes "A" and "Inactivo" becomes
        // "I".
        colaboradorDto.setEstado(((String)cbxEstado.getSelectionModel().getSelectedItem()).equalsIgnoreCase("activo")  ? "A" : "I");

        // Se obtiene la instancia de ColaboradoresService
        ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
        Respuesta respuesta = service.save(colaboradorDto);
        
        if(respuesta.getEstado()){
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "El colaborador se guardó satisfactoriamente.");
        }else{
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un problema al guardar el colaborador.");
        }
    }
    
}
