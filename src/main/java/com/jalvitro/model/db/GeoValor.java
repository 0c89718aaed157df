/*
 * Holds values for one idGeo and anyo, plus a list of Cultivo and a HashMap from Long to Double
 * filled through addDistanciaEstacion. The map is created lazily on first read, so it can be
 * filled on a fresh object. The list stays null until setCultivos runs.
 */
package com.jalvitro.model.db;

import java.util.HashMap;
import java.util.List;

public class GeoValor {

	private Long idGeo;
	private Integer anyo;
	private Double coordX;
	private Double coordY;
	private Double crad;
	private Double aguaUtil;
	private List<Cultivo> cultivos;
	private HashMap<Long, Double> distanciaEstaciones;

	public Long getIdGeo() {
		return idGeo;
	}

	public void setIdGeo(Long idGeo) {
		this.idGeo = idGeo;
	}

	public Integer getAnyo() {
		return anyo;
	}

	public void setAnyo(Integer anyo) {
		this.anyo = anyo;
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

	public Double getCrad() {
		return crad;
	}

	public void setCrad(Double crad) {
		this.crad = crad;
	}

	public Double getAguaUtil() {
		return aguaUtil;
	}

	public void setAguaUtil(Double aguaUtil) {
		this.aguaUtil = aguaUtil;
	}

	public List<Cultivo> getCultivos() {
		return cultivos;
	}

	public void setCultivos(List<Cultivo> cultivos) {
		this.cultivos = cultivos;
	}

	public HashMap<Long, Double> getDistanciaEstaciones() {
		if (distanciaEstaciones == null) {
			distanciaEstaciones = new HashMap<>();
		}
		return distanciaEstaciones;
	}

	public void setDistanciaEstaciones(HashMap<Long, Double> distanciaEstaciones) {
		this.distanciaEstaciones = distanciaEstaciones;
	}

	/**
	 * Goes through the getter so the map exists first; putting an id that is already present
	 * replaces its earlier distance.
	 */
	public void addDistanciaEstacion(Long idEstacion, Double distancia) {
		this.getDistanciaEstaciones().put(idEstacion, distancia);
	}

	/**
	 * Clears both collections in place. Because the setters keep the caller's reference, a list or
	 * map that was passed in is emptied as well.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (cultivos != null)
			cultivos.clear();
		if (distanciaEstaciones != null)
			distanciaEstaciones.clear();
		super.finalize();
	}
	
	
}
