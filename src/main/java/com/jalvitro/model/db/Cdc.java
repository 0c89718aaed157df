/*
 * Plain holder for a project's CdC sheet name and a soil storage value, with the same shape as
 * BDCVar but a separate type; it has no logic and all its fields are nullable.
 */
package com.jalvitro.model.db;

public class Cdc {

	private Long id;
	private Long proId;
	private String hojaCDC;
	private Double alm_suelo;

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

	public String getHojaCDC() {
		return hojaCDC;
	}

	public void setHojaCDC(String hojaCDC) {
		this.hojaCDC = hojaCDC;
	}

	public Double getAlm_suelo() {
		return alm_suelo;
	}

	public void setAlm_suelo(Double alm_suelo) {
		this.alm_suelo = alm_suelo;
	}

}
