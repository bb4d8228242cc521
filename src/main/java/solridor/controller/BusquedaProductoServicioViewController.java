/*
 * Runs a product/service picker dialog. The owner sets the issuer, the branch and the
 * shared-inventory flag, and the user searches by name. A double-click or the save button loads
 * the full record for the chosen row and hides the window. Search results are lightweight
 * ProductoServicioLte rows bound to four table columns, while the chosen item is fetched
 * separately by id as a ProductoServicioDto through the ProductoServicioService held in
 * AppContext. Callers read the outcome afterwards through selecciono and
 * getProductosServicioSeleccionado, and cancelling clears both.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.ProductoServicioTv;
import solridor.service.ProductoServicioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class BusquedaProductoServicioViewController implements Initializable {
    
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private TextField txtNombre;
    
    /**
     * Holds the latest search result list; it is replaced whole on each successful search and set
     * as the table's items.
     */
    ObservableList<ProductoServicioLte> productosServiciosTv;
    /**
     * Full record of the chosen row, loaded by id on selection; null after cancel or after a
     * failed lookup.
     */
    ProductoServicioDto productosServicioSeleccionado;
    
    /**
     * Stays null until setIdEmisor is called, and while it is null a search returns at once
     * without touching the table, so the owner sets it, the branch and invCompartido before the
     * user searches.
     */
    Integer idEmisor=null;
    @FXML
    private TableView<ProductoServicioLte> tv_productoServicio;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo;
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcDetalle;
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcPrecioImp;
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcStock;
    private Integer idSucursal;
    private String invCompartido;
    
    /**
     * True once a row has been accepted; the caller reads it after the window hides, and cancel
     * resets it.
     */
    public boolean selecciono=false;
    
    FuncionesGenerales funcionesGenerales=new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each row gets its own click handler. A double-click on a non-empty row acts like the
        // save button, and selecciono becomes true even if getPsById returned null after a failed
        // lookup.
        tv_productoServicio.setRowFactory(tv -> {
            TableRow<ProductoServicioLte> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty()) ) {
                    ProductoServicioLte data = row.getItem();
                    Stage stage=(Stage) btnCancelar.getScene().getWindow();
                    this.productosServicioSeleccionado=getPsById(data.getId());
                    selecciono=true;
                    // The window is hidden rather than closed, so this controller's fields stay
                    // readable by whoever opened it.
                    stage.hide();
                }
            });
            return row ;
        });
        crearRelacionTv();
    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        Stage stage=(Stage) btnCancelar.getScene().getWindow();
        stage.hide();
        // Clearing both the flag and the record means a caller that checks either one sees that
        // nothing was chosen.
        selecciono=false;
        productosServicioSeleccionado=null;
    }
 
    @FXML
    private void onBtnGuardar() {
        Stage stage=(Stage) btnCancelar.getScene().getWindow();
        // Requires a selected row; otherwise an info modal is shown and the window stays open.
        if(tv_productoServicio.getSelectionModel().isEmpty()==false&&tv_productoServicio.getSelectionModel().getSelectedItem()!=null){
            this.productosServicioSeleccionado=getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            selecciono=true;
            stage.hide();
        }else{
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un producto/servicio.");
        }
    }
    
    private void seleccionarProductoServicio() {
        
    }
    
    @FXML
    private void onBtnBuscar() {
        getProductosServicios(idEmisor,idSucursal,invCompartido);
    }
    
    private void crearRelacionTv() {
        // Columns bind directly to each row's observable properties, so later changes to those
        // properties show in the table.
        tbcCodigo.setCellValueFactory(cd->cd.getValue().codigo);
        tbcDetalle.setCellValueFactory(cd->cd.getValue().descripcion);
        tbcPrecioImp.setCellValueFactory(cd->cd.getValue().precioConImp);
        tbcStock.setCellValueFactory(cd->cd.getValue().existencia);
    }
    
    /**
     * Looks up the service in AppContext by name and fetches the record; when the Respuesta's
     * estado is false it shows an info modal and returns null instead of throwing.
     */
    private ProductoServicioDto getPsById(int id){
        ProductoServicioService service=(ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta=service.getProductoServicioId(id);
        ProductoServicioDto psDto = null;
        if(respuesta.getEstado()){
                psDto=(ProductoServicioDto)respuesta.getResultado("ProductoServicio");
        }else{
            psDto=null;
            funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
        }
        return psDto;
    }
    
    private void getProductosServicios(Integer idEmisor,Integer idSucursal, String invCompartido) {
        if (idEmisor == null) return;
        // Inputs are copied into final locals so the query lambda captures the values current when
        // Buscar was pressed.
        final String nombreFiltro = txtNombre.getText();
        final String comparte = invCompartido;
        final Integer sucursalFiltro = idSucursal;
        // The first lambda runs the query and returns its Respuesta; the second receives that
        // value and updates the table, which is also passed in.
        FxIo.supply("factux-buscar-ps",
                () -> {
                    ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance()
                            .get("ProductoServicioService");
                    // The flag is matched case-insensitively. "s" searches all of the issuer's
                    // products with status "A" regardless of branch, "N" restricts the search to
                    // idSucursal, and null or any other value yields null.
                    if (comparte != null && comparte.equalsIgnoreCase("S")) {
                        return productoServicioService.buscarProductoLte(idEmisor, nombreFiltro, "A");
                    } else if (comparte != null && comparte.equalsIgnoreCase("N")) {
                        return productoServicioService.buscarProductoLte(idEmisor, sucursalFiltro, nombreFiltro, "A");
                    }
                    return null;
                },
                respuesta -> {
                    // A null result from an unknown flag and a failed Respuesta are handled alike:
                    // the table is emptied rather than keeping stale rows.
                    if (respuesta == null || !respuesta.getEstado()) {
                        tv_productoServicio.getItems().clear();
                        return;
                    }
                    productosServiciosTv = FXCollections
                        .observableArrayList((List<ProductoServicioLte>)respuesta
                            .getResultado(ESTADO.OK.VALUE()));
                    tv_productoServicio.setItems(productosServiciosTv);
                },
                tv_productoServicio);
    }

    /**
     * @return the modifico
     */
    public boolean isModifico() {
        // isModifico and setModifico read and write the same selecciono flag as isSelecciono and
        // setSelecciono.
        return selecciono;
    }

    /**
     * @param modifico the modifico to set
     */
    public void setModifico(boolean modifico) {
        this.selecciono = modifico;
    }
    
    /**
     * Wraps each DTO in a new ProductoServicioTv, keeping input order; an empty input gives an
     * empty list.
     */
    private ObservableList<ProductoServicioTv> converterTv(ObservableList<ProductoServicioDto> productosServicios) {
        ObservableList<ProductoServicioTv> productosServiciosTv=FXCollections.observableArrayList();
        for(ProductoServicioDto psDto:productosServicios){
            ProductoServicioTv psTv=new ProductoServicioTv(psDto);
            productosServiciosTv.add(psTv);
        }
        return productosServiciosTv;
    }

    /**
     * @return the productosServicioSeleccionado
     */
    public ProductoServicioDto getProductosServicioSeleccionado() {
        return productosServicioSeleccionado;
    }

    /**
     * @param productosServicioSeleccionado the productosServicioSeleccionado to set
     */
    public void setProductosServicioSeleccionado(ProductoServicioDto productosServicioSeleccionado) {
        this.productosServicioSeleccionado = productosServicioSeleccionado;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public boolean isSelecciono() {
        return selecciono;
    }

    public void setSelecciono(boolean selecciono) {
        this.selecciono = selecciono;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public void setInvCompartido(String invCompartido) {
        this.invCompartido = invCompartido;
    }
}
