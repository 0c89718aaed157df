package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibrosPrueba;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.view.PanelInformeBAS;
import com.toedter.calendar.JDateChooser;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

/**
 * Informes > Balance de Agua: calcula el balance del ano hidrologico de LibrosPrueba desde el panel
 * y comprueba valores guardados y escritos contra los calculados a mano.
 */
public class BASTaskTest extends EntornoPrueba {

	private static final String RANGO = " - 01.10.2022 a 30.09.2023 - pruebaBas.xls";
	private static long id;
	private static Container panel;

	@Test
	public void calculaElBalanceYEscribeLosInformes() throws Exception {
		calculado();
		// ETC de Z1 el 21/06/2023: el trigo acaba el 20 (suelo desnudo), maiz y barbecho con la
		// superficie sin cultivo; ETc (mm) = ETo x suma(sup x kc) / supZona
		int d = 263;
		double etc = eto(0, d) * (80000 * .3 + 100000 * .9 + (10000 + 10000) * .3) / 200000;
		assertEquals(etc, bas("Z1", d, "ETC"), 1e-9);
		File informes = new File("Proyectos EMR/pruebaBas/informes");
		Workbook wb = Workbook.getWorkbook(new File(informes, "BAS" + RANGO));
		Sheet s = wb.getSheet("ETC");
		assertEquals("21/06/2023", s.getCell(1, d + 2).getContents());
		assertEquals(etc, ((NumberCell) s.getCell(2, d + 2)).getValue(), 1e-9);
		wb.close();
		for (String a : new String[] { "d", "m", "t", "s", "a", "tot" })
			assertTrue(a, new File(informes, "ABH - " + a + RANGO).exists());
		assertTrue(new File(informes, "BHD" + RANGO).exists());

		// Total: entrada del canal (Q = K1 (H + K2)^u 86400) y cambio del suelo desde el AU inicial
		// de la hoja GEO, en mm sobre la superficie dentro
		double canal = 0;
		for (d = 0; d < LibrosPrueba.DIAS; d++)
			canal += LibrosPrueba.flujo(0, d) * 86400;
		double sup = LibrosPrueba.SUP_DENTRO[0] + LibrosPrueba.SUP_DENTRO[1];
		double suelo = 0;
		for (int z = 0; z < 2; z++)
			suelo += (bas(LibrosPrueba.ZONAS[z], LibrosPrueba.DIAS - 1, "AU") - LibrosPrueba.AU_INICIAL[z])
					* LibrosPrueba.SUP_DENTRO[z];
		wb = Workbook.getWorkbook(new File(informes, "ABH - tot" + RANGO));
		s = wb.getSheet("Balance");
		assertEquals("CANAL", s.getCell(5, 1).getContents());
		assertEquals(canal * 1000 / sup, ((NumberCell) s.getCell(5, 2)).getValue(), 1e-6);
		assertEquals("Suelo", s.getCell(15, 1).getContents());
		assertEquals(suelo / sup, ((NumberCell) s.getCell(15, 2)).getValue(), 1e-6);
		wb.close();
	}

	@Test
	public void reglasDelBalanceDiario() throws Exception {
		calculado();
		// kc: el trigo de noviembre (15 dias tras un octubre sin cultivo) empieza tarde, el 16; hasta
		// entonces es suelo desnudo como el maiz y el barbecho
		assertEquals(eto(0, 45) * .3, bas("Z1", 45, "ETC"), 1e-9);
		assertEquals(eto(0, 46) * (80000 * .4 + 120000 * .3) / 200000, bas("Z1", 46, "ETC"), 1e-9);
		// Suelo de Z1: 15/12 se llena con la lluvia (Pef limitada, drena sin riego) y 19/04 drena
		// parte del riego
		double crad = LibrosPrueba.CRAD[0];
		for (int d : new int[] { 75, 200 }) {
			double au = bas("Z1", d - 1, "AU"), p = bas("Z1", d, "LLUVIA");
			double neto = bas("Z1", d, "RIEGO") - bas("Z1", d, "PEA");
			double etr = Math.min(au + neto + p, bas("Z1", d, "ETC"));
			double dren = au + neto + p - etr - crad;
			assertTrue(dren > 0);
			assertEquals(etr, bas("Z1", d, "ETR"), 1e-9);
			assertEquals(dren, bas("Z1", d, "D"), 1e-9);
			assertEquals(crad, bas("Z1", d, "AU"), 1e-9);
			assertEquals(Math.min(p, crad + etr - au), bas("Z1", d, "Pef"), 1e-9);
			assertEquals(Math.min(neto, dren), bas("Z1", d, "DR"), 1e-9);
		}
		assertTrue(bas("Z1", 75, "Pef") < bas("Z1", 75, "LLUVIA") && bas("Z1", 200, "DR") > 0);
	}

	@Test
	public void fechasFueraYNadaPendiente() throws Exception {
		calculado();
		final List<JDateChooser> fechas = fechas(panel, new ArrayList<JDateChooser>());
		dialogos.clear();
		SwingUtilities.invokeAndWait(() -> fechas.get(0).setDate(LibrosPrueba.fecha(-366)));
		pulsar(panel, "Calcular");
		assertNotNull(dialogos.toString(), esperarDialogo("Ha seleccionado un año anterior a los datos importados. "
				+ "El primer año del que se tienen datos es 2022", 10));
		SwingUtilities.invokeAndWait(() -> {
			fechas.get(0).setDate(LibrosPrueba.fecha(0));
			fechas.get(1).setDate(LibrosPrueba.fecha(LibrosPrueba.DIAS));
		});
		assertNotNull(dialogos.toString(), esperarDialogo("Ha seleccionado un año superior a los datos importados. "
				+ "El último año del que se tienen datos es 2023", 10));

		// Todo calculado y ningun informe: se confirma seguir y el panel avisa de que no hace nada
		SwingUtilities.invokeAndWait(() -> {
			fechas.get(1).setDate(LibrosPrueba.fecha(LibrosPrueba.DIAS - 1));
			marcar(false);
		});
		dialogos.clear();
		pulsar(panel, "Calcular");
		assertNotNull(dialogos.toString(), esperarDialogo("No hay calculos pendientes para el rango de fechas elegido", 20));
		assertTrue(dialogos.get(0), dialogos.get(0).contains("No ha seleccionado ningún informe ni tipo de agrupación"));
		// Tambien desde un dia que no es el 1 de octubre: la primera sub-serie acaba el 30 de septiembre
		SwingUtilities.invokeAndWait(() -> fechas.get(0).setDate(LibrosPrueba.fecha(31)));
		dialogos.clear();
		pulsar(panel, "Calcular");
		assertNotNull(dialogos.toString(), esperarDialogo("No hay calculos pendientes para el rango de fechas elegido", 20));
	}

	/** El BHD y el CdC de un trimestre y un dia acaban en ese ultimo dia. */
	@Test
	public void informeBhdHastaElDiaTrasUnTrimestre() throws Exception {
		calculado();
		final List<JDateChooser> fechas = fechas(panel, new ArrayList<JDateChooser>());
		final JTextArea consola = (JTextArea) buscar(panel, JTextArea.class);
		SwingUtilities.invokeAndWait(() -> {
			fechas.get(0).setDate(LibrosPrueba.fecha(0));
			fechas.get(1).setDate(LibrosPrueba.fecha(93));
			marcar(false);
			((JCheckBox) buscar(panel, "BHD")).setSelected(true);
			consola.setText("");
		});
		pulsar(panel, "Calcular");
		esperar(() -> consola.getText().contains("Cálculo de Balance "), 120);
		assertTrue(consola.getText(), consola.getText().contains("Cálculo de Balance finalizado."));
		for (String libro : new String[] { "BHD", "CdC" }) {
			Workbook wb = Workbook.getWorkbook(new File("Proyectos EMR/pruebaBas/informes/" + libro
					+ " - 01.10.2022 a 02.01.2023 - pruebaBas.xls"));
			Sheet s = wb.getSheet(libro.equals("BHD") ? "Agua" : "SALES");
			assertEquals(libro, "02/01/2023", s.getCell(1, s.getColumn(1).length - 1).getContents());
			wb.close();
		}
	}

	/** Importa y calcula una vez desde el panel, con los dos informes y todas las agrupaciones. */
	private static synchronized void calculado() throws Exception {
		if (id > 0)
			return;
		id = proyectoImportado("pruebaBas");
		menu(2, "Balance de Agua");
		panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelInformeBAS.class);
		List<JDateChooser> fechas = fechas(panel, new ArrayList<JDateChooser>());
		assertEquals(LibrosPrueba.fecha(0), fechas.get(0).getDate());
		assertEquals(LibrosPrueba.fecha(LibrosPrueba.DIAS - 1), fechas.get(1).getDate());
		assertTrue(((JRadioButton) buscarBoton(panel, "desde hoja GEO")).isEnabled());
		final JTextArea consola = (JTextArea) buscar(panel, JTextArea.class);
		// Cancelar a mitad del calculo deshace todos los dias del ano en curso
		pulsar(panel, "Calcular");
		cancelarAl(20);
		esperar(() -> consola.getText().contains("Cálculo de Balance "), 60);
		assertTrue(consola.getText(), consola.getText().contains("Cálculo de Balance cancelado por el usuario."));
		Thread.sleep(1000);
		assertEquals(0, valor("SELECT count(*) FROM inf_bhd_agua WHERE pro_id = ?", id), 0);
		assertEquals(0, valor("SELECT count(*) FROM inf_bas WHERE pro_id = ?", id), 0);
		SwingUtilities.invokeAndWait(() -> consola.setText(""));
		SwingUtilities.invokeAndWait(() -> marcar(true));
		pulsar(panel, "Calcular");
		esperar(() -> consola.getText().contains("Cálculo de Balance "), 300);
		assertTrue(consola.getText(), consola.getText().contains("Cálculo de Balance finalizado."));
	}

	/** Marca o desmarca los dos informes y todas las agrupaciones del panel. */
	private static void marcar(boolean si) {
		for (String n : new String[] { "BAS", "BHD", "D", "M", "T", "S", "A", "O" })
			((JCheckBox) buscar(panel, n)).setSelected(si);
	}

	/** Valor guardado de un tipo, zona y dia. */
	private static double bas(String zona, int d, String tipo) throws Exception {
		return valor("SELECT bas_valor FROM inf_bas b JOIN inf_bas_valor v ON v.bas_id = b.bas_id JOIN geo g ON"
				+ " g.geo_id = b.geo_id WHERE b.pro_id = ? AND geo_zona = ? AND bas_fecha = ? AND bas_tipo = ?",
				id, zona, new java.sql.Date(LibrosPrueba.fecha(d).getTime()), tipo);
	}

	/** ETo de la zona: media de las estaciones ponderada por el inverso del cuadrado de la distancia. */
	private static double eto(int z, int d) {
		double num = 0, den = 0;
		for (int e = 0; e < 2; e++) {
			double d2 = Math.pow(LibrosPrueba.EST_X[e] - LibrosPrueba.ZONA_X[z], 2)
					+ Math.pow(LibrosPrueba.EST_Y[e] - LibrosPrueba.ZONA_Y[z], 2);
			num += LibrosPrueba.eto(e, d) / d2;
			den += 1 / d2;
		}
		return num / den;
	}
}
