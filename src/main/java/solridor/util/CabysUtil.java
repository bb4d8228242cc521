package solridor.util;

/**
 * Clasificación de un código CABYS (13 dígitos, basado en la CPC): las secciones 0 a 4
 * son bienes (mercancías) y las secciones 5 a 9 son servicios.
 */
public class CabysUtil {

    public static boolean esServicio(String codigoCabys) {
        return codigoCabys != null && codigoCabys.matches("[5-9]\\d*");
    }

    public static boolean esMercancia(String codigoCabys) {
        return codigoCabys != null && codigoCabys.matches("[0-4]\\d*");
    }
}
