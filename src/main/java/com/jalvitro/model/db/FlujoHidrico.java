/*
 * Water flow of a project with a name, a type and six integer coefficients; the class only stores
 * them and computes nothing.
 */
package com.jalvitro.model.db;

public class FlujoHidrico {

	private Long id;
	private Long proId;
	private String nombre;
	private Character es;
	private String tipo;
	/**
	 * In the test books the SUPERFICIAL sheets carry K1, K2 and u and the SUBTERRANEA sheets carry
	 * L, K and i, so only one triple is written for each flow; because the fields are Integers,
	 * the other three can stay null.
	 */
	private Integer k1;
	private Integer k2;
	private Integer u;
	private Integer l;
	private Integer k;
	private Integer i;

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

	public Character getEs() {
		return es;
	}

	public void setEs(Character es) {
		this.es = es;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Integer getK1() {
		return k1;
	}

	public void setK1(Integer k1) {
		this.k1 = k1;
	}

	public Integer getK2() {
		return k2;
	}

	public void setK2(Integer k2) {
		this.k2 = k2;
	}

	public Integer getU() {
		return u;
	}

	public void setU(Integer u) {
		this.u = u;
	}

	public Integer getL() {
		return l;
	}

	public void setL(Integer l) {
		this.l = l;
	}

	public Integer getK() {
		return k;
	}

	public void setK(Integer k) {
		this.k = k;
	}

	public Integer getI() {
		return i;
	}

	public void setI(Integer i) {
		this.i = i;
	}

}
