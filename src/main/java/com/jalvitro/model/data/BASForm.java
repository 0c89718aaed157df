/*
 * Holds the mutable options for one BAS/BHD generation run over a project and a date range, plus
 * flags about what is already calculated. It does no validation, so null values and the order of
 * fechaIni and fechaFin are left to the code that uses it.
 */
package com.jalvitro.model.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BASForm {

	private ProyectoActivo proyecto;
	/**
	 * The setters store the Calendar references as given, so a caller that later changes the same
	 * Calendar also changes this form's range.
	 */
	private Calendar fechaIni;
	private Calendar fechaFin;
	private boolean auGeo = false;			// Utiliza la gráfica AU del perfil
	/**
	 * Has no default and stays null until it is set, unlike the boolean flags.
	 */
	private Double porcentajeCrad;
	private boolean generarBas = true;
	private boolean generarBhd = true;			// Por defecto se genera el BHD
	private boolean todoCalculado = false;
	private boolean forzarCalculo = false;
	private List<Character> agrupacion;
	private Date pendienteDesde;
	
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
	
	public Double getPorcentajeCrad() {
		return (porcentajeCrad);
	}
	
	public void setPorcentajeCrad(Double porcentajeCrad) {
		this.porcentajeCrad = porcentajeCrad;
	}
	
	public List<Character> getAgrupacion() {
		return (agrupacion);
	}
	
	public void setAgrupacion(List<Character> agrupacion) {
		this.agrupacion = agrupacion;
	}
	
	public boolean isGenerarBas() {
		return (generarBas);
	}
	
	public void setGenerarBas(boolean generarBas) {
		this.generarBas = generarBas;
	}
	
	public boolean isGenerarBhd() {
		return (generarBhd);
	}

	public void setGenerarBhd(boolean generarBhd) {
		this.generarBhd = generarBhd;
	}

	public boolean isForzarCalculo() {
		return (forzarCalculo);
	}
	
	public void setForzarCalculo(boolean forzarCalculo) {
		this.forzarCalculo = forzarCalculo;
	}
	
	public Date getPendienteDesde() {
		return (pendienteDesde);
	}
	
	public void setPendienteDesde(Date pendienteDesde) {
		this.pendienteDesde = pendienteDesde;
	}
	
	public boolean isTodoCalculado() {
		return (todoCalculado);
	}
	
	public void setTodoCalculado(boolean todoCalculado) {
		this.todoCalculado = todoCalculado;
	}
	
	public boolean isAuGeo() {
		return (auGeo);
	}
	
	public void setAuGeo(boolean auGeo) {
		this.auGeo = auGeo;
	}
}
