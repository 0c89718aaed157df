/*
 * Plain holder for one cultivo's figures: a valor, a valorAcumulado and a superficie, each a
 * nullable Double kept exactly as set, with no computation here linking the accumulated value to
 * the single one.
 */
package com.jalvitro.model.data;

public class ICRCultivo {
	private String cultivo;
	private Double valor;
	private Double valorAcumulado;
	private Double superficie;
	
	public String getCultivo() {
		return cultivo;
	}
	public void setCultivo(String cultivo) {
		this.cultivo = cultivo;
	}
	public Double getValor() {
		return valor;
	}
	public void setValor(Double valor) {
		this.valor = valor;
	}
	public Double getValorAcumulado() {
		return valorAcumulado;
	}
	public void setValorAcumulado(Double valorAcumulado) {
		this.valorAcumulado = valorAcumulado;
	}
	public Double getSuperficie() {
		return superficie;
	}
	public void setSuperficie(Double superficie) {
		this.superficie = superficie;
	}
	
	
}
