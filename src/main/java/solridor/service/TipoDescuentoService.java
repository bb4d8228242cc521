/*
 * Fetches the discount codes from the "descuentos" path through CatalogCache under the key
 * "tipos-descuento". The getter hands over the key, the name ESTADO.OK.VALUE() and the loader. The
 * loader reads the body as a list of CodigoDescuentoDto and returns it under that same name, or
 * returns a failed Respuesta on an error status.
 */
package solridor.service;

import solridor.model.CodigoDescuentoDto;
import solridor.util.CatalogCache;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoDescuentoService {

	public Respuesta getTiposDescuento() {
		return CatalogCache.getOrLoad("tipos-descuento", ESTADO.OK.VALUE(), this::loadTiposDescuento);
	}

	private Respuesta loadTiposDescuento() {
		try {
			Request request = new Request("descuentos");
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<CodigoDescuentoDto> lista = (List<CodigoDescuentoDto>) request.readEntity(new GenericType<List<CodigoDescuentoDto>>() {
			});

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
		} catch (Exception ex) {
			// Any exception inside the try, including one raised while reading the body, is logged
			// and returned as a failed Respuesta whose detail starts with "getTiposDescuento".
			Logger.getLogger(TipoDescuentoService.class.getName()).log(Level.SEVERE, "Error obteniendo los codigos de descuento.", ex);
			return new Respuesta(false, "Error obteniendo la información de los codigos de descuento.", "getTiposDescuento " + ex.getMessage());
		}
	}
}
