/*
 * Drives a JavaFX form that creates or edits a customer (receptor) record. On initialize it fills
 * the identification-type combo and a chained province, canton, district and neighbourhood set of
 * combos from services fetched through AppContext, with each level loaded from the item selected
 * in the level above. It also installs text formatters that cap lengths and limit phone fields to
 * digits. setReceptor copies an existing record into the controls, walking the same chain so each
 * combo holds the matching item. On save the form is validated, the controls are copied into the
 * shared receptorDto field, and the record is either sent to ReceptorService or left in that field
 * while the form closes.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CantonDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.NotificacionType;
import solridor.model.ProvinciaDto;
import solridor.model.ReceptorDto;
import solridor.model.VBarrioDto;
import solridor.model.VDistritoDto;
import solridor.service.BarrioService;
import solridor.service.CantonService;
import solridor.service.DistritoService;
import solridor.service.ProvinciaService;
import solridor.service.ReceptorService;
import solridor.service.TipoIdentificacionService;
import solridor.util.AppContext;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;
import solridor.util.VALIDACION;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class MantReceptorViewController implements Initializable {

    // ===== CONFIGURACIÓN INICIAL =====
    @FXML private JFXButton btnCancelar;

    /**
     * Set by aplicarTitulo, which checks it for null, so the FXML may leave this label out.
     */
    @FXML private Label lblTitulo;

    @FXML private Label lblSubtitulo;
    
    // ===== INFORMACIÓN DEL CLIENTE =====
    @FXML private TextField txtIdentificacion;
    
    @FXML private TextField txtNombre;
    
    @FXML private TextField txtNombreComercial;
    
    /**
     * Copied to the record as typed, with no formatter and no validation.
     */
    @FXML private TextField txtIdentificacionExtranjero;
    
    // ===== UBICACIÓN =====
    @FXML private TextField txtOtrasSenas;
    
    // ===== CONTACTO =====
    @FXML private TextField txtCorreo;
    
    @FXML private TextField txtFax;
    
    /**
     * Country codes for fax and phone are limited to 3 digits by formatters installed in
     * initialize.
     */
    @FXML private TextField txtPaisFax;

    @FXML private TextField txtPaisTel;
    
    @FXML private TextField txtTel;
    
    //variables para combobox
    @FXML
    ComboBox<IdentificacionDto> cbxTipoIdentificacion;
    
    /**
     * Head of the location chain: its selected item's id drives which cantons are loaded, and its
     * id as a string is also passed when loading districts and barrios.
     */
    @FXML
    ComboBox<ProvinciaDto> cbxProvincias;
    
    @FXML
    ComboBox<VDistritoDto> cbxDistritos;
    
    @FXML
    ComboBox<VBarrioDto> cbxBarrios;
    
    @FXML
    ComboBox<CantonDto> cbxCantones;
    
    /**
     * Only read on save when checkActivaUbicacion is selected, and disabled together with the
     * other location controls.
     */
    @FXML
    private JFXCheckBox checkActivaBarrio;
    
    /**
     * When cleared, guardarReceptor writes no location codes and validaReceptor stops requiring
     * 'Otras señas'.
     */
    @FXML
    private JFXCheckBox checkActivaUbicacion;
    
    //listas para los combobox
    ObservableList<IdentificacionDto> tipoIdentificacionesLista;
    ObservableList<ProvinciaDto> provinciasLista;
    ObservableList<CantonDto> cantonesLista;
    ObservableList<VDistritoDto> distritosLista;
    ObservableList<VBarrioDto> barrioLista;
    
    //objetos
    public ReceptorDto receptorDto = new ReceptorDto();
    /**
     * Null means a new record, which guardarReceptor sends with id 0.
     */
    public Integer idReceptor;
    /**
     * Defaults to true. While true, saving fills receptorDto and closes the form without calling
     * ReceptorService.
     */
    public boolean desdeFacturacion = true;
    /**
     * When true, closing reloads the customer list view into the main panel instead of hiding the
     * window.
     */
    public boolean comoPagina = false;
    /**
     * Wrapped in an EmisorDto on save even when null.
     */
    public Integer idEmisor = null;
    
    //constantes
    private static final String EMPTY_STRING = "";
    
    /**
     * Cleared at the start of each validaReceptor run, then shown by guardarReceptor when
     * validation fails.
     */
    StringBuilder mensajeValidacion = new StringBuilder();
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * The load order matters: each loader below reads the selection that the previous loader's
     * selectFirst made. The chain therefore relies on every service returning at least one item.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        //se jalan los datos de tipos de identificaciones, provincias, cantones, distritos y barrios.
        getTipoIdentificaciones();
        getProvincias();
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(), false);
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),
                cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), false);
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),
                cbxCantones.getSelectionModel().getSelectedItem().getCodigo(), 
                cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
        
        //se asignan las llaves de validacion
        FuncionesGenerales.setValidationTextField(txtIdentificacion, VALIDACION.IDENTIFICACION);
        
        //establece los comportamientos de los campos de 'telefonos' y 'fax'
        txtPaisTel.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtPaisFax.setTextFormatter(Formato.getInstance().integerFormat(3));
        txtFax.setTextFormatter(Formato.getInstance().integerFormat(20));
        txtTel.setTextFormatter(Formato.getInstance().integerFormat(20));
        
        
        //Se define el formato de los textfield que solicitan un maximo de caracteres
        txtNombre.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        txtNombreComercial.setTextFormatter(Formato.getInstance().maxLengthFormat(80));
        txtCorreo.setTextFormatter(Formato.getInstance().maxLengthFormat(60));
        txtOtrasSenas.setTextFormatter(Formato.getInstance().maxLengthFormat(160));
    }    
    
    @FXML
    private void OnBtnCancelar(ActionEvent event) {
        cerrarFormulario();
    }

    /**
     * In page mode it returns right after swapping views, so the hosting window is not hidden.
     */
    private void cerrarFormulario() {
        if (this.comoPagina) {
            volverALista();
            return;
        }

        // The window is reached through the cancel button's scene, so the form must already be
        // shown in a Stage.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    private void volverALista() {
        try {
            // The list view is loaded fresh each time. If the main panel is null nothing is shown,
            // and an IOException is logged at WARNING while the form stays in place.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ReceptorView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();
            if (GlobalApp.panelPrincipalGlobal != null) {
                // setAll replaces every child of the main panel with the loaded list view.
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(new Node[]{ancho});
            }
        } catch (IOException ex) {
            Logger.getLogger(MantReceptorViewController.class.getName())
                .log(Level.WARNING, "No se pudo volver a la lista de clientes.", ex);
        }
    }

    @FXML
    private void OnBtnGuardar(ActionEvent event) {
        guardarReceptor();
    }

    @FXML
    private void onCheckBarrio(ActionEvent event) {
        // The combo's disabled flag is the negation of the checkbox, so a checked box enables
        // barrio selection.
        desactivarBarrio(!checkActivaBarrio.isSelected());
    }

    @FXML
    private void onCheckUbicacion(ActionEvent event) {
        desactivarUbicacion(!checkActivaUbicacion.isSelected());
    }
    @FXML
    private void onCbxProvincias(ActionEvent event) {
        // Reloads cantons for the newly chosen province and preselects the first one.
        getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(),false);
    }

    @FXML
    private void onCbxCantones(ActionEvent event) {
        // Districts are looked up by the province id as a string plus the selected canton's
        // codigo.
        getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), 
                cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),
                false);
    }

    @FXML
    private void onCbxDistritos(ActionEvent event) {
        // Barrios need all three levels: province id as a string, plus canton and district codigo.
        getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),
                cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),
                cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
    }

    /**
     * Checks the ID length for the given type code and shows a modal on the first mismatch. For
     * example, code "03" accepts 11 or 12 characters, so 13 returns false. Codes other than "01"
     * to "04" always pass.
     */
    private boolean validaCedula(String tipo) {
        
        if (!txtIdentificacion.getText().isEmpty()||txtIdentificacion.getText()!= null) {
            if(tipo.equalsIgnoreCase("01")){
                if (txtIdentificacion.getText().length()!=9) {
                    funcionesGenerales.MostrarModalInfo("La cédula física debe de contener 9 digitos.");
                    return false;
                }
            }else if (tipo.equalsIgnoreCase("02")) {
                if (txtIdentificacion.getText().length()!=10) {
                    funcionesGenerales.MostrarModalInfo("La cédula jurídica debe de contener 10 digitos.");
                    return false;
                }
            }else if (tipo.equalsIgnoreCase("03")) {
                if (txtIdentificacion.getText().length()<11 || txtIdentificacion.getText().length()>12) {
                    funcionesGenerales.MostrarModalInfo("El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio.");
                    return false;
                }
            }else if (tipo.equalsIgnoreCase("04")) {
                if (txtIdentificacion.getText().length()!=10) {
                    funcionesGenerales.MostrarModalInfo("El NITE debe de contener 10 digitos.");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Must run after initialize, because it searches the items the combos already hold. A record
     * with a null id only clears idReceptor, so the next save creates a new record.
     */
    public void setReceptor (ReceptorDto rec){
        aplicarTitulo(rec != null && rec.getId() != null);

        if (rec.getId() != null) {
            idReceptor = rec.getId();

            //busca el tipo de identificacion en la lista
            IdentificacionDto ide = new IdentificacionDto();
            // Matches the type by codigoHac, the same code guardarReceptor writes back, and falls
            // back to null when no type matches.
            ide = cbxTipoIdentificacion.getItems().stream()
                    .filter(c -> c.getCodigoHac().equalsIgnoreCase(rec.getTipoIdentificacion()))
                    .findAny()
                    .orElse(null);
            cbxTipoIdentificacion.getSelectionModel().select(ide);
            
            // Location is restored only when the record carries a province code. Otherwise the
            // location controls are unchecked and disabled.
            if(rec.getCodigoProvincia()!= null){
                //busca la provincia por su codigo y la selecciona
                ProvinciaDto pro = new ProvinciaDto();
                // The province is matched by codigo, while the cantons below are loaded by the
                // province's id.
                pro = cbxProvincias.getItems().stream()
                        .filter(c-> c.getCodigo().equalsIgnoreCase(rec.getCodigoProvincia()))
                        .findAny()
                        .orElse(null);
                cbxProvincias.getSelectionModel().select(pro);
                
                //busca el canton 
                getCantones(cbxProvincias.getSelectionModel().getSelectedItem().getId(), false);
                CantonDto can = new CantonDto();
                can = cbxCantones.getItems().stream()
                        .filter(c -> c.getCodigo().equalsIgnoreCase(rec.getCodigoCanton()))
                        .findAny()
                        .orElse(null);
                cbxCantones.getSelectionModel().select(can);
                
                //busca distrito
                getDistrito(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(), 
                        cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),
                        false);
                VDistritoDto dis = new VDistritoDto();
                dis = cbxDistritos.getItems().stream()
                        .filter(c -> c.getCodigo().equalsIgnoreCase(rec.getCodigoDistrito()))
                        .findAny()
                        .orElse(null);
                cbxDistritos.getSelectionModel().select(dis);
                
                //dependiendo si el codigo barrio viene o no, se realiza la busqueda
                if (rec.getCodigoBarrio()!= null) {
                    getBarrio(cbxProvincias.getSelectionModel().getSelectedItem().getId().toString(),
                            cbxCantones.getSelectionModel().getSelectedItem().getCodigo(),
                            cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
                    VBarrioDto bar = new VBarrioDto();
                    bar = cbxBarrios.getItems().stream()
                            .filter(c -> c.getCodigo().equalsIgnoreCase(rec.getCodigoBarrio()))
                            .findAny()
                            .orElse(null);
                    cbxBarrios.getSelectionModel().select(bar);
                    
                    //habilita los controles de barrio
                    checkActivaBarrio.setSelected(true);
                    desactivarBarrio(false);
                    
                }else{
                    checkActivaBarrio.setSelected(false);
                    desactivarBarrio(true);
                }
                
                //habilita los controles de ubicacion
                checkActivaUbicacion.setSelected(true);
                desactivarUbicacion(false);
            }else{
                checkActivaUbicacion.setSelected(false);
                desactivarUbicacion(true);
            }
            //cada textfield se setea con su valor correspondiente
            txtIdentificacion.setText(rec.getNumeroIdentificacion());
            txtNombre.setText(rec.getNombre());
            txtNombreComercial.setText(rec.getNombreComercial());
            txtIdentificacionExtranjero.setText(rec.getIdentificacionExtranjero());
            txtOtrasSenas.setText(rec.getOtrasSenas());
            txtCorreo.setText(rec.getCorreo());
            setIntegerToTextField(txtTel, rec.getTelefono());
            setIntegerToTextField(txtPaisTel, rec.getPaisTelefono());
            setIntegerToTextField(txtFax, rec.getFax());
            setIntegerToTextField(txtPaisFax, rec.getPaisFax());
        }else{
            idReceptor = null;
        }
    }

    /**
     * The title switches to edit mode only for a record that already has an id.
     */
    private void aplicarTitulo(boolean editando) {
        if (lblTitulo != null) {
            lblTitulo.setText(editando ? "Editar cliente" : "Nuevo cliente");
        }
        if (lblSubtitulo != null) {
            lblSubtitulo.setText(editando
                    ? "Actualiza los datos del cliente"
                    : "Completa los datos del cliente");
        }
    }


    /**
     * A null value throws on toString, and the catch leaves the field unchanged.
     */
    private void setIntegerToTextField(TextField field, Integer value) {
        try {
            field.setText(value.toString());
        } catch (Exception e) {
            //si el valor es nulo, el campo no se modifica
        }
    }
    
    private String stringOf(Integer valor){
        String texto = EMPTY_STRING;
        try {
            texto = String.valueOf(valor);
        } catch (Exception ex) {
            texto = EMPTY_STRING;
        }
        
        return texto;
    }
    
    /**
     * The stage is taken up front so a failed service save can hide the window after notifying.
     */
    private void guardarReceptor() {
        Stage stage = (Stage) txtCorreo.getScene().getWindow();
        if (validaReceptor()) {
            //se procede a rellenar el objeto con los datos de la ventana
            if (validaCedula(cbxTipoIdentificacion.getSelectionModel().toString())) {
                
                // Id 0 marks a new record, and any stored idReceptor marks an edit.
                if (idReceptor == null) {
                    receptorDto.setId(0);
                } else {
                    receptorDto.setId(idReceptor);
                }
                

                // The saved type is the item's codigoHac, whereas validaReceptor checks its
                // codigo.
                receptorDto.setTipoIdentificacion(cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigoHac());
                receptorDto.setNumeroIdentificacion(txtIdentificacion.getText());
                receptorDto.setIdentificacionExtranjero(txtIdentificacionExtranjero.getText());
                receptorDto.setNombreComercial(txtNombreComercial.getText());
                receptorDto.setNombre(txtNombre.getText());
                receptorDto.setCorreo(txtCorreo.getText());

                // With location cleared, none of the location fields are written, so receptorDto
                // keeps values from any earlier fill.
                if (checkActivaUbicacion.isSelected()) {
                    receptorDto.setCodigoProvincia(cbxProvincias.getSelectionModel().getSelectedItem().getCodigo());
                    receptorDto.setCodigoCanton(cbxCantones.getSelectionModel().getSelectedItem().getCodigo());
                    receptorDto.setCodigoDistrito(cbxDistritos.getSelectionModel().getSelectedItem().getCodigo());
                    if (checkActivaBarrio.isSelected()) {
                        // With no barrio selected, getSelectedItem returns null and the catch
                        // stores a null code. If the barrio box is unchecked the code is not
                        // written at all.
                        try {
                            receptorDto.setCodigoBarrio(cbxBarrios.getSelectionModel().getSelectedItem().getCodigo());
                        } catch (Exception ex) {
                            receptorDto.setCodigoBarrio(null);
                        }
                    }
                    receptorDto.setOtrasSenas(txtOtrasSenas.getText());
                }

                // Text that does not parse as an int becomes null. For example, "" gives null,
                // "2222" gives 2222, and an 11-digit number exceeds the int range and also gives
                // null.
                receptorDto.setPaisTelefono(getIntergerOf(txtPaisTel.getText()));
                receptorDto.setTelefono(getIntergerOf(txtTel.getText()));
                receptorDto.setPaisFax(getIntergerOf(txtPaisFax.getText()));
                receptorDto.setFax(getIntergerOf(txtFax.getText()));

                // The company comes from the global GlobalApp.idEmpresa, and the issuer from
                // idEmisor as set by setIdEmisor.
                EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                receptorDto.setEmpresa(empresaDto);

                EmisorDto emisorDto = new EmisorDto(idEmisor);
                receptorDto.setEmisor(emisorDto);

                // In this mode nothing is persisted here: the filled receptorDto stays in the
                // public field when the form closes.
                if (desdeFacturacion) {
                    cerrarFormulario();
                } else {
                    ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
                    // On success the stored record is read back under the key "Receptor" and
                    // replaces receptorDto before the form closes.
                    Respuesta respuesta = service.saveReceptor(receptorDto);
                    if (respuesta.getEstado()) {
                        receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
                        NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                                "La información del cliente se guardó correctamente.");
                        cerrarFormulario();
                    } else {
                        NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                "Ocurrió un error al guardar el cliente, intente de nuevo.");
                        // On failure, window mode hides the form after the error notification,
                        // while page mode leaves it open so the user can retry.
                        if (!this.comoPagina) {
                            stage.hide();
                        }
                    }

                }

            }
        } else {
            // Shows the collected messages in one modal. If the e-mail check already showed its
            // own modal and returned early, anything appended before it is shown here as a second
            // modal.
            if (!mensajeValidacion.toString().isEmpty()) {
                funcionesGenerales.MostrarModalInfo(mensajeValidacion.toString());
            }
        }

    }
    
    private Integer getIntergerOf(String value) {
        Integer response;
        try {
            response = Integer.valueOf(value);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }
    /**
     * Collects every failure instead of stopping at the first. For example, an empty ID and an
     * empty name append two lines and return false.
     */
    private boolean validaReceptor() {
        mensajeValidacion.setLength(0);
        boolean correcto = true;
        //se valida el numero de identificacion
        if (txtIdentificacion.getText().isEmpty()) {
            mensajeValidacion.append("* El campo de 'identificación' es requerido. \n");
            correcto = false;
        } else {
            // En caso de que el campo sea correcto, procedemos a validar la info
            String tipo = cbxTipoIdentificacion.getSelectionModel().getSelectedItem().getCodigo();
            if (tipo.equalsIgnoreCase("01")) {
                if (txtIdentificacion.getText().length() != 9) {
                    mensajeValidacion.append("* La cédula física debe de contener 9 digitos.\n");
                    correcto = false;
                }
            } else if (tipo.equalsIgnoreCase("02")) {
                if (txtIdentificacion.getText().length() != 10) {
                    mensajeValidacion.append("* La cédula jurídica debe de contener 10 digitos.\n");
                    correcto = false;
                }
            } else if (tipo.equalsIgnoreCase("03")) {
                if (txtIdentificacion.getText().length() < 11 || txtIdentificacion.getText().length() > 12) {
                    mensajeValidacion.append("* El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio.\n");
                    correcto = false;
                }
            } else if (tipo.equalsIgnoreCase("04")) {
                if (txtIdentificacion.getText().length() != 10) {
                    mensajeValidacion.append("* El NITE debe de contener 10 digitos.\n");
                    correcto = false;
                }
            }
            // E-mail is optional and checked only when the ID is non-empty. A bad format returns
            // false at once, skipping the name and 'Otras señas' checks.
            if (!txtCorreo.getText().isEmpty()) {

                String formato;
                formato = "\\s*\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\\s*";

                if (!txtCorreo.getText().matches(formato)) {
                    funcionesGenerales.MostrarModalInfo("El formato de la direccion de correo es incorrecto.");
                    return false;

                }
            }

        }

        if (txtNombre.getText().isEmpty()) {
            mensajeValidacion.append("* El campo 'nombre' es requerido. \n");
            correcto = false;
        }

        // 'Otras señas' is required only while the location checkbox is selected.
        if (checkActivaUbicacion.isSelected()) {
            if (txtOtrasSenas.getText().isEmpty()) {
                mensajeValidacion.append("* El campo 'Otras señas' es requerido. \n");
                correcto = false;
            }
        }
        return correcto;
    }

    /**
     * If the service reports failure the combo keeps its previous items and selection.
     */
    private void getTipoIdentificaciones(){
        //se obtienen los tipos de identificación
        TipoIdentificacionService identificacionService = (TipoIdentificacionService) AppContext.getInstance().get("TipoIdentificacionService");
        Respuesta respuesta = identificacionService.getTipoIdentificaciones();
        if(respuesta.getEstado()){
            // The result under the key "Identificaciones" is cast to a list and wrapped in a new
            // ObservableList.
            tipoIdentificacionesLista = FXCollections.observableArrayList(
                        (List<IdentificacionDto>)respuesta.getResultado("Identificaciones"));
                cbxTipoIdentificacion.setItems(tipoIdentificacionesLista);
                
                //se selecciona el primero
                cbxTipoIdentificacion.getSelectionModel().selectFirst();
        }
    }

    private void getProvincias(){
        ProvinciaService provinciaService = (ProvinciaService) AppContext.getInstance().get("ProvinciaService");
        Respuesta respuesta = provinciaService.getProvincias();
        if(respuesta.getEstado()){
            provinciasLista = FXCollections.observableArrayList(
                    (List<ProvinciaDto>)respuesta.getResultado("Provincias")
            );
            cbxProvincias.setItems(provinciasLista);
            
            //se selecciona el primero
            cbxProvincias.getSelectionModel().selectFirst();
        }
    }

    /**
     * Replaces the canton items with the province's cantons and preselects the first; a failed
     * reply leaves the old list.
     */
    private void getCantones(Integer idProvincia, boolean defecto){
        CantonService cantonService = (CantonService) AppContext.getInstance().get("CantonService");
        Respuesta respuesta = cantonService.getCantonIdProvincia(idProvincia);
        if (respuesta.getEstado()) {
            cantonesLista = FXCollections.observableArrayList( (List<CantonDto>)respuesta.getResultado("Cantones"));
            cbxCantones.setItems(cantonesLista);
            cbxCantones.getSelectionModel().selectFirst();
        }
    }

    /**
     * On success the district combo gets a new list and its first entry is selected; a failed
     * reply keeps the old one.
     */
    private void getDistrito(String codigoProvincia, String codigoCanton, boolean defecto){
        DistritoService distritoService = (DistritoService) AppContext.getInstance().get("DistritoService");
        Respuesta respuesta = distritoService.getDistritos(codigoProvincia, codigoCanton);
        if (respuesta.getEstado()) {
            distritosLista = FXCollections.observableArrayList((List<VDistritoDto>) respuesta.getResultado("Distritos"));
            cbxDistritos.setItems(distritosLista);
            cbxDistritos.getSelectionModel().selectFirst();
        }
    }

    /**
     * Same pattern for barrios, so the first barrio is preselected even when the barrio checkbox
     * is cleared.
     */
    private void getBarrio(String codigoProvincia, String codigoCanton, String codigoDistrito){
        BarrioService barrioService = (BarrioService) AppContext.getInstance().get("BarrioService");
        Respuesta respuesta = barrioService.getBarrios(codigoProvincia, codigoCanton, codigoDistrito);
        if (respuesta.getEstado()) {
            barrioLista = FXCollections.observableArrayList((List<VBarrioDto>) respuesta.getResultado("Barrios"));
            cbxBarrios.setItems(barrioLista);
            cbxBarrios.getSelectionModel().selectFirst();
        }
    }

    /**
     * Disables the barrio checkbox but not cbxBarrios itself, whose state stays as
     * desactivarBarrio last set it.
     */
    private void desactivarUbicacion(boolean estado){
        cbxProvincias.setDisable(estado);
        cbxCantones.setDisable(estado);
        cbxDistritos.setDisable(estado);
        checkActivaBarrio.setDisable(estado);
        txtOtrasSenas.setDisable(estado);
    }

    private void desactivarBarrio(boolean estado){
        cbxBarrios.setDisable(estado);
    }

    /**
     * Exposes the issuer id that guardarReceptor wraps in an EmisorDto.
     */
    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }
}
