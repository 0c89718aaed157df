/*
 * Same shape as CdcSalesAcuifero, but keyed by salesId and flhId with a nombre string. A Double
 * valor, param_a and param_b each sit behind a plain getter and setter, and none is related to the
 * others here.
 */
package com.jalvitro.model.db;

public class CdcSalesFlujoHidrico {
	private Long salesId;
	private Long flhId;
	private Double valor;
	private Double param_a;
	private Double param_b;
	private String nombre;

	public Long getSalesId() {
		return salesId;
	}

	public void setSalesId(Long salesId) {
		this.salesId = salesId;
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

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

}
