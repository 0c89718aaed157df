package com.jalvitro.view.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del selector de ficheros: muestra los directorios y los ficheros con la extension dada.
 */
public class FiltroArchivos extends FileFilter {

	private String extension;
	private String descripcion;

	public FiltroArchivos(String extension, String descripcion) {
		this.extension = extension;
		this.descripcion = descripcion;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	@Override
	public String getDescription() {
		return descripcion + " (*." + extension + ")";
	}
}
