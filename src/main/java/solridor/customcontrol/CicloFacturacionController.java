/*
 * Renders one billing cycle as a card. The constructor prepares a colón amount format and a
 * Spanish long-month date format, loads CicloFacturacion.fxml with itself as root and controller,
 * then fills the labels from the DTO. The paid flag decides the status text, the state icon and
 * whether the pay button is enabled.
 */
package solridor.customcontrol;

import com.jfoenix.controls.JFXButton;

import solridor.model.CicloFacturacionDto;
import solridor.util.FuncionesGenerales;

import java.io.IOException;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class CicloFacturacionController extends AnchorPane {

    @FXML
    private ImageView imgEstado;
    @FXML
    private Label lblFechaIni;
    @FXML
    private Label lblFechaFin;
    @FXML
    private Label lblTipo;
    @FXML
    private Label lblTotal;
    @FXML
    private Label lblEstado;

    @FXML
    JFXButton btnPagar;

    DecimalFormat df;
    DateTimeFormatter formatter;

    FuncionesGenerales funcionesGenerales;

    public CicloFacturacionController(CicloFacturacionDto cf) {

        // Uses the default locale's separators; with comma grouping, 1234.5 prints as "₡
        // 1,234.50", and 0.5 prints as "₡ .50" because no integer digit is required.
        this.df = new DecimalFormat("₡ ###,###.00");
        formatter = DateTimeFormatter.ofPattern("dd-MMMM-yyyy", new Locale("es", "ES"));
        funcionesGenerales = new FuncionesGenerales();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/customcontrol/CicloFacturacion.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        lblTotal.setText(df.format(cf.getTotal()));
        lblFechaIni.setText(cf.getFechaInicio().format(formatter));
        lblFechaFin.setText(cf.getFechaFin().format(formatter));
        lblTipo.setText(cf.getDescripcionPlan());

        // Only "S", in any case, counts as paid; every other value, including "N", shows pending
        // with the pay button enabled.
        if (cf.getCancelado().equalsIgnoreCase("S")) {
            lblEstado.setText("Pagada");
            btnPagar.setDisable(true);
            imgEstado.setImage(funcionesGenerales.obtenerImagen("okIcon.png"));
        } else {
            lblEstado.setText("Pendiente");
            btnPagar.setDisable(false);
            imgEstado.setImage(funcionesGenerales.obtenerImagen("advertencia.png"));
        }

    }


}
