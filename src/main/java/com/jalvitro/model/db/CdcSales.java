/*
 * Holds a record keyed by id and proId with eleven Double values: five ending in _a, five matching
 * ones ending in _b, and alSuelo_ini. Each value has a plain getter and setter, nothing is
 * computed between them, and all start as null.
 */
package com.jalvitro.model.db;

public class CdcSales {

	private Long id;
	private Long proId;
	private Double p_a;
	private Double riego_a;
	private Double pea_a;
	private Double et_a;
	private Double alSuelo_a;
	private Double p_b;
	private Double riego_b;
	private Double pea_b;
	private Double et_b;
	private Double alSuelo_b;
	/**
	 * alSuelo_ini has no _a or _b partner and no default, so it stays null until set. Proyecto
	 * keeps a separate almsueloIni that starts at 0.0.
	 */
	private Double alSuelo_ini;

	public Long getProId() {
		return proId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setProId(Long proId) {
		this.proId = proId;
	}

	/**
	 * The parameter is named valor, unlike in the other setters, but the method still only stores
	 * it into p_a.
	 */
	public void setP_a(Double valor) {
		p_a = valor;

	}

	public Double getP_a() {
		return p_a;
	}

	public Double getRiego_a() {
		return riego_a;
	}

	public void setRiego_a(Double riego_a) {
		this.riego_a = riego_a;
	}

	public Double getPea_a() {
		return pea_a;
	}

	public void setPea_a(Double pea_a) {
		this.pea_a = pea_a;
	}

	public Double getEt_a() {
		return et_a;
	}

	public void setEt_a(Double et_a) {
		this.et_a = et_a;
	}

	public Double getP_b() {
		return p_b;
	}

	public void setP_b(Double p_b) {
		this.p_b = p_b;
	}

	public Double getRiego_b() {
		return riego_b;
	}

	public void setRiego_b(Double riego_b) {
		this.riego_b = riego_b;
	}

	public Double getPea_b() {
		return pea_b;
	}

	public void setPea_b(Double pea_b) {
		this.pea_b = pea_b;
	}

	public Double getEt_b() {
		return et_b;
	}

	public void setEt_b(Double et_b) {
		this.et_b = et_b;
	}

	public Double getAlSuelo_a() {
		return alSuelo_a;
	}

	public void setAlSuelo_a(Double alSuelo_a) {
		this.alSuelo_a = alSuelo_a;
	}

	public Double getAlSuelo_b() {
		return alSuelo_b;
	}

	public void setAlSuelo_b(Double alSuelo_b) {
		this.alSuelo_b = alSuelo_b;
	}

	public Double getAlSuelo_ini() {
		return alSuelo_ini;
	}

	public void setAlSuelo_ini(Double alSuelo_ini) {
		this.alSuelo_ini = alSuelo_ini;
	}

}
