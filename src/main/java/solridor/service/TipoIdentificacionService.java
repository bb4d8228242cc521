/*
 * Fetches the identification types through CatalogCache under the key "tipos-identificacion". The
 * getter passes the name "Identificaciones", which the loader also uses when it wraps the list of
 * IdentificacionDto read from "TipoIdentificacion/identificaciones". Error statuses and exceptions
 * are returned as failed Respuesta values rather than thrown.
 */
package solridor.service;

import solridor.model.IdentificacionDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoIdentificacionService {

	public Respuesta getTipoIdentificaciones() {
		return CatalogCache.getOrLoad("tipos-identificacion", "Identificaciones", this::loadTipoIdentificaciones);
	}

	private Respuesta loadTipoIdentificaciones() {
		try {
			Request request = new Request("TipoIdentificacion/identificaciones");
			request.get();

			// A 404 status is shown as a connection failure. Any other error status returns the
			// response text as the message.
			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<IdentificacionDto> identificaiones = (List<IdentificacionDto>) request.readEntity(new GenericType<List<IdentificacionDto>>() {
			});

			return new Respuesta(true, "", "", "Identificaciones", identificaiones);
		} catch (Exception ex) {
			Logger.getLogger(TipoIdentificacionService.class.getName()).log(Level.SEVERE, "Error obteniendo las condiciones de venta", ex);
			return new Respuesta(false, "Error obteniendo la información de las condiciones de venta.", "getCondicionesVenta " + ex.getMessage());
		}
	}
}
