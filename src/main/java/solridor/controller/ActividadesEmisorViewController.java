/*
 * Edits the list of economic activities of an issuer, showing each activity as an
 * ActividadCCController node inside the VBox. setEmisorDto fills the list from the issuer's
 * current activities. Nuevo adds an activity chosen in a modal picker, and Sincronizar replaces
 * the list with the activities returned by the api/v1/hacienda/contribuyente request for the
 * issuer's identification. Guardar collects the DTO of every node and sends them to EmisorService
 * only when exactly one is marked principal. The VBox is also published in
 * GlobalApp.vBoxActividades when it is set up, synchronized or extended.
 */
package solridor.controller;

import solridor.customcontrol.ActividadCCController;
import solridor.model.ActividadEmisor;
import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.FacturacionUtil;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 *
 */
public class ActividadesEmisorViewController implements Initializable {

    @FXML
    private VBox vboxActividades;
    
    /**
     * Issuer being edited, set through setEmisorDto; Guardar and Sincronizar dereference it, while
     * Nuevo checks it for null.
     */
    private EmisorDto emisorDto;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        
    }
    
    @FXML
    private void onBtnCerrar() {
        Stage stage = (Stage) vboxActividades.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnGuardar() {

        // Counts the nodes whose principal flag is "S". The cast relies on every child of the VBox
        // being an ActividadCCController, as is each child added in this class. Example: flags S,
        // N, S give 2, and the save is refused.
        int principal = 0;
        List<ActividadEmisorDto> actividadesEconomicas = new ArrayList<>();
        for (Node node : vboxActividades.getChildren()) {
            ActividadCCController controller = (ActividadCCController) node;
            if (controller.getActividadEmisorDto().getPrincipal().equalsIgnoreCase("S")) {
                principal++;
            }
            actividadesEconomicas.add(controller.getActividadEmisorDto());
        }
        
        // Both zero and several principals are refused, so an empty list, which counts zero, is
        // never sent.
        if (principal == 1) {
            // The collected list replaces the issuer's activities before the call, so the DTO
            // keeps it whatever the response.
            emisorDto.setActividadesEconomicas(actividadesEconomicas);
            //lamar a la api para guardar las actividades
            EmisorService service = (EmisorService) AppContext.getInstance().get("EmisorService");
            Respuesta respuesta = service.saveEmisorActividades(emisorDto);

            if (respuesta.getEstado()) {
                EmisorDto resp = (EmisorDto) respuesta.getResultado("Emisor");
                funcionesGenerales.MostrarModalInfo("Actividades guardadas correctamente.");
            } else {
                funcionesGenerales.MostrarModalInfo("Error al guardar actividades del emisor: " + respuesta.getMensaje());
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de existir una sola actividad económica marcada como principal.");
        }
    }

    @FXML
    private void onBtnSincronizar() {
        try {
            Map<String, Object> params = new HashMap<>();
            // The identification is the only request parameter; any exception from building,
            // sending or reading the request falls into the catch below.
            params.put("identificacion", this.emisorDto.getNumeroIdentificacion());
            
            Request request = new Request("api/v1/hacienda/contribuyente", params);
            request.get();

            if (!request.isError()) {
                 ActividadEmisor ae = request.readEntity(ActividadEmisor.class) ;
                 // The returned activities pass through
                 // FacturacionUtil.marcarActividadPrincipalPorDefecto before any node is built, so
                 // the new nodes reflect whatever flags it sets.
                 if (!ae.getActividades().isEmpty()) {
                    FacturacionUtil.marcarActividadPrincipalPorDefecto(ae.getActividades());
                    // Old nodes are cleared only after a non-empty answer, so a failed or empty
                    // lookup leaves the current list in place.
                    vboxActividades.getChildren().clear();
                    for (ActividadEmisorDto ac : ae.getActividades()) {
                        ActividadCCController controller = new ActividadCCController(ac, vboxActividades);
                        vboxActividades.getChildren().add(controller);
                    }
                    GlobalApp.vBoxActividades = vboxActividades;
                 } else {
                    funcionesGenerales.MostrarModalInfo("No se encontraron actividades para el emisor.");
                 }
            } else {
                funcionesGenerales.MostrarModalInfo("No se encontraron actividades para el emisor.");
            } 
        } catch (Exception ex) {
            funcionesGenerales.MostrarModalInfo("Error desconocido al consultar información de actividades en hacienda. " + ex.getLocalizedMessage());
        }

    }
    
    @FXML
    private void onBtnNuevo() {
        
        FXMLLoader fxmlLoader =  new FXMLLoader(getClass().getResource("/solridor/view/ActividadesView.fxml"));
            Parent root = null;
            try {
                root = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(PreferenciasSucursalViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            ActividadesViewController controller = fxmlLoader.getController();
            if (emisorDto != null) 
                controller.setCedulaEmisor(emisorDto.getNumeroIdentificacion());
             
            // The picker opens as an undecorated, application-modal window, and showAndWait blocks
            // until it closes, so the selection is read only afterwards.
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();  

            if (controller.isSelected) {
                // Codes are compared ignoring case, and any match counts as a repeat. Example: an
                // existing "x1" and a chosen "X1" give repetidos 1, and the add is refused.
                int repetidos = 0;

                for (Node node : vboxActividades.getChildren()) {
                    ActividadCCController aec = (ActividadCCController) node;
                    if (aec.getActividadEmisorDto().getCodigo().equalsIgnoreCase(controller.getActividadSeleccionada().getCodigo())) {
                        repetidos++;
                    }
                }

                if (repetidos == 0) {
                    ActividadEmisorDto actividadEmisorDto = new ActividadEmisorDto();
                    actividadEmisorDto.setCodigo(controller.getActividadSeleccionada().getCodigo());
                    actividadEmisorDto.setDescripcion(controller.getActividadSeleccionada().getActividad());
                    // A new activity gets tipo "P" and estado "A". It is principal "S" only when
                    // the list was empty, so the first entry starts as the single principal and
                    // later ones start as "N".
                    actividadEmisorDto.setTipo("P");
                    actividadEmisorDto.setEstado("A");
                    actividadEmisorDto.setPrincipal((vboxActividades.getChildren().isEmpty()) ? "S":"N");
                    ActividadCCController con = new ActividadCCController(actividadEmisorDto, vboxActividades);
                    
                    vboxActividades.getChildren().add(con);
                    GlobalApp.vBoxActividades = vboxActividades;
                } else {
                    funcionesGenerales.MostrarModalInfo("La actividad económica ya fue agregada anteriormente.");
                }
            }      
    }
    
    public void setEmisorDto(EmisorDto emisorDto){
        this.emisorDto = emisorDto;
        // The VBox is published globally before any nodes are added, and each node also receives
        // the VBox reference.
        GlobalApp.vBoxActividades = vboxActividades;
        // A null or empty activity list leaves the VBox unchanged.
        if (emisorDto.getActividadesEconomicas() != null && !emisorDto.getActividadesEconomicas().isEmpty()) {
            FacturacionUtil.marcarActividadPrincipalPorDefecto(emisorDto.getActividadesEconomicas());
            for (ActividadEmisorDto ac : emisorDto.getActividadesEconomicas()) {
                ActividadCCController controller = new ActividadCCController(ac, vboxActividades);
                vboxActividades.getChildren().add(controller);
            }
            
        }
    }
}
