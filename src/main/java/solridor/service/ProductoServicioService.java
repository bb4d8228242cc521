/*
 * Wraps the remote product/service endpoints: saving, deleting, several lookups by issuer, name,
 * branch, code or id, and a paged inventory query. Every method builds a Request, sends it and
 * maps the outcome into a Respuesta. On success the decoded DTO, list or page is attached. On an
 * error status, a 404 becomes a connection message and other statuses pass the error body on. Any
 * exception is turned into a failed Respuesta with a fixed text, logged first in all but the paged
 * query. Calls share no state, so they may be made in any order.
 */
package solridor.service;

import solridor.model.PageResponse;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ProductoServicioService {

	public ProductoServicioService() {
	}

	/**
	 * Posts the whole DTO and returns the ProductoServicioDto decoded from the response body, not
	 * the argument that was passed in.
	 */
	public Respuesta saveProductoServicio(ProductoServicioDto psDto) {
		try {
			Request request = new Request("ProductoServicio/productoservicio");
			request.post(psDto);
			if (request.isError()) {
				String mensajeError;

				if (request.getStatus() == 404) {
					mensajeError = "No se pudo establecer conexión con el servidor.";
				} else {
					// Unlike the other methods, the body comes from getError rather than
					// readEntity, and a null or blank body falls back to a text with the status.
					// For example, status 500 with an empty body gives "Error al guardar el
					// Producto/Servicio (HTTP 500)."
					String body = request.getError();
					mensajeError = (body != null && !body.trim().isEmpty())
							? body
							: "Error al guardar el Producto/Servicio (HTTP " + request.getStatus() + ").";
				}

				return new Respuesta(false, mensajeError, "");
			}
			ProductoServicioDto ps = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", ps);
		} catch (Exception ex) {
            // The exception is logged with its stack trace before it is reduced to a message.
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE,
                    "Error guardando el Producto/Servicio.", ex);

            // A message-less exception would otherwise print "null", so the class name is used
            // instead; a bare NullPointerException reports "NullPointerException".
            String detalle = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            return new Respuesta(false, "Error guardando el Producto/Servicio: " + detalle,
                    "saveProductoServicio " + detalle);
		}
	}

	public Respuesta deleteProductoServicio(int id) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("id", id);
			// Sends DELETE to the bare ProductoServicio resource with only the {id} segment, then
			// decodes the response body as a ProductoServicioDto.
			Request request = new Request("ProductoServicio", "/{id}", parametros);
			request.delete();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto ps = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", ps);
		} catch (Exception ex) {
			Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE,
					"Error guardando el Producto/Servicio.", ex);
			return new Respuesta(false, "Error guardando el Producto/Servicio.",
					"saveComprobante " + ex.getMessage());
		}
	}

	/**
	 * Lists every product of one issuer; the map key idemisor matches the lowercase placeholder in
	 * this template.
	 */
	public Respuesta getProductoServicioEmi(Integer idEmisor) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("idemisor", idEmisor);
			Request request = new Request("ProductoServicio/productoservicioemi", "/{idemisor}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			// The anonymous GenericType subclass keeps the list's element type at runtime, so the
			// body decodes into ProductoServicioDto items.
			List<ProductoServicioDto> lista = (List<ProductoServicioDto>) request
					.readEntity(new GenericType<List<ProductoServicioDto>>() {
					});
			return new Respuesta(true, "", "", "ProductoServicio", lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo los Productos/Servicios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los Productos/Servicios.",
					"getProductoServicioEmi " + ex.getMessage());
		}
	}

	/**
	 * Searches one issuer's products by name, without a branch segment in the path.
	 */
	public Respuesta getProductoServicioNombre(Integer idEmisor, String nombre, String tipo, boolean lte) {
		try {
			// A null or empty name is replaced by the EMPTY_PARAM marker, so the {nombre} segment
			// of the path is never blank.
			if (nombre == null || nombre.isEmpty())
				nombre = ESTADO.EMPTY_PARAM.VALUE();
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("idemisor", idEmisor);
			parametros.put("nombre", nombre);
			Request request = null;
			// The lte flag picks both the route and the decoded type. With it, tipo joins the path
			// and the body is read as ProductoServicioLte items. Without it, tipo is ignored and
			// full ProductoServicioDto items are read.
			if (lte) {
				parametros.put("tipo", tipo);
				request = new Request("ProductoServicio/psnombrelte", "/{idemisor}/{nombre}/{tipo}", parametros);
			} else {
				request = new Request("ProductoServicio/productoservicionombre", "/{idemisor}/{nombre}", parametros);
			}

			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			if (lte) {
				List<ProductoServicioLte> listaLte = (List<ProductoServicioLte>) request
						.readEntity(new GenericType<List<ProductoServicioLte>>() {
						});
				return new Respuesta(true, "", "", ESTADO.OK.VALUE(), listaLte);
			} else {
				List<ProductoServicioDto> lista = (List<ProductoServicioDto>) request
						.readEntity(new GenericType<List<ProductoServicioDto>>() {
						});
				return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
			}

		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo los Productos/Servicios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los Productos/Servicios.",
					"getProductoServicioEmi " + ex.getMessage());
		}
	}

	/**
	 * Branch-scoped form of the name search: the path always carries {idsucursal}, and lte
	 * switches route and element type the same way.
	 */
	public Respuesta getProductoServicioSucursal(Integer idEmisor, String nombre, Integer idSucursal, String tipo,
			boolean lte) {
		try {
			if (nombre == null || nombre.isEmpty())
				nombre = ESTADO.EMPTY_PARAM.VALUE();

			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("idemisor", idEmisor);
			parametros.put("idsucursal", idSucursal != null ? idSucursal : null);
			parametros.put("nombre", nombre);

			Request request = null;
			if (lte) {
				parametros.put("tipo", tipo);
				request = new Request("ProductoServicio/pssucursallte", "/{idemisor}/{idsucursal}/{nombre}/{tipo}",
						parametros);
			} else {
				request = new Request("ProductoServicio/productoserviciosucursal",
						"/{idemisor}/{idsucursal}/{nombre}", parametros);
			}

			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");

			// Only the list matching lte is filled, and that one is returned; the other stays
			// null.
			List<ProductoServicioDto> lista = null;
			List<ProductoServicioLte> listaLte = null;
			if (lte) {
				listaLte = (List<ProductoServicioLte>) request
						.readEntity(new GenericType<List<ProductoServicioLte>>() {
						});
			} else {
				lista = (List<ProductoServicioDto>) request.readEntity(new GenericType<List<ProductoServicioDto>>() {
				});
			}
			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lte ? listaLte : lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo los Productos/Servicios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los Productos/Servicios.",
					"getProductoServicioEmi " + ex.getMessage());
		}
	}

	/**
	 * Searches the whole issuer by delegating with a null idSucursal, which selects the
	 * busquedalte route.
	 */
	public Respuesta buscarProductoLte(Integer idEmisor, String nombre, String tipo) {
		return buscarProductoLte(idEmisor, null, nombre, tipo);
	}

	public Respuesta buscarProductoLte(Integer idEmisor, Integer idSucursal, String nombre, String tipo) {
		try {
			if (nombre == null || nombre.isEmpty())
				nombre = ESTADO.EMPTY_PARAM.VALUE();
			// An absent tipo defaults to "A", so the {tipo} segment is always filled as well.
			if (tipo == null || tipo.isEmpty())
				tipo = "A";

			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("idemisor", idEmisor);
			parametros.put("nombre", nombre);
			parametros.put("tipo", tipo);

			Request request = null;
			// A null branch chooses the issuer-wide route; otherwise idsucursal is added to the
			// map and the branch route is used. For example, buscarProductoLte(5, 2, "", null)
			// sends EMPTY_PARAM as nombre and "A" as tipo to busquedasucursallte.
			if (idSucursal == null) {
				request = new Request("ProductoServicio/busquedalte", "/{idemisor}/{nombre}/{tipo}", parametros);
			} else {
				parametros.put("idsucursal", idSucursal);
				request = new Request("ProductoServicio/busquedasucursallte", "/{idemisor}/{idsucursal}/{nombre}/{tipo}",
						parametros);
			}

			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");

			List<ProductoServicioLte> lista = (List<ProductoServicioLte>) request
					.readEntity(new GenericType<List<ProductoServicioLte>>() {
					});
			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo los Productos/Servicios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los Productos/Servicios.",
					"buscarProductoLte " + ex.getMessage());
		}
	}

	/**
	 * Looks up a single product by code within one issuer; the keys idEmisor and codigo use the
	 * camel-case names of this template's placeholders.
	 */
	public Respuesta getProductoServicioCodigo(Integer idEmisor, String codigo) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("codigo", codigo);
			parametros.put("idEmisor", idEmisor);
			Request request = new Request("ProductoServicio/productoserviciocodigo", "/{idEmisor}/{codigo}",
					parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto productoServicio = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo el Producto/Servicio.", ex);
			return new Respuesta(false, "Error obteniendo la información de el Producto/Servicio.",
					"getProductoServicioCodigo " + ex.getMessage());
		}
	}

	/**
	 * Fetches one product by its own id, with no issuer or branch in the path.
	 */
	public Respuesta getProductoServicioId(Integer id) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("id", id);
			Request request = new Request("ProductoServicio/id", "/{id}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto productoServicio = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo el Producto/Servicio.", ex);
			return new Respuesta(false, "Error obteniendo la información de el Producto/Servicio.",
					"getProductoServicioCodigo " + ex.getMessage());
		}
	}

	/**
	 * Same code lookup, narrowed to one branch through the extra {idSucursal} segment.
	 */
	public Respuesta getProductoServicioCodigoSucursal(Integer idEmisor, Integer idSucursal, String codigo) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("codigo", codigo);
			parametros.put("idEmisor", idEmisor);
			parametros.put("idSucursal", idSucursal);
			Request request = new Request("ProductoServicio/productoserviciocodigosucursal",
					"/{idEmisor}/{idSucursal}/{codigo}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto productoServicio = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo el Producto/Servicio.", ex);
			return new Respuesta(false, "Error obteniendo la información de el Producto/Servicio.",
					"getProductoServicioCodigo " + ex.getMessage());
		}
	}

	/**
	 * Uses the lte route but, unlike the lte list searches, still decodes the body as a full
	 * ProductoServicioDto.
	 */
	public Respuesta getProductoServicioCodigoLte(Integer idEmisor, String codigo) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("codigo", codigo);
			parametros.put("idEmisor", idEmisor);
			Request request = new Request("ProductoServicio/productoserviciocodigolte", "/{idEmisor}/{codigo}",
					parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto productoServicio = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo el Producto/Servicio.", ex);
			return new Respuesta(false, "Error obteniendo la información de el Producto/Servicio.",
					"getProductoServicioCodigoLte " + ex.getMessage());
		}
	}

	/**
	 * Branch-scoped form of the lte code lookup; the body is again read as a ProductoServicioDto.
	 */
	public Respuesta getProductoServicioCodigoSucursalLte(Integer idEmisor, Integer idSucursal, String codigo) {
		try {
			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("codigo", codigo);
			parametros.put("idEmisor", idEmisor);
			parametros.put("idSucursal", idSucursal);
			Request request = new Request("ProductoServicio/productoserviciocodigosucursallte",
					"/{idEmisor}/{idSucursal}/{codigo}", parametros);
			request.get();
			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");
			ProductoServicioDto productoServicio = (ProductoServicioDto) request.readEntity(ProductoServicioDto.class);
			return new Respuesta(true, "", "", "ProductoServicio", productoServicio);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE,
					"Error obteniendo el Producto/Servicio.", ex);
			return new Respuesta(false, "Error obteniendo la información de el Producto/Servicio.",
					"getProductoServicioCodigoSucursalLte " + ex.getMessage());
		}
	}

	/**
	 * Obtiene el inventario LTE paginado del servidor
	 */
	public Respuesta getInventarioLtePaginado(Integer idEmisor, Integer idSucursal, String tipo, String descripcion,
			int page, int size, String sortBy, String sortDir) {
		try {
			Map<String, Object> queryParams = new HashMap<>();
			queryParams.put("idEmisor", idEmisor);
			// Optional filters are left out of the map entirely when null or empty. Page and size
			// are always put in as given, with no range check.
			if (idSucursal != null)
				queryParams.put("idSucursal", idSucursal);
			if (tipo != null && !tipo.isEmpty())
				queryParams.put("tipo", tipo);
			if (descripcion != null && !descripcion.isEmpty())
				queryParams.put("descripcion", descripcion);
			queryParams.put("page", page);
			queryParams.put("size", size);
			// Sorting falls back to psDescripcion ascending; with sortBy null and sortDir "", the
			// map gets sortBy=psDescripcion and sortDir=ASC.
			queryParams.put("sortBy", sortBy != null && !sortBy.isEmpty() ? sortBy : "psDescripcion");
			queryParams.put("sortDir", sortDir != null && !sortDir.isEmpty() ? sortDir : "ASC");

			// Los parámetros van como query string, sin plantilla de ruta
			Request request = new Request("api/v1/inventario/lte", queryParams);
			request.get();

			if (request.isError())
				return new Respuesta(false,
						request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor."
								: (String) request.readEntity(String.class),
						"");

			// Leer como PageResponse genérico
			PageResponse<ProductoServicioDto> pageResponse = (PageResponse<ProductoServicioDto>) request
					.readEntity(new GenericType<PageResponse<ProductoServicioDto>>() {
					});

			// The page object is returned whole, paired with the name PageResponse rather than
			// ProductoServicio.
			return new Respuesta(true, "", "", "PageResponse", pageResponse);
		} catch (Exception ex) {
			Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE,
					"Error obteniendo inventario LTE paginado.", ex);
			return new Respuesta(false, "Error obteniendo el inventario.",
					"getInventarioLtePaginado " + ex.getMessage());
		}
	}
}
