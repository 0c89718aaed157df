/*
 * Holds one dated record keyed by id, proId and cdcId and tagged with a hoja string. It carries
 * Double values, valorSalinidadCuenca among them, plus two lists of FlujoHidricoValor and one of
 * AcuiferoValor. Each getter returns its stored field unchanged, and nothing is validated or
 * derived.
 */
package com.jalvitro.model.db;

import java.util.Date;
import java.util.List;

public class CdcDataDias {
	private Long id;
    private Long proId;
    private String hoja;
    private Long cdcId;
    /**
     * The Date reference is kept as given, so mutating it later changes this record's fecha.
     */
    private Date fecha;
    private Double valorSalinidadCuenca;
    private Double valorP;
    private Double valorR;
    private Double valorPEA;
    private Double valorET;
    private Double almSuelo;

    /**
     * Both FlujoHidricoValor lists have the same element type and are told apart only by the field
     * that holds them. Like acuiferos, they are null until set and are shared with the caller
     * rather than copied.
     */
    private List<FlujoHidricoValor> flujosEntrada;
    private List<FlujoHidricoValor> flujosSalida;
    private List<AcuiferoValor> acuiferos;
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
	public String getHoja() {
		return hoja;
	}
	public void setHoja(String hoja) {
		this.hoja = hoja;
	}
	public Long getCdcId() {
		return cdcId;
	}
	public void setCdcId(Long cdcId) {
		this.cdcId = cdcId;
	}
	public Date getFecha() {
		return fecha;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public Double getValorSalinidadCuenca() {
		return valorSalinidadCuenca;
	}
	public void setValorSalinidadCuenca(Double valorSalinidadCuenca) {
		this.valorSalinidadCuenca = valorSalinidadCuenca;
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
	public List<FlujoHidricoValor> getFlujosEntrada() {
		return flujosEntrada;
	}
	public void setFlujosEntrada(List<FlujoHidricoValor> flujosEntrada) {
		this.flujosEntrada = flujosEntrada;
	}
	public List<FlujoHidricoValor> getFlujosSalida() {
		return flujosSalida;
	}
	public void setFlujosSalida(List<FlujoHidricoValor> flujosSalida) {
		this.flujosSalida = flujosSalida;
	}
	public List<AcuiferoValor> getAcuiferos() {
		return acuiferos;
	}
	public void setAcuiferos(List<AcuiferoValor> acuiferos) {
		this.acuiferos = acuiferos;
	}
    
}
