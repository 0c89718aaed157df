package com.jalvitro.negocio;

import com.jalvitro.model.data.ProyectoActivo;
import com.jalvitro.model.db.Proyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.FramePrincipal;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * This class holds application-wide state in static fields, and windows read the active project
 * and open their dialogs through it.
 */
public class Aplicacion {
	
	/* ********************* INICIO PROPIEDADES DE LA CLASE ********************* */
	/**
	 * Ventana principal de la aplicación que será necesaria para mostrar los
	 * diálogos de información.
	 */
	public static FramePrincipal framePrincipal;
	/**
	 * Tamaño del contenedor principal de la aplicación. Inicializada por defecto
	 * a 800x600.
	 */
	public static Dimension containerSize = new Dimension(800, 600);

	/** Proyecto activo de la aplicación */
	private volatile static ProyectoActivo proyectoActivo = null;

	/** Ruta base de los proyectos */
	public static String rutaProyectos = null;

	/** Tamaño de la fuente de la aplicación */
	public static int GUI_FONT_SIZE = 10;

	/* Formato sin espacios para poner en los nombres de ficheros de exportación */
	public static final SimpleDateFormat sdfFichero = new SimpleDateFormat("dd.MM.yyyy");
	/* Formato para usar en la consola de la aplicación */
	public static final SimpleDateFormat sdfConsola = new SimpleDateFormat("[HH:mm:ss] ");
	/* Formato de fecha dd/MM/yyyy */
	public static final SimpleDateFormat sdfFecha = new SimpleDateFormat("dd/MM/yyyy");

	/* ********************* FIN PROPIEDADES DE LA CLASE ********************* */

	/* ********************* MÉTODOS DE ACCESO A PROPIEDADES ********************* */

	/**
	 * El proyecto activo el usuario. Será globalmente accesible desde todas las
	 * ventanas.
	 * 
	 * @return El proyecto sobre el que se mostrarán datos
	 */
	public static ProyectoActivo getProyectoActivo() {
		// This is read without the lock. The volatile field makes each caller see the latest
		// reference set by either setter.
		return proyectoActivo;
	}

	/**
	 * Crea el proyecto activo a partir del proyecto indicado, o lo anula si es nulo.
	 * 
	 * @param p Proyecto a activar
	 */
	public static synchronized void setProyectoActivo(Proyecto p) {
		/* Se asigna el Proyecto activo de forma sincronizada para que ningún otro hilo
		 * pueda modificar valores que se refieran a este proyecto entretanto */
		if (p == null) {
			// A null project clears the active one and leaves nothing else to set up.
			proyectoActivo = null;
			return;
		}
		// The route maps always start empty, so import and export routes of a previously active
		// project are not carried over.
		ProyectoActivo nuevo = new ProyectoActivo(p);
		nuevo.setRutaProyecto(Utilidades.crearRutaProyecto(p != null ? p.getNombre() : null));
		nuevo.setRutasImp(new HashMap<>());
		nuevo.setRutasExp(new HashMap<>());
		proyectoActivo = nuevo;
	}

	/**
	 * Asigna el proyecto activo completando su ruta y sus mapas de rutas si faltan.
	 * 
	 * @param p Proyecto activo a asignar
	 */
	public static synchronized void setProyectoActivo(ProyectoActivo p) {
		// The object is completed in place and then assigned, so the caller's own instance
		// gets the route and maps set below.
		if (p == null) {
			proyectoActivo = null;
			return;
		}
		/* SE COMPRUEBA QUE NO SE BORRE LA RUTA DEL PROYECTO A PESAR DE QUE VENGA NULA/VACÍA ... */
		if ((p.getRutaProyecto() == null || p.getRutaProyecto().length() == 0) 
				&& p.getNombre() != null && p.getNombre().length() > 0) {
			// The route is rebuilt from the name only when it is missing and a name exists. A
			// non-empty route is kept as given.
			p.setRutaProyecto(Utilidades.crearRutaProyecto(p.getNombre()));
		}
		/* SE COMPRUEBA QUE LOS HASH MAPS DE RUTAS ESTÉN ACTIVOS! */
		if (p.getRutasImp() == null) {
			p.setRutasImp(new HashMap<>());
		}
		if (p.getRutasExp() == null) {
			p.setRutasExp(new HashMap<>());
		}
		proyectoActivo = p;
	}

	/**
	 * Muestra un diálogo de error.
	 * 
	 * @param title
	 * @param msg
	 */
	public static void showErrorDialog(String title, String msg) {
		// While framePrincipal is still null, Swing centres the dialog on a default frame.
		JOptionPane.showMessageDialog(framePrincipal, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Muestra un diálogo de información.
	 * 
	 * @param title
	 * @param msg
	 */
	public static void showInformationDialog(String title, String msg) {
		JOptionPane.showMessageDialog(framePrincipal, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Muestra un diálogo de aviso.
	 * 
	 * @param title
	 * @param msg
	 */
	public static void showWarningDialog(String title, String msg) {
		JOptionPane.showMessageDialog(framePrincipal, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Muestra un diálogo de confirmación Sí/No.
	 * 
	 * @param title
	 * @param msg
	 * @return TRUE si el usuario pulsa Sí
	 */
	public static boolean showConfirmationMessage(String title, String msg) {
		// Only the Yes button gives true. Pressing No or closing the dialog gives false.
		if (JOptionPane.showConfirmDialog(framePrincipal, msg, title, 
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

}
