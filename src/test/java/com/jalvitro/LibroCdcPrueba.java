package com.jalvitro;

import java.io.File;
import java.text.SimpleDateFormat;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Escribe con jxl el libro de concentraciones de contaminantes (Datos > Importar CdC) para los
 * flujos y el acuifero de LibrosPrueba y su ano hidrologico, con la disposicion de la plantilla
 * "CdC" que escribe el BAS: nota en la fila 0, cabeceras en la fila 1 desde la columna B ("Dia",
 * en SALES "SALINIDAD CUENCA", LLUVIA, RIEGO, flujos de entrada, PEA, ET, flujos de salida,
 * acuiferos, Suelo, con columnas en blanco entre grupos). SALES lleva los parametros a y b en las
 * filas 2 y 3, "Inicio" en la 5 y los dias desde la 6; las demas hojas "Inicio" en la 2 y los
 * dias desde la 3. Los valores salen de las funciones publicas de abajo.
 */
public final class LibroCdcPrueba {

	/** Hojas: SALES primero, luego las variables. */
	public static final String[] HOJAS = { "SALES", "NO3-", "Cl-" };
	/** Columnas de valores tras "Dia" (y SALINIDAD CUENCA); "" = columna en blanco. */
	public static final String[] COLUMNAS = { "LLUVIA", "RIEGO", LibrosPrueba.FLUJOS[0], LibrosPrueba.FLUJOS[1], "",
			"PEA", "ET", LibrosPrueba.FLUJOS[2], LibrosPrueba.FLUJOS[3], "", LibrosPrueba.ACUIFERO, "", "Suelo" };

	private LibroCdcPrueba() {
	}

	/** Indice en COLUMNAS de esa cabecera. */
	public static int col(String nombre) {
		return java.util.Arrays.asList(COLUMNAS).indexOf(nombre);
	}

	/** Concentracion del dia d en la hoja h y la columna c (dS/m en SALES, mg/l en las demas). */
	public static double conc(int h, int c, int d) {
		return (h + 1) * (10 + c) + (d % 10) * .5;
	}

	/** SALINIDAD CUENCA del dia d. */
	public static double salinidad(int d) {
		return 2 + (d % 5) * .1;
	}

	/** Parametros a y b de SALES por columna. */
	public static double paramA(int c) {
		return 1 + c / 10.0;
	}

	public static double paramB(int c) {
		return c / 4.0;
	}

	/** Valor de la fila Inicio (Suelo y acuiferos). */
	public static double inicial(int h, int c) {
		return (h + 1) * (5 + c);
	}

	public static File crear(File carpeta) throws Exception {
		return crear(carpeta, 1);
	}

	/** El libro con cada valor diario multiplicado por el factor. */
	public static File crear(File carpeta, double factor) throws Exception {
		carpeta.mkdirs();
		File f = new File(carpeta, "CDC.xls");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		WritableWorkbook wb = Workbook.createWorkbook(f);
		for (int h = 0; h < HOJAS.length; h++) {
			boolean sales = h == 0;
			WritableSheet s = wb.createSheet(HOJAS[h], h);
			s.addCell(new Label(0, 0, sales ? "dS/m" : "mg/l"));
			int c0 = sales ? 4 : 2, ini = sales ? 5 : 2;
			s.addCell(new Label(1, 1, "Dia"));
			if (sales) {
				s.addCell(new Label(2, 1, "SALINIDAD CUENCA"));
				s.addCell(new Label(1, 2, "a"));
				s.addCell(new Label(1, 3, "b"));
			}
			s.addCell(new Label(1, ini, "Inicio"));
			for (int c = 0; c < COLUMNAS.length; c++) {
				s.addCell(new Label(c0 + c, 1, COLUMNAS[c]));
				if (COLUMNAS[c].isEmpty())
					continue;
				if (sales) {
					s.addCell(new Number(c0 + c, 2, paramA(c)));
					s.addCell(new Number(c0 + c, 3, paramB(c)));
				}
				if (COLUMNAS[c].equals("Suelo") || COLUMNAS[c].equals(LibrosPrueba.ACUIFERO))
					s.addCell(new Number(c0 + c, ini, inicial(h, c)));
			}
			for (int d = 0; d < LibrosPrueba.DIAS; d++) {
				int fila = ini + 1 + d;
				s.addCell(new Label(1, fila, sdf.format(LibrosPrueba.fecha(d))));
				if (sales)
					s.addCell(new Number(2, fila, salinidad(d) * factor));
				for (int c = 0; c < COLUMNAS.length; c++)
					if (!COLUMNAS[c].isEmpty())
						s.addCell(new Number(c0 + c, fila, conc(h, c, d) * factor));
			}
		}
		wb.write();
		wb.close();
		return f;
	}
}
