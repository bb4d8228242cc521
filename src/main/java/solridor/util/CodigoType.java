package solridor.util;

import java.io.Serializable;

/** Código de una línea del comprobante XML; ningún código lee ni escribe sus datos. */
public class CodigoType implements Serializable {
}
