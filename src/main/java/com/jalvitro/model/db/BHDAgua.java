/*
 * Holds one dated record keyed by id and proId, with a run of Double quantities and three child
 * lists: one of BHAAcuifero and two of BHAFlujo. Nothing is computed or checked here. Every getter
 * returns exactly what its setter stored, and every field is null until set. VBHA extends this
 * class with name-keyed maps.
 */
package com.jalvitro.model.db;

import java.util.Date;
import java.util.List;

public class BHDAgua {
	private Long id;
	private Long proId;
	/**
	 * The Date is kept by reference, so changing that Date object after setFecha also changes the
	 * fecha this record reports.
	 */
	private Date fecha;
	private Double valorP;
	private Double riego;
	private Double valorPEA;
	private Double valorET;
	private Double almSuelo;
	private Double almAcuifero;
	private Double sumEntradas;
	private Double sumSalidas;
	private Double sumAlm;
	private Double esa;
	private Double desbalance;
	private Double drenaje;
	private Double dBas;
	/**
	 * The child lists are kept by reference and never created here. Their getters return null
	 * until the matching setter runs, and any edit to a returned list changes this record.
	 */
	private List<BHAAcuifero> acuiferos;
	/**
	 * Entry and exit flows share the BHAFlujo type; only the field that holds them tells them
	 * apart.
	 */
	private List<BHAFlujo> flujosEntrada;
	private List<BHAFlujo> flujosSalida;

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

	public Double getValorP() {
		return valorP;
	}

	public void setValorP(Double valorP) {
		this.valorP = valorP;
	}

	public Double getRiego() {
		return riego;
	}

	public void setRiego(Double riego) {
		this.riego = riego;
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

	public Double getDrenaje() {
		return drenaje;
	}

	public void setDrenaje(Double drenaje) {
		this.drenaje = drenaje;
	}

	/**
	 * Accessor names keep the lower-case d of dBas, giving getdBas and setdBas.
	 */
	public Double getdBas() {
		return dBas;
	}

	public void setdBas(Double dBas) {
		this.dBas = dBas;
	}

	public List<BHAAcuifero> getAcuiferos() {
		return acuiferos;
	}

	public void setAcuiferos(List<BHAAcuifero> acuiferos) {
		this.acuiferos = acuiferos;
	}

	public List<BHAFlujo> getFlujosEntrada() {
		return flujosEntrada;
	}

	public void setFlujosEntrada(List<BHAFlujo> flujosEntrada) {
		this.flujosEntrada = flujosEntrada;
	}

	public List<BHAFlujo> getFlujosSalida() {
		return flujosSalida;
	}

	public void setFlujosSalida(List<BHAFlujo> flujosSalida) {
		this.flujosSalida = flujosSalida;
	}

}
