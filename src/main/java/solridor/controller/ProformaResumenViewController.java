/*
 * Shows a read-only summary of one proforma in its own window. initialize binds the table columns
 * to the row properties, and setIdProforma then does the real work: it fetches the proforma
 * through the ProformaService registered in AppContext, fills the header labels with receptor
 * data, the emission date and the totals, and copies each detail line into a DetalleComprobanteTv
 * row. Editing fetches the proforma again, opens the billing-from-proforma view in the shared main
 * panel and hides this window.
 */
package solridor.controller;

import solridor.model.ComprobanteProformaDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.GlobalApp;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class ProformaResumenViewController implements Initializable {

    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcDetalle;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcCantidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcPrecioUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcDescuento;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcTotalLinea;
    @FXML
    Label lblConsecutivo;
    @FXML
    Label lblIdentificacion;
    @FXML
    Label lblCorreo;
    @FXML
    Label lblCliente;
    @FXML
    Label lblFecha;
    @FXML
    Label lblSubTotal;
    @FXML
    Label lblTitulo;
    @FXML
    Label lblDescuentos;
    @FXML
    Label lblImpuestos;
    @FXML
    Label lblTotalcom;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Stays null until setIdProforma is called; onBtnEditar fetches whatever id is stored here.
     */
    Integer idProforma = null;
    /**
     * Replaced by the fetch result in setIdProforma, so it becomes null when that fetch fails.
     */
    ComprobanteProformaDto comprobanteSeleccionado = new ComprobanteProformaDto();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionDetalle();
    }

    /**
     * Each column returns the row's own observable property rather than a copy, so later set()
     * calls on a DetalleComprobanteTv update its cells directly.
     */
    private void crearRelacionDetalle() {
        tv_detalleComprobante.setEditable(false);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
    }

    @FXML
    private void onBtnCerrar() {
        // The window is reached through a label's scene, so this works only once the view is
        // attached to a shown stage.
        Stage stage = (Stage) lblConsecutivo.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnEditar() {
        try {
            // The proforma is fetched again instead of reusing comprobanteSeleccionado. If the
            // fetch fails, the error modal is shown and null is handed to cargarProforma.
            ComprobanteProformaDto proformaDto = getProformId(idProforma);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionProformaView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            FacturacionProformaViewController controller = fxmlLoader.getController();
            controller.cargarProforma(proformaDto);
            controller.setTipoComprobanteGlobal("01");
            // setAll leaves the loaded billing view as the only child of the shared main panel
            // before this summary window is hidden.
            GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
            Stage stage = (Stage) lblConsecutivo.getScene().getWindow();
            stage.hide();
        } catch (IOException ex) {
            Logger.getLogger(ProformaResumenViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A null Integer resolves to String.valueOf(Object), which yields the text "null", not an
     * empty string.
     */
    private String stringOf(Integer value) {
        String result = null;
        try {
            result = String.valueOf(value);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * String.valueOf(Object) is used here as well, so a null receptor field is shown as the text
     * "null".
     */
    private String stringOf(String value) {
        String result = null;
        try {
            result = String.valueOf(value);
        } catch (Exception ex) {
            result = "-";
        }
        return result;
    }

    /**
     * Returns null for null or non-numeric input instead of throwing; "12" gives 12 and "abc"
     * gives null.
     */
    private Integer getIntergerOf(String value) {
        Integer response = null;
        try {
            response = Integer.valueOf(value);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }

    public Integer getIdProforma() {
        return idProforma;
    }

    /**
     * The setter also loads the data, so it must run after the FXML load has injected the labels
     * and table. The labels are filled only when the fetch succeeds.
     */
    public void setIdProforma(Integer idProforma) {
        this.idProforma = idProforma;
        if (idProforma != null) {
            comprobanteSeleccionado = getProformId(idProforma);
            if (comprobanteSeleccionado != null) {

                lblConsecutivo.setText(comprobanteSeleccionado.getId().toString());
                lblTitulo.setText("Proforma N°:");
                // Without a receptor, the identification, email and client labels keep their FXML
                // text.
                if (comprobanteSeleccionado.getReceptor() != null) {
                    lblIdentificacion.setText(stringOf(comprobanteSeleccionado.getReceptor().getNumeroIdentificacion()));
                    lblCorreo.setText(stringOf(comprobanteSeleccionado.getReceptor().getCorreo()));
                    lblCliente.setText(stringOf(comprobanteSeleccionado.getReceptor().getNombre()));
                }
                // The pattern uses a 12-hour clock with an AM/PM marker, so a 14:05 emission time
                // is shown as 02:05:00 followed by the PM marker.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");
                lblFecha.setText(comprobanteSeleccionado.getFechaEmision().format(formatter));
                lblSubTotal.setText(comprobanteSeleccionado.getTotalVentaResumen().toString());
                lblDescuentos.setText(comprobanteSeleccionado.getTotalDescuentosResumen().toString());
                lblImpuestos.setText(comprobanteSeleccionado.getMontoImpuestoResumen().toString());
                lblTotalcom.setText(comprobanteSeleccionado.getTotalComprobanteResumen().toString());
                // The outer catch stops the copy at the first line that fails, and rows already
                // added remain in the table.
                try {
                    for (DetalleComProformaDto det : comprobanteSeleccionado.getListaDetalleComprobantes()) {
                        DetalleComprobanteTv nuevo = new DetalleComprobanteTv();
                        nuevo.detalle.set(det.getDetalle());
                        nuevo.cantidad.set(det.getCantidad().doubleValue());
                        nuevo.precioUnitario.set(det.getPrecioUnitario().doubleValue());
                        // A missing discount only leaves that property at its default, so the line
                        // is still added.
                        try {
                            nuevo.montoDescuento.set(det.getMontoDescuento().doubleValue());
                        } catch (Exception e) {

                        }

                        nuevo.montoTotalLinea.set(det.getMontoTotalLinea().doubleValue());
                        // Rows are appended to whatever the table already holds.
                        tv_detalleComprobante.getItems().add(nuevo);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * On failure this shows an error modal and returns null. On success it casts the result stored
     * under the ESTADO.OK key.
     */
    private ComprobanteProformaDto getProformId(Integer id) {
        ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
        Respuesta respuesta = service.getProformaId(id);
        ComprobanteProformaDto comprobanteDto = null;
        if (respuesta.getEstado()) {
            comprobanteDto = (ComprobanteProformaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        } else {
            comprobanteDto = null;
            funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos del comprobante.");
        }
        return comprobanteDto;
    }

}
