package com.jalvitro.model.db;

/**
 * Zona de riego: sus datos propios y, heredados de GeoValor, los valores que se leen de la hoja GEO.
 */
public class Geo extends GeoValor {

	private Long id;
	private Long proId;
	private String zona;
	private String comarca;
	private Double supZona;
	private Double supDentro;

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

	public Double getSupZona() {
		return supZona;
	}

	public void setSupZona(Double supZona) {
		this.supZona = supZona;
	}

	public Double getSupDentro() {
		return supDentro;
	}

	public void setSupDentro(Double supDentro) {
		this.supDentro = supDentro;
	}

}
