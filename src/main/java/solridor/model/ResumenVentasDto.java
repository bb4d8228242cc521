/*
 * Holds a sales summary for a date range: totals for invoices, debit notes and credit notes plus
 * an overall total, all as strings with no checks or derived values.
 */
package solridor.model;

public class ResumenVentasDto {
    /**
     * Because the totals are text, totalResumen is not computed from the other three here.
     */
    private String totalFacturas;
    private String totalDebito;
    private String totalCreditos;
    private String totalResumen;
    /**
     * Both dates are strings; neither their format nor their order is checked.
     */
    private String fechaFin;
    private String fechaInicio;

    public String getTotalFacturas() {
        return totalFacturas;
    }

    public void setTotalFacturas(String totalFacturas) {
        this.totalFacturas = totalFacturas;
    }

    public String getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(String totalDebito) {
        this.totalDebito = totalDebito;
    }

    public String getTotalCreditos() {
        return totalCreditos;
    }

    public void setTotalCreditos(String totalCreditos) {
        this.totalCreditos = totalCreditos;
    }

    public String getTotalResumen() {
        return totalResumen;
    }

    public void setTotalResumen(String totalResumen) {
        this.totalResumen = totalResumen;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }
    
}
