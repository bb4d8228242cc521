package solridor.util;

import java.util.HashMap;

/**
 * Resultado de una llamada a un servicio: estado, mensaje para el usuario,
 * mensaje interno (detalle técnico) y los resultados guardados por nombre.
 */
public class Respuesta {

    private Boolean estado;
    private String mensaje;
    private String mensajeInterno;
    private final HashMap<String, Object> resultado = new HashMap<>();

    public Respuesta(Boolean estado, String mensaje, String mensajeInterno) {
        this.estado = estado;
        this.mensaje = mensaje;
        this.mensajeInterno = mensajeInterno;
    }

    public Respuesta(Boolean estado, String mensaje, String mensajeInterno, String nombre, Object resultado) {
        this(estado, mensaje, mensajeInterno);
        this.resultado.put(nombre, resultado);
    }

    public Boolean getEstado() {
        return estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getMensajeInterno() {
        return mensajeInterno;
    }

    public Object getResultado(String nombre) {
        return resultado.get(nombre);
    }

    public void setResultado(String nombre, Object resultado) {
        this.resultado.put(nombre, resultado);
    }
}
