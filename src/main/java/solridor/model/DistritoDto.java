package solridor.model;

/** Distrito de DistritoService.getDistritoIdCanton; ningún código lee sus datos. */
public class DistritoDto {
}
