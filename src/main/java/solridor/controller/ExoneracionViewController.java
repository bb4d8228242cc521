/*
 * Backs a form for entering a tax exoneration: document type, document number, issuing
 * institution, date and purchase percentage. Callers pass any existing exoneration to
 * cargarExoneracion, show the window, and then read the public fields and the modifico flag after
 * it hides. On load, the institution list is fetched through FxIo and the type list through
 * TipoExoneracionService. Saving validates the controls and copies them into the public fields.
 * The search button queries the api/v1/hacienda/exoneracion endpoint by document number and fills
 * the other controls from the response.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ExoneracionDto;
import solridor.model.InstitucionExoneracionDto;
import solridor.model.TipoExoneracionDto;
import solridor.service.InstitucionesExoneracionService;
import solridor.service.TipoExoneracionService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FacturacionUtil;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ExoneracionViewController implements Initializable {

    @FXML
    private TextField txtNumeroDoc;

    @FXML
    private TextField txtPorcentaje;

    @FXML
    private DatePicker dpFecha;

    @FXML
    private JFXButton btnCancelar;

    @FXML
    private JFXButton btnGuardar;

    @FXML
    private ComboBox<InstitucionExoneracionDto> cbxInstituciones;

    @FXML
    ComboBox<TipoExoneracionDto> cbxTipoExoneracion;

    ObservableList<TipoExoneracionDto> tipoExoneracionLista;
    ObservableList<InstitucionExoneracionDto> listaInstituciones;

    /**
     * Set to true only after a save that passes validation, and reset to false on cancel, so
     * callers can tell whether the public fields hold new values.
     */
    public boolean modifico = false;

    /**
     * These five fields hold the values loaded by cargarExoneracion until a successful save
     * overwrites them in obtenerDatos.
     */
    public String tipoDocumentoExoneracion;
    public String numeroDocumentoExoneracion;
    public String institucionExoneracion;
    public LocalDateTime fechaDocExoneracion;
    public Integer porcentajeCompraExoneracion;


    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

	getInstitucionExoneracion();
	// Formato supplies the limits: maxLengthFormat with 17 for the document number and
	// integerFormat with 3 for the percentage.
	txtNumeroDoc.setTextFormatter(Formato.getInstance().maxLengthFormat(17));
	txtPorcentaje.setTextFormatter(Formato.getInstance().integerFormat(3));

    }

    /**
     * Every control must be filled or selected; one message covers all missing fields, and false
     * stops the save.
     */
    public Boolean validar() {

	Boolean verificar = true;

	if (dpFecha.getValue() == null) {
	    verificar = false;
	}

	if (txtNumeroDoc.getText().isEmpty()) {
	    verificar = false;
	}

	if (txtPorcentaje.getText().isEmpty()) {
	    verificar = false;
	}

	if (cbxTipoExoneracion.getSelectionModel().getSelectedItem() == null || cbxInstituciones.getSelectionModel().getSelectedItem() == null) {
	    verificar = false;
	}

	if (!verificar) {
	    funcionesGenerales.MostrarModalInfo("Es necesario llenar todos los campos.");
	}

	return verificar;
    }

    @FXML
    private void onBtnCancelar() {
	// Hides the window instead of closing it, so the caller can still read modifico, now false.
	Stage stage = (Stage) btnCancelar.getScene().getWindow();
	stage.hide();
	modifico = false;
    }

    @FXML
    private void onBtnBuscar() {
	onBtnSincronizar();
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {

	// Validation must come first: obtenerDatos calls getCodigo on both selected items and converts
	// the date, which would fail on an empty selection or date.
	if (validar()) {
	    Stage stage = (Stage) btnCancelar.getScene().getWindow();
	    modifico = true;
	    obtenerDatos();
	    stage.hide();
	}

    }

    private void getInstitucionExoneracion() {
	// The supplier fetches the institution list from the service registered in AppContext, and the
	// second lambda handles the response for cbxInstituciones.
	FxIo.supply("factux-instituciones",
		() -> {
		    InstitucionesExoneracionService service = (InstitucionesExoneracionService) AppContext
			    .getInstance()
			    .get("InstitucionesExoneracionService");
		    return service.getInstituciones();
		},
		respuesta -> {
		    if (respuesta != null && respuesta.getEstado()) {
			listaInstituciones = FXCollections.observableArrayList(
				(List<InstitucionExoneracionDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
			cbxInstituciones.setItems(listaInstituciones);
			// The match uses institucionExoneracion as it stands when the response is handled, so
			// a code already stored by cargarExoneracion is picked; a null or unknown code matches
			// nothing, because equalsIgnoreCase(null) is false, and the first institution is
			// selected.
			Optional<InstitucionExoneracionDto> institucionGuardada = listaInstituciones.stream()
				.filter(inst -> inst.getCodigo().equalsIgnoreCase(institucionExoneracion))
				.findFirst();
			if (institucionGuardada.isPresent()) {
			    cbxInstituciones.getSelectionModel().select(institucionGuardada.get());
			} else {
			    cbxInstituciones.getSelectionModel().selectFirst();
			}
		    }
		},
		cbxInstituciones);
    }

    public void cargarExoneracion(String tipoDocumento, String numeroDocumento, String institucion, LocalDateTime fecha, Integer porcentaje) {

	// A non-null tipoDocumento means an existing exoneration is being edited; in that case fecha
	// and porcentaje must also be non-null, because toLocalDate and toString are called on them.
	if (tipoDocumento != null) {

	    cargarTiposExoneracion(tipoDocumento);
	    tipoDocumentoExoneracion = tipoDocumento;
	    numeroDocumentoExoneracion = numeroDocumento;
	    institucionExoneracion = institucion;
	    fechaDocExoneracion = fecha;
	    porcentajeCompraExoneracion = porcentaje;

	    txtNumeroDoc.setText(numeroDocumento);

	    // This only finds the institution if the list is already in the combo box; otherwise the
	    // stored institucionExoneracion lets the load callback select it.
	    Optional<InstitucionExoneracionDto> institucionSeleccionada = cbxInstituciones.getItems().stream()
		    .filter(inst -> inst.getCodigo().equalsIgnoreCase(institucion))
		    .findFirst();

	    institucionSeleccionada.ifPresent(inst -> cbxInstituciones.getSelectionModel().select(inst));

	    txtPorcentaje.setText(porcentaje.toString());
	    dpFecha.setValue(fecha.toLocalDate());

	} else {
	    // With no type given, the type list loads with its first entry selected and the stored
	    // values are cleared, but the text fields and date picker keep their current contents.
	    cargarTiposExoneracion(null);
	    tipoDocumentoExoneracion = null;
	    numeroDocumentoExoneracion = null;
	    institucionExoneracion = null;
	    fechaDocExoneracion = null;
	    porcentajeCompraExoneracion = null;

	}

    }

    public void devolverExoneracion(String tipoDocumento, String numeroDocumento, String institucion, LocalDateTime fecha, Integer porcentaje) {
	if (modifico) {
	    tipoDocumento = tipoDocumentoExoneracion;
	    numeroDocumento = numeroDocumentoExoneracion;
	    institucion = institucionExoneracion;
	    fecha = fechaDocExoneracion;
	    porcentaje = porcentajeCompraExoneracion;

	}
    }

    /**
     * Calls the type service directly and reads the list under the "Tipos" key; a null code
     * selects the first type, and a code with no case-insensitive match passes null to select.
     */
    private void cargarTiposExoneracion(String codigo) {
	try {
	    TipoExoneracionService tipoExoneracionService
		    = (TipoExoneracionService) AppContext.getInstance().get("TipoExoneracionService");
	    Respuesta respuesta = tipoExoneracionService.getTiposExoneracion();
	    if (respuesta.getEstado()) {
		tipoExoneracionLista = FXCollections.observableArrayList((List<TipoExoneracionDto>) respuesta.getResultado("Tipos"));
		cbxTipoExoneracion.setItems(tipoExoneracionLista);
		if (codigo == null) {
		    cbxTipoExoneracion.getSelectionModel().selectFirst();
		} else {
		    TipoExoneracionDto tip = new TipoExoneracionDto();
		    tip = cbxTipoExoneracion.getItems().stream()
			    .filter(c -> c.getCodigo().equalsIgnoreCase(codigo))
			    .findAny()
			    .orElse(null);
		    cbxTipoExoneracion.getSelectionModel().select(tip);
		}
	    } else {
		// A failed response and a thrown exception both empty the type list, so validar later
		// fails until types load.
		cbxTipoExoneracion.getItems().clear();
		funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
	    }
	} catch (Exception e) {
	    cbxTipoExoneracion.getItems().clear();
	    funcionesGenerales.MostrarModalInfo("Error obteniendo la información de los tipos de exoneración.");
	}
    }

    private void obtenerDatos() {
	this.tipoDocumentoExoneracion = cbxTipoExoneracion.getSelectionModel().getSelectedItem().getCodigo();
	this.numeroDocumentoExoneracion = txtNumeroDoc.getText();
	this.institucionExoneracion = cbxInstituciones.getSelectionModel().getSelectedItem().getCodigo();
	// The picked day is stored at 00:00, so any time of day is dropped.
	this.fechaDocExoneracion = ((LocalDate) dpFecha.getValue()).atTime(0, 0);
	// Integer.valueOf throws on non-numeric text, so this relies on the integer formatter set in
	// initialize.
	this.porcentajeCompraExoneracion = Integer.valueOf(txtPorcentaje.getText());
    }

    private void onBtnSincronizar() {
	try {
	    Map<String, Object> params = new HashMap<>();
	    // The typed document number is sent as the "autorizacion" query parameter of a GET
	    // request.
	    params.put("autorizacion", txtNumeroDoc.getText());

	    Request request = new Request("api/v1/hacienda/exoneracion", params);

	    request.get();

	    if (!request.isError()) {
		ExoneracionDto exo = request.readEntity(ExoneracionDto.class);

		// The response carries an institution name, not a code, so FacturacionUtil derives the
		// code used to match against the combo box items.
		String codigoInstitucion = FacturacionUtil.extraerCodigoInstitucion(exo.getNombreInstitucion());

		Optional<InstitucionExoneracionDto> institucionSeleccionada = cbxInstituciones.getItems().stream()
			.filter(inst -> inst.getCodigo().equalsIgnoreCase(codigoInstitucion))
			.findFirst();

		institucionSeleccionada.ifPresent(inst -> cbxInstituciones.getSelectionModel().select(inst));

		// Only the date, percentage, institution and type are filled from the response; the
		// document number field keeps what the user typed.
		dpFecha.setValue(exo.getFechaEmisionFormat().toLocalDate());
		txtPorcentaje.setText(exo.getPorcentajeExoneracion().toString());

		TipoExoneracionDto tip = new TipoExoneracionDto();
		tip = cbxTipoExoneracion.getItems().stream()
			.filter(c -> c.getCodigo().equalsIgnoreCase(exo.getTipoDocumento().getCodigo()))
			.findAny()
			.orElse(null);
		cbxTipoExoneracion.getSelectionModel().select(tip);

	    } else {
		// Any error from the request is reported as a number that does not exist, while thrown
		// exceptions add their own message below.
		funcionesGenerales.MostrarModalInfo("El número de exoneración ingresado no existe.");
	    }

	} catch (Exception ex) {
	    funcionesGenerales.MostrarModalInfo("Error desconocido al consultar información de la exoneración. " + ex.getLocalizedMessage());
	}
    }
}
