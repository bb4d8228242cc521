/*
 * Lets the user pick an activity from a table, either loaded from the
 * `api/v1/hacienda/contribuyente` endpoint for the issuer's identification or typed in by hand as
 * a code and description. `setCedulaEmisor` fills the identification field and starts the load.
 * The load goes through `FxIo.supply`, whose second lambda rebuilds `actividadesDtos` from the
 * answer. That list is the shared backing list: manual additions append to it, and `converterTv`
 * rewraps it into fresh table rows each time. Confirming a row stores its `ActividadDto` in
 * `actividadSeleccionada`, sets `isSelected` and hides the window, so the caller reads both after
 * the stage is hidden.
 */
package solridor.controller;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisor;
import solridor.model.ActividadEmisorDto;
import solridor.model.ActividadTv;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Request;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

public class ActividadesViewController implements Initializable {

    /**
     * Exactly four digits, a dot and one digit: "6201.0" matches, while "620.1" and "6201.10" do
     * not.
     */
    private static final java.util.regex.Pattern CODIGO_ACTIVIDAD_PATTERN = java.util.regex.Pattern.compile("^\\d{4}\\.\\d$");
    
    @FXML
    private TableView<ActividadTv> tv_actividades;
    
    @FXML
    private TableColumn<ActividadTv, String> tbcCodigo;

    @FXML
    private TableColumn<ActividadTv, String> tbcActividad;

    @FXML
    private javafx.scene.control.Label txtDescripcionActividad;

    @FXML
    private javafx.scene.control.TextField txtDescripcion;

    @FXML
    private javafx.scene.control.TextField txtCodigo;

    @FXML
    private javafx.scene.control.TextField txtCedulaEmisor;
    
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    javafx.collections.ObservableList<ActividadTv> actividadTv;
    javafx.collections.ObservableList<ActividadDto> actividadesDtos;
    /**
     * Read by the caller once the window hides; `isSelected` tells a confirmed pick apart from a
     * plain close.
     */
    public ActividadDto actividadSeleccionada = new ActividadDto();
    public Boolean isSelected = false; 
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();

        // A single primary click only previews the description; the index is -1 when the click
        // lands on no row, which the check below skips.
        tv_actividades.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                int index = tv_actividades.getSelectionModel().getSelectedIndex();
                if (index >= 0) {
                    ActividadTv actividadTv = tv_actividades.getItems().get(index);
                    txtDescripcionActividad.setText(actividadTv.getActividadDto().getDescripcion());
                }
            }
        });
        
        // A primary double-click confirms the row directly, with the same effect as
        // `onBtnSeleccionar` but without its warning when nothing is selected.
        tv_actividades.setOnMousePressed(new EventHandler<javafx.scene.input.MouseEvent>() {
            @Override
            public void handle(javafx.scene.input.MouseEvent event) {
                if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                    ActividadTv seleccion = tv_actividades.getSelectionModel().getSelectedItem();
                    if (seleccion != null) {
                        actividadSeleccionada = seleccion.getActividadDto();
                        isSelected = true;
                        Stage stage = (Stage) tv_actividades.getScene().getWindow();
                        stage.hide();
                    }
                }   
            }
        });
    }    

    //<editor-fold defaultstate="collapsed" desc="Eventos FXML">        
    @FXML
    private void onBtnBuscar(ActionEvent event) {
        cargarActividadesPorCedula();
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        // Reset so the caller sees no selection even if an earlier pick had set it to true.
        isSelected = false;
        Stage stage = (Stage) tv_actividades.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnSeleccionar(ActionEvent event) {
        ActividadTv seleccion = tv_actividades.getSelectionModel().getSelectedItem();
        if (seleccion == null) {
            funcionesGenerales.MostrarModalInfo("Debe seleccionar una actividad.");
            return;
        }

        actividadSeleccionada = seleccion.getActividadDto();
        isSelected = true;
        Stage stage = (Stage) tv_actividades.getScene().getWindow();
        stage.hide();
    }

    @FXML
    public void onEnterTxtCodigo(javafx.event.ActionEvent ae) {
        agregarActividadManual();
    }

    @FXML
    public void onEnterTxtDescripcion(javafx.event.ActionEvent ae) {
        agregarActividadManual();
    }
    
    @FXML
    private void onBtnAgregarManual(ActionEvent event) {
        agregarActividadManual();
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Metodos">
    private void crearRelacionTv(){
        // Cells bind straight to the `codigo` and `actividad` properties of each `ActividadTv`
        // row.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcActividad.setCellValueFactory(cd -> cd.getValue().actividad);
    }
  
    private void cargarActividadesPorCedula() {
        // The label is reset before each query, so a stale description never stays next to a new
        // list.
        txtDescripcionActividad.setText("Seleccione una actividad...");
        String cedula = txtCedulaEmisor.getText() == null ? "" : txtCedulaEmisor.getText().trim();
        if (cedula.isEmpty()) {
            funcionesGenerales.MostrarModalInfo("No se encontró la cédula del emisor para consultar actividades.");
            return;
        }

        final String cedulaConsulta = cedula;
        FxIo.supply("factux-hacienda-act",
            () -> {
                // A request error and any exception both return null, which the consumer below
                // handles the same way as an empty activity list.
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("identificacion", cedulaConsulta);
                    Request request = new Request("api/v1/hacienda/contribuyente", params);
                    request.get();
                    if (request.isError()) {
                        return null;
                    }
                    return (ActividadEmisor) request.readEntity(ActividadEmisor.class);
                } catch (Exception ex) {
                    return null;
                }
            },
            respuesta -> {
                // A null answer, a null list or an empty list all clear the table and stop here.
                if (respuesta == null || respuesta.getActividades() == null || respuesta.getActividades().isEmpty()) {
                    tv_actividades.getItems().clear();
                    funcionesGenerales.MostrarModalInfo("No se encontraron actividades para el emisor.");
                    return;
                }
                // A new list replaces the old one, so activities added by hand before this load
                // are dropped.
                actividadesDtos = javafx.collections.FXCollections.observableArrayList();
                for (ActividadEmisorDto actividadHacienda : respuesta.getActividades()) {
                    ActividadDto actividad = new ActividadDto();
                    actividad.setCodigo(actividadHacienda.getCodigo());
                    actividad.setActividad(actividadHacienda.getDescripcion());
                    // The remote description fills both the displayed activity text and the
                    // description.
                    actividad.setDescripcion(actividadHacienda.getDescripcion());
                    actividadesDtos.add(actividad);
                }
                tv_actividades.setItems(converterTv(actividadesDtos));
                // The raw remote list is passed in because its indexes match the table rows: one
                // DTO is built per entry, in the same order.
                seleccionarActividadPorDefecto(respuesta.getActividades());
            }, tv_actividades);
    }

    private void agregarActividadManual() {
        String codigo = txtCodigo.getText() == null ? "" : txtCodigo.getText().trim();
        String descripcion = txtDescripcion.getText() == null ? "" : txtDescripcion.getText().trim();

        // Both fields are required after trimming; whitespace-only input counts as empty.
        if (codigo.isEmpty() || descripcion.isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe ingresar código y descripción para agregar una actividad manual.");
            return;
        }

        if (!CODIGO_ACTIVIDAD_PATTERN.matcher(codigo).matches()) {
            funcionesGenerales.MostrarModalInfo("El código debe tener formato 0000.0, por ejemplo 6201.0.");
            return;
        }

        // A manual entry made before any successful load starts a new backing list.
        if (actividadesDtos == null) {
            actividadesDtos = javafx.collections.FXCollections.observableArrayList();
        }

        // Codes already listed, compared without case, are rejected so each code appears once.
        for (ActividadDto actividad : actividadesDtos) {
            if (actividad.getCodigo() != null && actividad.getCodigo().equalsIgnoreCase(codigo)) {
                funcionesGenerales.MostrarModalInfo("La actividad con ese código ya existe en la lista.");
                return;
            }
        }

        ActividadDto actividadManual = new ActividadDto();
        actividadManual.setCodigo(codigo);
        actividadManual.setActividad(descripcion);
        actividadManual.setDescripcion(descripcion);
        actividadesDtos.add(actividadManual);

        // All rows are rebuilt from the list; because the new entry was appended, `selectLast`
        // selects it.
        tv_actividades.setItems(converterTv(actividadesDtos));
        tv_actividades.getSelectionModel().selectLast();
        txtDescripcionActividad.setText(descripcion);
        txtCodigo.clear();
        txtDescripcion.clear();
    }

    /**
     * Selects the first activity whose type is "P" (any case), otherwise the first row. Example:
     * types S, P, S give index 1.
     */
    private void seleccionarActividadPorDefecto(List<ActividadEmisorDto> actividadesHacienda) {
        if (tv_actividades.getItems() == null || tv_actividades.getItems().isEmpty()) {
            return;
        }

        int indice = 0;
        if (actividadesHacienda != null) {
            for (int i = 0; i < actividadesHacienda.size(); i++) {
                ActividadEmisorDto actividad = actividadesHacienda.get(i);
                if (actividad != null && "P".equalsIgnoreCase(actividad.getTipo())) {
                    indice = i;
                    break;
                }
            }
        }

        // Guards the index in case the remote list is longer than the table's items.
        if (indice >= tv_actividades.getItems().size()) {
            indice = 0;
        }

        tv_actividades.getSelectionModel().select(indice);
        tv_actividades.scrollTo(indice);
        ActividadTv seleccion = tv_actividades.getSelectionModel().getSelectedItem();
        if (seleccion != null && seleccion.getActividadDto() != null) {
            txtDescripcionActividad.setText(seleccion.getActividadDto().getDescripcion());
        }
    }

    /**
     * Every call builds new `ActividadTv` wrappers, so rows never carry state across rebuilds.
     */
    private javafx.collections.ObservableList<ActividadTv> converterTv(javafx.collections.ObservableList<ActividadDto> actividades) {
        ObservableList<ActividadTv> actividadTvs = FXCollections.observableArrayList();
        for (ActividadDto actividadDto: actividades) {
        ActividadTv actividadTv = new ActividadTv(actividadDto);
        actividadTvs.add(actividadTv);
        }
        return actividadTvs;
    } 
    //</editor-fold>    

    public ActividadDto getActividadSeleccionada() {
        return actividadSeleccionada;
    }

    public void setActividadSeleccionada(ActividadDto actividadSeleccionada) {
        this.actividadSeleccionada = actividadSeleccionada;
    }

    /**
     * Public entry point that starts the query at once; a null or blank identification leads to
     * the "not found" info modal instead.
     */
    public void setCedulaEmisor(String cedulaEmisor) {
        txtCedulaEmisor.setText(cedulaEmisor == null ? "" : cedulaEmisor.trim());
        cargarActividadesPorCedula();
    }
}
