/*
 * Holds an id, a nombre, a Boolean importado, four Integer fields ending in Ver, and almsueloIni.
 * Every field is a plain stored value with no checks.
 */
package com.jalvitro.model.db;

public class Proyecto {
	
	private Long id;
	private String nombre;
	private Boolean importado;
	private Integer dataVer;
	private Integer basVer;
	private Integer icrVer;
	private Integer bdcVer;
	/**
	 * Starts at 0.0, so getAlmSueloIni returns 0.0 rather than null unless null is set explicitly.
	 */
	private Double almsueloIni = 0.0;

	public Proyecto() {
	}
	/**
	 * Only this constructor sets importado, to false; the other two leave it null.
	 */
	public Proyecto(String nombre) {
		setNombre(nombre);
		setImportado(false);
	}
	public Proyecto(long id, String nombre) {
		setId(id);
		setNombre(nombre);
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public Boolean getImportado() {
		return importado;
	}
	public void setImportado(Boolean importado) {
		this.importado = importado;
	}
	public Integer getDataVer() {
		return dataVer;
	}
	public void setDataVer(Integer dataVer) {
		this.dataVer = dataVer;
	}
	public Integer getBasVer() {
		return basVer;
	}
	public void setBasVer(Integer basVer) {
		this.basVer = basVer;
	}
	public Integer getIcrVer() {
		return icrVer;
	}
	public void setIcrVer(Integer icrVer) {
		this.icrVer = icrVer;
	}
	public Integer getBdcVer() {
		return bdcVer;
	}
	public void setBdcVer(Integer bdcVer) {
		this.bdcVer = bdcVer;
	}
	
	public void setAlmSueloIni(Double valor) {
		almsueloIni  = valor;
		
	}
	public Double getAlmSueloIni() {
		return almsueloIni;
	}
}
