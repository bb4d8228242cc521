/*
 * Carries the inputs and results of an accounting summary: issuer and branch ids, a date range,
 * totals for invoices, debit and credit notes, expenses and their tax, a summary total, a
 * destination email and an activity. Each value sits in a plain field with no checks and starts
 * null, since only the default constructor exists.
 */
package solridor.model;

public class ResumenContableDto {
    private Integer idEmisor;
    private Integer idSucursal;
    /**
     * Dates are held as strings; no format is parsed or checked here.
     */
    private String fechaIni;
    private String fechaFin;
    /**
     * Totals are strings, so no arithmetic happens in this class and totalResumen is not derived
     * from the others here; callers must parse them to compute anything.
     */
    private String totalFacturas;
    private String totalDebito;
    private String totalCreditos;
    private String totalResumen;
    /**
     * Any string is accepted; no address check is made here.
     */
    private String correoDestino;
    private String actividad;
    private String totalGastos;
    private String totalImpuestoGastos;
    
    public Integer getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public String getFechaIni() {
        return fechaIni;
    }

    public void setFechaIni(String fechaIni) {
        this.fechaIni = fechaIni;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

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

    public String getCorreoDestino() {
        return correoDestino;
    }

    public void setCorreoDestino(String correoDestino) {
        this.correoDestino = correoDestino;
    }

    public String getTotalGastos() {
        return totalGastos;
    }

    public void setTotalGastos(String totalGastos) {
        this.totalGastos = totalGastos;
    }

    public String getTotalImpuestoGastos() {
        return totalImpuestoGastos;
    }

    public void setTotalImpuestoGastos(String totalImpuestoGastos) {
        this.totalImpuestoGastos = totalImpuestoGastos;
    }

    public String getActividad() {
        return actividad;
    }

    public void setActividad(String actividad) {
        this.actividad = actividad;
    }
    
}
