/*
 * Wraps three calls to a remote REST service, each built as a Request from a resource path and,
 * for the GET calls, a path template filled from a parameter map. Failures come back as a failed
 * Respuesta or as an error text rather than as thrown exceptions. The parameter and report calls
 * turn the response body into a settings object or a JasperPrint.
 */
package solridor.service;

import solridor.model.ParametrosGeneralesDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JasperPrint;

public class ParametroService {

	public ParametroService() {
	}

	/**
	 * Fills the {codigoApp} and {estadoApp} placeholders from the map; on a 404 the message
	 * reports no connection, and on other errors the server's body text becomes the message.
	 */
	public Respuesta getParametrosApp(String codigoApp, String estadoApp) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("codigoApp", codigoApp);
			parametros.put("estadoApp", estadoApp);
			Request request = new Request("Parametro/parametros", "/{codigoApp}/{estadoApp}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ParametrosGeneralesDto parametro = (ParametrosGeneralesDto) request
					.readEntity(ParametrosGeneralesDto.class);
			return new Respuesta(true, "", "", "ParametrosGenerales", parametro);
		} catch (Exception ex) {
			Logger.getLogger(ParametroService.class.getName()).log(Level.SEVERE,
					"Error obteniendo los parametros para el codigo [" + codigoApp + "]", ex);
			return new Respuesta(false, "Error obteniendo los parametros generales del sistemaa.",
					"getParametrosApp " + ex.getMessage());
		}
	}
	/**
	 * Posts the address and password as a map body and returns the server's reply text; unlike the
	 * other methods, any error status, not just 404, yields the no-connection message.
	 */
	public String sendCorreoPrueba(String correo, String pass) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("correo", correo);
			parametros.put("pass", pass);
			Request request = new Request("Parametro/correoprueba");
			request.post(parametros);
			if (request.isError())
				return "No se pudo establecer conexión con el servidor.";
			String respuesta = (String) request.readEntity(String.class).toString();
			return respuesta;
		} catch (Exception ex) {
			return "Error intentando enviar el correo de prueba.";
		}
	}
	public Respuesta reporteInvoice() {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("id", 1);
			// The id placeholder is fixed at 1, so every call requests the same resource.
			Request request = new Request("Security/print", "/{id}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			InputStream responseStream = (InputStream) request.readEntity(InputStream.class);
			// The raw response stream is handed to ComprobanteService to rebuild the JasperPrint,
			// which is returned with the OK state value.
			JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);
			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
		} catch (Exception ex) {
			return new Respuesta(false, "Error generando el reporte.", "reporteOferente " + ex.getMessage());
		}
	}
}
