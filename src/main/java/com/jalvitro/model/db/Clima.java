/*
 * One dated climate reading of a station, tied to it through estId, with tipo telling which series
 * the value belongs to. Nothing is validated, so a reading with null fecha or valor is stored as
 * it is.
 */
package com.jalvitro.model.db;

import java.util.Date;

public class Clima {

	private Long id;
	private Long estId;
	private String tipo;
	private Date fecha;
	private Double valor;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEstId() {
		return estId;
	}

	public void setEstId(Long estId) {
		this.estId = estId;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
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
