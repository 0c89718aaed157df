/*
 * One dated value of an aquifer, linked to it through acuId.
 */
package com.jalvitro.model.db;

import java.util.Date;

public class AcuiferoValor {

	private Long id;
	private Long acuId;
	private Date fecha;
	private Double valor;

	public AcuiferoValor() {
	}

	/**
	 * Leaves id null, so the object stands for a value not yet given an identifier; fecha and
	 * valor are kept as passed, null included.
	 */
	public AcuiferoValor(Long acuId, Date fecha, Double valor) {
		this.acuId = acuId;
		this.fecha = fecha;
		this.valor = valor;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAcuId() {
		return acuId;
	}

	public void setAcuId(Long acuId) {
		this.acuId = acuId;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

}
