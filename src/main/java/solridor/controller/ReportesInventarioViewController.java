/*
 * Lets the user pick an issuer, a branch, a date range and optionally one product, then builds
 * inventory PDF reports from them. Startup loads the company's issuers, then the branches of the
 * selected issuer, pre-selects the ids held in GlobalApp and sets both date pickers to today. The
 * product filter lives in productoServicioDto, which the search button sets and every report
 * method reads, so a search must run before a report for the filter to apply. Each report asks
 * MovimientoInventarioService for a JasperPrint, writes it to a temporary PDF and opens it on a
 * background thread, posting notifications back to the FX thread.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoInventarioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ReportesInventarioViewController implements Initializable {
    @FXML private ComboBox<EmisorDto> cbxEmisor;
    @FXML private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML private DatePicker dpFechaIni;
    @FXML private DatePicker dpFechaFin;
    @FXML private TextField txtNombre;
    /**
     * Starts as an empty DTO, so its id is null and reports send the "%" wildcard (all products)
     * until a search picks one.
     */
    private ProductoServicioDto productoServicioDto = new ProductoServicioDto();
    private FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Overwritten on each search with the branch selected at that moment.
     */
    private SucursalEmisorDto sucursalEmisorDto = new SucursalEmisorDto();
    private ObservableList<EmisorDto> emisoresLista;
    private ObservableList<SucursalEmisorDto> sucursalLista;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must run before the lookup below, which searches the items this call puts into
        // cbxEmisor.
        cargarEmisores();        

        if(GlobalApp.idEmisor != null){
            EmisorDto emi = new EmisorDto();

            // Matches by id with equals, so Integer ids compare by value, not by reference.
            emi = cbxEmisor.getItems().stream()
                      .filter(c -> GlobalApp.idEmisor.equals(c.getId()))
                      .findAny()
                      .orElse(null);
            
            cbxEmisor.getSelectionModel().select(emi);
        }
        
        // Branches load only when some issuer ended up selected; otherwise cbxSucursal keeps
        // whatever it had.
        if(cbxEmisor.getSelectionModel().getSelectedItem() != null){
            cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
        if(GlobalApp.idSucursal != null){
            SucursalEmisorDto suc = new SucursalEmisorDto();
            
            // Searches the branch list that cargarSucursales has just filled for the selected
            // issuer, so the stored branch id is looked up among that issuer's branches only.
            suc=  cbxSucursal.getItems().stream()
                      .filter(c -> GlobalApp.idSucursal.equals(c.getId()))
                      .findAny()
                      .orElse(null);
            
            cbxSucursal.getSelectionModel().select(suc);
        }
        // Converts the current instant to a calendar date in the system time zone, so both pickers
        // show today's local date and the default range covers a single day.
        Date date = new Date();
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaIni.setValue(localDate);
        dpFechaFin.setValue(localDate);
    }    
    
    @FXML
    private void onCbxEmisorChanged(){
        // Reloading replaces the branch list and selects its first entry, so the earlier branch
        // choice is dropped whenever the issuer changes.
        cargarSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }
    
    @FXML
    private void onBtnBuscar(){        
        // The search is scoped to the selected branch and its issuer, and passes the issuer's
        // shared-inventory flag so the search can decide which stock to look in.
        sucursalEmisorDto = cbxSucursal.getSelectionModel().getSelectedItem();
        productoServicioDto = funcionesGenerales.mostrarBusquedaPS (sucursalEmisorDto.getEmisor().getId(), sucursalEmisorDto.getId(), sucursalEmisorDto.getEmisor().getInventarioCompartido());
        if (productoServicioDto != null){
            txtNombre.setText(productoServicioDto.getDescripcion());
        }else{
            productoServicioDto = new ProductoServicioDto();
            txtNombre.setText("Todos");
        }        
    }
    
    @FXML
    private void onBtnReporteEntradas(){
        // The service is fetched from the AppContext registry by its name and cast to its type.
        MovimientoInventarioService service = (MovimientoInventarioService)AppContext.getInstance().get("MovimientoInventarioService");

        // Arguments are the branch id, the product id as text or "%", both dates as
        // LocalDate.toString() in ISO form such as yyyy-MM-dd, and the movement code "ENT".
        Respuesta respuesta = service.getReporteMovimiento(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                productoServicioDto.getId() == null ? "%" : productoServicioDto.getId().toString(),
                dpFechaIni.getValue().toString(),dpFechaFin.getValue().toString(),"ENT");
        
        // When the service reports failure nothing is written or shown.
        if(respuesta.getEstado()){
            JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());

            try 
            {
                // createTempFile adds a unique part between prefix and suffix, so every run writes
                // a new file in the default temp directory.
                File file = File.createTempFile("Entradas", ".pdf");
                // The stream is closed before the file is opened, so the viewer gets the complete
                // PDF.
                try (OutputStream output = new FileOutputStream(file)) {
                    JasperExportManager.exportReportToPdfStream(reporte, output);
                }

                // Without desktop support the PDF is still written but neither opened nor
                // notified.
                if (Desktop.isDesktopSupported()) {
                    // Desktop.open can block, so it runs off the FX thread; both notifications go
                    // through Platform.runLater because UI work must happen on the FX thread.
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                                        "Reporte de entradas al inventario generado correctamente."));
                    } 
                    catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                        "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                }
            } 
            catch(Exception ex){
                // Reached when creating the temp file or exporting the PDF throws; runs on the FX
                // thread, so no runLater is needed.
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                        "Error generando el reporte de entradas al inventario.");
            }
        }
    }

    @FXML 
    private void onBtnReporteSalidas()
    {
        MovimientoInventarioService service = (MovimientoInventarioService)AppContext.getInstance().get("MovimientoInventarioService");

        // Same request as the entries report but with movement code "SAL".
        Respuesta respuesta = service.getReporteMovimiento(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                productoServicioDto.getId() == null ? "%" : productoServicioDto.getId().toString(),
                dpFechaIni.getValue().toString(),dpFechaFin.getValue().toString(),"SAL");

        if(respuesta.getEstado()){
            JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());

            try 
            {
                File file = File.createTempFile("Salidas", ".pdf");
                try (OutputStream output = new FileOutputStream(file)) {
                    JasperExportManager.exportReportToPdfStream(reporte, output);
                }

                if (Desktop.isDesktopSupported()) {
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                                "Reporte de salidas al inventario generado correctamente."));
                    }
                    catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                }
            } 
            catch(Exception ex){
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                        "Error generando el reporte de entradas al inventario.");
            }
        }
    }
    
    @FXML
    private void onBtnReporteInv(){
        // Shares generateReporteInv with the physical-count report; only the flag differs ("N"
        // here, "S" there).
        generateReporteInv("N");
    }
    
    @FXML
    private void onBtnReporteTomaFisica(){
        generateReporteInv("S");
    }
    
    private void generateReporteInv(String tomafisica){
        MovimientoInventarioService service = (MovimientoInventarioService)AppContext.getInstance().get("MovimientoInventarioService");

        // Unlike the movement reports, this request takes no date range: only branch id, product
        // filter and the flag.
        Respuesta respuesta = service.getReporteInv(cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                productoServicioDto.getId() == null ? "%" : productoServicioDto.getId().toString(),
                tomafisica);
        
        if(respuesta.getEstado()){
            JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());

            try 
            {
                File file = File.createTempFile("ReporteInventario", ".pdf");
                try (OutputStream output = new FileOutputStream(file)) {
                    JasperExportManager.exportReportToPdfStream(reporte, output);
                }

                if (Desktop.isDesktopSupported()) {
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                                        "Reporte de inventario generado correctamente."));
                    } 
                    catch (IOException ex) {
                        Platform.runLater(() -> NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                        "Ocurrió un error al intentar abrir el reporte generado."));
                    }
                    }).start();
                }
            } 
            catch(Exception ex){
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                                        "Error generando el reporte de entradas al inventario.");
            }
        }
    }

    /**
     * Clears the combo first, so a failed lookup leaves it empty; on success the items list is
     * replaced and the first branch selected.
     */
    private void cargarSucursales(Integer IdEmisor){
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService)AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()){
            // The list is read from the response under the key "SucursalEmisor" and cast
            // unchecked.
            sucursalLista =  FXCollections.observableArrayList((List<SucursalEmisorDto>)respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    /**
     * Loads the issuers of GlobalApp.idEmpresa and selects the first, so an issuer is selected
     * even when GlobalApp.idEmisor is null.
     */
    private void cargarEmisores(){
        EmisorService emisorService = (EmisorService)AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()){
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>)respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }    
}
