package solridor.util;

public enum VALIDACION {
    /**
     * Up to 13 integer digits with an optional dot and up to 5 decimals, for example
     * 1234567890123.12345.
     */
    DECIMAL_5("\\d{0,13}([\\.]\\d{0,5})?"), //13 ENTEROS, 5 DECIMALES    
    DECIMAL_2("\\d{0,2}([\\.]\\d{0,2})?"),    //2 ENTERO, 2 DECIMAL
    IDENTIFICACION("\\d{0,12}?"),
    /**
     * Up to 40 characters of any kind except line terminators.
     */
    TEXT_SIZE_40 (".{0,40}?"); 

    public final String value;

    private VALIDACION(String value) {
        this.value = value;
    }

    public String VALUE() {
        return this.value;
    }

    // Devuelve la expresión regular de la validación
    @Override
    public String toString() {
        return this.value;
    }
}
