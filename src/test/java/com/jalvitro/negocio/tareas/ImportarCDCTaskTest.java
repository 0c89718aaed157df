/*
 * Drives the Datos > Importar CdC panel through the Swing UI and checks what lands in the
 * project's tables. The test runs in a fixed order on one project. It first covers an empty
 * selection, then a cancelled import that must leave no rows. It then runs a full import, checking
 * the SALES sheet against the sales tables and each other sheet against the cdc tables. A second
 * book replaces the days, and a dated import replaces only its range. importarCdc fills the panel
 * on the event thread, presses Aceptar and returns the closing dialog, which every step inspects.
 */
package com.jalvitro.negocio.tareas;

import static com.jalvitro.LibroCdcPrueba.col;
import static com.jalvitro.LibroCdcPrueba.conc;
import static com.jalvitro.LibroCdcPrueba.inicial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibroCdcPrueba;
import com.jalvitro.LibrosPrueba;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import org.junit.Test;

/**
 * Datos > Importar CdC: importa el libro de LibroCdcPrueba desde el panel y comprueba la base de
 * datos.
 */
public class ImportarCDCTaskTest extends EntornoPrueba {

	@Test
	public void importaElLibroCdc() throws Exception {
		// The project id scopes every later query, so rows from other tests' projects never enter
		// the counts.
		long id = proyectoImportado("pruebaCdc");
		// A null book leaves the path field empty, which must end with the no-selection message
		// rather than an error.
		String msg = importarCdc(null);
		assertTrue(msg, msg.contains("No ha seleccionado ninguna hoja a importar."));

		// Cancelar a mitad de la hoja SALES no deja nada de las hojas siguientes
		File libro = LibroCdcPrueba.crear(new File("libros-pruebaCdc"));
		// cancelarAl runs on its own thread because importarCdc blocks the calling thread until
		// the final dialog appears, so the cancel has to come from elsewhere while the import is
		// running.
		new Thread(() -> {
			try {
				cancelarAl(10);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		msg = importarCdc(libro);
		assertTrue(msg, msg.contains("Importación cancelada por el usuario."));
		// The pause gives the cancelled task time to stop before the tables are counted.
		Thread.sleep(1000);
		// Both counts must be zero: nothing from the later cdc sheets, and not even the partly
		// read SALES sheet remains in inf_sales.
		assertEquals(0, valor("SELECT count(*) FROM cdc WHERE pro_id = ?", id), 0);
		assertEquals(0, valor("SELECT count(*) FROM inf_sales WHERE pro_id = ?", id), 0);

		msg = importarCdc(libro);
		assertTrue(msg, msg.contains("Importación finalizada con éxito."));
		int d = 287; // 15/07/2023
		String dia = " AND fecha = ?";
		Date fecha = Date.valueOf("2023-07-15");
		// Sheet index 0 is SALES, so its values are checked against the sales, inf_sales and flow
		// tables, not cdc.
		assertEquals(LibroCdcPrueba.salinidad(d), valor("SELECT salinidad_cuenca FROM inf_sales WHERE pro_id = ?" + dia, id, fecha), 1e-9);
		assertEquals(conc(0, col("ET"), d), valor("SELECT et FROM inf_sales WHERE pro_id = ?" + dia, id, fecha), 1e-9);
		assertEquals(LibroCdcPrueba.paramA(col("RIEGO")), valor("SELECT riego_param_a FROM sales WHERE pro_id = ?", id), 1e-9);
		assertEquals(inicial(0, col("Suelo")), valor("SELECT almsuelo_ini FROM sales WHERE pro_id = ?", id), 1e-9);
		assertEquals(LibroCdcPrueba.paramB(col("DESAGUE")), valor("SELECT flh_param_b FROM flh_sales s JOIN flujo_hidrico f"
				+ " ON s.flh_id = f.flh_id WHERE pro_id = ? AND flh_nombre = 'DESAGUE'", id), 1e-9);
		assertEquals(inicial(0, col("ACU1")), valor("SELECT acu_valor_ini FROM acu_sales s JOIN sales v ON"
				+ " s.sales_id = v.sales_id WHERE pro_id = ?", id), 1e-9);
		assertEquals(conc(0, col("SALIDA SUB"), d), valor("SELECT flh_valor FROM inf_sales_flujo v JOIN inf_sales s ON"
				+ " v.inf_sales_id = s.inf_sales_id JOIN flujo_hidrico f ON v.flh_id = f.flh_id WHERE s.pro_id = ?"
				+ " AND flh_nombre = 'SALIDA SUB'" + dia, id, fecha), 1e-9);
		String var = " AND cdc_var = ?";
		// The loop starts at 1 because HOJAS[0] was already checked above. Each remaining sheet is
		// found in cdc by its name in cdc_var.
		for (int h = 1; h < LibroCdcPrueba.HOJAS.length; h++) {
			String hoja = LibroCdcPrueba.HOJAS[h];
			assertEquals(inicial(h, col("Suelo")), valor("SELECT almsuelo_ini FROM cdc WHERE pro_id = ?" + var, id, hoja), 1e-9);
			assertEquals(inicial(h, col("ACU1")), valor("SELECT acu_valor_ini FROM acu_cdc a JOIN cdc c ON a.cdc_id = c.cdc_id"
					+ " WHERE pro_id = ?" + var, id, hoja), 1e-9);
			assertEquals(conc(h, col("LLUVIA"), d), valor("SELECT p FROM inf_cdc i JOIN cdc c ON i.cdc_id = c.cdc_id"
					+ " WHERE i.pro_id = ?" + var + dia, id, hoja, fecha), 1e-9);
			assertEquals(conc(h, col("ACU1"), d), valor("SELECT acu_valor FROM inf_cdc_acuifero a JOIN inf_cdc i ON"
					+ " a.inf_cdc_id = i.inf_cdc_id JOIN cdc c ON i.cdc_id = c.cdc_id WHERE i.pro_id = ?" + var + dia, id, hoja, fecha), 1e-9);
			// Each non-SALES sheet must have exactly DIAS daily rows, one per day of the book.
			assertEquals(LibrosPrueba.DIAS, valor("SELECT count(*) FROM inf_cdc i JOIN cdc c ON i.cdc_id = c.cdc_id"
					+ " WHERE i.pro_id = ?" + var, id, hoja), 0);
		}
		assertEquals(LibrosPrueba.DIAS, valor("SELECT count(*) FROM inf_sales WHERE pro_id = ?", id), 0);
		// Otra importacion sin fechas sustituye los dias de SALES, como los de las demas hojas
		msg = importarCdc(LibroCdcPrueba.crear(new File("libros-pruebaCdc2"), 2));
		assertTrue(msg, msg.contains("Importación finalizada con éxito."));
		assertEquals(LibrosPrueba.DIAS, valor("SELECT count(*) FROM inf_sales WHERE pro_id = ?", id), 0);
		assertEquals(2 * conc(0, col("ET"), d), valor("SELECT et FROM inf_sales WHERE pro_id = ?" + dia, id, fecha), 1e-9);
		String logs = "";
		// Every log file of the project is read and joined, since each task writes its own file
		// and the message may be in any of them.
		for (File f : new File("Proyectos EMR/pruebaCdc/logs").listFiles())
			logs += new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(logs.contains("Finalizada importación de CDC"));
		// ni la importacion cancelada sigue escribiendo tras deshacerse
		assertFalse("error interno en el log", logs.contains("error interno"));

		// Con fechas, el dia siguiente al final queda fuera, como en el borrado del rango
		msg = importarCdc(libro, LibrosPrueba.fecha(0), LibrosPrueba.fecha(9));
		assertTrue(msg, msg.contains("Importación finalizada con éxito."));
		assertEquals(LibrosPrueba.DIAS, valor("SELECT count(*) FROM inf_sales WHERE pro_id = ?", id), 0);
		assertEquals(2 * conc(0, col("ET"), 10), valor("SELECT et FROM inf_sales WHERE pro_id = ?" + dia, id,
				new Date(LibrosPrueba.fecha(10).getTime())), 1e-9);
	}

	/** Datos > Importar CdC con ese libro (o ninguno) y ese rango: pulsa Aceptar y devuelve el dialogo final. */
	static String importarCdc(File libro, java.util.Date... rango) throws Exception {
		// Menu index 1 is Datos. The panel is then found inside the main frame's content pane.
		menu(1, "Importar CdC");
		java.awt.Container panel = (java.awt.Container) buscar(com.jalvitro.negocio.Aplicacion.framePrincipal
				.getContentPane(), com.jalvitro.view.PanelImportarCDC.class);
		// Text and dates are set on the event thread and finished before Aceptar is pressed, so
		// the task reads the values just written.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			((javax.swing.JTextField) buscar(panel, "jtfCDC")).setText(libro == null ? "" : libro.getAbsolutePath());
			// With no rango arguments the date choosers are left untouched. Otherwise the i-th
			// date goes to the i-th JDateChooser that fechas finds in the panel.
			for (int i = 0; i < rango.length; i++)
				fechas(panel, new java.util.ArrayList<>()).get(i).setDate(rango[i]);
		});
		// Clearing the list means the wait below only sees dialogs raised by this import.
		dialogos.clear();
		pulsar(panel, "Aceptar");
		// The prefix "EMR: Importaci" matches both the accented and unaccented dialog titles used
		// by the import.
		String fin = esperarDialogo("EMR: Importaci", 120);
		if (fin == null) {
			// When no closing dialog appears, the failure reports every dialog that was seen.
			throw new AssertionError("Sin dialogo: " + dialogos);
		}
		return fin;
	}
}
