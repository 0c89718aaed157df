package com.jalvitro.model.data;

import java.util.Date;

/**
 * One BAS result for a zone and a date. Every value is a boxed Double, so a value that was never
 * set stays null instead of 0.0. Callers must check for null before unboxing.
 */
public class BASRow {

	private Long idZona;
	/**
	 * Stored and returned by reference, not copied.
	 */
	private Date fecha;
	private Double valorP;		// Explicación de precipitación en el BAS
	private Double valorR;		// Riegos aplicados
	private Double valorPEA;	// Perfil explorado por las raíces
	private Double valorETo;	// Explicación de la evaporación potencial
	private Double valorETC;	// Evapotranspiración máxima del cultivo
	private Double valorETR;	// Evapotranspiración real del cultivo
	private Double valorAU;		// Agua unidad (variación de humedad con el tiempo, media)
	private Double valorPef;	// Precipitación eficaz
	private Double valorDR;		// Demanda de riego, o necesidades de riego
	
	public Long getIdZona() {
		return (idZona);
	}

	public void setIdZona(Long idZona) {
		this.idZona = idZona;
	}

	public Date getFecha() {
		return fecha;
	}
	
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Double getValorP() {
		return (valorP);
	}
	
	public void setValorP(Double valorP) {
		this.valorP = valorP;
	}
	
	public Double getValorR() {
		return (valorR);
	}
	
	public void setValorR(Double valorR) {
		this.valorR = valorR;
	}
	
	public Double getValorPEA() {
		return (valorPEA);
	}
	
	public void setValorPEA(Double valorPEA) {
		this.valorPEA = valorPEA;
	}
	
	public Double getValorETo() {
		return (valorETo);
	}
	
	public void setValorETo(Double valorETo) {
		this.valorETo = valorETo;
	}
	
	public Double getValorETC() {
		return (valorETC);
	}
	
	public void setValorETC(Double valorETC) {
		this.valorETC = valorETC;
	}
	
	public Double getValorETR() {
		return (valorETR);
	}
	
	public void setValorETR(Double valorETR) {
		this.valorETR = valorETR;
	}
	
	public Double getValorAU() {
		return (valorAU);
	}
	
	public void setValorAU(Double valorAU) {
		this.valorAU = valorAU;
	}
	
	public Double getValorPef() {
		return (valorPef);
	}
	
	public void setValorPef(Double valorPef) {
		this.valorPef = valorPef;
	}
	
	public Double getValorDR() {
		return (valorDR);
	}
	
	public void setValorDR(Double valorDR) {
		this.valorDR = valorDR;
	}
}
