package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibrosPrueba;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.DBServer;
import com.jalvitro.view.PanelInformeBAS;
import com.jalvitro.view.PanelInformeICR;
import com.toedter.calendar.JDateChooser;

import java.awt.Container;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Informes > Indices de Calidad del Riego sobre el balance (BAS) de los libros de LibrosPrueba,
 * calculado antes desde Informes > Balance de Agua.
 */
public class ICRTaskTest extends EntornoPrueba {

	private static final String[] AGRUPACIONES = { "D", "M", "T", "S", "A", "O", "C" };
	private static long id;

	@BeforeClass
	public static void importarYBalance() throws Exception {
		id = proyectoImportado("pruebaIcr");
		String c = calcularInforme("Balance de Agua", PanelInformeBAS.class);
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));
	}

	@Test
	public void calculaVcrEIcrDeCadaAgrupacion() throws Exception {
		Container panel = panelICR();
		List<JDateChooser> fechas = fechas(panel, new ArrayList<JDateChooser>());
		assertEquals(LibrosPrueba.fecha(0), fechas.get(0).getDate());
		assertEquals(LibrosPrueba.fecha(LibrosPrueba.DIAS - 1), fechas.get(1).getDate());
		calcular(panel, AGRUPACIONES);
		for (String g : new String[] { "d", "m", "t", "s", "a", "tot", "c" })
			assertTrue(g, libro("VCR", g).exists() && libro("ICR", g).exists());

		// Agosto en Z1: el suelo esta casi vacio (ETc ~5 mm/dia frente a 7,5 mm de riego cada 4 dias),
		// no drena riego (DR = 0) y ER = 100 (1 - PEA / R). PEA = aspersion * %PEA / 100, con
		// %PEA = 20,34 + 0,214 v^2 - 0,00229 HR^2 y v, HR interpolados a Z1 por 1 / distancia^2.
		double pea = 0, riego = 0;
		for (int d = 0; d < LibrosPrueba.DIAS; d++) {
			Calendar c = Calendar.getInstance();
			c.setTime(LibrosPrueba.fecha(d));
			if (c.get(Calendar.MONTH) != Calendar.AUGUST)
				continue;
			double v = clima(3, d), hr = clima(2, d);
			pea += LibrosPrueba.aspersion(0, d) * Math.max(0, 20.34 + .214 * v * v - .00229 * hr * hr) / 100;
			riego += LibrosPrueba.riego(0, d);
		}
		String agosto = "01/08/2023 - 31/08/2023";
		assertEquals(riego / LibrosPrueba.SUP_ZONA[0] * 1000, celda(libro("VCR", "m"), "RIEGO", agosto, "Z1"), 1e-9);
		assertEquals(100 * (1 - pea / riego), celda(libro("ICR", "m"), "ER", agosto, "Z1"), 1e-9);

		// Un indice acumulado hasta el ultimo periodo es el del rango entero
		String anyo = "01/10/2022 - 30/09/2023";
		for (String i : new String[] { "EUCA", "ER", "DH", "FD" })
			assertEquals(i, celda(libro("ICR", "tot"), i, anyo, "Z2"),
					celda(libro("ICR", "m"), i + " Acumulado", "01/09/2023 - 30/09/2023", "Z2"), 1e-9);
	}

	@Test
	public void columnaDeCultivoDeLasZonasDeUnSoloCultivo() throws Exception {
		// Z1 se queda solo con TRIGO: su indice pasa a la columna TRIGO, tambien en los acumulados
		try (PreparedStatement ps = DBServer.getInstance().getConnection().prepareStatement("UPDATE geo_cultivo SET"
				+ " cul_superficie = NULL WHERE cul_nombre <> 'TRIGO' AND geo_id IN (SELECT geo_id FROM geo"
				+ " WHERE geo_zona = 'Z1' AND pro_id = ?)")) {
			ps.setLong(1, id);
			ps.executeUpdate();
		}
		calcular(panelICR(), "C");
		String anyo = "01/10/2022 - 30/09/2023";
		for (String i : new String[] { "NH", "EUCA", "ER", "DH", "FD" }) {
			double z1 = celda(libro("ICR", "c"), i, anyo, "Z1");
			assertEquals(i, z1, celda(libro("ICR", "c"), i, anyo, "TRIGO"), 1e-9);
			assertEquals(i, z1, celda(libro("ICR", "c"), i + " Acumulado", anyo, "TRIGO"), 1e-9);
		}
	}

	@Test
	public void erroresDelFormulario() throws Exception {
		Container panel = panelICR();
		final List<JDateChooser> fechas = fechas(panel, new ArrayList<JDateChooser>());
		String msg = validar(panel);
		assertTrue(msg, msg.contains("No ha seleccionado ningún tipo de agrupación."));
		SwingUtilities.invokeAndWait(() -> fechas.get(0).setDate(LibrosPrueba.fecha(-2 * LibrosPrueba.DIAS)));
		msg = validar(panel);
		assertTrue(msg, msg.contains("año anterior a los datos importados. El primer año del que se tienen datos es 2022"));
		SwingUtilities.invokeAndWait(() -> {
			fechas.get(0).setDate(LibrosPrueba.fecha(0));
			fechas.get(1).setDate(LibrosPrueba.fecha(LibrosPrueba.DIAS));
		});
		msg = validar(panel);
		assertTrue(msg, msg.contains("año superior a los datos importados. El último año del que se tienen datos es 2023"));
	}

	/** Abre un panel nuevo: el menu no cambia el panel que ya se muestra. */
	private static Container panelICR() throws Exception {
		SwingUtilities.invokeAndWait(() -> Aplicacion.framePrincipal.cerrarPanel());
		menu(2, "Indices de Calidad del Riego");
		return (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelInformeICR.class);
	}

	/** Marca las agrupaciones dadas, pulsa Calcular y espera el fin de la tarea. */
	private static void calcular(final Container panel, final String... agrupaciones) throws Exception {
		final JTextArea consola = (JTextArea) buscar(panel, JTextArea.class);
		SwingUtilities.invokeAndWait(() -> {
			for (String n : agrupaciones)
				((JCheckBox) buscar(panel, n)).setSelected(true);
		});
		pulsar(panel, "Calcular");
		esperar(() -> consola.getText().contains("Informes Índice Calidad Riego"), 300);
		assertTrue(consola.getText(), consola.getText().contains("Informes Índice Calidad Riego finalizado."));
	}

	private static String validar(Container panel) throws Exception {
		dialogos.clear();
		pulsar(panel, "Calcular");
		String msg = esperarDialogo("EMR: ", 10);
		return msg == null ? "sin dialogo" : msg;
	}

	/** Valor de clima de ese tipo (indice de TIPOS_CLIMA) en Z1, interpolado por 1 / distancia^2. */
	private static double clima(int tipo, int d) {
		double num = 0, den = 0;
		for (int e = 0; e < LibrosPrueba.ESTACIONES.length; e++) {
			double w = 1 / (Math.pow(LibrosPrueba.EST_X[e] - LibrosPrueba.ZONA_X[0], 2)
					+ Math.pow(LibrosPrueba.EST_Y[e] - LibrosPrueba.ZONA_Y[0], 2));
			num += w * LibrosPrueba.clima(tipo, e, d);
			den += w;
		}
		return num / den;
	}

	private static File libro(String tipo, String agrupacion) {
		return new File("Proyectos EMR/pruebaIcr/informes/" + tipo + " - " + agrupacion
				+ " - 01.10.2022 a 30.09.2023 - pruebaIcr.xls");
	}

	/** Numero de la hoja en la fila del periodo y la columna con esa cabecera. */
	private static double celda(File libro, String hoja, String periodo, String columna) throws Exception {
		Workbook wb = Workbook.getWorkbook(libro);
		try {
			Sheet s = wb.getSheet(hoja);
			Cell fila = s.findCell(periodo), col = s.findCell(columna);
			assertTrue(hoja + " " + periodo + " " + columna, fila != null && col != null);
			return ((NumberCell) s.getCell(col.getColumn(), fila.getRow())).getValue();
		} finally {
			wb.close();
		}
	}
}
