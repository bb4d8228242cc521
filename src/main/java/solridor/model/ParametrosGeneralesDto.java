/*
 * Plain data holder for system-wide parameters: app name and code; folders for unsigned and signed
 * XML, PDFs, p12 certificates and Jasper files; identity-provider address and client id; the
 * tax-authority API URL; connection state and mode; three timer flags; and document and app
 * version strings. It has no logic. Every field is a String except the Integer id, and each starts
 * null until set. GlobalApp keeps the loaded instance in parametrosSistema.
 */
package solridor.model;

public class ParametrosGeneralesDto {
	
	private Integer id;
	private String nombreApp;
	private String codigoApp;
    private String rutaComprobantesXml;           //Ruta donde se almacenan los xml sin firmar
    private String rutaComprobantesXmlFirmado;    //Ruta donde se almacenan los xml firmados
    private String rutaComprobantesPdf;           //Ruta donde se almacenan los pdf
    private String rutaCertificados;         	  //Ruta donde se almacenan los certificados p12
    private String rutaJasper;               	  //Ruta donde se encuentran los jasper
	private String uriIdp;
	private String clientId;
	private String estadoApp;
    /**
     * Stored exactly as given; nothing here checks its format or scheme.
     */
    private String urlApiHacienda;
    private String estadoConexion;
    private String modo;
    /**
     * The three timer flags are plain text, and nothing here limits their values; callers decide
     * which strings switch a timer on.
     */
    private String ejecutaTimerProcesando;
    private String ejecutaTimerPendientes;
    private String ejecutaTimerConexion;
	/**
	 * These versions are strings, while GlobalApp.appVersion is a Double, so comparing them needs
	 * a conversion.
	 */
	private String versionDoc;
	private String versionApp;
	
	/**
	 * Leaves every field null, including id.
	 */
	public ParametrosGeneralesDto(){}
    

	public Integer getId() {
		return id;
	}
	
	/**
	 * Sets only the id; every other field stays null until its setter is called.
	 */
	public ParametrosGeneralesDto(Integer id) {
        this.id = id;
    }
	
	public void setId(Integer id) {
		this.id = id;
	}

	public String getCodigoApp() {
		return codigoApp;
	}

	public void setCodigoApp(String codigoApp) {
		this.codigoApp = codigoApp;
	}

	public String getNombreApp() {
		return nombreApp;
	}

	public void setNombreApp(String nombreApp) {
		this.nombreApp = nombreApp;
	}

    
    public String getRutaComprobantesXml() {
		return rutaComprobantesXml;
	}

	public void setRutaComprobantesXml(String rutaComprobantesXml) {
		this.rutaComprobantesXml = rutaComprobantesXml;
	}

	public String getRutaComprobantesXmlFirmado() {
		return rutaComprobantesXmlFirmado;
	}

	public void setRutaComprobantesXmlFirmado(String rutaComprobantesXmlFirmado) {
		this.rutaComprobantesXmlFirmado = rutaComprobantesXmlFirmado;
	}

	public String getRutaComprobantesPdf() {
		return rutaComprobantesPdf;
	}

	public void setRutaComprobantesPdf(String rutaComprobantesPdf) {
		this.rutaComprobantesPdf = rutaComprobantesPdf;
	}

	public String getRutaCertificados() {
		return rutaCertificados;
	}

	public void setRutaCertificados(String rutaCertificados) {
		this.rutaCertificados = rutaCertificados;
	}

	public String getRutaJasper() {
		return rutaJasper;
	}

	public void setRutaJasper(String rutaJasper) {
		this.rutaJasper = rutaJasper;
	}

	public String getUriIdp() {
		return uriIdp;
	}

	public void setUriIdp(String uriIdp) {
		this.uriIdp = uriIdp;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getEstadoApp() {
		return estadoApp;
	}

	public void setEstadoApp(String estadoApp) {
		this.estadoApp = estadoApp;
	}

    public String getUrlApiHacienda() {
        return urlApiHacienda;
    }

    public void setUrlApiHacienda(String urlApiHacienda) {
		this.urlApiHacienda = urlApiHacienda;
	}
	
	public String getEstadoConexion() {
		return estadoConexion;
	}

	public void setEstadoConexion(String estadoConexion) {
		this.estadoConexion = estadoConexion;
	}

    public String getModo() {
        return modo;
    }
    
    public void setModo(String modo) {
		this.modo = modo;
	}

    public String getEjecutaTimerProcesando() {
        return ejecutaTimerProcesando;
    }
    
    public void setEjecutaTimerProcesando(String ejecutaTimerProcesando) {
		this.ejecutaTimerProcesando = ejecutaTimerProcesando;
	}

    public String getEjecutaTimerPendientes() {
        return ejecutaTimerPendientes;
    }
    
    public void setEjecutaTimerPendientes(String ejecutaTimerPendientes) {
		this.ejecutaTimerPendientes = ejecutaTimerPendientes;
	}
	
	public String getEjecutaTimerConexion() {
		return ejecutaTimerConexion;
	}

	public void setEjecutaTimerConexion(String ejecutaTimerConexion) {
		this.ejecutaTimerConexion = ejecutaTimerConexion;
	}

	public String getVersionDoc() {
		return versionDoc;
	}
	
	public void setVersionDoc(String versionDoc) {
		this.versionDoc = versionDoc;
	}

	public String getVersionApp() {
		return versionApp;
	}
	
	public void setVersionApp(String versionApp) {
		this.versionApp = versionApp;
	}
}
