/*
 * Shows a table of month-end cash closings for one branch (sucursal) of an issuer (emisor) and
 * lets the user open one closing in a detail view. On start, `initialize` loads the issuers of
 * `GlobalApp.idEmpresa` and selects the ones that match `GlobalApp.idEmisor` and
 * `GlobalApp.idSucursal` where those are set. It then loads that issuer's branches and that
 * branch's closings. The selected issuer in `cbxEmisor` decides the branch list, and the selected
 * branch in `cbxSucursal` decides which closings `getCierres` fetches. Closings come back through
 * `FxIo.supply`, whose callback turns each `CierreCajaDto` into a `CierreCajaTv` row for
 * `tv_cierres`.
 */
package solridor.controller;

import solridor.model.CierreCajaDto;
import solridor.model.CierreCajaTv;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class CierresMesViewController implements Initializable {

    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML
    private TableView<CierreCajaTv> tv_cierres;
    @FXML
    private TableColumn<CierreCajaTv, String> tbcObs;
    @FXML
    private TableColumn<CierreCajaTv, String> tbcFechaApertura;
    @FXML
    private TableColumn<CierreCajaTv, String> tbcFechaCierre;
    @FXML
    private TableColumn<CierreCajaTv, String> tbcUsuario;
    @FXML
    private TableColumn<CierreCajaTv, Number> tbcMonto;
    
    ObservableList<SucursalEmisorDto> sucursalLista;
    ObservableList<EmisorDto> emisoresLista;
    /**
     * Default branch, set to the first branch `cargarSucursales` loads or to the branch matching
     * `GlobalApp.idSucursal`.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Last list of closings returned for the selected branch, kept as DTOs before they are turned
     * into table rows.
     */
    ObservableList<CierreCajaDto> cierres;
    /**
     * The closing handed to the detail view by `onBtnVerCierre`.
     */
    CierreCajaDto cierreCajaSeleccionada = new CierreCajaDto();
 
   
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Column factories are set up first so rows added later render their properties.
        crearRelacionTv();
        // `cargarEmisores` already selects the first issuer, so that one stays selected when
        // `GlobalApp.idEmisor` is null or matches no loaded issuer.
        cargarEmisores();
        if(GlobalApp.idEmisor != null) {
        EmisorDto emi = new EmisorDto();
        // `Objects.equals` compares ids that may be null without throwing.
        emi = cbxEmisor.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor)).findAny().orElse(null);
        if (emi != null) cbxEmisor.getSelectionModel().select(emi);
        }
        // Fills `cbxSucursal` and selects its first branch before the stored branch id is looked
        // for.
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        if(GlobalApp.idSucursal != null) {
        SucursalEmisorDto suc = new SucursalEmisorDto();
        suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
        if (suc != null) {
        sucursalPrincipal = suc;
        cbxSucursal.getSelectionModel().select(suc);
        }
        // This call sits inside the `GlobalApp.idSucursal` check, so with no stored branch the
        // table stays empty until the user changes the branch or presses search.
        if (cbxSucursal.getSelectionModel().getSelectedItem() != null) getCierres(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        }
    }    
    
    @FXML
    private void onBtnVerCierre() {
       if(tv_cierres.getSelectionModel().getSelectedItem() != null){
          // Takes the DTO behind the selected row, not the display wrapper.
          cierreCajaSeleccionada = tv_cierres.getSelectionModel().getSelectedItem().getCierreCajaDto();
          FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
                            "/solridor/view/CerrarCajaMesView.fxml"));
          Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
          CerrarCajaMesViewController controller = fxmlLoader.getController();
          // The closing must be passed to the detail controller before the view is shown, so it
          // has data to display.
          controller.setCierreCajaDto(cierreCajaSeleccionada);
          FuncionesGenerales.showView(root1);
          // Refresh the list once the detail view has been shown
          getCierres(cbxSucursal.getSelectionModel().getSelectedItem().getId());
       }else{
           NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe seleccionar un cierre de mes a ver.");
       }
    }

    @FXML
    private void onCbxEmisorChanged() {
        // Reloading branches selects the first branch of the new issuer. A branch matching
        // `GlobalApp.idSucursal` replaces it only if it belongs to this issuer.
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        if(GlobalApp.idSucursal != null) {
        SucursalEmisorDto suc = new SucursalEmisorDto();
        suc = cbxSucursal.getItems().stream().filter(c -> Objects.equals(c.getId(), GlobalApp.idSucursal)).findAny().orElse(null);
        if (suc != null) {
        sucursalPrincipal = suc;
        cbxSucursal.getSelectionModel().select(suc);
        }
        if (cbxSucursal.getSelectionModel().getSelectedItem() != null) getCierres(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        }
    }

    @FXML
    private void onCbxSucursalChanged() {
        if (cbxSucursal.getSelectionModel().getSelectedItem() != null) getCierres(cbxSucursal.getSelectionModel().getSelectedItem().getId());
    }

    @FXML
    private void onBtnBuscar() {
        if (cbxSucursal.getSelectionModel().getSelectedItem() != null) getCierres(cbxSucursal.getSelectionModel().getSelectedItem().getId());
    }
    
    private void getCierres(Integer idSucursal) {

        
        // A null branch id returns early and leaves the table as it was.
        if (idSucursal == null) return;
           
        FxIo.supply("factux-cierres", () -> {
           
            // The service is looked up by name in the shared `AppContext`, then queried for that
            // branch's month closings.
            CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
            return service.getCierresMes(idSucursal);

        }, respuesta -> {
            // A null or failed response clears the table, so closings from a branch chosen earlier
            // are not left showing.
            if (respuesta != null && respuesta.getEstado()) {
                
                // The list is read from the response under the key `ESTADO.OK.VALUE()`.
                cierres = FXCollections.observableArrayList((List<CierreCajaDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                tv_cierres.setItems(converterTv(cierres));
                
            }else{
                tv_cierres.getItems().clear();
            }

        },tv_cierres);
    }
    
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        // Issuers are looked up by the company id in `GlobalApp`. If the lookup fails, `cbxEmisor`
        // keeps its items and gets no new selection.
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        } 
    }
    
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // Branches are cleared before the result is checked, so a failed lookup leaves an empty
        // combo rather than another issuer's branches.
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            // The first branch returned becomes the default and the selected one.
            sucursalPrincipal = sucursalLista.get(0);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }
    
    private void crearRelacionTv() {
        // Each column reads one observable property of the `CierreCajaTv` row, so the cell updates
        // when that property changes.
        tbcUsuario.setCellValueFactory(cd -> cd.getValue().usuario);
        tbcObs.setCellValueFactory(cd -> cd.getValue().observaciones);
        tbcFechaApertura.setCellValueFactory(cd -> cd.getValue().fechaApertura);
        tbcFechaCierre.setCellValueFactory(cd -> cd.getValue().fechaCierre);
        tbcMonto.setCellValueFactory(cd -> cd.getValue().totalVentas);
    }
     /**
      * Wraps each DTO in a `CierreCajaTv`, one row per closing in the same order. An empty input
      * gives an empty list.
      */
     private ObservableList<CierreCajaTv> converterTv(ObservableList<CierreCajaDto> cajas) {
        ObservableList<CierreCajaTv> cajasTv = FXCollections.observableArrayList();
        for (CierreCajaDto cajaDto : cajas) {
            CierreCajaTv cajTv = new CierreCajaTv(cajaDto);
            cajasTv.add(cajTv);

        }
        return cajasTv;
    }
}
