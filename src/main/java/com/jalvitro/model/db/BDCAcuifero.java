/*
 * Links an acuId and acuNombre to a valor. getId and setId read and write the conId field, so the
 * id exposed here is conId rather than a field of its own.
 */
package com.jalvitro.model.db;

public class BDCAcuifero {

	private Long conId;
	
	private Long acuId;
	
	private Double valor;
	
	private String acuNombre;
	
	public Long getId() {
		return conId;
	}

	public void setId(Long conId) {
		this.conId = conId;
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
