/*
 * Pairs a Double valor with two Long ids, bhdId and culId, and a culNombre string; a plain getter
 * and setter holder whose fields stay null until set.
 */
package com.jalvitro.model.db;

public class BHDCultivo {
	private Long bhdId;
	private Long culId;
	private String culNombre;
	private Double valor;

	public Long getBhdId() {
		return bhdId;
	}

	public void setBhdId(Long bhdId) {
		this.bhdId = bhdId;
	}

	public Long getCulId() {
		return culId;
	}

	public void setCulId(Long culId) {
		this.culId = culId;
	}

	public String getCulNombre() {
		return culNombre;
	}

	public void setCulNombre(String culNombre) {
		this.culNombre = culNombre;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

}
