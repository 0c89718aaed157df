/*
 * Area of one crop in one zone for one year, the zone given by geoId; a plain holder with no
 * logic, where anyo and superficie are nullable wrappers rather than primitives.
 */
package com.jalvitro.model.db;

public class Cultivo {

	private Long id;
	private Long geoId;
	private Integer anyo;
	private String nombre;
	private Double superficie;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGeoId() {
		return geoId;
	}

	public void setGeoId(Long geoId) {
		this.geoId = geoId;
	}

	public Integer getAnyo() {
		return anyo;
	}

	public void setAnyo(Integer anyo) {
		this.anyo = anyo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public Double getSuperficie() {
		return superficie;
	}

	public void setSuperficie(Double superficie) {
		this.superficie = superficie;
	}

}
