/*
 * Extends BHDAgua with three name-keyed HashMaps that are created with the object, so the add
 * methods work at once. The getters return the live maps, and adding a name that already exists
 * replaces its value.
 */
package com.jalvitro.model.db;

import java.util.HashMap;

public class VBHA extends BHDAgua {
	private HashMap<String, Double> entradas = new HashMap<>();
	private HashMap<String, Double> valoresAcu = new HashMap<>();
	private HashMap<String, Double> salidas = new HashMap<>();

	public HashMap<String, Double> getEntradas() {
		return entradas;
	}

	public void addEntrada(String nombre, Double valor) {
		entradas.put(nombre, valor);
	}

	public HashMap<String, Double> getValoresAcu() {
		return valoresAcu;
	}

	public void addValorAcuifero(String nombre, Double valor) {
		valoresAcu.put(nombre, valor);
	}

	public HashMap<String, Double> getSalidas() {
		return salidas;
	}

	public void addSalida(String nombre, Double valor) {
		salidas.put(nombre, valor);
	}

}
