/*
 * Mutable holder for an electronic voucher. It carries string header fields, an issuer and a
 * receiver, payment methods, a detail section of line items, a summary of totals and optional
 * reference entries. The constructor creates the issuer, receiver, summary, payment list and
 * detail section (with an empty line list). Their getters therefore return non-null values unless
 * a setter stores null. Nested list getters create empty lists on first use, so callers add items
 * to the returned lists. Per-line tax and exoneration totals are computed from each line's
 * ImpuestoType list, while the summary totals are plain stored values.
 */
package solridor.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ComprobanteElectronico {

    protected String clave;
    protected String numeroConsecutivo;
    protected String fechaEmision;
    protected String codigoActividad;
    protected String codigoActividadReceptor;
    /**
     * Issuer and receiver start as empty objects, so callers can fill them through getEmisor() and
     * getReceptor() without null checks. Passing null to a setter removes that guarantee.
     */
    protected EmisorType emisor = new EmisorType();
    protected ReceptorType receptor = new ReceptorType();
    protected String condicionVenta;
    protected String plazoCredito;
    /**
     * setMedioPago stores the list it is given rather than a copy, so later changes to that list
     * are visible through getMedioPago().
     */
    protected List<String> medioPago = new ArrayList<>();
    protected ComprobanteElectronico.DetalleServicio detalleServicio;
    protected ComprobanteElectronico.ResumenFactura resumenFactura = new ComprobanteElectronico.ResumenFactura();
    /**
     * This list has no initializer, and its getter does not create one. It stays null until
     * setInformacionReferencia is called, so callers must set a list before adding references.
     */
    protected List<ComprobanteElectronico.InformacionReferencia> informacionReferencia;

    public ComprobanteElectronico() {
        this.detalleServicio = new ComprobanteElectronico.DetalleServicio();
        // The line list is created eagerly here, although getLineaDetalle() would also create it
        // on first use.
        this.detalleServicio.lineaDetalle = new ArrayList<>();
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public String getCodigoActividadReceptor() {
        return codigoActividadReceptor;
    }

    public void setCodigoActividadReceptor(String codigoActividadReceptor) {
        this.codigoActividadReceptor = codigoActividadReceptor;
    }

    public String getNumeroConsecutivo() {
        return numeroConsecutivo;
    }

    public void setNumeroConsecutivo(String numeroConsecutivo) {
        this.numeroConsecutivo = numeroConsecutivo;
    }

    public String getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(String fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public EmisorType getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorType emisor) {
        this.emisor = emisor;
    }

    public ReceptorType getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorType receptor) {
        this.receptor = receptor;
    }

    public String getCondicionVenta() {
        return condicionVenta;
    }

    public void setCondicionVenta(String condicionVenta) {
        this.condicionVenta = condicionVenta;
    }

    public String getPlazoCredito() {
        return plazoCredito;
    }

    public void setPlazoCredito(String plazoCredito) {
        this.plazoCredito = plazoCredito;
    }

    public List<String> getMedioPago() {
        return medioPago;
    }

    public void setMedioPago(List<String> medioPago) {
        this.medioPago = medioPago;
    }

    public ComprobanteElectronico.DetalleServicio getDetalleServicio() {
        return detalleServicio;
    }

    /**
     * A fresh DetalleServicio still works because its getter creates the line list on demand.
     * Passing null makes getDetalleServicio() return null.
     */
    public void setDetalleServicio(ComprobanteElectronico.DetalleServicio detalleServicio) {
        this.detalleServicio = detalleServicio;
    }

    public ComprobanteElectronico.ResumenFactura getResumenFactura() {
        return resumenFactura;
    }

    public void setResumenFactura(ComprobanteElectronico.ResumenFactura resumenFactura) {
        this.resumenFactura = resumenFactura;
    }

    public List<ComprobanteElectronico.InformacionReferencia> getInformacionReferencia() {
        return informacionReferencia;
    }

    public void setInformacionReferencia(List<ComprobanteElectronico.InformacionReferencia> informacionReferencia) {
        this.informacionReferencia = informacionReferencia;
    }

    /**
     * There is no setter for the line list, so lines are added and removed only by changing the
     * list that getLineaDetalle() returns.
     */
    public static class DetalleServicio {
        protected List<ComprobanteElectronico.DetalleServicio.LineaDetalle> lineaDetalle;

        public List<ComprobanteElectronico.DetalleServicio.LineaDetalle> getLineaDetalle() {
            if (this.lineaDetalle == null) {
                this.lineaDetalle = new ArrayList<>();
            }

            return this.lineaDetalle;
        }

        /**
         * One invoice line. It holds two separate tax lists: impuesto (ImpuestoType), which feeds
         * the computed totals, and impuestos (the nested Impuesto), which the totals do not read.
         */
        public static class LineaDetalle {
            protected BigInteger numeroLinea;
            protected List<CodigoType> codigo;
            protected BigDecimal cantidad;
            protected String unidadMedida;
            protected String unidadMedidaComercial;
            protected String detalle;
            protected BigDecimal precioUnitario;
            protected BigDecimal montoTotal;
            protected BigDecimal montoDescuento;
            protected String naturalezaDescuento;
            protected BigDecimal subTotal;
            protected List<ImpuestoType> impuesto;
            protected BigDecimal montoTotalLinea;
            /**
             * These two fields are written by their setters, but the matching getters ignore them
             * and recompute from impuesto. A value stored with setExoneracionTotal or
             * setImpuestoTotal is never read back by this class.
             */
            protected BigDecimal exoneracionTotal;
            protected BigDecimal impuestoTotal;
            protected List<ComprobanteElectronico.DetalleServicio.LineaDetalle.Impuesto> impuestos;
            
            /**
             * Adds up getExoneracion().getMontoImpuesto() over the taxes that carry an
             * exoneration, starting from zero. Example: exonerations of 5.00 and 2.50, plus one
             * tax with none, give 7.50. Every exoneration present must have a non-null amount,
             * because BigDecimal.add rejects null.
             */
            public BigDecimal getExoneracionTotal(){
               
                BigDecimal temp = BigDecimal.ZERO;
                
                // Reading the field directly, instead of calling getImpuesto(), avoids creating a
                // list. A null list yields ZERO.
                if (impuesto != null) {
                    
                    for (ImpuestoType i : impuesto) {
                        
                        if (i.getExoneracion() != null) {

                            temp = temp.add(i.getExoneracion().getMontoImpuesto());
                        }
                    }
                }
                
                return temp;
            }

            public void setExoneracionTotal(BigDecimal exoneracionTotal) {
                this.exoneracionTotal = exoneracionTotal;
            }
            
            /**
             * Adds up the non-null tax amounts and skips any null one. Example: amounts 13.00,
             * null and 1.30 give 14.30. A missing or empty list gives ZERO.
             */
            public BigDecimal getImpuestoTotal(){
               
                BigDecimal temp = BigDecimal.ZERO;
                
                if (impuesto != null) {
                    
                   for (ImpuestoType i : impuesto) {

                       if (i.getMonto() != null) {
                           temp = temp.add(i.getMonto());
                       }
                   }
                }
                
                return temp;
            }

            public void setImpuestoTotal(BigDecimal impuestoTotal) {
                this.impuestoTotal = impuestoTotal;
            }
            
            

            public BigInteger getNumeroLinea() {
                return this.numeroLinea;
            }

            public void setNumeroLinea(BigInteger value) {
                this.numeroLinea = value;
            }

            /**
             * Created on first access and has no setter, so codes are added through the returned
             * list.
             */
            public List<CodigoType> getCodigo() {
                if (this.codigo == null) {
                    this.codigo = new ArrayList<>();
                }

                return this.codigo;
            }

            public BigDecimal getCantidad() {
                return this.cantidad;
            }

            public void setCantidad(BigDecimal value) {
                this.cantidad = value;
            }

            public String getUnidadMedida() {
                return this.unidadMedida;
            }

            public void setUnidadMedida(String value) {
                this.unidadMedida = value;
            }

            public String getUnidadMedidaComercial() {
                return this.unidadMedidaComercial;
            }

            public void setUnidadMedidaComercial(String value) {
                this.unidadMedidaComercial = value;
            }

            public String getDetalle() {
                return this.detalle;
            }

            public void setDetalle(String value) {
                this.detalle = value;
            }

            public BigDecimal getPrecioUnitario() {
                return this.precioUnitario;
            }

            public void setPrecioUnitario(BigDecimal value) {
                this.precioUnitario = value;
            }

            public BigDecimal getMontoTotal() {
                return this.montoTotal;
            }

            public void setMontoTotal(BigDecimal value) {
                this.montoTotal = value;
            }

            public BigDecimal getMontoDescuento() {
                return this.montoDescuento;
            }

            public void setMontoDescuento(BigDecimal value) {
                this.montoDescuento = value;
            }

            public String getNaturalezaDescuento() {
                return this.naturalezaDescuento;
            }

            public void setNaturalezaDescuento(String value) {
                this.naturalezaDescuento = value;
            }

            public BigDecimal getSubTotal() {
                return this.subTotal;
            }

            public void setSubTotal(BigDecimal value) {
                this.subTotal = value;
            }

            /**
             * Created on first access. After this call the totals see an empty list instead of
             * null, and both cases produce ZERO.
             */
            public List<ImpuestoType> getImpuesto() {
                if (this.impuesto == null) {
                    this.impuesto = new ArrayList<>();
                }

                return this.impuesto;
            }

            public BigDecimal getMontoTotalLinea() {
                return this.montoTotalLinea;
            }

            public void setMontoTotalLinea(BigDecimal value) {
                this.montoTotalLinea = value;
            }

            /**
             * Created on first access. setImpuestos replaces the whole list with the one passed
             * in.
             */
            public List<ComprobanteElectronico.DetalleServicio.LineaDetalle.Impuesto> getImpuestos() {
                if (this.impuestos == null) {
                    this.impuestos = new ArrayList<>();
                }

                return this.impuestos;
            }

            public void setImpuestos(List<ComprobanteElectronico.DetalleServicio.LineaDetalle.Impuesto> impuestos) {
                this.impuestos = impuestos;
            }

            /**
             * A rate, an amount and a rate code for one tax entry. None of these values is counted
             * in the line's computed totals.
             */
            public static class Impuesto {
                protected BigDecimal tarifa;
                protected BigDecimal monto;
                protected String codigoTarifaIVA;

                public Impuesto() {
                }

                public BigDecimal getTarifa() {
                    return this.tarifa;
                }

                public void setTarifa(BigDecimal tarifa) {
                    this.tarifa = tarifa;
                }

                public BigDecimal getMonto() {
                    return this.monto;
                }

                public void setMonto(BigDecimal monto) {
                    this.monto = monto;
                }

                public String getCodigoTarifaIVA() {
                    return this.codigoTarifaIVA;
                }

                public void setCodigoTarifaIVA(String codigoTarifaIVA) {
                    this.codigoTarifaIVA = codigoTarifaIVA;
                }
            }
        }
    }

    /**
     * Holds a reference to another document as plain strings. Nothing here checks their format or
     * presence.
     */
    public static class InformacionReferencia {
        protected String tipoDoc;
        protected String numero;
        protected String fechaEmision;
        protected String codigo;
        protected String razon;

        public InformacionReferencia() {
        }

        public String getTipoDoc() {
            return this.tipoDoc;
        }

        public void setTipoDoc(String value) {
            this.tipoDoc = value;
        }

        public String getNumero() {
            return this.numero;
        }

        public void setNumero(String value) {
            this.numero = value;
        }

        public String getFechaEmision() {
            return this.fechaEmision;
        }

        public void setFechaEmision(String value) {
            this.fechaEmision = value;
        }

        public String getCodigo() {
            return this.codigo;
        }

        public void setCodigo(String value) {
            this.codigo = value;
        }

        public String getRazon() {
            return this.razon;
        }

        public void setRazon(String value) {
            this.razon = value;
        }
    }

    /**
     * Every total starts as null and changes only through its setter. Nothing in this class adds
     * up the lines into these fields.
     */
    public static class ResumenFactura {
        protected String codigoMoneda;
        protected BigDecimal tipoCambio;
        protected BigDecimal totalServGravados;
        protected BigDecimal totalServExentos;
        protected BigDecimal totalMercanciasGravadas;
        protected BigDecimal totalMercanciasExentas;
        protected BigDecimal totalGravado;
        protected BigDecimal totalExento;
        protected BigDecimal totalVenta;
        protected BigDecimal totalDescuentos;
        protected BigDecimal totalVentaNeta;
        protected BigDecimal totalImpuesto;
        protected BigDecimal totalComprobante;

        public ResumenFactura() {
        }

        public String getCodigoMoneda() {
            return this.codigoMoneda;
        }

        public void setCodigoMoneda(String value) {
            this.codigoMoneda = value;
        }

        public BigDecimal getTipoCambio() {
            return this.tipoCambio;
        }

        public void setTipoCambio(BigDecimal value) {
            this.tipoCambio = value;
        }

        public BigDecimal getTotalServGravados() {
            return this.totalServGravados;
        }

        public void setTotalServGravados(BigDecimal value) {
            this.totalServGravados = value;
        }

        public BigDecimal getTotalServExentos() {
            return this.totalServExentos;
        }

        public void setTotalServExentos(BigDecimal value) {
            this.totalServExentos = value;
        }

        public BigDecimal getTotalMercanciasGravadas() {
            return this.totalMercanciasGravadas;
        }

        public void setTotalMercanciasGravadas(BigDecimal value) {
            this.totalMercanciasGravadas = value;
        }

        public BigDecimal getTotalMercanciasExentas() {
            return this.totalMercanciasExentas;
        }

        public void setTotalMercanciasExentas(BigDecimal value) {
            this.totalMercanciasExentas = value;
        }

        public BigDecimal getTotalGravado() {
            return this.totalGravado;
        }

        public void setTotalGravado(BigDecimal value) {
            this.totalGravado = value;
        }

        public BigDecimal getTotalExento() {
            return this.totalExento;
        }

        public void setTotalExento(BigDecimal value) {
            this.totalExento = value;
        }

        public BigDecimal getTotalVenta() {
            return this.totalVenta;
        }

        public void setTotalVenta(BigDecimal value) {
            this.totalVenta = value;
        }

        public BigDecimal getTotalDescuentos() {
            return this.totalDescuentos;
        }

        public void setTotalDescuentos(BigDecimal value) {
            this.totalDescuentos = value;
        }

        public BigDecimal getTotalVentaNeta() {
            return this.totalVentaNeta;
        }

        public void setTotalVentaNeta(BigDecimal value) {
            this.totalVentaNeta = value;
        }

        public BigDecimal getTotalImpuesto() {
            return this.totalImpuesto;
        }

        public void setTotalImpuesto(BigDecimal value) {
            this.totalImpuesto = value;
        }

        public BigDecimal getTotalComprobante() {
            return this.totalComprobante;
        }

        public void setTotalComprobante(BigDecimal value) {
            this.totalComprobante = value;
        }
    }
}
