/*
 * Payment method entry built from a code, description, amount and active flag. The code and
 * description are fixed after construction, while the amount and the active flag can be changed.
 */
package solridor.model;

import java.math.BigDecimal;

public class MedioPagoDto {

    private String codigo;
    private String descripcion;
    /**
     * The amount is stored as given, so a null monto stays null until setMonto replaces it.
     */
    private BigDecimal monto;
    private boolean activo;

    public MedioPagoDto(String codigo, String descripcion, BigDecimal monto, boolean activo) {
        this.codigo = codigo;
        this.descripcion = descripcion;
        this.monto = monto;
        this.activo = activo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }
}
