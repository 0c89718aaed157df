/*
 * Weather station of a project with a name and X and Y coordinates; a plain holder where coordX
 * and coordY are nullable Doubles, so a station without coordinates keeps null rather than 0, 0.
 */
package com.jalvitro.model.db;

public class Estacion {

	private Long id;
	private Long proId;
	private String nombre;
	private Double coordX;
	private Double coordY;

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

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public Double getCoordX() {
		return coordX;
	}

	public void setCoordX(Double coordX) {
		this.coordX = coordX;
	}

	public Double getCoordY() {
		return coordY;
	}

	public void setCoordY(Double coordY) {
		this.coordY = coordY;
	}

}
