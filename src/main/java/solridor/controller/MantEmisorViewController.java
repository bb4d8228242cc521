/*
 * Runs a JavaFX form that creates or edits an issuer record and manages that record's digital
 * certificate. On start it fills the identification-type and address combo boxes from services. A
 * record passed to setEmisorSeleccionado is copied into the fields, and saving validates the
 * input, builds a new EmisorDto and sends it through EmisorService. The address boxes form a chain
 * (province, canton, district, neighborhood) in which each level is reloaded for the selected
 * parent and then selects its first item, so the next level always has a parent to query. A
 * separate modal checks and uploads a .p12/.pfx file over HTTP, and it shares the current PIN and
 * file flags with the main form.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CantonDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.ProvinciaDto;
import solridor.model.TokenDto;
import solridor.model.VBarrioDto;
import solridor.model.VDistritoDto;
import solridor.service.BarrioService;
import solridor.service.CantonService;
import solridor.service.DistritoService;
import solridor.service.EmisorService;
import solridor.service.ParametroService;
import solridor.service.ProvinciaService;
import solridor.service.TipoIdentificacionService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Acts as an FXML controller. setEmisorSeleccionado must be called only after initialize has run,
 * because loading a record matches stored codes against combo box lists that initialize fills.
 */
public class MantEmisorViewController implements Initializable {

    @FXML
    JFXButton btnGuardar;
    @FXML
    JFXButton btnCancelar;
    @FXML
    Label lblRespuesta;
    @FXML
    Label lblEstadoCertificado;
    @FXML
    private TextField txtIdentificacion;
    @FXML
    private TextField txtNombre;
    @FXML
    private TextField txtTelefono;
    @FXML
    private TextField txtFax;
    @FXML
    private TextField txtUsuarioHacienda;
    @FXML
    private TextField txtTerminalDefecto;
    @FXML
    private TextField txtPaisDefecto;
    @FXML
    private TextField txtCertificado;
    @FXML
    private TextField txtPaisFax;
    @FXML
    private TextField txtPaisTelefono;
    @FXML
    private TextField txtNombreComercial;
    @FXML
    private TextField txtOtrasSenas;
    @FXML
    private TextField txtCorreo;
    @FXML
    private TextField txtRegistroFiscal8707;
    @FXML
    private PasswordField txtContrasenaHacienda;
    @FXML
    ComboBox<IdentificacionDto> cbxTipoIdentificacion;
    @FXML
    JFXCheckBox actBarrio;
    @FXML
    ComboBox<ProvinciaDto> cbxProvincias;
    @FXML
    ComboBox<VDistritoDto> cbxDistritos;
    @FXML
    ComboBox<VBarrioDto> cbxBarrios;
    @FXML
    ComboBox<CantonDto> cbxCantones;
    @FXML
    private JFXCheckBox checkActivo;
    
    /**
     * Starts as an empty EmisorDto instead of null, so actualizarEstadoCertificado and the
     * certificate button can read it before any record is set. The certificate button checks its
     * id, so the modal stays closed until a record with an id has been assigned.
     */
    public EmisorDto emisorSeleccionado=new EmisorDto();
    /**
     * These lists back the combo boxes, and each loader replaces its list with a fresh one on
     * every reload.
     */
    ObservableList<IdentificacionDto> tipoIdentificacionesLista;
    ObservableList<ProvinciaDto> provinciasLista;
    ObservableList<CantonDto> cantonesLista;
    ObservableList<VDistritoDto> distritosLista;
    ObservableList<VBarrioDto> barrioLista;
    /**
     * Set to the uploaded file only after subirCertificado reports success.
     */
    File certificadoSeleccionado=null;
    /**
     * This is the PIN that guardarEmisor sends. It comes from the loaded record (a null PIN
     * becomes "") or from the last successful upload in the modal, and never from a visible field,
     * so saving an existing issuer resends the stored PIN unless a new certificate replaces it.
     */
    private String pinCertificadoActual = "";
    /**
     * When true, guardarEmisor sends a null id so the service receives the record as new.
     * Otherwise it reuses the id of emisorSeleccionado. Because the field is public, it can be set
     * from outside before the form is used.
     */
    public boolean nuevoEmisor = false;
    /**
     * Becomes true after a successful certificate upload in the modal.
     */
    public boolean cambioFile=false;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * Both lists are built by llenarList from the injected fields, so they can only be filled once
     * FXML injection has happened.
     */
    List<TextField> camposVacios;
    List<PasswordField> contraseñasVacios;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The order of these calls matters. Each loader reads the selection left by the one before
        // it: provinces pick their first item, cantons load for that province, districts for that
        // canton, and neighborhoods for that district. The province, canton and district services
        // must each return at least one item for the chain to get through.
        llenarList();
        getTipoIdentificaciones();
        getProvincias();
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(),false);
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),false);
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
        
        // The cap of 12 matches the longest identification that validaCedula accepts (type "03",
        // 11 or 12 digits). The country-code fields get 3, the exact length that validaCedula
        // requires for the phone country code.
        txtIdentificacion.setTextFormatter(Formato.getInstance().integerFormat(12));
        txtNombre.setTextFormatter(Formato.getInstance().letrasFormat(80));
        txtNombreComercial.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        txtOtrasSenas.setTextFormatter(Formato.getInstance().maxLengthFormat(160));
        txtPaisTelefono.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtFax.setTextFormatter(Formato.getInstance().integerFormat(20));
        txtPaisFax.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtTelefono.setTextFormatter(Formato.getInstance().integerFormat(20));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        txtUsuarioHacienda.setTextFormatter(Formato.getInstance().maxLengthFormat(120));
        txtContrasenaHacienda.setTextFormatter(Formato.getInstance().maxLengthFormat(120));
        
        // Returning null from the filter makes the TextFormatter discard the edit. Any typing or
        // paste that would leave more than 12 characters is therefore dropped whole; for example,
        // pasting 13 characters into an empty field leaves it empty.
        txtRegistroFiscal8707.setTextFormatter(new TextFormatter<>((change -> {
                if (change.getControlNewText().length() <= 12) {
                    return change;
                }
                return null;
            })
        ));
        // This call runs again from cargarEmisorSeleccionado and after an upload, once
        // txtCertificado holds a certificate name.
        actualizarEstadoCertificado();
    }    
    /**
     * Creates new lists on every call, so calling it again replaces the entries instead of adding
     * to them.
     */
    public void llenarList(){
        camposVacios=new ArrayList<>();
        contraseñasVacios=new ArrayList<>();
        camposVacios.add(txtIdentificacion);
        camposVacios.add(txtNombre);
        camposVacios.add(txtTelefono);
        camposVacios.add(txtTerminalDefecto);
        camposVacios.add(txtOtrasSenas);
        camposVacios.add(txtUsuarioHacienda);
        camposVacios.add(txtCertificado);
        camposVacios.add(txtPaisTelefono);
        camposVacios.add(txtCorreo);
        camposVacios.add(txtTerminalDefecto);
        camposVacios.add(txtOtrasSenas);
        camposVacios.add(txtUsuarioHacienda);
        contraseñasVacios.add(txtContrasenaHacienda);
    }    
    
    
    @FXML
    private void OnBtnGuardar(ActionEvent event) {
        guardarEmisor();
    }
    
    @FXML
    private void activarBarrio(ActionEvent event) {
        // Unchecking disables the box and clears its value. guardarEmisor's catch block then
        // stores a null neighborhood code.
        if(actBarrio.isSelected()==false){
            cbxBarrios.setDisable(true);
            cbxBarrios.setValue(null);
        }else{
            cbxBarrios.setDisable(false);
            // Re-enabling selects the first neighborhood, which requires cbxBarrios to hold at
            // least one item.
            cbxBarrios.setValue(cbxBarrios.getItems().get(0));
        }
    }
    
    @FXML
    private void OnBtnCorreoPrueba(ActionEvent event) {
        ParametroService parametroService  = (ParametroService) AppContext.getInstance().get("ParametroService");
    }
    
    @FXML
    private void OnBtnCancelar(ActionEvent event) {
        // Only hides the window. Nothing typed into the form is saved.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }
    
    @FXML
    private void OnbtnAgregarCertificado(ActionEvent event) {
        // The upload URL puts the issuer id in its path, so a record without an id, such as a new
        // issuer not yet saved, is stopped here with a message.
        if (emisorSeleccionado == null || emisorSeleccionado.getId() == null) {
            funcionesGenerales.MostrarModalInfo("Primero debe guardar el emisor para agregar su certificado.");
            return;
        }
        mostrarModalAgregarCertificado(emisorSeleccionado.getId());
    }
    
    /**
     * Shows a modal for the first check that fails and returns false; if every check passes it
     * returns true. The identification length depends on the type code: "01" needs 9, "02" needs
     * 10, "03" needs 11 or 12, and "04" needs 10, while any other code skips the length check. For
     * example, type "03" with 10 digits fails with the DIMEX message.
     */
    private boolean validaCedula(String tipo){
        if(txtIdentificacion.getText().isEmpty()==false || txtIdentificacion.getText()!=null){
            if(tipo.equalsIgnoreCase("01")){
                if(txtIdentificacion.getText().length()!=9){
                    funcionesGenerales.MostrarModalInfo("La cédula física debe de contener 9 digitos.");
                    return false;
                }
            }else if(tipo.equalsIgnoreCase("02")){
                if(txtIdentificacion.getText().length()!=10){
                    funcionesGenerales.MostrarModalInfo("La cédula jurídica debe de contener 10 digitos.");
                    return false;
                }
            }else if(tipo.equalsIgnoreCase("03")){
                if(txtIdentificacion.getText().length()<11 || txtIdentificacion.getText().length()>12){
                    funcionesGenerales.MostrarModalInfo("El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio.");
                    return false;
                }
            }else if(tipo.equalsIgnoreCase("04")){
                if(txtIdentificacion.getText().length()!=10){
                    funcionesGenerales.MostrarModalInfo("El NITE debe de contener 10 digitos.");
                    return false;
                }
            }
        }
        // The phone country code must be exactly 3 characters: "506" passes and "50" fails.
        if(txtPaisTelefono.getText().length()!=3 || txtPaisTelefono.getText()==null){
            funcionesGenerales.MostrarModalInfo("El codigo del país del telefono debe de contener 3 digitos.");
            return false;
        }else if(txtCorreo.getText().matches("\\s*\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\\s*")==false){
            funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
            return false;
        }else if(txtTerminalDefecto.getText().length()!=5|| txtPaisTelefono.getText()==null){
            funcionesGenerales.MostrarModalInfo("El codigo del país del telefono debe de contener 3 digitos.");
            return false;
        }
        return true;
    }
    
    /**
     * Builds a new EmisorDto from the form fields instead of editing emisorSeleccionado, so
     * anything not copied here is not carried over from the loaded record.
     */
    private void guardarEmisor(){
        if(validaCedula(cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigo())){
            Integer id=null;
            Integer idCreado=null;
            if(nuevoEmisor){
               id=null; 
            }else{
               id=emisorSeleccionado.getId(); 
            }
            // The stage is taken before the save so it can be hidden once the save succeeds.
            Stage stage = (Stage) btnGuardar.getScene().getWindow();
            EmisorDto emisorDto=new EmisorDto();
            String activo;
            // A checked box maps to "A" and an unchecked one to "I". cargarEmisorSeleccionado maps
            // these back, treating anything other than "A" as inactive.
            if(checkActivo.isSelected()){
                activo="A";
            }else{
                activo="I";
            }
            emisorDto.setId(id);
            emisorDto.setNombre(txtNombre.getText());
            emisorDto.setNombreComercial(txtNombreComercial.getText());
            emisorDto.setNumeroIdentificacion(txtIdentificacion.getText());
            emisorDto.setCodigoProvincia(cbxProvincias.getSelectionModel().getSelectedItem().getCodigo());
            emisorDto.setCodigoCanton(cbxCantones.getSelectionModel().getSelectedItem().getCodigo());
            emisorDto.setCodigoDistrito(cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
            try {
                // When no neighborhood is selected, getSelectedItem() is null and calling
                // getCodigo throws. The catch then stores a null code.
                emisorDto.setCodigoBarrio(cbxBarrios.getSelectionModel().getSelectedItem().getCodigo());
            } catch (Exception e) {
                emisorDto.setCodigoBarrio(null);
            }
            emisorDto.setOtrasSenas(txtOtrasSenas.getText());
            // intergerOf turns empty or non-numeric text into null; for example, "" gives null and
            // "2222" gives 2222. Text beyond the int range, such as "99999999999", also gives
            // null.
            emisorDto.setPaisTelefono(intergerOf(txtPaisTelefono.getText()));
            emisorDto.setTelefono(intergerOf(txtTelefono.getText()));
            emisorDto.setPaisFax(intergerOf(txtPaisFax.getText()));
            emisorDto.setFax(intergerOf(txtFax.getText()));
            emisorDto.setCorreo(txtCorreo.getText());
            emisorDto.setPassCorreo(""); // NO SE GUARDA 
            emisorDto.setUsuarioHacienda(txtUsuarioHacienda.getText());
            emisorDto.setPassHacienda(txtContrasenaHacienda.getText());
            emisorDto.setNombreCertificado(txtCertificado.getText());
            // Sends the PIN held in pinCertificadoActual rather than any text the user typed on
            // this form.
            emisorDto.setPassCertificado(pinCertificadoActual);
            emisorDto.setTerminalDefecto(txtTerminalDefecto.getText());
            emisorDto.setPaisDefecto(txtPaisDefecto.getText());
            emisorDto.setEstado(activo);
            emisorDto.setRegistroFiscal8707(txtRegistroFiscal8707.getText());
            emisorDto.setTipoIdentificacion(cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigoHac());
            // The issuer is always linked to the company id held in GlobalApp.idEmpresa.
            emisorDto.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            
            EmisorService service = (EmisorService) AppContext.getInstance().get("EmisorService");
            Respuesta respuesta = service.saveEmisor(emisorDto);
            // On success the window is hidden. On failure it stays open with the values still in
            // place so the user can retry.
            if (respuesta.getEstado()) {
                EmisorDto resp = (EmisorDto) respuesta.getResultado("Emisor");
                id = resp.getId();
                funcionesGenerales.MostrarModalInfo("Emisor guardado correctamente.");
                stage.hide();
            }else{
               funcionesGenerales.MostrarModalInfo("Error al guardar emisor"); 
            }
        }
    
    }
    
    /**
     * Integer.valueOf throws NumberFormatException for null, empty, non-numeric and out-of-range
     * text. All of these come back as null.
     */
    private Integer intergerOf(String texto){
        Integer integer=null;
        try {
            integer=Integer.valueOf(texto);
        } catch (NumberFormatException n) {
            integer=null;
        }
        return integer;
    }
    /**
     * Turns a stored number into text for the fields filled in cargarEmisorSeleccionado.
     */
    private String stringOf(Integer valor){
        String string=null;
        try {
            string=String.valueOf(valor);
        } catch (Exception n) {
            string="";
        }
        return string;
    }
    
    @FXML
    private void onCbxProvincias(ActionEvent event){
        // Reloads the cantons for the newly chosen province and selects the first one. Reloading
        // districts and neighborhoods is left to the canton and district handlers.
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(),false);
    }
    @FXML
    private void onCbxCantones(ActionEvent event){
        // Districts are requested with the province id converted to text, not
        // ProvinciaDto.getCodigo, together with the canton code.
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),false);
    }
    
    @FXML
    private void onCbxDistritos(ActionEvent event){
        // Neighborhoods use the same province-id text and canton code as districts, plus the
        // selected district code.
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
    }
    
    /**
     * Walks the address chain from the top down. Each level's list is reloaded for the parent just
     * selected before the stored code is matched, so the lists and the record stay consistent.
     * Matching ignores case, and a code missing from the list selects null. For example, a stored
     * province code "1" selects the province whose getCodigo is "1".
     */
    private void cargarEmisorSeleccionado(EmisorDto emi){
        txtNombre.setText(emi.getNombre());
        txtNombreComercial.setText(emi.getNombreComercial());
        txtIdentificacion.setText(emi.getNumeroIdentificacion());
        
        ProvinciaDto pro=new ProvinciaDto();
        pro=cbxProvincias.getItems()
            .stream()
            .filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoProvincia()))
            .findAny()
            .orElse(null);
        cbxProvincias.getSelectionModel().select(pro);
        // Cantons are reloaded explicitly here rather than relying on the province handler, so the
        // canton list matches the new province before the canton code is looked up.
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(),false);
        
        CantonDto can=new CantonDto();
        can=cbxCantones.getItems()
            .stream()
            .filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoCanton()))
            .findAny()
            .orElse(null);
        cbxCantones.getSelectionModel().select(can);
        
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),false);

        VDistritoDto dis=new VDistritoDto();
        dis=cbxDistritos.getItems()
            .stream()
            .filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoDistrito()))
            .findAny()
            .orElse(null);
        cbxDistritos.getSelectionModel().select(dis);
        
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());

        VBarrioDto bar=new VBarrioDto();
        bar=cbxBarrios.getItems()
            .stream()
            .filter(c -> c.getCodigo().equalsIgnoreCase(emi.getCodigoBarrio()))
            .findAny()
            .orElse(null);
        // The neighborhood is selected whatever state the actBarrio checkbox is in.
        cbxBarrios.getSelectionModel().select(bar);
        
        txtOtrasSenas.setText(emi.getOtrasSenas());
        txtPaisTelefono.setText(stringOf(emi.getPaisTelefono()));
        txtTelefono.setText(stringOf(emi.getTelefono()));
        txtPaisFax.setText(stringOf(emi.getPaisFax()));
        txtFax.setText(stringOf(emi.getFax()));
        txtCorreo.setText(emi.getCorreo());
        txtUsuarioHacienda.setText(emi.getUsuarioHacienda());
        // Putting the stored password back into the field means a save without changes sends the
        // same password again.
        txtContrasenaHacienda.setText(emi.getPassHacienda());
        txtCertificado.setText(emi.getNombreCertificado());
        // A missing PIN is normalized to "" so guardarEmisor never receives null from this field.
        pinCertificadoActual = emi.getPassCertificado() == null ? "" : emi.getPassCertificado();
        txtTerminalDefecto.setText(emi.getTerminalDefecto());
        txtPaisDefecto.setText(emi.getPaisDefecto());
        txtRegistroFiscal8707.setText(emi.getRegistroFiscal8707());
        // Runs after txtCertificado is filled. It reads the expiry data from emisorSeleccionado,
        // which setEmisorSeleccionado assigns before calling this method.
        actualizarEstadoCertificado();
        // The comparison ignores case, so both "A" and "a" check the box, while "I" or any other
        // value unchecks it.
        if(emi.getEstado().equalsIgnoreCase("A")){
            checkActivo.setSelected(true);
        }else{
            checkActivo.setSelected(false);
        }
        
        // Matches on getCodigoHac, the same value that guardarEmisor stores in the record.
        IdentificacionDto ide=new IdentificacionDto();
        ide=cbxTipoIdentificacion.getItems()
            .stream()
            .filter(c -> c.getCodigoHac().equalsIgnoreCase(emi.getTipoIdentificacion()))
            .findAny()
            .orElse(null);
        cbxTipoIdentificacion.getSelectionModel().select(ide);
    }

    /**
     * This loader follows the same pattern as the four that come after it. It asks a service from
     * AppContext and, on success, wraps the result stored under a fixed key in a new observable
     * list, sets it on the combo box and selects the first item. If the response fails, the
     * previous items and selection stay as they were.
     */
    private void getTipoIdentificaciones() {
        TipoIdentificacionService identificacionService = (TipoIdentificacionService) AppContext.getInstance().get("TipoIdentificacionService");
        Respuesta respuesta = identificacionService.getTipoIdentificaciones();
        if (respuesta.getEstado()) {
            tipoIdentificacionesLista = FXCollections.observableArrayList((List<IdentificacionDto>) respuesta.getResultado("Identificaciones"));
            cbxTipoIdentificacion.setItems(tipoIdentificacionesLista);
            cbxTipoIdentificacion.getSelectionModel().selectFirst();
        }
    }
    
    private void getProvincias() {
        ProvinciaService provinciaService = (ProvinciaService) AppContext.getInstance().get("ProvinciaService");
        Respuesta respuesta = provinciaService.getProvincias();
        if (respuesta.getEstado()) {
            provinciasLista = FXCollections.observableArrayList((List<ProvinciaDto>) respuesta.getResultado("Provincias"));
            cbxProvincias.setItems(provinciasLista);
            cbxProvincias.getSelectionModel().selectFirst();
        }
    }
    
    private void getCantones(Integer idProvincia,boolean defecto){
        CantonService cantonService = (CantonService) AppContext.getInstance().get("CantonService");
        // Cantons are requested by the province's numeric id.
        Respuesta respuesta = cantonService.getCantonIdProvincia(idProvincia);
        if (respuesta.getEstado()) {
            cantonesLista = FXCollections.observableArrayList((List<CantonDto>) respuesta.getResultado("Cantones"));
            cbxCantones.setItems(cantonesLista);
            cbxCantones.getSelectionModel().selectFirst();
        }
    }
    
    private void getDistrito(String codigoProvincia,String codigoCanton,boolean defecto){
        DistritoService distritoService = (DistritoService) AppContext.getInstance().get("DistritoService");
        // The service receives the province and canton values passed in by the caller.
        Respuesta respuesta = distritoService.getDistritos(codigoProvincia,codigoCanton);
        if (respuesta.getEstado()) {
            distritosLista = FXCollections.observableArrayList((List<VDistritoDto>) respuesta.getResultado("Distritos"));
            cbxDistritos.setItems(distritosLista);
            cbxDistritos.getSelectionModel().selectFirst();
        }
    }
    
    private void getBarrio(String codigoProvincia,String codigoCanton,String codigoDistrito){
        BarrioService barrioService = (BarrioService) AppContext.getInstance().get("BarrioService");
        // The service receives the province, canton and district values passed in by the caller.
        Respuesta respuesta = barrioService.getBarrios(codigoProvincia,codigoCanton,codigoDistrito);
        if (respuesta.getEstado()) {
            barrioLista = FXCollections.observableArrayList((List<VBarrioDto>) respuesta.getResultado("Barrios"));
            cbxBarrios.setItems(barrioLista);
            cbxBarrios.getSelectionModel().selectFirst();
        }
    }

    /**
     * The days-left value takes priority over the date. For example, expiraEn = -3 with no date
     * gives "Vencido hace 3 días.", expiraEn = 0 falls into the "Vence en 0 días" branch, and a
     * date alone gives "Vence el" plus that date. With neither value, a non-empty certificate name
     * gives "Certificado configurado.".
     */
    private void actualizarEstadoCertificado() {
        // Returns without doing anything if either control has not been injected.
        if (txtCertificado == null || lblEstadoCertificado == null) {
            return;
        }
        String nombreCertificado = txtCertificado.getText();
        if (nombreCertificado == null || nombreCertificado.trim().isEmpty()) {
            lblEstadoCertificado.setText("Sin certificado configurado.");
            return;
        }

        String fechaExp = emisorSeleccionado != null ? emisorSeleccionado.getFechaExpiracionCert() : null;
        Integer expiraEn = emisorSeleccionado != null ? emisorSeleccionado.getExpiraEnCert() : null;
        if (expiraEn != null) {
            if (expiraEn < 0) {
                lblEstadoCertificado.setText("Vencido hace " + Math.abs(expiraEn) + " días"
                        + (fechaExp != null ? " (" + fechaExp + ")" : "."));
            } else {
                lblEstadoCertificado.setText("Vence en " + expiraEn + " días"
                        + (fechaExp != null ? " (" + fechaExp + ")" : "."));
            }
            return;
        }
        if (fechaExp != null && !fechaExp.trim().isEmpty()) {
            lblEstadoCertificado.setText("Vence el " + fechaExp + ".");
        } else {
            lblEstadoCertificado.setText("Certificado configurado.");
        }
    }

    /**
     * Builds the modal entirely in code and blocks until it closes. The user picks a file from the
     * drop zone or with Seleccionar, types the PIN and presses Validar. Guardar becomes enabled
     * only after a successful validation, and any later file change or discard disables it again.
     * A successful upload updates the main form's certificate name, PIN and file flags.
     */
    private void mostrarModalAgregarCertificado(Integer idEmisor) {
        Stage owner = (Stage) btnGuardar.getScene().getWindow();
        Stage modalStage = new Stage();
        modalStage.initOwner(owner);
        modalStage.initModality(Modality.APPLICATION_MODAL);
        // The window is undecorated, so the header's ✕ button is the only way to close it from the
        // title area.
        modalStage.initStyle(StageStyle.UNDECORATED);
        modalStage.setTitle("Agregar certificado digital");

        Label lblHeaderTitulo = new Label("Agregar certificado digital");
        lblHeaderTitulo.getStyleClass().add("cert-modal-header-title");

        Button btnCerrar = new Button("✕");
        btnCerrar.getStyleClass().add("cert-modal-close");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerBar = new HBox(12, lblHeaderTitulo, spacer, btnCerrar);
        headerBar.getStyleClass().add("cert-modal-header");
        headerBar.setAlignment(Pos.CENTER_LEFT);

        Label lblSeccionCert = new Label("NUEVO CERTIFICADO (.P12 / .PFX)");
        lblSeccionCert.getStyleClass().add("cert-section-label");

        Label lblDropText = new Label("Arrastra y suelta tu certificado o haz clic para seleccionarlo (.p12 / .pfx)");
        lblDropText.getStyleClass().add("cert-drop-zone-text");
        lblDropText.setWrapText(true);
        lblDropText.setMaxWidth(Double.MAX_VALUE);

        VBox dropZone = new VBox(lblDropText);
        dropZone.getStyleClass().add("cert-drop-zone");
        dropZone.setAlignment(Pos.CENTER);
        dropZone.setPrefHeight(72);
        dropZone.setFillWidth(true);
        VBox.setVgrow(dropZone, Priority.NEVER);

        Button btnSeleccionar = new Button("Seleccionar");
        Button btnDescartar = new Button("Descartar");
        btnSeleccionar.getStyleClass().add("cert-btn-secondary");
        btnDescartar.getStyleClass().add("cert-btn-secondary");
        HBox accionesArchivo = new HBox(10, btnSeleccionar, btnDescartar);
        accionesArchivo.getStyleClass().add("cert-btn-bar");

        Label lblSeccionPin = new Label("PIN DEL CERTIFICADO");
        lblSeccionPin.getStyleClass().add("cert-section-label");

        PasswordField txtPin = new PasswordField();
        txtPin.getStyleClass().add("cert-input");
        txtPin.setPromptText("Ingresa el PIN del certificado");
        txtPin.setTextFormatter(Formato.getInstance().maxLengthFormat(120));

        Label lblMensaje = new Label("");
        lblMensaje.getStyleClass().add("cert-message");
        lblMensaje.setWrapText(true);
        lblMensaje.setPrefHeight(Region.USE_COMPUTED_SIZE);

        Button btnCancelar = new Button("Cancelar");
        Button btnValidar = new Button("Validar certificado");
        Button btnGuardarCertificado = new Button("Guardar certificado");
        btnCancelar.getStyleClass().add("cert-btn-secondary");
        btnValidar.getStyleClass().add("cert-btn-secondary");
        btnGuardarCertificado.getStyleClass().add("cert-btn-primary");
        btnGuardarCertificado.setDisable(true);
        HBox acciones = new HBox(10, btnCancelar, btnValidar, btnGuardarCertificado);
        acciones.getStyleClass().add("cert-btn-bar");

        VBox content = new VBox(16,
                lblSeccionCert, dropZone, accionesArchivo,
                lblSeccionPin, txtPin, lblMensaje,
                acciones
        );
        content.getStyleClass().add("cert-modal-root");
        content.setPadding(new Insets(20, 24, 28, 24));
        VBox.setVgrow(lblMensaje, Priority.SOMETIMES);
        lblMensaje.setMinHeight(24);

        VBox wrapper = new VBox(headerBar, content);
        wrapper.getStyleClass().add("cert-modal-wrapper");

        Scene scene = new Scene(wrapper, 520, 460);
        // Loads the stylesheet that defines the cert-* style classes used on the controls above.
        String css = getClass().getResource("/solridor/resources/certificado-modal.css").toExternalForm();
        if (css != null) {
            scene.getStylesheets().add(css);
        }
        modalStage.setScene(scene);

        btnCerrar.setOnAction(e -> modalStage.close());

        // arreglos de un elemento para poder modificarlos desde las lambdas
        File[] archivo = new File[1];
        // Holds whether the current file has passed validation. It is reset to false whenever the
        // file changes or is discarded.
        boolean[] certificadoValido = new boolean[1];

        // Shows the chosen file's name, or puts the original prompt back once the file is cleared.
        Runnable actualizarDropText = () -> {
            if (archivo[0] != null) {
                lblDropText.setText(archivo[0].getName());
            } else {
                lblDropText.setText("Arrastra y suelta tu certificado o haz clic para seleccionarlo (.p12 / .pfx)");
            }
        };

        // Clicking the drop zone opens the same chooser as Seleccionar. If the chooser is
        // cancelled it returns null, and the previous file and validation result are kept.
        dropZone.setOnMouseClicked(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Certificados P12 / PFX", "*.p12", "*.pfx")
            );
            fileChooser.setTitle("Seleccione el certificado");
            File file = fileChooser.showOpenDialog(modalStage);
            if (file != null) {
                archivo[0] = file;
                actualizarDropText.run();
                // A newly chosen file cancels any earlier validation, so Guardar is disabled until
                // Validar succeeds again.
                certificadoValido[0] = false;
                btnGuardarCertificado.setDisable(true);
                lblMensaje.setText("");
            }
        });

        btnSeleccionar.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Certificados P12 / PFX", "*.p12", "*.pfx")
            );
            fileChooser.setTitle("Seleccione el certificado");
            File file = fileChooser.showOpenDialog(modalStage);
            if (file != null) {
                archivo[0] = file;
                actualizarDropText.run();
                certificadoValido[0] = false;
                btnGuardarCertificado.setDisable(true);
                lblMensaje.setText("");
            }
        });

        // Clears the file and its validation, which restores the prompt text and disables Guardar.
        btnDescartar.setOnAction(e -> {
            archivo[0] = null;
            actualizarDropText.run();
            certificadoValido[0] = false;
            btnGuardarCertificado.setDisable(true);
            lblMensaje.setText("");
        });

        // Checks the file and PIN before contacting the server and sends the trimmed PIN, so "
        // 1234 " goes out as "1234". Each message first removes the opposite style class, so the
        // label never carries both the success and the error class.
        btnValidar.setOnAction(e -> {
            if (archivo[0] == null) {
                lblMensaje.getStyleClass().removeAll("cert-message-success");
                lblMensaje.getStyleClass().add("cert-message-error");
                lblMensaje.setText("Selecciona un archivo .p12 o .pfx.");
                return;
            }
            if (txtPin.getText() == null || txtPin.getText().trim().isEmpty()) {
                lblMensaje.getStyleClass().removeAll("cert-message-success");
                lblMensaje.getStyleClass().add("cert-message-error");
                lblMensaje.setText("Ingresa el PIN del certificado.");
                return;
            }
            boolean valido = validarCertificado(archivo[0], txtPin.getText().trim());
            certificadoValido[0] = valido;
            btnGuardarCertificado.setDisable(!valido);
            if (valido) {
                lblMensaje.getStyleClass().removeAll("cert-message-error");
                lblMensaje.getStyleClass().add("cert-message-success");
                lblMensaje.setText("Certificado válido. Puedes guardar.");
            } else {
                lblMensaje.getStyleClass().removeAll("cert-message-success");
                lblMensaje.getStyleClass().add("cert-message-error");
                lblMensaje.setText("No se pudo validar. Revisa el archivo y el PIN.");
            }
        });

        // Repeats the validation check in case the handler is reached while the state is invalid.
        // The PIN is read again at this point, so the value uploaded is whatever the field holds
        // when Guardar is pressed.
        btnGuardarCertificado.setOnAction(e -> {
            if (archivo[0] == null || !certificadoValido[0]) {
                lblMensaje.getStyleClass().removeAll("cert-message-success");
                lblMensaje.getStyleClass().add("cert-message-error");
                lblMensaje.setText("Primero valida el certificado correctamente.");
                return;
            }
            boolean guardado = subirCertificado(idEmisor, archivo[0], txtPin.getText().trim());
            if (guardado) {
                certificadoSeleccionado = archivo[0];
                cambioFile = true;
                pinCertificadoActual = txtPin.getText().trim();
                // The new certificate name uses the identification from the loaded record, not
                // txtIdentificacion; for example, "301230123" becomes "301230123.p12". If there is
                // no identification, the file's own name is used.
                String numeroCedula = emisorSeleccionado != null && emisorSeleccionado.getNumeroIdentificacion() != null
                        ? emisorSeleccionado.getNumeroIdentificacion().trim() : "";
                txtCertificado.setText(numeroCedula.isEmpty() ? archivo[0].getName() : numeroCedula + ".p12");
                actualizarEstadoCertificado();
                modalStage.close();
            } else {
                lblMensaje.getStyleClass().removeAll("cert-message-success");
                lblMensaje.getStyleClass().add("cert-message-error");
                lblMensaje.setText("No se pudo guardar el certificado en el servidor.");
            }
        });

        btnCancelar.setOnAction(e -> modalStage.close());
        // Blocks the caller until the modal is closed by ✕, Cancelar or a successful save.
        modalStage.showAndWait();
    }

    /**
     * Sends the file's raw bytes as application/octet-stream, with the PIN URL-encoded in the
     * query string ("1 2" becomes "1+2"). A non-2xx status, a body of exactly "false", or a body
     * containing "estado":false or "error":true counts as invalid. Any other 2xx response,
     * including an empty body, counts as valid. An exception is printed to stderr and treated as
     * invalid.
     */
    private boolean validarCertificado(File archivo, String pin) {
        Request re = new Request();
        try {
            HttpClient client = HttpClientBuilder.create().build();
            String endpoint = re.urlBase + "EmisorConfig/v2/validarcertificado?pin="
                    + URLEncoder.encode(pin, StandardCharsets.UTF_8.name());
            HttpPost httppost = new HttpPost(endpoint);
            agregarTokenAutorizacion(httppost);
            FileEntity fe = new FileEntity(archivo, ContentType.APPLICATION_OCTET_STREAM);
            httppost.setEntity(fe);

            HttpResponse response = client.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            String responseString = responseEntity != null ? EntityUtils.toString(responseEntity, "UTF-8").trim() : "";
            if (statusCode < 200 || statusCode >= 300) {
                return false;
            }
            if ("false".equalsIgnoreCase(responseString)
                    || responseString.contains("\"estado\":false")
                    || responseString.contains("\"error\":true")) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            System.err.println("Error validando certificado: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The issuer id goes in the path and the URL-encoded PIN in the query string, with the file
     * sent as raw bytes. Success depends only on a 2xx status. The body is printed to stdout but
     * not inspected, and any exception returns false.
     */
    private boolean subirCertificado(Integer idEmisor, File archivo, String pin) {
        Request re = new Request();
        try {
            HttpClient client = HttpClientBuilder.create().build();
            String endpoint = re.urlBase + "EmisorConfig/v2/subircertificado/" + idEmisor.toString()
                    + "?pin=" + URLEncoder.encode(pin, StandardCharsets.UTF_8.name());
            HttpPost httppost = new HttpPost(endpoint);
            agregarTokenAutorizacion(httppost);
            FileEntity fe = new FileEntity(archivo, ContentType.APPLICATION_OCTET_STREAM);
            httppost.setEntity(fe);

            HttpResponse response = client.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            String responseString = responseEntity != null ? EntityUtils.toString(responseEntity, "UTF-8") : "";
            System.out.println("[" + statusCode + "] " + responseString);
            return statusCode >= 200 && statusCode < 300;
        } catch (Exception e) {
            System.err.println("Error subiendo certificado: " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds a Bearer Authorization header only when AppContext holds a TokenDto under "Token" with
     * a non-blank token. Otherwise the request is sent without one.
     */
    private void agregarTokenAutorizacion(HttpPost httppost) {
        Object tokenObj = AppContext.getInstance().get("Token");
        if (tokenObj instanceof TokenDto) {
            String token = ((TokenDto) tokenObj).getToken();
            if (token != null && !token.trim().isEmpty()) {
                httppost.setHeader("Authorization", "Bearer " + token);
            }
        }
    }

    public EmisorDto getEmisorSeleccionado() {
        return emisorSeleccionado;
    }

    /**
     * Assigns the record before loading it, because cargarEmisorSeleccionado ends up calling
     * actualizarEstadoCertificado, which reads the expiry data from this field.
     */
    public void setEmisorSeleccionado(EmisorDto emisorSeleccionado) {
        this.emisorSeleccionado = emisorSeleccionado;
        cargarEmisorSeleccionado(emisorSeleccionado);
    }
    
}
