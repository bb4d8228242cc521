/*
 * Fetches the object registered as "NotificacionService" from AppContext on each call and passes
 * it the notification type and message.
 */
package solridor.util;

import solridor.model.NotificacionType;
import solridor.service.NotificacionService;

public class NotificacionHelper {
    
    public static void dispararNotificacion(NotificacionType tipo, String mensaje){
        NotificacionService notificacionService = (NotificacionService)AppContext.getInstance().get("NotificacionService");
        notificacionService.dispararNotificacion(tipo, mensaje);
    }
}
