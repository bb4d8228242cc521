/*
 * Carries a list of CabysDto results in its single cabys field.
 */
package solridor.model;

import java.util.List;

public class CabysQueryDto {
	
	private List<CabysDto> cabys;

	public List<CabysDto> getCabys() {
		return cabys;
	}

	public void setCabys(List<CabysDto> cabys) {
		this.cabys = cabys;
	}

}
