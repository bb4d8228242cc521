package solridor.util;

import java.io.Serializable;

/** Ubicación del receptor (ReceptorType); ningún código lee ni escribe sus datos. */
public class UbicacionType implements Serializable {
}
