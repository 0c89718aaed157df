/*
 * For the two Long ids salesId and acuId, holds a Double valor, two further Doubles param_a and
 * param_b, and an acuNombre string. All fields sit behind plain accessors and stay null until set.
 * Nothing in this class ties param_a or param_b to valor.
 */
package com.jalvitro.model.db;

public class CdcSalesAcuifero {
	private Long salesId;
	private Long acuId;
	private Double valor;
	private Double param_a;
	private Double param_b;
	private String acuNombre;

	public Long getSalesId() {
		return salesId;
	}

	public void setSalesId(Long salesId) {
		this.salesId = salesId;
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

	public Double getParam_a() {
		return param_a;
	}

	public void setParam_a(Double param_a) {
		this.param_a = param_a;
	}

	public Double getParam_b() {
		return param_b;
	}

	public void setParam_b(Double param_b) {
		this.param_b = param_b;
	}

}
