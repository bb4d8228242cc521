/*
 * Runs a dialog that creates or edits one branch of an issuer. The caller sets the issuer with
 * setEmisor. To edit, it also loads a branch with setSucursalSeleccionada and calls
 * setNuevo(false). Saving runs validarSucursal, builds a SucursalEmisorDto from the fields and
 * passes it to the SucursalEmisorService held in AppContext. The nuevo flag alone decides whether
 * the loaded branch's id is sent. Once validation passes, the window is hidden whether the save
 * succeeds or fails.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class MantSucursalViewController implements Initializable {
	
	@FXML 
	JFXButton btnGuardar;
	@FXML 
	JFXButton btnCancelar;
	
	
	@FXML private TextField txtTelefono;
	@FXML private TextField txtSenas;
	@FXML private TextField txtCodigo;
	@FXML private TextField txtNombre;
	@FXML private TextField txtFactura;
	@FXML private TextField txtTiquete;
	@FXML private TextField txtNotaDebito;
	@FXML private TextField txtNotaCredito;
	@FXML private TextField txtEmisor;
	@FXML private TextField txtRechazo;
	@FXML private TextField txtAceptacion;
	@FXML private TextField txtAceptacionParcial;

	@FXML ImageView btnCargarCertificado;
	
	ObservableList<EmisorDto> emisoresLista;
	
	/**
	 * Defaults to true, so a dialog opened without setNuevo(false) saves with a null id even when
	 * a branch was loaded.
	 */
	private boolean nuevo = true;
	
	private SucursalEmisorDto sucursalSeleccionada = null;
	
	/**
	 * Filled from the loaded branch, but guardarSucursal takes its id from sucursalSeleccionada,
	 * not from this field.
	 */
	public Integer idSucursal = null;
	public EmisorDto emisor = null;
	
	FuncionesGenerales funcionesGenerales = new  FuncionesGenerales();
	/**
	 * Only setSucursalSeleccionada fills this, so a new branch is saved with a null activity code.
	 */
	String actividad = null;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// The code field receives Formato's integer formatter with limit 3; validarSucursal then
		// requires exactly three characters.
		txtCodigo.setTextFormatter(Formato.getInstance().integerFormat(3));
		txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(140));
	}
	
	@FXML
	private void OnBtnGuardar(ActionEvent event) {
		guardarSucursal();
	}
	
	@FXML
	private void OnBtnCancelar(ActionEvent event) {
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
	}
	
	private void guardarSucursal() {
	
		if(validarSucursal()) {
			
			Integer id;
			// A new branch sends a null id. In edit mode sucursalSeleccionada must have been set,
			// or getId throws NullPointerException.
			if(nuevo)
				id = null;
			else
				id = sucursalSeleccionada.getId();
			
			Stage stage = (Stage) btnGuardar.getScene().getWindow();
			
			SucursalEmisorDto  sucursalEmisorDto = new SucursalEmisorDto();
			sucursalEmisorDto.setId(id);
			sucursalEmisorDto.setNombre(txtNombre.getText());
			// Validation only checks length, so "007" passes and is stored as the integer 7.
			sucursalEmisorDto.setCodigo(Integer.valueOf(txtCodigo.getText()));
			// An empty sequence field is stored as null, not 0.
			sucursalEmisorDto.setSecuenciaFactura(parseSecuencia(txtFactura.getText()));
			sucursalEmisorDto.setSecuenciaTiquete(parseSecuencia(txtTiquete.getText()));
			sucursalEmisorDto.setSecuenciaNotaCredito(parseSecuencia(txtNotaCredito.getText()));
			sucursalEmisorDto.setSecuenciaNotaDebito(parseSecuencia(txtNotaDebito.getText()));
			sucursalEmisorDto.setSecuenciaAcepta(parseSecuencia(txtAceptacion.getText()));
			sucursalEmisorDto.setSecuenciaAceptaParcial(parseSecuencia(txtAceptacionParcial.getText()));
			sucursalEmisorDto.setSecuenciaRechaza(parseSecuencia(txtRechazo.getText()));
			sucursalEmisorDto.setTelefono(txtTelefono.getText());
			sucursalEmisorDto.setSenas(txtSenas.getText());
			sucursalEmisorDto.setEmisor(this.emisor);
			sucursalEmisorDto.setCodigoActividad(actividad);
			
			SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
			Respuesta respuesta = service.saveSucursalEmisor(sucursalEmisorDto);
			if(respuesta.getEstado()) {
				
				funcionesGenerales.MostrarModalInfo("Sucursal guardada correctamente.");
				
			} else {
			
				funcionesGenerales.MostrarModalInfo("Error guardando la sucursal.");
			}
			// Reached after both the success and the error message, so a failed save also closes
			// the dialog.
			stage.hide();
		}
	}

	/**
	 * Returns null for null or blank text and trims before parsing, so " 15 " gives 15.
	 * Non-numeric text throws NumberFormatException, which guardarSucursal does not catch.
	 */
	private Integer parseSecuencia(String texto) {
		if (texto == null || texto.trim().isEmpty())
			return null;
		return Integer.valueOf(texto.trim());
	}

	public SucursalEmisorDto getSucursalSeleccionada() {
		return sucursalSeleccionada;
	}

	/**
	 * Fills the form from an existing branch. Every sequence getter is dereferenced with toString,
	 * so all seven sequences must be non-null. It leaves nuevo unchanged.
	 */
	public void setSucursalSeleccionada(SucursalEmisorDto sucursalSeleccionada) {
		
		this.sucursalSeleccionada = sucursalSeleccionada;
		
		if(sucursalSeleccionada != null) {
			
			idSucursal = sucursalSeleccionada.getId();
			// Zero-pads the code so 7 shows as "007" and passes the three-character check on save.
			txtCodigo.setText(String.format("%03d", sucursalSeleccionada.getCodigo()));
			txtNombre.setText(sucursalSeleccionada.getNombre());
			txtFactura.setText(sucursalSeleccionada.getSecuenciaFactura().toString());
			txtTiquete.setText(sucursalSeleccionada.getSecuenciaTiquete().toString());
			txtNotaDebito.setText(sucursalSeleccionada.getSecuenciaNotaDebito().toString());
			txtNotaCredito.setText(sucursalSeleccionada.getSecuenciaNotaCredito().toString());
			txtAceptacion.setText(sucursalSeleccionada.getSecuenciaAcepta().toString());
			txtAceptacionParcial.setText(sucursalSeleccionada.getSecuenciaAceptaParcial().toString());
			txtRechazo.setText(sucursalSeleccionada.getSecuenciaRechaza().toString());
			txtTelefono.setText(sucursalSeleccionada.getTelefono());
			txtSenas.setText(sucursalSeleccionada.getSenas());
			this.actividad = sucursalSeleccionada.getCodigoActividad();
		}
	}
	
	
	/**
	 * Checks the name first, then the code. It shows a modal and returns false at the first
	 * failure, so only one message appears per attempt.
	 */
	public Boolean validarSucursal() {
		
		if(txtNombre.getText().isEmpty()) {
			funcionesGenerales.MostrarModalInfo("Es necesario llenar el nombre de la sucursal.");
			return false;
		} else if (txtCodigo.getText().length()!=3 || txtCodigo.getText() == null) {
			funcionesGenerales.MostrarModalInfo("El codigo debe de tener 3 digitos.");
			return false;
		}
		
		return true;
	}

	public Integer getIdSucursal() {
		return idSucursal;
	}

	public void setIdSucursal(Integer idSucursal) {
		this.idSucursal = idSucursal;
	}
	
	
	public EmisorDto getEmisor() {
		return emisor;
	}

	/**
	 * Stores the issuer that guardarSucursal attaches to the DTO. It writes to txtEmisor, so call
	 * it only after the FXML fields are injected.
	 */
	public void setEmisor(EmisorDto emisor) {
		this.emisor = emisor;
		
		if(emisor != null)
			txtEmisor.setText(emisor.getNombre());
	}

	public boolean isNuevo() {
		return nuevo;
	}

	public void setNuevo(boolean nuevo) {
		this.nuevo = nuevo;
	}
	
	
}
