/*
 * Holds the mutable options for one CDC generation run: project, date range, environmental
 * variables and grouping. It also keeps maps, keyed by CDC name, of whether each CDC is calculated
 * and since when it has been pending. It only stores values; every field is set and read as given.
 */
package com.jalvitro.model.data;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CDCForm {
	
	// ----------------------------------------------------------------------------------------------------
	// ATRIBUTOS 
	// ----------------------------------------------------------------------------------------------------

	private ProyectoActivo proyecto;
	private Calendar fechaIni;			// Fecha de inicio del rango de las CDC
	private Calendar fechaFin;			// Fecha de fin del rango de las CDC
	/**
	 * Starts false here, whereas BASForm's generation flags start true, so a CDC run generates
	 * nothing new unless this is set.
	 */
	private boolean generarCdc = false;	// Si es false, no se generan nuevas CDC
	private boolean todoCalculado = false;
	private boolean forzarCalculo = false;
	/**
	 * Both maps start null and are never created lazily, so a map must be set before its entries
	 * are read. Calling get with a CDC name that has no entry returns null.
	 */
	private HashMap<String, Boolean> calculado;		// cdcNombre => (true/false)
	private HashMap<String, Date> pendienteDesde;	// cdcNombre => fecha
	private List<String> variables;		// Variables ambientales que se quieren buscar en las CDC
	private List<Character> agrupacion;
	
	// ----------------------------------------------------------------------------------------------------
	// MÉTODOS GET/SET Y OTROS MÉTODOS
	// ----------------------------------------------------------------------------------------------------

	public ProyectoActivo getProyecto() {
		return (proyecto);
	}

	public void setProyecto(ProyectoActivo proyecto) {
		this.proyecto = proyecto;
	}
	
	public Calendar getFechaIni() {
		return (fechaIni);
	}

	public void setFechaIni(Calendar fechaIni) {
		this.fechaIni = fechaIni;
	}
	
	public Calendar getFechaFin() {
		return (fechaFin);
	}

	public void setFechaFin(Calendar fechaFin) {
		this.fechaFin = fechaFin;
	}

	public List<String> getVariables() {
		return (variables);
	}
	
	public void setVariables(List<String> variables) {
		this.variables = variables;
	}
	
	public List<Character> getAgrupacion() {
		return (agrupacion);
	}
	
	public void setAgrupacion(List<Character> agrupacion) {
		this.agrupacion = agrupacion;
	}
	
	/**
	 * The accessors say GenerarCDC while the field is generarCdc; JavaBeans introspection names
	 * the property generarCDC, following the accessor names.
	 */
	public boolean isGenerarCDC() {
		return (generarCdc);
	}
	
	public void setGenerarCDC(boolean generarCdc) {
		this.generarCdc = generarCdc;
	}

	public boolean isForzarCalculo() {
		return (forzarCalculo);
	}
	
	public void setForzarCalculo(boolean forzarCalculo) {
		this.forzarCalculo = forzarCalculo;
	}
	
	public boolean isTodoCalculado() {
		return (todoCalculado);
	}
	
	public void setTodoCalculado(boolean todoCalculado) {
		this.todoCalculado = todoCalculado;
	}
	
	/**
	 * Returns the map itself, so changes the caller makes to it alter this form's state.
	 */
	public HashMap<String, Boolean> getCalculado() {
		return (calculado);
	}
	
	public void setCalculado(HashMap<String, Boolean> calculado) {
		this.calculado = calculado;
	}

	public HashMap<String, Date> getPendienteDesde() {
		return (pendienteDesde);
	}
	
	public void setPendienteDesde(HashMap<String, Date> pendienteDesde) {
		this.pendienteDesde = pendienteDesde;
	}
}
