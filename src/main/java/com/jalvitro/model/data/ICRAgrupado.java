/*
 * Holds one grouped result of the irrigation quality index: the period as start and end date
 * strings, a type, a grouping code, the per-zone values and the per-crop values. It has no logic,
 * so callers fill it through the setters and read it back, and nothing checks that the dates are
 * ordered or that the lists agree.
 */
package com.jalvitro.model.data;

import com.jalvitro.model.db.ICRVar;
import java.util.ArrayList;
import java.util.List;

public class ICRAgrupado {

	private String fechaInicio;
	private String fechaFin;
	private String tipo;
	private Character tipoAgrupacion;
	/**
	 * Starts null until set, unlike the crop list below.
	 */
	private List<ICRVar> lstValoresZona;
	// Vacia salvo en la agrupacion por ciclo de cultivo: ICRTask la recorre en todas.
	private List<ICRCultivo> lstValoresCultivo = new ArrayList<ICRCultivo>();

	public String getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public String getFechaFin() {
		return fechaFin;
	}

	public void setFechaFin(String fechaFin) {
		this.fechaFin = fechaFin;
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

	public List<ICRVar> getLstValoresZona() {
		return lstValoresZona;
	}

	public void setLstValoresZona(List<ICRVar> lstValoresZona) {
		this.lstValoresZona = lstValoresZona;
	}

	public List<ICRCultivo> getLstValoresCultivo() {
		return lstValoresCultivo;
	}

	public void setLstValoresCultivo(List<ICRCultivo> lstValoresCultivo) {
		this.lstValoresCultivo = lstValoresCultivo;
	}

}
