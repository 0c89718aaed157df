/*
 * One dated reading of a water flow, linked to its flow through fhId; a plain holder whose fecha
 * and valor may be null, since nothing here checks them.
 */
package com.jalvitro.model.db;

import java.util.Date;

public class FlujoHidricoValor {

	private Long id;
	private Long fhId;
	private Date fecha;
	private Double valor;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFhId() {
		return fhId;
	}

	public void setFhId(Long fhId) {
		this.fhId = fhId;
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
