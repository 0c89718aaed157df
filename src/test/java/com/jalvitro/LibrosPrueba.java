package com.jalvitro;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Escribe con jxl un juego pequeno y completo de los siete libros de entrada (GEO, CLIMA, AGRO,
 * RIEGO, FHE, FHS, ALM) para un ano hidrologico: 1/10/2022 a 30/09/2023 (ANYO_HIDRO 2023). Los
 * valores diarios salen de las funciones publicas de abajo (dia d = 0 es el 1 de octubre), para
 * que otras pruebas calculen a mano los resultados esperados.
 */
public final class LibrosPrueba {

	public static final int ANYO_HIDRO = 2023;
	public static final int DIAS = 365;
	/** Dia (indice) del 1 de abril: desde ahi se riega y el canal lleva mas agua. */
	public static final int DIA_ABRIL = 182;

	public static final String[] ZONAS = { "Z1", "Z2" };
	public static final String[] COMARCAS = { "VEGA", "PARAMO" };
	public static final double[] ZONA_X = { 1000, 5000 }, ZONA_Y = { 1000, 3000 };
	/** Superficies en m2, CRAD y agua util inicial en mm. */
	public static final double[] SUP_ZONA = { 200000, 300000 }, SUP_DENTRO = { 150000, 300000 };
	public static final double[] CRAD = { 120, 90 }, AU_INICIAL = { 60, 45 };
	/** Cultivos de la hoja del ano y su superficie (m2) por zona: SUP_CULTIVO[zona][cultivo]. */
	public static final String[] CULTIVOS = { "TRIGO", "MAIZ", "BARBECHO" };
	public static final double[][] SUP_CULTIVO = { { 80000, 100000, 10000 }, { 150000, 100000, 30000 } };

	/** AGRO: iguales en las dos comarcas salvo el kc, ver kc(). Meses 1 = enero. */
	public static final String[] CULTIVOS_AGRO = { "TRIGO", "MAIZ", "SUELO DESNUDO" };
	/** KC[cultivo][mes-1]; 0 = celda vacia. */
	public static final double[][] KC = {
			{ .7, .9, 1.1, 1.15, 1.1, .5, 0, 0, 0, 0, .4, .5 },
			{ 0, 0, 0, .3, .5, .9, 1.2, 1.15, .7, 0, 0, 0 },
			{ .3, .3, .3, .3, .3, .3, .3, .3, .3, .3, .3, .3 } };
	/** ND[cultivo][mes-1]: dias de cultivo en el mes; 0 = celda vacia. */
	public static final int[][] ND = {
			{ 31, 28, 31, 30, 31, 20, 0, 0, 0, 0, 15, 31 },
			{ 0, 0, 0, 10, 31, 30, 31, 31, 20, 0, 0, 0 },
			new int[12] };
	public static final double[] RTO = { 5000, 12000, 0 }, EN = { 150, 250, 0 };

	public static final String[] ESTACIONES = { "E1", "E2" };
	public static final double[] EST_X = { 0, 6000 }, EST_Y = { 0, 4000 };
	/** Hojas de CLIMA con valores (tipos que usa el calculo BAS). */
	public static final String[] TIPOS_CLIMA = { "LLUVIA", "ETo", "HR", "v" };

	/** Flujos: 0 y 1 en FHE, 2 y 3 en FHS; los pares son SUPERFICIAL y los impares SUBTERRANEA. */
	public static final String[] FLUJOS = { "CANAL", "ENTRADA SUB", "DESAGUE", "SALIDA SUB" };
	/** Coeficientes enteros: K1, K2, u (SUPERFICIAL) o L, K, i (SUBTERRANEA). */
	public static final int[][] COEF = { { 1, 0, 1 }, { 100, 2, 1 }, { 2, 0, 1 }, { 50, 3, 1 } };

	public static final String ACUIFERO = "ACU1";
	/** Superficie m2, porosidad %, nivel inicial m: valor inicial 20 * 500000 * 0.10 = 1000000. */
	public static final double ACU_SUPERFICIE = 500000, ACU_INICIAL = 20;
	public static final int ACU_POROSIDAD = 10;

	private LibrosPrueba() {
	}

	public static Date fecha(int d) {
		Calendar c = new GregorianCalendar(ANYO_HIDRO - 1, Calendar.OCTOBER, 1);
		c.add(Calendar.DAY_OF_MONTH, d);
		return c.getTime();
	}

	/** Kc escrito en AGRO: KC en VEGA (comarca 0) y 0.95 * KC, a 3 decimales, en PARAMO. */
	public static double kc(int comarca, int cultivo, int mes) {
		return r(KC[cultivo][mes - 1] * (1 - .05 * comarca), 3);
	}

	/** cos estacional: 1 a mediados de enero, -1 a mediados de julio. */
	private static double est(int d) {
		return Math.cos(2 * Math.PI * (d - 105) / 365);
	}

	/** Redondeo a n decimales. */
	private static double r(double v, int n) {
		double p = Math.pow(10, n);
		return Math.round(v * p) / p;
	}

	/** mm, llueve uno de cada cinco dias, mas en invierno; E2 un 20% menos. */
	public static double lluvia(int e, int d) {
		return d % 5 == 0 ? r((6 + 5 * est(d)) * (1 - .2 * e), 1) : 0;
	}

	/** mm/dia. */
	public static double eto(int e, int d) {
		return r(3.2 - 2.4 * est(d) + .2 * e, 1);
	}

	/** %. */
	public static double hr(int e, int d) {
		return r(65 + 20 * est(d) - 3 * e, 1);
	}

	/** m/s. */
	public static double viento(int e, int d) {
		return r(1.5 + .3 * (d % 5) + .5 * e, 1);
	}

	/** Hoja de CLIMA por tipo (indice de TIPOS_CLIMA). */
	public static double clima(int tipo, int e, int d) {
		return tipo == 0 ? lluvia(e, d) : tipo == 1 ? eto(e, d) : tipo == 2 ? hr(e, d) : viento(e, d);
	}

	/** m3/dia, de abril a septiembre cada cuatro dias. */
	public static double riego(int z, int d) {
		return d >= DIA_ABRIL && d % 4 == 0 ? (z == 0 ? 1500 : 2400) : 0;
	}

	/** Parte del riego por aspersion: la mitad en Z1 y todo en Z2. */
	public static double aspersion(int z, int d) {
		return riego(z, d) * (z == 0 ? .5 : 1);
	}

	/** Lectura diaria de cada flujo: altura (m) en los SUPERFICIAL, valor del acuifero en los otros. */
	public static double flujo(int f, int d) {
		switch (f) {
		case 0:
			return d >= DIA_ABRIL ? .05 : .02;
		case 1:
			return r(5 + 2 * est(d), 2);
		case 2:
			return r(.01 + .005 * (d % 3), 3);
		default:
			return r(4 - est(d), 2);
		}
	}

	/** Nivel del acuifero (m). */
	public static double acuifero(int d) {
		return r(ACU_INICIAL + .8 * Math.sin(2 * Math.PI * d / DIAS), 2);
	}

	interface Serie {
		double valor(int columna, int d);
	}

	/** Crea los siete libros en la carpeta y los devuelve en el orden del panel. */
	public static File[] crear(File carpeta) throws Exception {
		carpeta.mkdirs();
		String[] nombres = { "GEO", "CLIMA", "AGRO", "RIEGO", "FHE", "FHS", "ALM" };
		File[] res = new File[7];
		for (int i = 0; i < 7; i++) {
			res[i] = new File(carpeta, nombres[i] + ".xls");
			WritableWorkbook wb = Workbook.createWorkbook(res[i]);
			libro(i, wb);
			wb.write();
			wb.close();
		}
		return res;
	}

	private static void libro(int i, WritableWorkbook wb) throws Exception {
		WritableSheet s;
		switch (i) {
		case 0: // GEO: hoja de zonas y una hoja por ano hidrologico con la superficie de los cultivos
			s = wb.createSheet("GEO", 0);
			fila(s, 0, "Varios/Zonas", (Object[]) ZONAS);
			fila(s, 1, "Comarca", (Object[]) COMARCAS);
			fila(s, 2, "X", ZONA_X[0], ZONA_X[1]);
			fila(s, 3, "Y", ZONA_Y[0], ZONA_Y[1]);
			fila(s, 4, "SUPZONA", SUP_ZONA[0], SUP_ZONA[1]);
			fila(s, 5, "SUPDENTRO", SUP_DENTRO[0], SUP_DENTRO[1]);
			fila(s, 6, "CRAD", CRAD[0], CRAD[1]);
			fila(s, 7, "AU INICIAL", AU_INICIAL[0], AU_INICIAL[1]);
			s = wb.createSheet(String.valueOf(ANYO_HIDRO), 1);
			fila(s, 0, "Cultivo/Zonas", (Object[]) ZONAS);
			for (int c = 0; c < CULTIVOS.length; c++)
				fila(s, 1 + c, CULTIVOS[c], SUP_CULTIVO[0][c], SUP_CULTIVO[1][c]);
			break;
		case 1: // CLIMA: XY con las coordenadas y una hoja por tipo
			s = wb.createSheet("XY", 0);
			fila(s, 1, "XY", (Object[]) ESTACIONES);
			fila(s, 2, "X", EST_X[0], EST_X[1]);
			fila(s, 3, "Y", EST_Y[0], EST_Y[1]);
			for (int t = 0; t < TIPOS_CLIMA.length; t++) {
				final int tipo = t;
				diaria(wb.createSheet(TIPOS_CLIMA[t], t + 1), 1, "fecha/estacion", ESTACIONES, 2, (e, d) -> clima(tipo, e, d));
			}
			break;
		case 2: // AGRO: una hoja por comarca
			for (int h = 0; h < COMARCAS.length; h++) {
				s = wb.createSheet(COMARCAS[h], h);
				Object[] cab = new Object[26];
				for (int m = 0; m < 12; m++) {
					cab[m] = "Kc" + (m + 1);
					cab[12 + m] = "Nd" + (m + 1);
				}
				cab[24] = "Rto";
				cab[25] = "EN";
				fila(s, 1, "Cultivo/mes", cab);
				for (int c = 0; c < CULTIVOS_AGRO.length; c++) {
					Object[] v = new Object[26];
					for (int m = 0; m < 12; m++) {
						v[m] = KC[c][m] == 0 ? null : kc(h, c, m + 1);
						v[12 + m] = ND[c][m] == 0 ? null : ND[c][m];
					}
					v[24] = RTO[c];
					v[25] = EN[c];
					fila(s, 2 + c, CULTIVOS_AGRO[c], v);
				}
			}
			break;
		case 3: // RIEGO: una hoja por tipo de riego
			diaria(wb.createSheet("RIEGO", 0), 1, "fecha/zona", ZONAS, 2, LibrosPrueba::riego);
			diaria(wb.createSheet("ASPERSION", 1), 1, "fecha/zona", ZONAS, 2, LibrosPrueba::aspersion);
			break;
		case 4: // FHE y FHS: hojas SUPERFICIAL y SUBTERRANEA
		case 5:
			for (int t = 0; t < 2; t++) {
				final int f = 2 * (i - 4) + t;
				s = wb.createSheet(t == 0 ? "SUPERFICIAL" : "SUBTERRANEA", t);
				String[] k = t == 0 ? new String[] { "K1", "K2", "u" } : new String[] { "L", "K", "i" };
				for (int j = 0; j < 3; j++)
					fila(s, 3 + j, k[j], COEF[f][j]);
				diaria(s, 2, "Coefi./flujo", new String[] { FLUJOS[f] }, 7, (col, d) -> flujo(f, d));
				fila(s, 6, "fecha");
			}
			break;
		default: // ALM: hoja ACUIFEROS
			s = wb.createSheet("ACUIFEROS", 0);
			fila(s, 4, "SUPERFICIE", ACU_SUPERFICIE);
			fila(s, 5, "POROSIDAD", ACU_POROSIDAD);
			fila(s, 6, "Inicial", ACU_INICIAL);
			fila(s, 7, "fecha");
			diaria(s, 3, "varios/acuifero", new String[] { ACUIFERO }, 8, (col, d) -> acuifero(d));
		}
	}

	/** Etiqueta en la columna B y los valores desde la C (los nulos quedan vacios). */
	private static void fila(WritableSheet s, int fila, String etiqueta, Object... valores) throws Exception {
		s.addCell(new Label(1, fila, etiqueta));
		for (int i = 0; i < valores.length; i++) {
			Object v = valores[i];
			if (v instanceof String)
				s.addCell(new Label(2 + i, fila, (String) v));
			else if (v != null)
				s.addCell(new Number(2 + i, fila, ((java.lang.Number) v).doubleValue()));
		}
	}

	/** Fila de cabecera con los nombres y, desde la fila ini, la fecha (columna B) y un valor por nombre. */
	private static void diaria(WritableSheet s, int fila, String etiqueta, String[] nombres, int ini, Serie serie)
			throws Exception {
		fila(s, fila, etiqueta, (Object[]) nombres);
		for (int d = 0; d < DIAS; d++) {
			s.addCell(new DateTime(1, ini + d, fecha(d)));
			for (int c = 0; c < nombres.length; c++)
				s.addCell(new Number(2 + c, ini + d, serie.valor(c, d)));
		}
	}
}
