/*
 * Holds the record for one fecha and hoja of a project. It has single values for P, R, PEA, ETC,
 * soil storage and aquifer storage; lists of entry flows, exit flows and aquifers; totals; and the
 * esa, drenaje, dBas and nf values. Everything is stored as set. No method here sums the flows
 * into entradas or salidas, so those totals must be filled in separately.
 */
package com.jalvitro.model.db;

import java.util.Date;
import java.util.List;

public class BDCContaminante {

	private Long id;
	private Long proId;
	private Long bdcVarId;
	/**
	 * fecha is a java.util.Date held by reference, so changing that Date after setFecha also
	 * changes this record.
	 */
	private Date fecha;
	private String hoja;
	private Double salinidadCuenca;
	
	private Double valorP;
	private Double valorR;
	private Double valorPEA;
	private Double valorETC;
	private Double almSuelo;
	private Double almAcuifero;
	
	/**
	 * Both flow lists hold BDCFlujo items, and which list a flow sits in decides whether it counts
	 * as an entry or an exit. The lists are stored and returned by reference with no copy or null
	 * check, and the totals below are never checked against them.
	 */
	private List<BDCFlujo> flujosEntrada;
	private List<BDCFlujo> flujosSalida;
	private List<BDCAcuifero> acuiferos;
	
	//totales entradas, salida y variacion almacenamiento
	private Double entradas;
	private Double salidas;
	private Double almacenamiento;
	
	private Double esa;
	
	private Double drenaje;
	
	/**
	 * The accessors for dBas are getdBas and setdBas, keeping the field's lowercase first letter.
	 * This matters to any code that finds properties by their accessor names.
	 */
	private Double dBas;
	
	private Double nf;
	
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
	public Long getBdcVarId() {
		return bdcVarId;
	}
	public void setBdcVarId(Long bdcVarId) {
		this.bdcVarId = bdcVarId;
	}
	public String getHoja() {
		return hoja;
	}
	public void setHoja(String hoja) {
		this.hoja = hoja;
	}
	public Date getFecha() {
		return fecha;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public Double getSalinidadCuenca() {
		return salinidadCuenca;
	}
	public void setSalinidadCuenca(Double valor) {
		this.salinidadCuenca = valor;
	}
	public Double getValorP() {
		return valorP;
	}
	public void setValorP(Double valorP) {
		this.valorP = valorP;
	}
	public Double getValorR() {
		return valorR;
	}
	public void setValorR(Double valorR) {
		this.valorR = valorR;
	}
	public Double getValorPEA() {
		return valorPEA;
	}
	public void setValorPEA(Double valorPEA) {
		this.valorPEA = valorPEA;
	}
	public Double getValorETC() {
		return valorETC;
	}
	public void setValorETC(Double valorETC) {
		this.valorETC = valorETC;
	}
	public Double getAlmSuelo() {
		return almSuelo;
	}
	public void setAlmSuelo(Double almSuelo) {
		this.almSuelo = almSuelo;
	}
	public Double getAlmAcuifero() {
		return almAcuifero;
	}
	public void setAlmAcuifero(Double almAcuifero) {
		this.almAcuifero = almAcuifero;
	}
	public List<BDCFlujo> getFlujosEntrada() {
		return flujosEntrada;
	}
	public void setFlujosEntrada(List<BDCFlujo> flujos) {
		this.flujosEntrada = flujos;
	}
	public List<BDCFlujo> getFlujosSalida() {
		return flujosSalida;
	}
	public void setFlujosSalida(List<BDCFlujo> flujos) {
		this.flujosSalida = flujos;
	}
	public List<BDCAcuifero> getAcuiferos() {
		return acuiferos;
	}

	public void setAcuiferos(List<BDCAcuifero> acuiferos) {
		this.acuiferos = acuiferos;
	}

	public Double getEntradas() {
		return entradas;
	}
	public void setEntradas(Double entradas) {
		this.entradas = entradas;
	}
	public Double getSalidas() {
		return salidas;
	}
	public void setSalidas(Double salidas) {
		this.salidas = salidas;
	}
	public Double getAlmacenamiento() {
		return almacenamiento;
	}
	public void setAlmacenamiento(Double almacenamiento) {
		this.almacenamiento = almacenamiento;
	}
	public Double getEsa() {
		return esa;
	}
	public void setEsa(Double esa) {
		this.esa = esa;
	}
	public Double getDrenaje() {
		return drenaje;
	}
	public void setDrenaje(Double drenaje) {
		this.drenaje = drenaje;
	}
	public Double getdBas() {
		return dBas;
	}
	public void setdBas(Double dBas) {
		this.dBas = dBas;
	}
	public Double getNf() {
		return nf;
	}
	public void setNf(Double nf) {
		this.nf = nf;
	}
}
