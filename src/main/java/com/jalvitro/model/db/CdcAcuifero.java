/*
 * Pairs a Double valor with two Long ids, cdcId and acuId, and an acuNombre string; each field has
 * a plain getter and setter and is null until set.
 */
package com.jalvitro.model.db;

public class CdcAcuifero {
	private Long cdcId;
	private Long acuId;
	private Double valor;
	private String acuNombre;

	public Long getCdcId() {
		return cdcId;
	}

	public void setCdcId(Long cdcId) {
		this.cdcId = cdcId;
	}

	public Long getAcuId() {
		return acuId;
	}

	public void setAcuId(Long acuId) {
		this.acuId = acuId;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public String getAcuNombre() {
		return acuNombre;
	}

	public void setAcuNombre(String acuNombre) {
		this.acuNombre = acuNombre;
	}

}
