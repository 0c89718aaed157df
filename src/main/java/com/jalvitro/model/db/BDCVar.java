/*
 * Plain holder linking a project id and a sheet name to a soil storage value, with no logic;
 * alm_suelo is a nullable Double, so a missing value stays null instead of zero.
 */
package com.jalvitro.model.db;

public class BDCVar {

	private Long id;
	private Long proId;
	private String hoja;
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

	public String getHoja() {
		return hoja;
	}

	public void setHoja(String hoja) {
		this.hoja = hoja;
	}

	public Double getAlm_suelo() {
		return alm_suelo;
	}

	public void setAlm_suelo(Double alm_suelo) {
		this.alm_suelo = alm_suelo;
	}

}
