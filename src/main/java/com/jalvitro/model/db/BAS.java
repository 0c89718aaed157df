/*
 * Holds one dated record for a proId and geoId, with an auAnterior value and a map from tipo name
 * to value. The map is created on first access and cleared when the object is finalized.
 */
package com.jalvitro.model.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BAS {

	private Long id;
	private Long proId;
	private Long geoId;
	private Date fecha;
	private Double auAnterior;
	private HashMap<String, Double> tipoValor;
	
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
	public Date getFecha() {
		return fecha;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public Double getAuAnterior() {
		return auAnterior;
	}
	public void setAuAnterior(Double auAnterior) {
		this.auAnterior = auAnterior;
	}
	

	/**
	 * Creates the map on first use, so getValor, putTipoValor and getTipoValores never meet a null
	 * map, even after setTipoValor(null). getValor returns null for a tipo that is absent.
	 */
	public HashMap<String, Double> getTipoValor() {
		if (tipoValor==null) {
			tipoValor = new HashMap<String, Double>();
		}
		return tipoValor;
	}
	
	public void putTipoValor(String tipo, Double valor) {
		this.getTipoValor().put(tipo, valor);
	}
	
	public void setTipoValor(HashMap<String, Double> tipoValores) {
		this.tipoValor = tipoValores;
	}
	
	public Double getValor(String tipo) {
		return this.getTipoValor().get(tipo);
	}
	
	public Set<Map.Entry<String, Double>> getTipoValores() {
		return this.getTipoValor().entrySet();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Clears and drops the map when the garbage collector finalizes this object. A map shared
		// through setTipoValor or getTipoValor is emptied for every holder at that point.
		if (this.tipoValor!= null) {
			this.tipoValor.clear();
			this.tipoValor = null;
		}
		super.finalize();
	}
	
	
}
