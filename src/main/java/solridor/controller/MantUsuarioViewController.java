/*
 * Runs a dialog that creates or updates a user of the current company. initialize loads
 * Activo/Inactivo into the state combo. setUsuario switches to edit mode by replacing the default
 * empty UsuarioDto, relabeling the button and filling the fields. OnBtnCrear checks four required
 * fields, then copies the form into that DTO. It sets the company from GlobalApp.idEmpresa and
 * saves through the UsuarioService held in AppContext. The window closes only on success.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MantUsuarioViewController implements Initializable {
	
	@FXML 
	private TextField txtNombre;
	@FXML 
	private TextField txtCorreo;
	@FXML 
	private JFXCheckBox checkAdministrador;
	@FXML
	private TextField txtApellido;
	@FXML 
	private PasswordField txtPass;
	@FXML
	private ComboBox<String> cbxEstado;
	@FXML
	private JFXButton btnCrear;
	
	/**
	 * A fresh DTO is used for creation. setUsuario replaces it, so an update reuses the loaded
	 * object and keeps its id.
	 */
	UsuarioDto usuario = new UsuarioDto();
	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
			
		List<String> estados = Arrays.asList("Activo", "Inactivo");
		
		ObservableList<String> listaEstados = FXCollections.observableArrayList(estados);
		cbxEstado.setItems(listaEstados);
		// "Activo" is the default state for a new user.
		cbxEstado.getSelectionModel().selectFirst();
	}
	
	@FXML
	private void OnBtnCrear() {
		
		// Checks run in order: name, surname, email, password. The first empty field shows its
		// message and stops the save.
		if(txtNombre.getText().isEmpty()) {
			
			funcionesGenerales.MostrarModalInfo("El campo [nombre] es requerido.");
			return;
			
		} else if(txtApellido.getText().isEmpty()) {
			
			funcionesGenerales.MostrarModalInfo("El campo [apellido] es requerido.");
			return;
		} else if(txtCorreo.getText().isEmpty()) {
			
			funcionesGenerales.MostrarModalInfo("El campo [correo electrónico] es requerido.");
			return;
			
		} else if(txtPass.getText().isEmpty()) {
			
			funcionesGenerales.MostrarModalInfo("El campo [contraseña] electrónico es requerido.");
			return;
		}
		
		usuario.setCorreo(txtCorreo.getText());
		usuario.setNombre(txtNombre.getText());
		usuario.setPrimerApellido(txtApellido.getText());
		// setUsuario prefills this field with the stored hash, so an untouched edit sends that
		// same value back.
		usuario.setHash(txtPass.getText()) ;
		// "Activo" maps to "A" and "Inactivo" to "I".
		usuario.setEstado(cbxEstado.getSelectionModel().getSelectedItem().equalsIgnoreCase("activo") ? "A" : "I");
		// A ticked checkbox gives role "A"; otherwise "P".
		usuario.setRolDescripcion(checkAdministrador.isSelected() ? "A" : "P");
		usuario.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
		
		UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
		Respuesta respuesta = service.saveUsuario(usuario);
		
		if(respuesta.getEstado()) {
			
			funcionesGenerales.MostrarModalInfo("Usuario ["+txtCorreo.getText()+"] guardado correctamente.");
			
			//Si cambia el perfil de administrador del usuario que inicio la sesión
			if(GlobalApp.idUsuario.equals(usuario.getId()))
				GlobalApp.usuarioAdmin = checkAdministrador.isSelected();
			
			// Only a successful save closes the dialog. On error it stays open so the user can
			// correct the data.
			Stage stage = (Stage) txtNombre.getScene().getWindow();
			stage.hide();
			
		} else {
			
			funcionesGenerales.MostrarModalInfo("Ocurrió un error guardando el usuario: " +respuesta.getMensaje());
		}
	}
	
	@FXML
	private void OnBtnCancelar() {
		Stage stage = (Stage) txtNombre.getScene().getWindow();
		stage.hide();
		
	}

	/**
	 * Call after FXML injection. Role "A" ticks the checkbox; any other role leaves the checkbox
	 * untouched. State "A" selects Activo; anything else selects Inactivo.
	 */
	public void setUsuario(UsuarioDto usuario) {
		this.usuario = usuario;
		btnCrear.setText("Actualizar");
		
		txtNombre.setText(usuario.getNombre());
		txtApellido.setText(usuario.getPrimerApellido());
		txtCorreo.setText(usuario.getCorreo());
		txtPass.setText(usuario.getHash());
		
		if(usuario.getRolDescripcion().equalsIgnoreCase("A"))
			checkAdministrador.setSelected(true);
		
		if(usuario.getEstado().equalsIgnoreCase("A"))
			cbxEstado.getSelectionModel().selectFirst();
		else
			cbxEstado.getSelectionModel().selectLast();
			
	}
}
