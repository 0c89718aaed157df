/*
 * Holds one yearly record keyed by id, proId and geoId, with two descriptive strings, the Integer
 * anyo, five Double sup values and a list of BHDCultivo. The class only stores values. It does not
 * check that the sup values agree with each other or that the cultivos match this record.
 */
package com.jalvitro.model.db;

import java.util.List;

public class BHDAnual {
	private Long id;
	private Long proId;
	private Long geoId;
	private String zona;
	private String comarca;
	/**
	 * anyo is an Integer, so unboxing it to int while it is still null throws
	 * NullPointerException.
	 */
	private Integer anyo;
	private Double supTotal;
	private Double supDentro;
	private Double supRegable;
	private Double supRegada;
	private Double supNoRegada;
	/**
	 * The list is stored by reference and is null until setCultivos runs, so callers must check it
	 * before iterating.
	 */
	private List<BHDCultivo> cultivos;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProId() {
		return proId;
	}

	public void setProId(Long proId) {
		this.proId = proId;
	}

	public Long getGeoId() {
		return geoId;
	}

	public void setGeoId(Long geoId) {
		this.geoId = geoId;
	}

	public String getZona() {
		return zona;
	}

	public void setZona(String zona) {
		this.zona = zona;
	}

	public String getComarca() {
		return comarca;
	}

	public void setComarca(String comarca) {
		this.comarca = comarca;
	}

	public Integer getAnyo() {
		return anyo;
	}

	public void setAnyo(Integer anyo) {
		this.anyo = anyo;
	}

	public Double getSupTotal() {
		return supTotal;
	}

	public void setSupTotal(Double supTotal) {
		this.supTotal = supTotal;
	}

	public Double getSupDentro() {
		return supDentro;
	}

	public void setSupDentro(Double supDentro) {
		this.supDentro = supDentro;
	}

	public Double getSupRegable() {
		return supRegable;
	}

	public void setSupRegable(Double supRegable) {
		this.supRegable = supRegable;
	}

	public Double getSupRegada() {
		return supRegada;
	}

	public void setSupRegada(Double supRegada) {
		this.supRegada = supRegada;
	}

	public Double getSupNoRegada() {
		return supNoRegada;
	}

	public void setSupNoRegada(Double supNoRegada) {
		this.supNoRegada = supNoRegada;
	}

	public List<BHDCultivo> getCultivos() {
		return cultivos;
	}

	public void setCultivos(List<BHDCultivo> cultivos) {
		this.cultivos = cultivos;
	}

}
