/*
 * Fills a ComprobanteElectronico from a parsed electronic-invoice DOM document.
 * readXmlToComprobante passes the document's children to readNodesXml, which recurses once into
 * the root element and then matches each top-level child by name, ignoring case. Simple fields are
 * copied as text. Emisor, Receptor, DetalleServicio and ResumenFactura are walked with fixed
 * nested loops that copy known sub-elements, turning amounts into BigDecimal and phone parts into
 * BigInteger. Unknown elements are skipped, and every result lands in the single comp object the
 * helper owns.
 */
package solridor.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReaderXmlHelper {
    
    /**
     * There is one result object per helper instance, and readXmlToComprobante returns this same
     * object each time. Reading a second document with the same helper overwrites the
     * single-valued fields and adds its payment methods and detail lines to the lists already
     * there.
     */
    private final ComprobanteElectronico comp = new ComprobanteElectronico();
    
    /**
     * Returns comp even when the document has no children; every field then keeps the value
     * ComprobanteElectronico starts with.
     */
    public ComprobanteElectronico readXmlToComprobante(Document doc) {
        if (doc.hasChildNodes()) {
            readNodesXml(doc.getChildNodes());
        }
        return comp;
    }
    
    /**
     * Walks one level of nodes. On the first call it receives the document's children and meets
     * the root element, which matches no field name and whose parent is the document, so it calls
     * itself on the root's children. Those children are matched by name and, because their parent
     * is an element, are not descended further. Fields are read only when they sit directly under
     * the root; deeper content is reached through the explicit loops below.
     */
    private void readNodesXml(NodeList nodeList){
        for (int countP = 0; countP < nodeList.getLength(); countP++) {
                Node tempNode = nodeList.item(countP);
                
                // Text, comment and other non-element nodes, such as whitespace between tags, are
                // skipped here. In the nested loops such nodes drop out because their names, like
                // #text, match no tag.
                if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Both tag names fill the same field, so when a document carries both, the one
                    // that appears later wins.
                    if (tempNode.getNodeName().equalsIgnoreCase("CodigoActividad") || tempNode.getNodeName().equalsIgnoreCase("CodigoActividadEmisor")) {
                      // getTextContent joins the text of every descendant, so a leaf element
                      // yields its text exactly as written, surrounding whitespace included.
                      comp.setCodigoActividad(tempNode.getTextContent());  
                    }

                    if (tempNode.getNodeName().equalsIgnoreCase("CodigoActividadReceptor")) {
                      comp.setCodigoActividadReceptor(tempNode.getTextContent());  
                    }
                    
                    if (tempNode.getNodeName().equalsIgnoreCase("Clave")) {
                      comp.setClave(tempNode.getTextContent());  
                    }

                    if (tempNode.getNodeName().equalsIgnoreCase("NumeroConsecutivo")) {
                      comp.setNumeroConsecutivo(tempNode.getTextContent());  
                    }

                    if (tempNode.getNodeName().equalsIgnoreCase("FechaEmision")) {
                      comp.setFechaEmision(tempNode.getTextContent());  
                    }

                    // Emisor children are matched one level down, and Identificacion and Telefono
                    // are opened one level further for their parts. Any other child, such as
                    // Ubicacion, is ignored, and a repeated child overwrites the earlier value.
                    if (tempNode.getNodeName().equalsIgnoreCase("Emisor")) {
                        for (int count = 0; count < tempNode.getChildNodes().getLength(); count++) {
                            Node tempNode2 = tempNode.getChildNodes().item(count);

                            if (tempNode2.getNodeName().equalsIgnoreCase("Nombre")) {
                              comp.getEmisor().setNombre(tempNode2.getTextContent());  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("Identificacion")) {
                                for (int count2 = 0; count2 < tempNode2.getChildNodes().getLength(); count2++) {
                                    Node tempNode3 = tempNode2.getChildNodes().item(count2);

                                    if (tempNode3.getNodeName().equalsIgnoreCase("Tipo")) {
                                        comp.getEmisor().getIdentificacion().setTipo(tempNode3.getTextContent());  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("Numero")) {
                                        comp.getEmisor().getIdentificacion().setNumero(tempNode3.getTextContent());  
                                    }
                                }
                            }

                            // Telefono holds two numeric parts, CodigoPais and NumTelefono, each
                            // parsed on its own; other Telefono children are ignored.
                            if (tempNode2.getNodeName().equalsIgnoreCase("Telefono")) {
                                for (int count2 = 0; count2 < tempNode2.getChildNodes().getLength(); count2++) {
                                    Node tempNode3 = tempNode2.getChildNodes().item(count2);

                                    if (tempNode3.getNodeName().equalsIgnoreCase("CodigoPais")) {
                                        // new BigInteger accepts only an optional sign and digits.
                                        // A phone part with spaces, dashes or surrounding
                                        // whitespace throws NumberFormatException, which leaves
                                        // this method and ends the whole read.
                                        comp.getEmisor().getTelefono().setCodigoPais(new BigInteger(tempNode3.getTextContent()));  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("NumTelefono")) {
                                        comp.getEmisor().getTelefono().setNumTelefono(new BigInteger(tempNode3.getTextContent()));  
                                    }
                                }
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("NombreComercial")) {
                              comp.getEmisor().setNombreComercial(tempNode2.getTextContent());  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("CorreoElectronico")) {
                              comp.getEmisor().setCorreoElectronico(tempNode2.getTextContent());  
                            }
                        }
                    }

                    // Follows the same walk as Emisor but writes to the receptor, with
                    // Identificacion and Telefono parts going to its nested objects.
                    if (tempNode.getNodeName().equalsIgnoreCase("Receptor")) {
                        for (int count = 0; count < tempNode.getChildNodes().getLength(); count++) {
                            Node tempNode2 = tempNode.getChildNodes().item(count);

                            if (tempNode2.getNodeName().equalsIgnoreCase("Nombre")) {
                              comp.getReceptor().setNombre(tempNode2.getTextContent());  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("Identificacion")) {
                                for (int count2 = 0; count2 < tempNode2.getChildNodes().getLength(); count2++) {
                                    Node tempNode3 = tempNode2.getChildNodes().item(count2);

                                    if (tempNode3.getNodeName().equalsIgnoreCase("Tipo")) {
                                        comp.getReceptor().getIdentificacion().setTipo(tempNode3.getTextContent());  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("Numero")) {
                                        comp.getReceptor().getIdentificacion().setNumero(tempNode3.getTextContent());  
                                    }
                                }
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("Telefono")) {
                                for (int count2 = 0; count2 < tempNode2.getChildNodes().getLength(); count2++) {
                                    Node tempNode3 = tempNode2.getChildNodes().item(count2);

                                    if (tempNode3.getNodeName().equalsIgnoreCase("CodigoPais")) {
                                        comp.getReceptor().getTelefono().setCodigoPais(new BigInteger(tempNode3.getTextContent()));  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("NumTelefono")) {
                                        comp.getReceptor().getTelefono().setNumTelefono(new BigInteger(tempNode3.getTextContent()));  
                                    }
                                }
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("NombreComercial")) {
                              comp.getReceptor().setNombreComercial(tempNode2.getTextContent());  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("CorreoElectronico")) {
                              comp.getReceptor().setCorreoElectronico(tempNode2.getTextContent());  
                            }
                        }
                    }

                    // CondicionVenta and PlazoCredito are stored as raw text, with no numeric
                    // conversion, unlike the amounts below.
                    if (tempNode.getNodeName().equalsIgnoreCase("CondicionVenta")) {
                      comp.setCondicionVenta(tempNode.getTextContent());  
                    }

                    if (tempNode.getNodeName().equalsIgnoreCase("PlazoCredito")) {
                      comp.setPlazoCredito(tempNode.getTextContent());  
                    }

                    // Unlike the single-valued fields, each MedioPago element is appended, so a
                    // document with three of them yields three list items in document order.
                    if (tempNode.getNodeName().equalsIgnoreCase("MedioPago")) {
                      comp.getMedioPago().add(tempNode.getTextContent());  
                    }

                    // Each LineaDetalle child produces a new line object. It is appended only
                    // after all of its children are read, so line order follows the document.
                    // Other children of DetalleServicio are ignored.
                    if (tempNode.getNodeName().equalsIgnoreCase("DetalleServicio")) {
                        for (int count = 0; count < tempNode.getChildNodes().getLength(); count++) {
                            Node tempNode2 = tempNode.getChildNodes().item(count);
                            if (tempNode2.getNodeName().equalsIgnoreCase("LineaDetalle")) {
                                ComprobanteElectronico.DetalleServicio.LineaDetalle linea = new ComprobanteElectronico.DetalleServicio.LineaDetalle();
                                
                                for (int count2 = 0; count2 < tempNode2.getChildNodes().getLength(); count2++) {
                                    Node tempNode3 = tempNode2.getChildNodes().item(count2);
                                    
                                    // Amounts go through new BigDecimal, which keeps the scale as
                                    // written, so 2.500 stays 2.500 with scale 3 rather than
                                    // becoming 2.5. Text that is not a plain decimal number,
                                    // including text with surrounding whitespace, throws
                                    // NumberFormatException.
                                    if (tempNode3.getNodeName().equalsIgnoreCase("Cantidad")) {
                                     linea.setCantidad(new BigDecimal(tempNode3.getTextContent()));  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("Detalle")) {
                                       linea.setDetalle(tempNode3.getTextContent());  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("PrecioUnitario")) {
                                       linea.setPrecioUnitario(new BigDecimal(tempNode3.getTextContent()));  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("MontoDescuento")) {
                                       linea.setMontoDescuento(new BigDecimal(tempNode3.getTextContent()));  
                                    }

                                    if (tempNode3.getNodeName().equalsIgnoreCase("MontoTotalLinea")) {
                                        linea.setMontoTotalLinea(new BigDecimal(tempNode3.getTextContent()));  
                                    }
                                    
                                    // Each Impuesto element becomes its own object holding Tarifa,
                                    // Monto and CodigoTarifaIVA, added to the line after its
                                    // children are read. A line with two Impuesto elements ends up
                                    // with two entries in getImpuestos, and other tax children are
                                    // not read.
                                    if (tempNode3.getNodeName().equalsIgnoreCase("Impuesto")) {
                                        ComprobanteElectronico.DetalleServicio.LineaDetalle.Impuesto impuesto =  new ComprobanteElectronico.DetalleServicio.LineaDetalle.Impuesto();
                                        
                                        for (int count3 = 0; count3 < tempNode3.getChildNodes().getLength(); count3++) {
                                            Node tempNode4 = tempNode3.getChildNodes().item(count3);

                                            if (tempNode4.getNodeName().equalsIgnoreCase("Tarifa")) {
                                                impuesto.setTarifa(new BigDecimal(tempNode4.getTextContent()));  
                                            }
                                            if (tempNode4.getNodeName().equalsIgnoreCase("Monto")) {
                                                impuesto.setMonto(new BigDecimal(tempNode4.getTextContent()));  
                                            }
                                            
                                            if (tempNode4.getNodeName().equalsIgnoreCase("CodigoTarifaIVA")) {
                                                impuesto.setCodigoTarifaIVA(tempNode4.getTextContent());
                                            }
                                        }
                                        linea.getImpuestos().add(impuesto);
                                    }
                                }
                                // The list is reached directly through the fields rather than
                                // getters, so detalleServicio and its lineaDetalle list must
                                // already be non-null in a new ComprobanteElectronico.
                                comp.detalleServicio.lineaDetalle.add(linea);
                            }
                        }
                    }

                    // Summary totals are copied one-to-one from children of the same name, and all
                    // except CodigoMoneda are parsed as BigDecimal. No total is recomputed or
                    // checked against the detail lines.
                    if (tempNode.getNodeName().equalsIgnoreCase("ResumenFactura")) {
                        for (int count = 0; count < tempNode.getChildNodes().getLength(); count++) {
                            Node tempNode2 = tempNode.getChildNodes().item(count);

                            if (tempNode2.getNodeName().equalsIgnoreCase("CodigoMoneda")) {
                              comp.getResumenFactura().setCodigoMoneda(tempNode2.getTextContent());  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TipoCambio")) {
                              comp.getResumenFactura().setTipoCambio(new BigDecimal(tempNode2.getTextContent()));  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalServGravados")) {
                              comp.getResumenFactura().setTotalServGravados(new BigDecimal(tempNode2.getTextContent()));  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalServExentos")) {
                              comp.getResumenFactura().setTotalServExentos(new BigDecimal(tempNode2.getTextContent()));  
                            }
                            
                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalMercanciasGravadas")) {
                              comp.getResumenFactura().setTotalMercanciasGravadas(new BigDecimal(tempNode2.getTextContent()));  
                            } 

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalMercanciasExentas")) {
                               comp.getResumenFactura().setTotalMercanciasExentas(new BigDecimal(tempNode2.getTextContent()));   
                            }                            
                            
                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalGravado")) {
                              comp.getResumenFactura().setTotalGravado(new BigDecimal(tempNode2.getTextContent()));  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalExento")) {
                              comp.getResumenFactura().setTotalExento(new BigDecimal(tempNode2.getTextContent()));  
                            }
                            
                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalVenta")) {
                                comp.getResumenFactura().setTotalVenta(new BigDecimal(tempNode2.getTextContent()));
                            }                            

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalDescuentos")) {
                              comp.getResumenFactura().setTotalDescuentos(new BigDecimal(tempNode2.getTextContent()));  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalVentaNeta")) {
                                comp.getResumenFactura().setTotalVentaNeta(new BigDecimal(tempNode2.getTextContent()));   
                            }
                            
                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalImpuesto")) {
                              comp.getResumenFactura().setTotalImpuesto(new BigDecimal(tempNode2.getTextContent()));  
                            }

                            if (tempNode2.getNodeName().equalsIgnoreCase("TotalComprobante")) {
                              comp.getResumenFactura().setTotalComprobante(new BigDecimal(tempNode2.getTextContent()));  
                            }
                        }
                    }
                    
                    // The parent test is true only for the root element, so the recursion happens
                    // exactly once. Without it, every element with children would be walked again,
                    // and a nested element carrying one of the names above would be read as if it
                    // were a top-level field.
                    if (tempNode.hasChildNodes() && tempNode.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
                      // loop again over the child nodes of the root element
                      readNodesXml(tempNode.getChildNodes());
                  }
                }   
            }
    }
}
