/*
 * Mutable holder pairing two Long ids, bhaId and flhId, with a Double valor, a Character flhEs and
 * a flhNombre string; each field has a plain getter and setter and stays null until set.
 */
package com.jalvitro.model.db;

public class BHAFlujo {
	private Long bhaId;
	private Long flhId;
	private Double valor;
	private Character flhEs;
	private String flhNombre;

	public Long getBhaId() {
		return bhaId;
	}

	public void setBhaId(Long bhaId) {
		this.bhaId = bhaId;
	}

	public Long getFlhId() {
		return flhId;
	}

	public void setFlhId(Long flhId) {
		this.flhId = flhId;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public Character getFlhEs() {
		return flhEs;
	}

	public void setFlhEs(Character flhEs) {
		this.flhEs = flhEs;
	}

	public String getFlhNombre() {
		return flhNombre;
	}

	public void setFlhNombre(String flhNombre) {
		this.flhNombre = flhNombre;
	}

}
