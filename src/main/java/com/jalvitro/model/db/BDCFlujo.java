/*
 * Links one flujo, by flhId and flhNombre, to a valor under a conId, together with a single flhEs
 * character. All fields are wrapper types left null until set, and no method limits which
 * characters flhEs may hold.
 */
package com.jalvitro.model.db;

public class BDCFlujo {

	private Long conId;
	
	private Long flhId;
	
	private Double valor;
	
	private Character flhEs;
	
	private String flhNombre;
	
	public Long getConId() {
		return conId;
	}

	public void setConId(Long conId) {
		this.conId = conId;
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
