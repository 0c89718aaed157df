/*
 * Holds one row of parameters for a comarca and cultivo under a proId. It has twelve numbered
 * Double values kc1 to kc12, twelve numbered Integer values nd1 to nd12, and two further Doubles,
 * rto and en. Each value has its own getter and setter with no indexed access, so code that walks
 * the twelve must call each accessor by name.
 */
package com.jalvitro.model.db;

public class Agro {
	private Long id;
	private Long proId;
	private String comarca;
	private String cultivo;
	/**
	 * Every field is a wrapper type, so any of them can be null. Unboxing an unset kc or nd value
	 * in double or int arithmetic throws NullPointerException.
	 */
	private Double kc1;
	private Double kc2;
	private Double kc3;
	private Double kc4;
	private Double kc5;
	private Double kc6;
	private Double kc7;
	private Double kc8;
	private Double kc9;
	private Double kc10;
	private Double kc11;
	private Double kc12;
	/**
	 * The nd values are Integer, unlike the Double kc values, so mixing them promotes to double:
	 * 0.8 times 31 gives 24.8.
	 */
	private Integer nd1;
	private Integer nd2;
	private Integer nd3;
	private Integer nd4;
	private Integer nd5;
	private Integer nd6;
	private Integer nd7;
	private Integer nd8;
	private Integer nd9;
	private Integer nd10;
	private Integer nd11;
	private Integer nd12;
	/**
	 * rto and en are single values, outside the numbered series.
	 */
	private Double rto;
	private Double en;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getProId() {
		return proId;
	}
	public void setProId(Long proId) {
		this.proId = proId;
	}
	public String getComarca() {
		return comarca;
	}
	public void setComarca(String comarca) {
		this.comarca = comarca;
	}
	public String getCultivo() {
		return cultivo;
	}
	public void setCultivo(String cultivo) {
		this.cultivo = cultivo;
	}
	/**
	 * The numbered accessors all follow one pattern. A thirteenth value would need a new field
	 * plus its own getter and setter, because nothing maps a number to a field.
	 */
	public Double getKc1() {
		return kc1;
	}
	public void setKc1(Double kc1) {
		this.kc1 = kc1;
	}
	public Double getKc2() {
		return kc2;
	}
	public void setKc2(Double kc2) {
		this.kc2 = kc2;
	}
	public Double getKc3() {
		return kc3;
	}
	public void setKc3(Double kc3) {
		this.kc3 = kc3;
	}
	public Double getKc4() {
		return kc4;
	}
	public void setKc4(Double kc4) {
		this.kc4 = kc4;
	}
	public Double getKc5() {
		return kc5;
	}
	public void setKc5(Double kc5) {
		this.kc5 = kc5;
	}
	public Double getKc6() {
		return kc6;
	}
	public void setKc6(Double kc6) {
		this.kc6 = kc6;
	}
	public Double getKc7() {
		return kc7;
	}
	public void setKc7(Double kc7) {
		this.kc7 = kc7;
	}
	public Double getKc8() {
		return kc8;
	}
	public void setKc8(Double kc8) {
		this.kc8 = kc8;
	}
	public Double getKc9() {
		return kc9;
	}
	public void setKc9(Double kc9) {
		this.kc9 = kc9;
	}
	public Double getKc10() {
		return kc10;
	}
	public void setKc10(Double kc10) {
		this.kc10 = kc10;
	}
	public Double getKc11() {
		return kc11;
	}
	public void setKc11(Double kc11) {
		this.kc11 = kc11;
	}
	public Double getKc12() {
		return kc12;
	}
	public void setKc12(Double kc12) {
		this.kc12 = kc12;
	}
	public Integer getNd1() {
		return nd1;
	}
	public void setNd1(Integer nd1) {
		this.nd1 = nd1;
	}
	public Integer getNd2() {
		return nd2;
	}
	public void setNd2(Integer nd2) {
		this.nd2 = nd2;
	}
	public Integer getNd3() {
		return nd3;
	}
	public void setNd3(Integer nd3) {
		this.nd3 = nd3;
	}
	public Integer getNd4() {
		return nd4;
	}
	public void setNd4(Integer nd4) {
		this.nd4 = nd4;
	}
	public Integer getNd5() {
		return nd5;
	}
	public void setNd5(Integer nd5) {
		this.nd5 = nd5;
	}
	public Integer getNd6() {
		return nd6;
	}
	public void setNd6(Integer nd6) {
		this.nd6 = nd6;
	}
	public Integer getNd7() {
		return nd7;
	}
	public void setNd7(Integer nd7) {
		this.nd7 = nd7;
	}
	public Integer getNd8() {
		return nd8;
	}
	public void setNd8(Integer nd8) {
		this.nd8 = nd8;
	}
	public Integer getNd9() {
		return nd9;
	}
	public void setNd9(Integer nd9) {
		this.nd9 = nd9;
	}
	public Integer getNd10() {
		return nd10;
	}
	public void setNd10(Integer nd10) {
		this.nd10 = nd10;
	}
	public Integer getNd11() {
		return nd11;
	}
	public void setNd11(Integer nd11) {
		this.nd11 = nd11;
	}
	public Integer getNd12() {
		return nd12;
	}
	public void setNd12(Integer nd12) {
		this.nd12 = nd12;
	}
	public Double getRto() {
		return rto;
	}
	public void setRto(Double rto) {
		this.rto = rto;
	}
	public Double getEn() {
		return en;
	}
	public void setEn(Double en) {
		this.en = en;
	}

}
