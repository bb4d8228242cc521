/*
 * Holds session-wide state in public static fields: user and company identifiers, system
 * parameters, the current cash box, session expiry, and shared JavaFX nodes that other screens
 * reach through these fields. reset puts every field back to its startup value and also resets the
 * catalog prefetch, catalog cache and view preloader. limpiarChecks works on the activity list
 * stored in vBoxActividades.
 */
package solridor.model;

import solridor.customcontrol.ActividadCCController;
import solridor.util.CatalogCache;
import solridor.util.CatalogPrefetch;
import solridor.util.ViewPreloader;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class GlobalApp {

	public static Integer idEmpresa;
    public static Double appVersion = 4.993;
	public static Integer idSucursal;
	public static Integer idUsuario;
	public static UsuarioDto usuarioLogueado;
	public static Boolean usuarioAdmin;
    public static Boolean isCertificadoSeguridadVigente = true;
	public static Integer idEmisor;
    public static String printerDefult;
	public static ParametrosGeneralesDto parametrosSistema;
    public static AnchorPane panelPrincipalGlobal;
	public static EmpresaDto empresa;
	public static CajaDto cajaActual;
    public static String fechaExpiracionCert;
    /**
     * Starts two days after the class loads; reset moves it to two days after the reset call.
     */
    public static LocalDateTime sessionExpirationTime = LocalDateTime.now().plus(2, ChronoUnit.DAYS);
    public static Boolean alDia = true;
    public static Label txtPruebaLabel;
    public static VBox vBoxNotificaciones;
    public static VBox vBoxUsu;
	public static VBox vBoxActividades;
	public static StackPane stackMenuGlobal;
	public static Label lblRutaGlobal;
	public static List<UsuarioMenuDto> menusUsuarioGlobal = new ArrayList<>();
    
    
    
    public static void reset() {
        idEmpresa = null;
        idSucursal = null;
        idUsuario = null;
        usuarioLogueado = null;
        // After a reset usuarioAdmin is false, not null as it is when the class loads.
        usuarioAdmin = false;
        isCertificadoSeguridadVigente = true;
        idEmisor = null;
        printerDefult = null;
        parametrosSistema = null;
        panelPrincipalGlobal = null;
        empresa = null;
        cajaActual = null;
        fechaExpiracionCert = null;
        sessionExpirationTime = LocalDateTime.now().plus(2, ChronoUnit.DAYS);
        alDia = true;
        txtPruebaLabel = null;
        vBoxNotificaciones = null;
        vBoxUsu = null;
        vBoxActividades = null;
        stackMenuGlobal = null;
        lblRutaGlobal = null;
        // A new list replaces the old one, so code still holding the previous list keeps its old
        // contents.
        menusUsuarioGlobal = new ArrayList<>();
        CatalogPrefetch.reset();
        CatalogCache.clear();
        ViewPreloader.clear();
    }
    
    /**
     * Unchecks the main check of every activity in vBoxActividades except vnode, which is compared
     * with equals and left as it is. vBoxActividades must be set, and reset makes it null. Every
     * child must be an ActividadCCController, or the cast throws ClassCastException.
     */
    public static void limpiarChecks(ActividadCCController vnode){
		for (Node node : vBoxActividades.getChildren()) {				
			ActividadCCController controller = (ActividadCCController) node;
			if (!vnode.equals(controller)) {
				controller.setCheckPrincipal(false);
			}
		}
    }

}
