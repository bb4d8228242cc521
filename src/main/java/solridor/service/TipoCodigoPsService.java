/*
 * Fetches the list of p/s code types from the server through CatalogCache under the key
 * "tipos-codigo-ps". The public getter passes the key, the name "Tipos" and the private loader.
 * The loader does one GET, reads the body as a list of TipoCodigoPsDto and wraps it under that
 * same name.
 */
package solridor.service;

import solridor.model.TipoCodigoPsDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoCodigoPsService {

	public Respuesta getTiposCodigoPs() {
		return CatalogCache.getOrLoad("tipos-codigo-ps", "Tipos", this::loadTiposCodigoPs);
	}

	private Respuesta loadTiposCodigoPs() {
		try {
			Request request = new Request("TipoCodigoPs/tipos");
			request.get();

			// Error statuses come back as failed Respuesta values rather than exceptions, and a
			// 404 is shown as a connection failure.
			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<TipoCodigoPsDto> lista = (List<TipoCodigoPsDto>) request.readEntity(new GenericType<List<TipoCodigoPsDto>>() {
			});

			return new Respuesta(true, "", "", "Tipos", lista);
		} catch (Exception ex) {
			Logger.getLogger(TipoCodigoPsService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de código de p/s.", ex);
			return new Respuesta(false, "Error obteniendo la información de los tipos de código de p/s.", "getTiposCodigoPs " + ex.getMessage());
		}
	}
}
