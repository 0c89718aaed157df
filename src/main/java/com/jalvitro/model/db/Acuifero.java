/*
 * Aquifer record of a project: name, type, area, porosity as a whole percentage, the derived
 * initial storage, and its dated values either singly or as a list. The only logic is
 * calcularValorinicial, which must run after superficie and porosidad are set because it reads
 * them.
 */
package com.jalvitro.model.db;

import java.util.List;

public class Acuifero {

	private Long id;
	private Long proId;
	private String nombre;
	private String tipo;
	private Double superficie;
	/**
	 * Whole percentage, so 10 means 10 %.
	 */
	private Integer porosidad;
	private Double valorinicial;
	private AcuiferoValor valor;
	private List<AcuiferoValor> valores;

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

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Double getSuperficie() {
		return superficie;
	}

	public void setSuperficie(Double superficie) {
		this.superficie = superficie;
	}

	public Integer getPorosidad() {
		return porosidad;
	}

	public void setPorosidad(Integer porosidad) {
		this.porosidad = porosidad;
	}

	public Double getValorinicial() {
		return valorinicial;
	}

	public void setValorinicial(Double valorinicial) {
		this.valorinicial = valorinicial;
	}

	public AcuiferoValor getValor() {
		return valor;
	}

	public void setValor(AcuiferoValor valor) {
		this.valor = valor;
	}

	public List<AcuiferoValor> getValores() {
		return valores;
	}

	public void setValores(List<AcuiferoValor> valores) {
		this.valores = valores;
	}

	/**
	 * El almacenamiento inicial es nivel · superficie · porosidad / 100, como el almacenamiento
	 * diario de CalculoBAS. Si falta alguno de los tres queda nulo.
	 */
	public void calcularValorinicial(Double inicial) {
		if (inicial == null || superficie == null || porosidad == null) {
			this.valorinicial = null;
		} else {
			// doubleValue() before dividing avoids integer division, which would turn 10/100 into
			// 0; with level 20, area 500000 and porosity 10 the result is 20 * 500000 * 0.10 =
			// 1000000.
			this.valorinicial = inicial * superficie * (porosidad.doubleValue() / 100);
		}
	}
}
