/*
 * Groups a list of VBAS records under one period given by two date strings, along with a tipo
 * string and a single tipoAgrupacion character. The list is stored and returned by reference, so
 * edits made through either side change the same list.
 */
package com.jalvitro.model.data;

import com.jalvitro.model.db.VBAS;

import java.util.List;

public class VBasAgrupado {

	private String fechaInicio;
	private String fechaFin;
	private String tipo;
	private Character tipoAgrupacion;
	private List<VBAS> lstValoresZona;
	
	public String getFechaInicio() {
		return fechaInicio;
	}
	public void setFechaInicio(String fecha) {
		this.fechaInicio = fecha;
	}
	public String getFechaFin() {
		return fechaFin;
	}
	public void setFechaFin(String fecha) {
		this.fechaFin = fecha;
	}
	public List<VBAS> getLstValoresZona() {
		return lstValoresZona;
	}
	public void setLstValoresZona(List<VBAS> lstValoresZona) {
		this.lstValoresZona = lstValoresZona;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public Character getTipoAgrupacion() {
		return tipoAgrupacion;
	}
	public void setTipoAgrupacion(Character tipoAgrupacion) {
		this.tipoAgrupacion = tipoAgrupacion;
	}
	
	
}
