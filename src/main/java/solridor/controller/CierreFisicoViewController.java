/*
 * Collects a physical cash count by denomination. Each quantity field has a listener that writes
 * quantity × face value into its matching total field and then recomputes the grand total. After
 * loading the FXML, the caller calls setCierreFisicoDto, which fills the quantity fields (firing
 * the listeners) and totals again. After the window closes, the caller reads guardado, totalFisico
 * and cierreFisicoDto. Saving copies the parsed quantities back into the DTO object it was given
 * and sets guardado; cancelling clears guardado.
 */
package solridor.controller;

import solridor.model.CierreFisicoDto;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CierreFisicoViewController implements Initializable {

    //<editor-fold defaultstate="collapsed" desc="Variables">
    @FXML
    private TextField txtCan50m;
    /**
     * Quantity (txtCan…) and total (txtTot…) fields come in pairs, one pair per denomination. The
     * user types quantities, and the listeners write the totals.
     */
    @FXML
    private TextField txtCan20m;
    @FXML
    private TextField txtCan10m;
    @FXML
    private TextField txtTot50m;
    @FXML
    private TextField txtTot20m;
    @FXML
    private TextField txtTot10m;
    @FXML
    private TextField txtCan500;
    @FXML
    private TextField txtCan100;
    @FXML
    private TextField txtCan50;
    @FXML
    private TextField txtTot500;
    @FXML
    private TextField txtTot100;
    @FXML
    private TextField txtTot50;
    @FXML
    private TextField txtCan5m;
    @FXML
    private TextField txtCan2m;
    @FXML
    private TextField txtCan1m;
    @FXML
    private TextField txtTot5m;
    @FXML
    private TextField txtTot2m;
    @FXML
    private TextField txtTot1m;
    @FXML
    private TextField txtCan25;
    @FXML
    private TextField txtCan10;
    @FXML
    private TextField txtCan5;
    @FXML
    private TextField txtTot25;
    @FXML
    private TextField txtTot10;
    @FXML
    private TextField txtTot5;
    @FXML
    private Label lblTotal;

    /**
     * Grand total of the counted cash, kept in step by calcularTotal and read by the caller after
     * the window closes.
     */
    public double totalFisico = 0;
    /**
     * True only when the window was closed through save; the caller uses it to decide whether to
     * take the count.
     */
    public boolean guardado = false;

    /**
     * Replaced by the caller's object in setCierreFisicoDto, so saving writes into that shared
     * object.
     */
    public CierreFisicoDto cierreFisicoDto = new CierreFisicoDto();
    //</editor-fold>

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Listeners must be attached before setCierreFisicoDto sets the quantities; otherwise the
        // total fields would not be filled from them.
        addEventos();
    }

    //<editor-fold defaultstate="collapsed" desc="Eventos">
    @FXML
    private void onBtnGuardar() {
        guardarCierreFisico();
    }

    @FXML
    private void onBtnCancelar() {
        // Clearing the flag makes a cancel report no change, even after an earlier save on the
        // same controller.
        guardado = false;
        closeView();
    }

    private void closeView() {
        Stage stage = (Stage) lblTotal.getScene().getWindow();
        stage.hide();
    }

    /**
     * Returns quantity times face value, or 0 for null or empty text. For example, "3" in the 5000
     * field gives 15000.0, which Double.toString writes as "15000.0". Non-numeric text makes
     * Double.valueOf throw NumberFormatException.
     */
    private Double calcularMonto(double total, String cantidad) {
        return cantidad != null && !cantidad.isEmpty() ? total * Double.valueOf(cantidad) : 0;
    }

    private void addEventos() {

        // Every quantity field below follows this same pattern with its own face value: 50000,
        // 20000, 10000, 5000, 2000, 1000, 500, 100, 50, 25, 10 and 5.
        txtCan50m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot50m.setText(calcularMonto(50000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan20m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot20m.setText(calcularMonto(20000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan10m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot10m.setText(calcularMonto(10000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan5m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot5m.setText(calcularMonto(5000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan2m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot2m.setText(calcularMonto(2000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan1m.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot1m.setText(calcularMonto(1000, newValue).toString());
                calcularTotal();
            }
        });

        txtCan500.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot500.setText(calcularMonto(500, newValue).toString());
                calcularTotal();
            }
        });

        txtCan100.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot100.setText(calcularMonto(100, newValue).toString());
                calcularTotal();
            }
        });

        txtCan50.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot50.setText(calcularMonto(50, newValue).toString());
                calcularTotal();
            }
        });

        txtCan25.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot25.setText(calcularMonto(25, newValue).toString());
                calcularTotal();
            }
        });

        txtCan10.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot10.setText(calcularMonto(10, newValue).toString());
                calcularTotal();
            }
        });

        txtCan5.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                txtTot5.setText(calcularMonto(5, newValue).toString());
                calcularTotal();
            }
        });
    }

    /**
     * Sums all twelve total fields, so each must hold numeric text. For example, 2 × 20000 and 4 ×
     * 500 give 40000.0 + 2000.0 = 42000.0, shown as "42000.0" and stored in totalFisico.
     */
    private void calcularTotal() {
        double total = 0;
        total = Double.valueOf(txtTot50m.getText())
                + Double.valueOf(txtTot20m.getText())
                + Double.valueOf(txtTot10m.getText())
                + Double.valueOf(txtTot5m.getText())
                + Double.valueOf(txtTot2m.getText())
                + Double.valueOf(txtTot1m.getText())
                + Double.valueOf(txtTot500.getText())
                + Double.valueOf(txtTot100.getText())
                + Double.valueOf(txtTot50.getText())
                + Double.valueOf(txtTot25.getText())
                + Double.valueOf(txtTot10.getText())
                + Double.valueOf(txtTot5.getText());

        lblTotal.setText(String.valueOf(total));
        totalFisico = total;
    }
    
    /**
     * Each setText fires that field's listener, so the totals are recomputed as the fields are
     * filled. The final calcularTotal also covers fields whose text did not change and so fired no
     * listener.
     */
    public void setCierreFisicoDto(CierreFisicoDto cierreFisicoDto){
        this.cierreFisicoDto = cierreFisicoDto;
        
        txtCan50m.setText(cierreFisicoDto.getCan50m().toString());
        txtCan20m.setText(cierreFisicoDto.getCan20m().toString());
        txtCan10m.setText(cierreFisicoDto.getCan10m().toString());
        txtCan5m.setText(cierreFisicoDto.getCan5m().toString());
        txtCan2m.setText(cierreFisicoDto.getCan2m().toString());
        txtCan1m.setText(cierreFisicoDto.getCan1m().toString());
        txtCan500.setText(cierreFisicoDto.getCan500().toString());
        txtCan100.setText(cierreFisicoDto.getCan100().toString());
        txtCan50.setText(cierreFisicoDto.getCan50().toString());
        txtCan25.setText(cierreFisicoDto.getCan25().toString());
        txtCan10.setText(cierreFisicoDto.getCan10().toString());
        txtCan5.setText(cierreFisicoDto.getCan5().toString());
        
        calcularTotal();
    }

    /**
     * Parses through double, so a decimal entry is accepted and truncated: "3.7" becomes 3, and
     * empty or null text becomes 0.
     */
    private Integer parseCantidad(String cantidad) {
        return cantidad != null && !cantidad.isEmpty() ? Double.valueOf(cantidad).intValue() : 0;
    }

    /**
     * Writes the parsed quantities into the DTO passed by the caller, then marks the count as
     * saved before closing. totalFisico already holds the grand total computed by the listeners.
     */
    private void guardarCierreFisico() {
        cierreFisicoDto.setCan50m(parseCantidad(txtCan50m.getText()));
        cierreFisicoDto.setCan20m(parseCantidad(txtCan20m.getText()));
        cierreFisicoDto.setCan10m(parseCantidad(txtCan10m.getText()));
        cierreFisicoDto.setCan5m(parseCantidad(txtCan5m.getText()));
        cierreFisicoDto.setCan2m(parseCantidad(txtCan2m.getText()));
        cierreFisicoDto.setCan1m(parseCantidad(txtCan1m.getText()));
        cierreFisicoDto.setCan500(parseCantidad(txtCan500.getText()));
        cierreFisicoDto.setCan100(parseCantidad(txtCan100.getText()));
        cierreFisicoDto.setCan50(parseCantidad(txtCan50.getText()));
        cierreFisicoDto.setCan25(parseCantidad(txtCan25.getText()));
        cierreFisicoDto.setCan10(parseCantidad(txtCan10.getText()));
        cierreFisicoDto.setCan5(parseCantidad(txtCan5.getText()));
        
        guardado = true;
        closeView();
    }
    //</editor-fold>

}
