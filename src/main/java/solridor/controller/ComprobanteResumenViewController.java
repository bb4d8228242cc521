/*
 * JavaFX controller for a read-only summary of one electronic receipt: header labels, totals, a
 * status badge and a table of detail lines, plus actions to close the window, reprint the receipt,
 * or open it as a PDF. A caller passes a key and an id to setClaveComprobante, which shows a busy
 * state and hands the lookup to FxIo.supply with pintarComprobante as the callback that fills the
 * view. pintarComprobante stores the loaded DTO in comprobanteSeleccionado, and both reprint
 * actions read that DTO's id. Until a load succeeds, that field holds a freshly built empty DTO.
 */
package solridor.controller;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComprobanteTv;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.FxIo;
import solridor.util.Respuesta;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ComprobanteResumenViewController implements Initializable{


	@FXML private TableView<DetalleComprobanteTv> tv_detalleComprobante;
	@FXML private TableColumn<DetalleComprobanteTv, String> tbcDetalle;
	@FXML private TableColumn<DetalleComprobanteTv, Number> tbcCantidad;
	@FXML private TableColumn<DetalleComprobanteTv, Number> tbcPrecioUnidad;
	@FXML private TableColumn<DetalleComprobanteTv, Number> tbcDescuento;
	@FXML private TableColumn<DetalleComprobanteTv, Number> tbcTotalLinea;
	@FXML Label lblConsecutivo;
	@FXML Label lblIdentificacion;
	@FXML Label lblCorreo;
	@FXML Label lblCliente;
	@FXML Label lblFecha;
	@FXML Label lblClave;
	@FXML Label lblEstado;
	@FXML Label lblUsuario;
	@FXML Label lblSubTotal;
	@FXML Label lblTitulo;
	@FXML Label lblDescuentos;
	@FXML Label lblImpuestos;
	@FXML Label lblTotalcom;
	@FXML TextArea txtObservaciones;
	
	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
	/**
	 * Holds the key passed to setClaveComprobante; pintarComprobante shows it in lblClave.
	 */
	String claveComprobante = null;
	/**
	 * Replaced in pintarComprobante once a receipt loads; the reprint actions send its getId to
	 * the service.
	 */
	ComprobanteElectronicoDto comprobanteSeleccionado = new ComprobanteElectronicoDto();
	
    /**
     * Binds the columns before any rows arrive, and sets an empty Region as the placeholder so an
     * empty table shows a blank area instead of the default text.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	crearRelacionDetalle() ;
    	tv_detalleComprobante.setPlaceholder(new Region());
    	tv_detalleComprobante.setFocusTraversable(false);
    }
    
    private void crearRelacionDetalle() 
    {
    	tv_detalleComprobante.setEditable(false);
    	// Each cell reads the row's property directly through a cast to ObservableValue, so rows
    	// built in pintarComprobante must have these fields set.
    	tbcDetalle.setCellValueFactory(cd -> (ObservableValue<String>) cd.getValue().detalle);
    	tbcCantidad.setCellValueFactory(cd -> (ObservableValue<Number>) cd.getValue().cantidad);
    	tbcPrecioUnidad.setCellValueFactory(cd -> (ObservableValue<Number>) cd.getValue().precioUnitario);
    	tbcDescuento.setCellValueFactory(cd -> (ObservableValue<Number>) cd.getValue().montoDescuento);
    	tbcTotalLinea.setCellValueFactory(cd -> (ObservableValue<Number>) cd.getValue().montoTotalLinea);
    }
    
    @FXML
    private void onBtnCerrar()
    {
    	 // Gets the window from a label in the same scene and hides it.
    	 Stage stage = (Stage) lblConsecutivo.getScene().getWindow();
    	 stage.hide();
    }
    
    @FXML
    private void onBtnReimprimir()
    {
       reimprimirComprobante();
    }
    
    @FXML
    private void onBtnReimprimirPDF()
    {
    	reimprimirComprobantePDF();
    }
    
    /**
     * Gets a JasperPrint from getInvoiceId and sends it to printInvoice. The response's getEstado
     * is not checked, so a bad result shows up only through an exception, which the catch turns
     * into the generic failure message.
     */
    private void reimprimirComprobante()
    {
    	try
    	{
    		// Crear JasperPrint
			ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
			// Se carga el objeto model del Jasper (esto lo pinta en memoria antes de mostrarlo)
			Respuesta respuesta = service.getInvoiceId((comprobanteSeleccionado.getId()));
			JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
			funcionesGenerales.printInvoice(reporte);
			funcionesGenerales.MostrarModalInfo("El comprobante se reimprimió correctamnete.");
    	}catch(Exception ex)
    	{
    		funcionesGenerales.MostrarModalInfo("No se pudo reimprimir el comprobante, reintente más tarde.");
    	}
    }
    
    private void reimprimirComprobantePDF()
    {
    	try
    	{   
			ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
			// Se carga el objeto model del Jasper (esto lo pinta en memoria antes de mostrarlo)
			Respuesta respuesta = service.getcomprobantePDF(comprobanteSeleccionado.getId());
			// A report is exported only when the service reports success; otherwise the PDF error
			// message is shown.
			if(respuesta.getEstado())
			{	
			      JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
			      try {
			    	        // Create temp file.
			    	        File file = File.createTempFile("comprobante", ".pdf");
			    	       
			    	         // Try-with-resources closes the stream before the viewer is launched,
			    	         // so the complete PDF is on disk when it opens.
			    	         try (OutputStream output = new FileOutputStream(file)) {
						         JasperExportManager.exportReportToPdfStream(reporte, output);
			    	         }
			            
			            // Check if Desktop is supported
			            if (Desktop.isDesktopSupported()) {
			                Desktop desktop = Desktop.getDesktop();
			                // desktop.open runs on its own thread so the FX thread does not block
			                // while the viewer launches. Both outcomes go back through
			                // Platform.runLater because the modals must be shown on the FX thread.
			                new Thread(() -> {
			                try {
			                    desktop.open(file);
			                    Platform.runLater(() -> funcionesGenerales.MostrarModalInfo("Comprobante electrónico generado correctamente."));
			                } catch (IOException ex) {
			                	Platform.runLater(() -> funcionesGenerales.MostrarModalInfo("Error al intentar mostrar el reporte generado."));
			                }
			                }).start();
			            }
			        } catch (Exception ex) {
			        	funcionesGenerales.MostrarModalInfo("Error generando el PDF del comprobante electrónico.");
			        }
			}else
			{
				funcionesGenerales.MostrarModalInfo("Error generando el PDF del comprobante electrónico.");
			}
    	}catch(Exception ex)
    	{
    		funcionesGenerales.MostrarModalInfo("No se pudo reimprimir el comprobante, reintente más tarde.");
    	} 
    }
    
    /**
     * String.valueOf on a null String returns the text "null", so a null input gives "null" and
     * not "-".
     */
    private String stringOf(String var)
    {
    	String string = null;
    	try {
    		string = String.valueOf(var);
    	}catch(Exception ex)
    	{
    		string = "-";
    	} 
    	return string;
    }
    
    /**
     * Parses a decimal integer, for example "12" gives 12. A null or non-numeric input such as
     * "abc" gives null and does not throw.
     */
    private Integer getIntergerOf(String value)
    {
    	Integer response;
    	try {
    		response = Integer.valueOf(value);
    	}catch(Exception ex)
    	{
    		response = null;
    	}
    	return response;
    }
    
	public String getClaveComprobante() {
		return claveComprobante;
	}
	/**
	 * Sets the key first, then shows "Cargando..." and the busy state on lblConsecutivo. The same
	 * label is used by FxBusy.off in pintarComprobante.
	 */
	public void setClaveComprobante(final String claveComprobante, final int id) {
		this.claveComprobante = claveComprobante;
		if (lblConsecutivo != null) {
			lblConsecutivo.setText("Cargando...");
		}
		FxBusy.on(lblConsecutivo);

		// Final copies that the supplier lambda captures.
		final String clave = claveComprobante;
		final int comprobanteId = id;
		FxIo.supply("factux-ver-factura",
				() -> {
					// A null, empty or "0" key means there is no key, so the lookup uses the
					// numeric id. For example, ("0", 57) loads id 57, while ("506...", 57) loads
					// by key.
					if (clave == null || clave.isEmpty() || "0".equalsIgnoreCase(clave)) {
						return getComprobanteId(comprobanteId);
					}
					return getComprobanteClave(clave);
				},
				this::pintarComprobante);
	}

	/**
	 * Turns the busy state off before the null check, so it is cleared whether or not the lookup
	 * returned a receipt.
	 */
	private void pintarComprobante(final ComprobanteElectronicoDto comprobante) {
		FxBusy.off(lblConsecutivo);
		if (comprobante == null) {
			funcionesGenerales.MostrarModalInfo("Error: no se pudo obtener los datos del comprobante.");
			return;
		}
		comprobanteSeleccionado = comprobante;
        lblConsecutivo.setText(comprobanteSeleccionado.getNumeroConsecutivo());
        lblClave.setText(stringOf(claveComprobante));
        String tipoMean = null;
        // Maps type codes 01 to 04 to titles. Any other code leaves tipoMean null, and the
        // concatenation then shows "null N°:".
        if(comprobanteSeleccionado.getTipoCom().equals("01")) //factura
        {
        	tipoMean = "Factura";
        }if(comprobanteSeleccionado.getTipoCom().equals("02")) //nota de débito
        {
        	tipoMean = "Nota de débito";
        }if(comprobanteSeleccionado.getTipoCom().equals("03")) //nota de crédito
        {
        	tipoMean = "Nota de crédito";
        }if(comprobanteSeleccionado.getTipoCom().equals("04")) //tiquete
        {
        	tipoMean = "Tiquete";
        }
        lblTitulo.setText(tipoMean +" N°:");
        // With no receptor, the three customer labels keep their previous text.
        if(comprobanteSeleccionado.getReceptor() != null)
        {
        	 lblIdentificacion.setText(stringOf(comprobanteSeleccionado.getReceptor().getNumeroIdentificacion()));
             lblCorreo.setText(stringOf(comprobanteSeleccionado.getReceptor().getCorreo()));
             lblCliente.setText(stringOf(comprobanteSeleccionado.getReceptor().getNombre()));
        }
        // Uses a 12-hour clock with an AM/PM marker, so a time of 14:05:09 prints as "02:05:09
        // PM".
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");
        lblFecha.setText(comprobanteSeleccionado.getFechaEmision().format(formatter));
        lblUsuario.setText(comprobanteSeleccionado.getNombreUsuario());
        lblClave.setText(stringOf(claveComprobante));
        // Removes both badge classes before adding one, so loading again never leaves both styles
        // on the label.
        lblEstado.getStyleClass().removeAll("dash-badge-ok", "dash-badge-warn");
        String mean;
        // Only "N", in either case, counts as not reversed. Any other value, such as "S", shows
        // "Reversada" with the warning badge.
        if(comprobanteSeleccionado.getReversadoTotal().equalsIgnoreCase("N"))
        {
        	mean  = "Aplicada";
        	lblEstado.getStyleClass().add("dash-badge-ok");
        }
        else
        {
        	mean = "Reversada";
        	lblEstado.getStyleClass().add("dash-badge-warn");
        }
        lblEstado.setText(stringOf(mean));
        lblSubTotal.setText(comprobanteSeleccionado.getTotalVentaResumen().toString());
        lblDescuentos.setText(comprobanteSeleccionado.getTotalDescuentosResumen().toString()); 
        lblImpuestos.setText(comprobanteSeleccionado.getMontoImpuestoResumen().toString());
        lblTotalcom.setText(comprobanteSeleccionado.getTotalComprobanteResumen().toString());
        txtObservaciones.setText(comprobanteSeleccionado.getDocumentoReferencia());
        
        //Detalle
        try
        {
        	// Rows are appended to the existing items, not replacing them. An exception on any
        	// line ends the loop silently, keeping the rows already added.
        	for(DetalleComElectronicoDto det : comprobanteSeleccionado.getListaDetalleComprobantes())
        	{
        		DetalleComprobanteTv nuevo = new DetalleComprobanteTv();
        		nuevo.detalle.set(det.getDetalle());
        		nuevo.cantidad.set(det.getCantidad().doubleValue());
        		nuevo.precioUnitario.set(det.getPrecioUnitario().doubleValue());
        		try 
        		{
        			// A missing or failing discount is skipped, so montoDescuento is not set and
        			// the line is still added.
        			nuevo.montoDescuento.set(det.getMontoDescuento().doubleValue());
        		}catch(Exception e)
        		{
        			
        		}
        		// The same conversion on the line total can throw, which the outer catch handles
        		// by stopping the remaining lines.
        		nuevo.montoTotalLinea.set(det.getMontoTotalLinea().doubleValue());
        		tv_detalleComprobante.getItems().add(nuevo);
        	}
        }catch(Exception ex)
        {
        	
        }
	}
	
	/**
	 * Looks up by key and returns the "ComprobanteElectronico" result only when getEstado is true.
	 * Otherwise it returns null, which pintarComprobante reports as an error.
	 */
	private ComprobanteElectronicoDto getComprobanteClave(String clave)
    {
		ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
		Respuesta respuesta = service.getComprobanteClave(clave);
		ComprobanteElectronicoDto comprobanteDto = null;
		if(respuesta.getEstado())
			comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
		else
			comprobanteDto = null;
		return comprobanteDto;
    }
	
	/**
	 * Same as the key lookup, but by numeric id through getComprobanteById.
	 */
	private ComprobanteElectronicoDto getComprobanteId(int id)
    {
		ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
		Respuesta respuesta = service.getComprobanteById(id);
		ComprobanteElectronicoDto comprobanteDto = null;
		if(respuesta.getEstado())
			comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
		else
			comprobanteDto = null;
		return comprobanteDto;
    }
}
