/*
 * Carries the choices for one calculation request: the active project, a start and an end
 * Calendar, a list of grouping characters and two flags. Both flags start false, so a new form
 * reports that nothing is calculated and that no recalculation is forced.
 */
package com.jalvitro.model.data;

import java.util.Calendar;
import java.util.List;

public class ICRForm {
	private ProyectoActivo proyecto;
	/**
	 * The Calendar objects are kept by reference, so changing one after setting it also changes
	 * this form's range.
	 */
	private Calendar fechaIni;
	private Calendar fechaFin;
	private boolean todoCalculado = false;
	private boolean forzarCalculo = false;
	private List<Character> agrupacion;
	
	public ProyectoActivo getProyecto() {
		return proyecto;
	}
	public void setProyecto(ProyectoActivo proyecto) {
		this.proyecto = proyecto;
	}
	public Calendar getFechaIni() {
		return fechaIni;
	}
	public void setFechaIni(Calendar fecha) {
		this.fechaIni = fecha;
	}
	public Calendar getFechaFin() {
		return fechaFin;
	}
	public void setFechaFin(Calendar fecha) {
		this.fechaFin = fecha;
	}
	public List<Character> getAgrupacion() {
		return agrupacion;
	}
	public void setAgrupacion(List<Character> agrupacion) {
		this.agrupacion = agrupacion;
	}
	public boolean isForzarCalculo() {
		return forzarCalculo;
	}
	public void setForzarCalculo(boolean forzarCalculo) {
		this.forzarCalculo = forzarCalculo;
	}
	public boolean isTodoCalculado() {
		return todoCalculado;
	}
	public void setTodoCalculado(boolean todoCalculado) {
		this.todoCalculado = todoCalculado;
	}
	
	
}
