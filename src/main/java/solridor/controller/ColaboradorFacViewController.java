/*
 * Shows a dialog for picking one of the company's collaborators and a whole-number share for that
 * collaborator, with a second field showing the business share as 100 minus it, floored at 0.
 * initialize starts one load of the list through FxIo.supply. Selecting an entry, typing in the
 * percentage field or calling setColaboradorActual each refill both fields through
 * getPorcentajeRestante. OnBtnAplicar writes the chosen id, percentage and first name into
 * colaboradorActual, sets aplico and hides the window. OnBtnCancelar only clears aplico and hides
 * it, so a caller should check aplico before using colaboradorActual.
 */
package solridor.controller;

import solridor.model.Colaborador;
import solridor.model.ColaboradorDto;
import solridor.model.GlobalApp;
import solridor.service.ColaboradoresService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FxIo;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ColaboradorFacViewController implements Initializable {

    @FXML
    private ComboBox<ColaboradorDto> cbxColaborador;
    @FXML
    private TextField txtPorcentajeColaborador;
    @FXML
    private TextField txtPorcentajeNegocio;

    /**
     * Backing list of the combo, replaced on each successful load; null until the first load
     * succeeds.
     */
    ObservableList<ColaboradorDto> colaboradores;
    /**
     * Filled in place by OnBtnAplicar, so an instance passed to setColaboradorActual is the one
     * that receives the chosen values.
     */
    private Colaborador colaboradorActual = new Colaborador();
    /**
     * Starts false; only OnBtnAplicar sets it to true and OnBtnCancelar sets it back to false.
     */
    public Boolean aplico = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        txtPorcentajeColaborador.textProperty().addListener(new ChangeListener<String>() { 
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // Accepts up to three digits with an optional trailing dot and no decimals, e.g.
                // "25", "25." or "". Anything else, such as "2.5" or "1000", is undone by
                // restoring oldValue, which fires this listener again with a valid value.
                if (!newValue.matches("\\d{0,3}([\\.]\\d{0,0})?")) {
                    txtPorcentajeColaborador.setText(oldValue);
                } else {
                    // El patron admite texto vacio o un punto final
                    String digitos = newValue.replace(".", "");
                    // Empty text becomes null, so the business field shows 100; "25." becomes 25,
                    // so it shows 75.
                    Integer porcentajeColaborador = digitos.isEmpty() ? null : Integer.valueOf(digitos);
                    Integer porcentajeNegocio = getPorcentajeRestante(porcentajeColaborador);
                    txtPorcentajeNegocio.setText(porcentajeNegocio.toString());
                }
            }
        });

        getColaboradores();
    }

    @FXML
    private void OnBtnAplicar() {
        // The id comes from the combo selection, not from any colaborador given to
        // setColaboradorActual, so an item must be selected here.
        colaboradorActual.setId(cbxColaborador.getSelectionModel().getSelectedItem().getId());
        String digitos = txtPorcentajeColaborador.getText().replace(".", "");
        // Empty text is stored as 0.
        colaboradorActual.setPorcentaje(digitos.isEmpty() ? 0 : Integer.valueOf(digitos));
        
        // Only the first space-separated word of the name is kept, e.g. "Ana Mora" becomes "Ana".
        String[] name = cbxColaborador.getSelectionModel().getSelectedItem().getNombre().split(" ");
        colaboradorActual.setNombre(name[0]);

        aplico = true;
        Stage stage = (Stage) cbxColaborador.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void OnBtnCancelar() {
        aplico = false;
        Stage stage = (Stage) cbxColaborador.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onCbxColaboradorChanged() {
        if (cbxColaborador.getSelectionModel().getSelectedItem() != null) {
            ColaboradorDto colaboradorDto = cbxColaborador.getSelectionModel().getSelectedItem();
            // The listener rejects this first text when the value has a fraction, e.g. "12.50"
            // fails the pattern and is undone. The whole-number text set below then replaces it
            // with "12", and the business field gets 88.
            txtPorcentajeColaborador.setText(colaboradorDto.getPorcentaje().toPlainString());
            Integer porcentajeColaborador = colaboradorDto.getPorcentaje().intValue();
            Integer porcentajeNegocio = getPorcentajeRestante(porcentajeColaborador);
            txtPorcentajeNegocio.setText(porcentajeNegocio.toString());
            txtPorcentajeColaborador.setText(porcentajeColaborador.toString());
        }
    }

    private void getColaboradores() {
        // Capturamos el IdEmpresa antes de iniciar el hilo
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // The service call is the supplier given to FxIo.supply, the second lambda receives its
        // Respuesta to fill the combo, and the combo is passed as the third argument.
        FxIo.supply(
            "factux-colab-fac",
            () -> {
                ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
                return service.getColaboradores(idEmpresa);
            },
            respuesta -> {
                if (respuesta != null && respuesta.getEstado()) {
                    // The list is taken raw from the result stored under the OK key, so its
                    // elements are assumed to be ColaboradorDto.
                    colaboradores = FXCollections.observableArrayList((List) respuesta.getResultado(ESTADO.OK.VALUE()));
                    cbxColaborador.setItems(colaboradores);
                    cbxColaborador.getSelectionModel().selectFirst();
                }
                // This also runs after a failed load, using whatever item was already selected and
                // doing nothing if none is; on an empty list selectFirst selects nothing.
                if (cbxColaborador.getSelectionModel().getSelectedItem() != null) {
                    ColaboradorDto colaboradorDto = cbxColaborador.getSelectionModel().getSelectedItem();
                    Integer porcentajeColaborador = colaboradorDto.getPorcentaje().intValue();
                    Integer porcentajeNegocio = getPorcentajeRestante(porcentajeColaborador);
                    txtPorcentajeNegocio.setText(porcentajeNegocio.toString());
                    txtPorcentajeColaborador.setText(porcentajeColaborador.toString());
                }
            },
            cbxColaborador
        );
    }

    /**
     * Returns 100 for null, 0 for anything above 100 and otherwise 100 minus the value, e.g. 30
     * gives 70 and 100 gives 0.
     */
    private Integer getPorcentajeRestante(Integer porcentaje) {
        Integer base = 100;
        if (porcentaje != null) {
            if (porcentaje <= 100) {
                return base - porcentaje;
            } else {
                return 0;
            }
        } else {
            return base;
        }
    }

    public Colaborador getColaboradorActual() {
        return colaboradorActual;
    }

    /**
     * Needs the injected text fields, so it must be called after the FXML has loaded. Only a
     * colaborador with an id fills the fields, and the combo selection is left unchanged.
     */
    public void setColaboradorActual(Colaborador colaboradorActual) {
        this.colaboradorActual = colaboradorActual;

        if (colaboradorActual.getId() != null) {
            Integer porcentajeNegocio = getPorcentajeRestante(colaboradorActual.getPorcentaje());
            txtPorcentajeNegocio.setText(porcentajeNegocio.toString());
            txtPorcentajeColaborador.setText(colaboradorActual.getPorcentaje().toString());
        }

    }

}
