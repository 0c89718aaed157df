/*
 * Row of per-zone, per-date values: the zone by id and name, a type, the raw value, weighted
 * values with the areas they go with, and start and end AU values. ICRVar extends it with an
 * irrigation amount, and ICRAgrupado keeps lists of those per zone. It holds no logic, so any
 * weighting is done by whoever fills the fields.
 */
package com.jalvitro.model.db;

import java.util.Date;

public class VBAS {

	private Long idBas;
	private Long idZona;
	private String zona;
	private String tipo;
	private Date fecha;
	private Double valor;
	/**
	 * Kept beside valor rather than replacing it, so the raw figure and the weighted figure travel
	 * together.
	 */
	private Double valorPonderado;
	private Double superficieDentro;
	private Double valorRiegoPonderado;
	private Double superficieRiego;
	/**
	 * The upper-case names make the accessors getAUinicial and setAUinicial, which any name-based
	 * property lookup must match exactly.
	 */
	private Double AUinicial;
	private Double AUfinal;

	public Long getIdBas() {
		return idBas;
	}

	public void setIdBas(Long idBas) {
		this.idBas = idBas;
	}

	public Long getIdZona() {
		return idZona;
	}

	public void setIdZona(Long idZona) {
		this.idZona = idZona;
	}

	public String getZona() {
		return zona;
	}

	public void setZona(String zona) {
		this.zona = zona;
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

	public Double getValorPonderado() {
		return valorPonderado;
	}

	public void setValorPonderado(Double valorPonderado) {
		this.valorPonderado = valorPonderado;
	}

	public Double getSuperficieDentro() {
		return superficieDentro;
	}

	public void setSuperficieDentro(Double superficieDentro) {
		this.superficieDentro = superficieDentro;
	}

	public Double getValorRiegoPonderado() {
		return valorRiegoPonderado;
	}

	public void setValorRiegoPonderado(Double valorRiegoPonderado) {
		this.valorRiegoPonderado = valorRiegoPonderado;
	}

	public Double getSuperficieRiego() {
		return superficieRiego;
	}

	public void setSuperficieRiego(Double superficieRiego) {
		this.superficieRiego = superficieRiego;
	}

	public Double getAUinicial() {
		return AUinicial;
	}

	public void setAUinicial(Double AUinicial) {
		this.AUinicial = AUinicial;
	}

	public Double getAUfinal() {
		return AUfinal;
	}

	public void setAUfinal(Double AUfinal) {
		this.AUfinal = AUfinal;
	}

}
