/*
 * Same shape as BDCAcuifero, but keyed by bhaId with its own getter and setter: an acuId and
 * acuNombre paired with a valor, all nullable until set.
 */
package com.jalvitro.model.db;

public class BHAAcuifero {

	private Long bhaId;
	
	private Long acuId;
	
	private Double valor;
	
	private String acuNombre;

	public Long getBhaId() {
		return bhaId;
	}

	public void setBhaId(Long bhaId) {
		this.bhaId = bhaId;
	}

	public Long getAcuId() {
		return acuId;
	}

	public void setAcuId(Long acuId) {
		this.acuId = acuId;
	}

	public String getAcuNombre() {
		return acuNombre;
	}

	public void setAcuNombre(String acuNombre) {
		this.acuNombre = acuNombre;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}
	
}
