/*
 * Shows and edits the signed-in user's account in a JavaFX view. On initialize it fills the
 * emitter combo box for the company held in GlobalApp and loads the branches of the first emitter.
 * It then wires the pencil images to input modals, fetches the user, and moves both combo boxes to
 * that user's emitter and branch. Edits stay in the labels, the password field and the combo boxes
 * until the save handler copies them into the user DTO and sends it to UsuarioService. A
 * successful save also updates GlobalApp's current emitter and branch ids.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class CuentaViewController implements Initializable 
{
    @FXML ImageView imgEditarNombre;
    @FXML ImageView imgEditarApellido;
    @FXML ImageView imgEditarContrasena;
    @FXML ImageView imgEditarSucursal;
    
    @FXML Label txtNombre;
    @FXML Label txtApellido;
    @FXML Label txtCuenta;
    @FXML Label txtSucursal;
    
    @FXML ComboBox <EmisorDto> cbxEmisor;
    @FXML ComboBox <SucursalEmisorDto> cbxSucursal;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    
    /**
     * Backing lists are replaced on each load, and the combo boxes show these lists directly.
     */
    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    
    /**
     * Replaced in initialize by the user fetched from the service; the save handler edits and
     * sends this same object.
     */
    UsuarioDto usuarioSeleccionado = new UsuarioDto();
    /**
     * Stays null until the password modal is used, and only a non-null value is copied into the
     * user's hash on save.
     */
    String nuevaContraseña = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        
        // Emitters must be loaded first because getUsuarioId searches cbxEmisor's items to select
        // the user's emitter.
        cargarEmisores();
        if (!cbxEmisor.getSelectionModel().isEmpty())
        {
            // Runs only when the emitter load succeeded and selectFirst found at least one
            // emitter.
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
        
        //Editar el nombre
        imgEditarNombre.setOnMouseClicked((MouseEvent event) -> txtNombre.setText(funGenerales.MostrarInputModal(txtNombre.getText(),"Nombre")));
        //Editar el apellido
        imgEditarApellido.setOnMouseClicked((MouseEvent event) -> txtApellido.setText(funGenerales.MostrarInputModal(txtApellido.getText(),"Apellido")));
        //Editar la contraseña
        imgEditarContrasena.setOnMouseClicked((MouseEvent event) -> nuevaContraseña = funGenerales.MostrarInputModal(null,"Nueva ccontraseña"));
        
        // Runs last, so the user's own data overwrite the default first-emitter and first-branch
        // selections made above.
        usuarioSeleccionado = getUsuarioId(GlobalApp.idUsuario);
    }
    
    /**
     * Fills the labels from the user returned under the OK key and syncs both combo boxes with the
     * user's emitter and branch; returns that user, or null after showing an error modal.
     */
    private UsuarioDto getUsuarioId(Integer idUsuario)
    {
        // Obtener el valor de la llave UsuarioService configurada anteriormente
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        //Obtener una respuesta de parte del servicio según el método que se usará
        Respuesta respuesta = service.getUsuario(idUsuario);
        
        if (respuesta.getEstado())
        {
            //Carga la información del usuario en su representación gráfica
            UsuarioDto usuarioDto= (UsuarioDto) respuesta.getResultado(ESTADO.OK.VALUE());
            txtNombre.setText(usuarioDto.getNombre());
            txtApellido.setText(usuarioDto.getPrimerApellido());
            txtCuenta.setText(usuarioDto.getCorreo());
            
            try 
            {
                if(usuarioDto.getEmisor() != null)
                {
                    EmisorDto emi = new EmisorDto();
                    // Matches by id against the already loaded emitters rather than selecting the
                    // DTO from the service, because the combo box holds its own instances.
                    emi = cbxEmisor.getItems().stream().filter (c -> c.getId().equals(usuarioDto.getEmisor().getId())).findAny().orElse(null);
                    cbxEmisor.getSelectionModel().select(emi);
                    
                    // Reloading the branches selects the first branch, which is kept when the user
                    // has no branch or it is not found in the list.
                    cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                    
                    if(!(cbxSucursal.getSelectionModel().isEmpty()) && (usuarioDto.getSucursal() != null))
                    {
                        SucursalEmisorDto suc = new SucursalEmisorDto();
                        suc = cbxSucursal.getItems().stream().filter (c -> c.getId().equals(usuarioDto.getSucursal().getId())).findAny().orElse(null);
                        cbxSucursal.getSelectionModel().select(suc);
                    }
                }
            } catch (Exception ex)
            {
                txtSucursal.setText("Sin asignar");
            }
            try 
            {
                // The label shows the stored branch name even if the combo box could not select
                // it; a null branch throws and falls back to "Sin asignar".
                txtSucursal.setText(usuarioDto.getSucursal().getNombre());
            } catch (Exception ex)
            {
                txtSucursal.setText("Sin asignar");
            }
            
            return usuarioDto;
        }
        else
        {
            //Muestra un mensaje de error en caso de que algo haya salido mal
            funcionesGenerales.MostrarModalInfo("Ocurrió un error obteniendo la información de la cuenta.");
            
            return null;
        }
    }
    
    @FXML
    private void onCbxEmisorChanged(ActionEvent event)
    {
        // Reloads the branch list each time the emitter changes, so cbxSucursal only ever offers
        // branches of the selected emitter.
        if (!cbxEmisor.getSelectionModel().isEmpty())
        {
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }
    
    @FXML
    private void onCbxSucursalChanged(ActionEvent event)
    {
        if (!cbxSucursal.getSelectionModel().isEmpty())
        {
            txtSucursal.setText(cbxSucursal.getSelectionModel().getSelectedItem().getNombre());
        }
    }
    
    @FXML
    private void obBtnGuardarInfo(ActionEvent event)
    {
        // The labels hold the edited values because the edit modals write their results back into
        // them.
        usuarioSeleccionado.setNombre(txtNombre.getText());
        usuarioSeleccionado.setPrimerApellido(txtApellido.getText());
        
        if(nuevaContraseña != null)
        {
            usuarioSeleccionado.setHash(nuevaContraseña);
        }
         
        // The branch is copied only when an emitter is selected; otherwise both keep the values
        // the user was loaded with.
        if(!cbxEmisor.getSelectionModel().isEmpty())
        {
            usuarioSeleccionado.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
            
            if(!cbxSucursal.getSelectionModel().isEmpty())
            {
                usuarioSeleccionado.setSucursal(cbxSucursal.getSelectionModel().getSelectedItem());
            }
        }
        
        // Obtener el valor de la llave UsuarioService configurada anteriormente
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
        //Obtener una respuesta de parte del servicio según el método que se usará
        Respuesta respuesta = service.saveUsuario(usuarioSeleccionado);

        if (respuesta.getEstado())
        {
            // GlobalApp ids change only after a successful save, so the rest of the application
            // keeps the previous emitter and branch if saving fails.
            if(!cbxEmisor.getSelectionModel().isEmpty())
            {
                GlobalApp.idEmisor = cbxEmisor.getSelectionModel().getSelectedItem().getId();
            }
            if(!cbxSucursal.getSelectionModel().isEmpty())
            {
                GlobalApp.idSucursal = cbxSucursal.getSelectionModel().getSelectedItem().getId();
            }
            
            //Muestra un mensaje de confirmación
            funcionesGenerales.MostrarModalInfo("La información de la cuenta se actualizó correctamente.");
        }
        else
        {
            //Muestra un mensaje de error en caso de que algo haya salido mal
            funcionesGenerales.MostrarModalInfo("Ocurrió un error actualizando la información de la cuenta.");
        }
    }
    
    private void cargarEmisores()
    {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // Emitters come from the result key "Emisores"; on failure the combo keeps its items and
        // nothing is selected.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado())
        {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }
    
    private void cargarSucursales(Integer IdEmisor)
    {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // Clearing before the status check means a failed fetch leaves the branch combo empty
        // instead of showing another emitter's branches.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado())
        {
             sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
             cbxSucursal.setItems(sucursalLista);
             cbxSucursal.getSelectionModel().selectFirst();
        }
    }
}
