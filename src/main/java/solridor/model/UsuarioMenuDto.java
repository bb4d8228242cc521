/*
 * JAXB-bound pairing of a menu option with a user; the two-argument constructor sets both, and
 * only the menu can be read back.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UsuarioMenuDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class UsuarioMenuDto {

    private MENU menu;
    private UsuarioDto usuario;

    public UsuarioMenuDto() {
    }

    public UsuarioMenuDto(MENU menu, UsuarioDto usuario) {
        this.menu = menu;
        this.usuario = usuario;
    }

    public MENU getMenu() {
        return menu;
    }

    /**
     * Menu options as enum constants; JAXB writes them by constant name, so renaming or removing
     * one changes what is marshalled and can break unmarshalling of older data.
     */
    public enum MENU {
        MICUENTA, EMPRESA, EMISORES, SUCURSALES, USUARIOS, COLABORADORES, REPORTE_SALARIOS, CLIENTES, CREDITOS,
        PRODUCTOS, SERVICIOS, ENTRADAS, SALIDAS, REPORTESINV, AJUSTES_INV, FACTURAR, POS, FACTURACOMPRA, CREARPROFORMA,
        VERFACTURAS, VERGASTOS, VERPROFORMAS, CAJAS, ABRIR_CAJA, CERRAR_CAJA, RETIROS_EFECTIVO, OTROS_EGRESOS,
        OTROS_INGRESOS, VER_CIERRES_MES, CREAR_CIERRES_MES, MH_FACTURAS, MH_TIQUETES, MH_CREDITO, MH_DEBITO,
        MH_RECIBIDOS, MH_RECEPCION
    }
}
