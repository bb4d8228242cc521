/*
 * Holds twelve independent integer counts, and each starts at zero, so a fresh instance reads as
 * an all-zero count. The fields are plain get/set pairs. Nothing here totals them or rejects
 * negatives, and a setter can still store null.
 */
package solridor.model;

public class CierreFisicoDto {

	/**
	 * Unboxing a null Integer throws. Because these fields start at zero, an untouched count
	 * unboxes to 0.
	 */
	private Integer can50m = 0;
	private Integer can20m = 0;
	private Integer can10m = 0;
	private Integer can5m = 0;
	private Integer can2m = 0;
	private Integer can1m = 0;
	/**
	 * The six fields from here on use bare numeric suffixes, unlike the six m-suffixed fields
	 * above.
	 */
	private Integer can500 = 0;
	private Integer can100 = 0;
	private Integer can50 = 0;
	private Integer can25 = 0;
	private Integer can10 = 0;
	private Integer can5 = 0;
	
	public Integer getCan50m() {
		return can50m;
	}
	public void setCan50m(Integer can50m) {
		this.can50m = can50m;
	}
	public Integer getCan20m() {
		return can20m;
	}
	public void setCan20m(Integer can20m) {
		this.can20m = can20m;
	}
	public Integer getCan10m() {
		return can10m;
	}
	public void setCan10m(Integer can10m) {
		this.can10m = can10m;
	}
	public Integer getCan5m() {
		return can5m;
	}
	public void setCan5m(Integer can5m) {
		this.can5m = can5m;
	}
	public Integer getCan2m() {
		return can2m;
	}
	public void setCan2m(Integer can2m) {
		this.can2m = can2m;
	}
	public Integer getCan1m() {
		return can1m;
	}
	public void setCan1m(Integer can1m) {
		this.can1m = can1m;
	}
	public Integer getCan500() {
		return can500;
	}
	public void setCan500(Integer can500) {
		this.can500 = can500;
	}
	public Integer getCan100() {
		return can100;
	}
	public void setCan100(Integer can100) {
		this.can100 = can100;
	}
	public Integer getCan50() {
		return can50;
	}
	public void setCan50(Integer can50) {
		this.can50 = can50;
	}
	public Integer getCan25() {
		return can25;
	}
	public void setCan25(Integer can25) {
		this.can25 = can25;
	}
	public Integer getCan10() {
		return can10;
	}
	public void setCan10(Integer can10) {
		this.can10 = can10;
	}
	public Integer getCan5() {
		return can5;
	}
	public void setCan5(Integer can5) {
		this.can5 = can5;
	}
	
}
