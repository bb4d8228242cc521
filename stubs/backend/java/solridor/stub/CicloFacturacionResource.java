/*
 * STAND-IN for the backend's billing service (ciclofacturacion/*): the emisor's monthly billing cycles from its plan's start to the
 * current month, each with the comprobantes the emisor issued in it (table comprobantes), the plan fee plus the comprobantes over
 * the plan's limit, 13 % IVA and the total. No payment flow exists here: the current month's cycle is paid when the company is
 * (estado "A", as Empresa/billing/{id}/status answers), every other cycle is unpaid.
 * Table: planes (one row per emisor: plan, monthly fee in "total", limit, cost per extra comprobante, start in "fechaInicio").
 */
package solridor.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.CicloFacturacionDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;

@Path("ciclofacturacion")
public class CicloFacturacionResource {

    private static final BigDecimal IVA = new BigDecimal("0.13");

    @GET
    @Path("emisor/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<CicloFacturacionDto> ciclos(@PathParam("id") Integer idEmisor) {
        CicloFacturacionDto plan = Db.list("planes", CicloFacturacionDto.class).stream()
                .filter(p -> idEmisor.equals(p.getEmisor().getId())).findFirst()
                .orElseThrow(() -> Db.error("El emisor no tiene un plan de facturación."));
        LocalDate hoy = LocalDate.now();
        boolean pagada = "A".equalsIgnoreCase(Db.list("empresas", EmpresaDto.class).get(0).getEstado()); // the stand-in's one company
        List<CicloFacturacionDto> ciclos = new ArrayList<>();
        for (LocalDate mes = hoy.withDayOfMonth(1); !mes.isBefore(plan.getFechaInicio().toLocalDate().withDayOfMonth(1)); mes = mes.minusMonths(1)) {
            LocalDateTime inicio = mes.atStartOfDay();
            LocalDateTime fin = mes.plusMonths(1).atStartOfDay().minusSeconds(1);
            int procesados = (int) Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                    .filter(c -> idEmisor.equals(Comprobantes.idDe(Comprobantes.campo(c, "emisor")))
                    && !"S".equals(Comprobantes.campo(c, "borrador"))
                    && c.getFechaEmision() != null && !c.getFechaEmision().isBefore(inicio) && !c.getFechaEmision().isAfter(fin))
                    .count();
            BigDecimal subtotal = plan.getTotal().add(plan.getCostoComp().multiply(new BigDecimal(Math.max(0, procesados - plan.getLimitComp()))));
            CicloFacturacionDto ciclo = new CicloFacturacionDto();
            ciclo.setId(idEmisor * 100000 + mes.getYear() * 100 + mes.getMonthValue());
            ciclo.setTipoPlan(plan.getTipoPlan());
            ciclo.setDescripcionPlan(plan.getDescripcionPlan());
            ciclo.setFechaInicio(inicio);
            ciclo.setFechaFin(fin);
            ciclo.setLimitComp(plan.getLimitComp());
            ciclo.setCostoComp(plan.getCostoComp());
            ciclo.setCompProcesados(procesados);
            ciclo.setDias(mes.lengthOfMonth());
            ciclo.setActual(mes.equals(hoy.withDayOfMonth(1)) ? "S" : "N");
            ciclo.setCancelado(pagada && "S".equals(ciclo.getActual()) ? "S" : "N");
            ciclo.setRevision("N");
            ciclo.setIva(subtotal.multiply(IVA).setScale(2, RoundingMode.HALF_UP));
            ciclo.setTotal(subtotal.add(ciclo.getIva()));
            ciclo.setEmisor(new EmisorDto(idEmisor));
            ciclos.add(ciclo);
        }
        return ciclos;
    }
}
