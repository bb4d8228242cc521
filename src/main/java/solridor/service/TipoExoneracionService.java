/*
 * Fetches the exoneration types through CatalogCache under the key "tipos-exoneracion" with the
 * name "Tipos". The private loader does the GET on "TipoExoneracion/tipos", maps an error status
 * to a failed Respuesta, and otherwise returns the body as a list of TipoExoneracionDto under
 * "Tipos".
 */
package solridor.service;

import solridor.model.TipoExoneracionDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoExoneracionService {

	public Respuesta getTiposExoneracion() {
		return CatalogCache.getOrLoad("tipos-exoneracion", "Tipos", this::loadTiposExoneracion);
	}

	private Respuesta loadTiposExoneracion() {
		try {
			Request request = new Request("TipoExoneracion/tipos");
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			// GenericType is needed so the reader knows the list element type, because a plain
			// List.class would lose it.
			List<TipoExoneracionDto> lista = (List<TipoExoneracionDto>) request.readEntity(new GenericType<List<TipoExoneracionDto>>() {
			});

			return new Respuesta(true, "", "", "Tipos", lista);
		} catch (Exception ex) {
			Logger.getLogger(TipoExoneracionService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de exoneración.", ex);
			return new Respuesta(false, "Error obteniendo la información de los tipos de exoneración.", "getTiposExoneracion " + ex.getMessage());
		}
	}
}
