package com.jalvitro.model.db;

/**
 * Valor de un indice de calidad del riego en una zona: el de VBAS y el riego de la zona.
 */
public class ICRVar extends VBAS {

	private Double riego;

	public Double getRiego() {
		return riego;
	}

	public void setRiego(Double riego) {
		this.riego = riego;
	}

}
