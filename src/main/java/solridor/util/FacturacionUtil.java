package solridor.util;

import solridor.model.ActividadEmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;

public class FacturacionUtil {
    /**
     * Valida si el certificado de seguridad esta vigente
     * @return true si el certificado esta vigente, false en caso contrario
     */
    public static boolean isValidCertificate(){
        // A notification is raised on every call while the certificate is not valid.
        if(!GlobalApp.isCertificadoSeguridadVigente)
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                "❌ El certificado de seguridad de Hacienda ha vencido. Debe renovarse para poder facturar nuevamente.");
        return GlobalApp.isCertificadoSeguridadVigente;
    }

    public static String extraerCodigoInstitucion(String texto) {
        if (texto == null) return "01";

        // This matches only a standalone two-digit number: "Ministerio 05" gives "05", while "123"
        // and "A12" do not match. On null text or no match, "01" is returned.
        Pattern pattern = Pattern.compile("\\b(\\d{2})\\b");
        Matcher matcher = pattern.matcher(texto);

        if (matcher.find()) {
            return matcher.group(1); // Devuelve el primer número de 2 dígitos encontrado
        }
        return "01"; // Si no hay ningún número válido, devuelve "01"
    }

    /**
     * Convierte un porcentaje de exoneración (ej. 0.25) en puntos enteros, limitado por el IVA base.
     * Redondea al entero más cercano (≥ .5 sube).
     *
     * @param puntosExoneracion Ej. 0.25
     * @param porcentajeIVA     Ej. 1 o 13
     * @return Porcentaje ajustado, o 0 si alguno de los valores no es positivo
     */
    public static int ajustarPorcentajeExoneracion(double puntosExoneracion, double porcentajeIVA) {
        // If either value is zero or negative, the result is 0.
        if (puntosExoneracion <= 0 || porcentajeIVA <= 0) return 0;

        // Example: 0.25 and 13 give 25 exoneration points and 13 tax points, so the result is 13.
        // With 0.125 and 13, 12.5 rounds up to 13, so the result is also 13.
        int puntos = (int)Math.round(puntosExoneracion * 100);
        int ivaPuntos = (int)Math.round(porcentajeIVA);
        return Math.min(puntos, ivaPuntos);
    }

    /**
     * Resuelve la actividad economica por defecto con esta prioridad:
     * principal S, tipo P, codigo de actividad de sucursal y primera disponible.
     */
    public static ActividadEmisorDto resolverActividadPorDefecto(List<ActividadEmisorDto> actividades, String codigoSucursal) {
        if (actividades == null || actividades.isEmpty()) {
            return null;
        }

        // Priority order is principal "S", then type "P", then the branch activity code, then the
        // first item. The first match in list order wins at each step.
        ActividadEmisorDto principal = buscarPorPrincipal(actividades);
        if (principal != null) {
            return principal;
        }

        ActividadEmisorDto tipoHacienda = buscarPorTipoPrincipal(actividades);
        if (tipoHacienda != null) {
            return tipoHacienda;
        }
        ActividadEmisorDto porSucursal = buscarPorCodigo(actividades, codigoSucursal);
        if (porSucursal != null) {
            return porSucursal;
        }
        // This item may be null. In that case the combo falls back to selectFirst.
        return actividades.get(0);
    }

    /**
     * Preselecciona la actividad en un ComboBox usando la prioridad normal del sistema.
     */
    public static void seleccionarActividadPorDefecto(ComboBox<ActividadEmisorDto> combo, String codigoSucursal) {
        // The combo is left untouched when it has no items.
        if (combo == null || combo.getItems() == null || combo.getItems().isEmpty()) {
            return;
        }
        ActividadEmisorDto actividad = resolverActividadPorDefecto(combo.getItems(), codigoSucursal);
        if (actividad != null) {
            combo.getSelectionModel().select(actividad);
        } else {
            combo.getSelectionModel().selectFirst();
        }
    }

    /**
     * Si ninguna actividad esta marcada como principal, marca en memoria la primera de tipo P
     * o, en su defecto, la primera de la lista.
     */
    public static void marcarActividadPrincipalPorDefecto(List<ActividadEmisorDto> actividades) {
        if (actividades == null || actividades.isEmpty()) {
            return;
        }
        // If any activity is already principal, the list is not changed.
        for (ActividadEmisorDto actividad : actividades) {
            if (actividad != null && "S".equalsIgnoreCase(actividad.getPrincipal())) {
                return;
            }
        }
        // This changes the DTOs in place and nothing is saved. A type "P" activity takes
        // precedence over list position.
        ActividadEmisorDto tipoHacienda = buscarPorTipoPrincipal(actividades);
        if (tipoHacienda != null) {
            tipoHacienda.setPrincipal("S");
            return;
        }
        ActividadEmisorDto primera = actividades.get(0);
        if (primera != null) {
            primera.setPrincipal("S");
        }
    }

    private static ActividadEmisorDto buscarPorPrincipal(List<ActividadEmisorDto> actividades) {
        for (ActividadEmisorDto actividad : actividades) {
            if (actividad != null && "S".equalsIgnoreCase(actividad.getPrincipal())) {
                return actividad;
            }
        }
        return null;
    }

    private static ActividadEmisorDto buscarPorTipoPrincipal(List<ActividadEmisorDto> actividades) {
        for (ActividadEmisorDto actividad : actividades) {
            if (actividad != null && "P".equalsIgnoreCase(actividad.getTipo())) {
                return actividad;
            }
        }
        return null;
    }

    /**
     * A blank code never matches. The comparison trims both sides and ignores case.
     */
    private static ActividadEmisorDto buscarPorCodigo(List<ActividadEmisorDto> actividades, String codigo) {
        if (codigo == null || codigo.trim().isEmpty()) {
            return null;
        }
        String codigoBuscado = codigo.trim();
        for (ActividadEmisorDto actividad : actividades) {
            if (actividad != null && actividad.getCodigo() != null
                    && codigoBuscado.equalsIgnoreCase(actividad.getCodigo().trim())) {
                return actividad;
            }
        }
        return null;
    }
}
