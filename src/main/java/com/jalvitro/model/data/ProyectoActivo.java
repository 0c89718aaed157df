/*
 * Extends Proyecto with the project's path and two name-to-path maps, one for imports and one for
 * exports.
 */
package com.jalvitro.model.data;

import com.jalvitro.model.db.Proyecto;

import java.util.HashMap;

public class ProyectoActivo extends Proyecto {

	private String rutaProyecto;
	
	private HashMap<String, String> rutasImp;
	
	private HashMap<String, String> rutasExp;
	
	public ProyectoActivo() {
		super();
	}
	
	/**
	 * Copies seven properties from p through the setters. rutaProyecto, rutasImp and rutasExp stay
	 * null until set, and p itself is neither kept nor changed.
	 */
	public ProyectoActivo(Proyecto p) {
		this.setId(p.getId());
		this.setNombre(p.getNombre());
		this.setImportado(p.getImportado());
		this.setDataVer(p.getDataVer());
		this.setBasVer(p.getBasVer());
		this.setIcrVer(p.getIcrVer());
		this.setBdcVer(p.getBdcVer());
	}

	public String getRutaProyecto() {
		return rutaProyecto;
	}

	public void setRutaProyecto(String rutaProyecto) {
		this.rutaProyecto = rutaProyecto;
	}

	public HashMap<String, String> getRutasImp() {
		return rutasImp;
	}

	public void setRutasImp(HashMap<String, String> rutasImp) {
		this.rutasImp = rutasImp;
	}

	public HashMap<String, String> getRutasExp() {
		return rutasExp;
	}

	public void setRutasExp(HashMap<String, String> rutasExp) {
		this.rutasExp = rutasExp;
	}
}
