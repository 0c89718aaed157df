/*
 * Carries one row of a grouped water balance. It holds a period given as two strings, the main
 * terms as nullable Doubles, three drainage totals that can be accumulated, and named extra
 * inflows, aquifer terms and outflows kept in maps. Nothing here computes the sums or the
 * desbalance; each value is stored as its user sets it.
 */
package com.jalvitro.model.data;

import java.util.HashMap;

public class BalanceAgrupado {
	
	// -----------------------------------------------------------------------------------------------------------------
	// ATRIBUTOS BÁSICOS DEL BAS AGRUPADO.
	// -----------------------------------------------------------------------------------------------------------------

	private String fechaInicio;
	/**
	 * Both dates are kept as already formatted strings, so no parsing or ordering check happens
	 * here.
	 */
	private String fechaFin;
	private Double valorP;
	private Double valorR;
	private Double valorPEA;
	private Double valorET;
	private Double almSuelo;
	private Double almAcuifero;
	private Double sumEntradas;
	private Double sumSalidas;
	private Double sumAlm;
	private Double esa;
	private Double desbalance;
	/**
	 * These three start at 0.0 so the add methods can accumulate from the first call; the other
	 * Double fields start as null.
	 */
	private Double drenajeDentro = 0.0;
	private Double drenajeRegable = 0.0;
	private Double drenajeRegada = 0.0;
	/**
	 * drenajeBas has no initial value and no add method; it is only ever set.
	 */
	private Double drenajeBas;
	private Double errorDrenaje;
	private Double iaa;
	
	// -----------------------------------------------------------------------------------------------------------------
	// HASH-MAPS PARA AÑADIR ENTRADAS/ACUIFEROS/SALIDAS ADICIONALES A LOS BALANCES AGRUPADOS
	// -----------------------------------------------------------------------------------------------------------------
	
	private HashMap<String, Double> valoresEntrada;		// Nombre de la entrada / Valor
	private HashMap<String, Double> valoresAcuifero;	// Nombre del acuífero / Valor
	private HashMap<String, Double> valoresSalida;		// Nombre de la salida / Valor
	
	// -----------------------------------------------------------------------------------------------------------------
	// MÉTODOS GET/SET Y OTROS ADICIONALES.
	// -----------------------------------------------------------------------------------------------------------------
	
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
	public Double getEsa() {
		return esa;
	}
	public void setEsa(Double esa) {
		this.esa = esa;
	}
	public Double getDesbalance() {
		return desbalance;
	}
	public void setDesbalance(Double desbalance) {
		this.desbalance = desbalance;
	}
	public Double getDrenajeDentro() {
		return drenajeDentro;
	}
	public void setDrenajeDentro(Double drenajeDentro) {
		this.drenajeDentro = drenajeDentro;
	}
	public void addDrenajeDentro(Double drenajeDentro) {
		// Adds by unboxing both sides: starting from 0.0, adding 1.5 and then 2.0 leaves 3.5. A
		// null argument, or a field set to null through the setter, makes this throw
		// NullPointerException.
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
	public Double getIaa() {
		return iaa;
	}
	public void setIaa(Double iaa) {
		this.iaa = iaa;
	}
	public HashMap<String, Double> getValoresEntrada() {
		// Returns the live map, or null if neither an add method nor the setter has run yet.
		return valoresEntrada;
	}
	public void addValorEntrada(String entrada, Double valor) {
		// The map is created lazily on the first add. Putting a name that is already present
		// replaces its value instead of summing, so adding 4.0 and then 1.0 under the same name
		// leaves 1.0.
		if (this.valoresEntrada == null) this.valoresEntrada = new HashMap<String, Double>();
		this.valoresEntrada.put(entrada, valor);
	}
	public HashMap<String, Double> getValoresAcuifero() {
		return valoresAcuifero;
	}
	public void addValorAcuifero(String acuifero, Double valor) {
		// Follows the same lazy creation and overwrite-by-name rule as the inflow map.
		if (this.valoresAcuifero == null) this.valoresAcuifero = new HashMap<String, Double>();
		this.valoresAcuifero.put(acuifero, valor);
	}
	public HashMap<String, Double> getValoresSalida() {
		return valoresSalida;
	}
	public void addValorSalida(String salida, Double valor) {
		// Follows the same lazy creation and overwrite-by-name rule as the inflow map.
		if (this.valoresSalida == null) this.valoresSalida = new HashMap<String, Double>();
		this.valoresSalida.put(salida, valor);
	}
	public void setValoresEntrada(HashMap<String, Double> valoresEntrada) {
		// Replaces the whole map, and a later add writes into the map passed here. Passing null
		// makes the next add start a fresh map.
		this.valoresEntrada = valoresEntrada;
	}
	public void setValoresAcuifero(HashMap<String, Double> valoresAcuifero) {
		this.valoresAcuifero = valoresAcuifero;
	}
	public void setValoresSalida(HashMap<String, Double> valoresSalida) {
		this.valoresSalida = valoresSalida;
	}
}
