/*
 * Holds an id, proId and fecha with a HashMap from String tipo to Double valor. The map is created
 * lazily on first access, so putTipoValor and getValor work on a fresh object.
 */
package com.jalvitro.model.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TOTALBAS {
	private Long id;
	private Long proId;
	private Date fecha;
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

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public HashMap<String, Double> getTipoValor() {
		if (tipoValor == null) {
			tipoValor = new HashMap<>();
		}
		return tipoValor;
	}

	public void putTipoValor(String tipo, Double valor) {
		getTipoValor().put(tipo, valor);
	}

	public void setTipoValor(HashMap<String, Double> tipoValores) {
		this.tipoValor = tipoValores;
	}

	/**
	 * Returns null when tipo is absent, and also when null was stored for that tipo.
	 */
	public Double getValor(String tipo) {
		return getTipoValor().get(tipo);
	}

	/**
	 * Returns the map's live entry set, so removing an entry or calling setValue on one changes
	 * this object.
	 */
	public Set<Map.Entry<String, Double>> getTipoValores() {
		return getTipoValor().entrySet();
	}

	@Override
	protected void finalize() throws Throwable {
		if (tipoValor != null) {
			tipoValor.clear();
			tipoValor = null;
		}
		super.finalize();
	}

}
