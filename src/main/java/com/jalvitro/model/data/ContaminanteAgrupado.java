/*
 * Holds the figures for one period, bounded by the fechaInicio and fechaFin strings. It has scalar
 * totals, several drainage values that can be accumulated, and three name-to-value maps for
 * entradas, acuíferos and salidas. The drainage, esa, salinity, nf, ics and icn fields start at
 * 0.0, so they read as zero until set; the rest start null. The three addDrenaje methods sum into
 * their field, while the addValor methods put into a map that the caller must first supply through
 * the matching setter.
 */
package com.jalvitro.model.data;

import java.util.HashMap;

public class ContaminanteAgrupado {

	/**
	 * Dates are kept as plain strings with no parsing or ordering check, so the caller decides the
	 * format and makes sure fechaInicio comes first.
	 */
	private String fechaInicio;
	private String fechaFin;
	private Double valorP;
	private Double valorR;
	private Double valorPEA;
	private Double valorET;
	private Double almSuelo;
	private Double almAcuifero;
	/**
	 * These three totals are stored as given; nothing here derives them from the maps or the
	 * single values, so they stay null until set.
	 */
	private Double sumEntradas;
	private Double sumSalidas;
	private Double sumAlm;
	/**
	 * These start at 0.0 rather than null, so the getters return a number even if nothing was set,
	 * and the add methods can sum into them without unboxing a null.
	 */
	private Double esaDentro = 0.0;
	private Double esaRegable = 0.0;
	private Double esaRegada = 0.0;
	private Double salinidadCuenca = 0.0;
	private Double nf = 0.0;
	private Double ics = 0.0;
	private Double icn = 0.0;
	private Double drenajeDentro = 0.0;
	private Double drenajeRegable = 0.0;
	private Double drenajeRegada = 0.0;
	private Double drenajeBas;
	private Double errorDrenaje;
	/**
	 * The three maps start null and each add method calls put on its field directly, so the
	 * matching setValores setter must run first or the add throws NullPointerException. Putting a
	 * key that already exists replaces its value; it does not sum.
	 */
	private HashMap<String, Double> valoresEntrada;
	private HashMap<String, Double> valoresAcuifero;
	private HashMap<String, Double> valoresSalida;
	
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

	public Double getValorET() {
		return valorET;
	}

	public void setValorET(Double valorET) {
		this.valorET = valorET;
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

	public Double getSumEntradas() {
		return sumEntradas;
	}

	public void setSumEntradas(Double sumEntradas) {
		this.sumEntradas = sumEntradas;
	}

	public Double getSumSalidas() {
		return sumSalidas;
	}

	public void setSumSalidas(Double sumSalidas) {
		this.sumSalidas = sumSalidas;
	}

	public Double getSumAlm() {
		return sumAlm;
	}

	public void setSumAlm(Double sumAlm) {
		this.sumAlm = sumAlm;
	}

	public Double getEsaDentro() {
		return esaDentro;
	}

	public void setEsaDentro(Double esa) {
		this.esaDentro = esa;
	}

	public Double getEsaRegable() {
		return esaRegable;
	}

	public void setEsaRegable(Double esa) {
		this.esaRegable = esa;
	}

	public Double getEsaRegada() {
		return esaRegada;
	}

	public void setEsaRegada(Double esa) {
		this.esaRegada = esa;
	}

	public Double getSalinidadCuenca() {
		return salinidadCuenca;
	}

	public void setSalinidadCuenca(Double salinidad) {
		this.salinidadCuenca = salinidad;
	}

	public Double getNF() {
		return nf;
	}

	public void setNF(Double nf) {
		this.nf = nf;
	}

	public Double getDrenajeDentro() {
		return drenajeDentro;
	}

	public void setDrenajeDentro(Double drenajeDentro) {
		this.drenajeDentro = drenajeDentro;
	}
	/**
	 * Adds to the running total: starting from 0.0, calls with 1.5 and then 2.0 leave 3.5. A null
	 * argument, or a field set to null through the setter, makes the unboxing throw
	 * NullPointerException.
	 */
	public void addDrenajeDentro(Double drenajeDentro) {
		this.drenajeDentro += drenajeDentro;
	}

	public Double getDrenajeRegable() {
		return drenajeRegable;
	}

	public void setDrenajeRegable(Double drenajeRegable) {
		this.drenajeRegable = drenajeRegable;
	}
	public void addDrenajeRegable(Double drenajeRegable) {
		this.drenajeRegable += drenajeRegable;
	}

	public Double getDrenajeRegada() {
		return drenajeRegada;
	}

	public void setDrenajeRegada(Double drenajeRegada) {
		this.drenajeRegada = drenajeRegada;
	}
	public void addDrenajeRegada(Double drenajeRegada) {
		this.drenajeRegada += drenajeRegada;
	}

	public Double getDrenajeBas() {
		return drenajeBas;
	}

	public void setDrenajeBas(Double drenajeBas) {
		this.drenajeBas = drenajeBas;
	}

	public Double getErrorDrenaje() {
		return errorDrenaje;
	}

	public void setErrorDrenaje(Double errorDrenaje) {
		this.errorDrenaje = errorDrenaje;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes made through it are seen by this
	 * object and by every other holder of the same map.
	 */
	public HashMap<String, Double> getValoresEntrada() {
		return valoresEntrada;
	}
	
	public void addValorEntrada(String entrada, Double valor) {
		valoresEntrada.put(entrada, valor);
	}
	
	public HashMap<String, Double> getValoresAcuifero() {
		return valoresAcuifero;
	}
	
	public void addValorAcuifero(String acuifero, Double valor) {
		valoresAcuifero.put(acuifero, valor);
	}
	
	public HashMap<String, Double> getValoresSalida() {
		return valoresSalida;
	}
	
	public void addValorSalida(String salida, Double valor) {
		valoresSalida.put(salida, valor);
	}

	/**
	 * Stores the given map by reference, so later addValorEntrada calls write into that same map.
	 */
	public void setValoresEntrada(HashMap<String, Double> valoresEntrada) {
		this.valoresEntrada = valoresEntrada;
	}
	public void setValoresAcuifero(HashMap<String, Double> valoresAcuifero) {
		this.valoresAcuifero = valoresAcuifero;
	}
	public void setValoresSalida(HashMap<String, Double> valoresSalida) {
		this.valoresSalida = valoresSalida;
	}

	public Double getIcs() {
		return ics;
	}

	public void setIcs(Double ics) {
		this.ics = ics;
	}

	public Double getIcn() {
		return icn;
	}

	public void setIcn(Double icn) {
		this.icn = icn;
	}
}
