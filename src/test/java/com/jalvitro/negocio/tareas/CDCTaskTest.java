/*
 * Drives Informes > Balance de Contaminantes through the EntornoPrueba helpers, reads the stored
 * results back with SQL and compares them with figures rebuilt from LibrosPrueba and
 * LibroCdcPrueba. Order matters: runs before the CdC book is imported only produce warnings; the
 * BHD water balance must be computed before the contaminant balance can finish. The project rows
 * in the database and the report files on disk are shared between these steps. One test skips the
 * panel and calls CalculoCDC directly on hand-built day objects.
 */
package com.jalvitro.negocio.tareas;

import static com.jalvitro.LibroCdcPrueba.col;
import static com.jalvitro.LibroCdcPrueba.conc;
import static com.jalvitro.LibrosPrueba.EN;
import static com.jalvitro.LibrosPrueba.RTO;
import static com.jalvitro.LibrosPrueba.SUP_CULTIVO;
import static com.jalvitro.LibrosPrueba.SUP_DENTRO;
import static com.jalvitro.LibrosPrueba.SUP_ZONA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibroCdcPrueba;
import com.jalvitro.LibrosPrueba;
import com.jalvitro.model.db.BDCContaminante;
import com.jalvitro.model.db.BHAFlujo;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.model.db.CdcDataDias;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.negocio.calculos.CalculoCDC;
import com.jalvitro.util.DBServer;
import com.jalvitro.view.PanelInformeBAS;
import com.jalvitro.view.PanelInformeCDC;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;


import jxl.NumberCell;
import jxl.Workbook;

import org.junit.Test;

/**
 * Informes > Balance de Contaminantes sobre un proyecto con los libros de LibrosPrueba, el de
 * LibroCdcPrueba y el balance de agua (con su informe BHD) calculados desde sus paneles.
 */
public class CDCTaskTest extends EntornoPrueba {

	/**
	 * Every NO3- expectation is multiplied by this factor, while the Cl- check below leaves it
	 * out.
	 */
	private static final double NO3 = 7.0 / 31;

	@Test
	public void calculaBalanceEInformes() throws Exception {
		long id = proyectoImportado("pruebaCdcB");
		// The four runs are concatenated and each message only has to appear somewhere in the
		// joined text, so a message is not tied to a particular run.
		String c = calcularCdc("BDC") + calcularCdc("M") + calcularCdc() + calcularCdc("NO3-", "A");
		assertTrue(c, c.contains("No se han seleccionado variables. No se puede generar el informe BDC.")
				&& c.contains("No se han seleccionado variables para las agrupaciones.")
				&& c.contains("ni se ha seleccionado generar ningún informe, no se hace nada.")
				&& c.contains("No hay calculos para el rango de fechas elegido."));

		ImportarCDCTaskTest.importarCdc(LibroCdcPrueba.crear(new File("libros-pruebaCdcB")));
		// El informe BHD guarda en el proyecto el almacenamiento inicial del suelo que usa el CDC
		c = calcularInforme("Balance de Agua", PanelInformeBAS.class, "BHD");
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));
		c = calcularCdc("SALES", "NO3-", "BDC", "D", "M", "T", "S", "A", "O");
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));

		// Index 0 is 01/10/2022 and 01/07/2023 is index 273, so 273 + 15 = 288 gives the date on
		// the next line.
		int d = 288; // 16/07/2023, dia de riego
		String dia = " AND bdc_fecha = ?";
		java.sql.Date fecha = java.sql.Date.valueOf("2023-07-16");
		String bdc = "SELECT %s FROM inf_bdc b JOIN bdc_var v ON b.bdc_var_id = v.bdc_var_id WHERE b.pro_id = ? AND bdc_var = ?" + dia;
		double riego = valor("SELECT bha_riego FROM inf_bhd_agua WHERE pro_id = ? AND bha_fecha = ?", id, fecha);
		// Expected load is the RIEGO concentration from sheet 1 times the stored irrigation,
		// divided by 1000 and converted with NO3.
		assertEquals(conc(1, col("RIEGO"), d) * riego / 1000 * NO3, valor(String.format(bdc, "bdc_riego"), id, "NO3-", fecha), 1e-9);
		String flujo = " JOIN flujo_hidrico h ON f.flh_id = h.flh_id WHERE h.pro_id = ? AND flh_nombre = ?";
		double agua = valor("SELECT baf_valor FROM inf_bhd_agua a JOIN inf_bha_flujo f ON a.bha_id = f.bha_id" + flujo
				+ " AND bha_fecha = ?", id, "DESAGUE", fecha);
		assertTrue(riego > 0 && agua > 0);
		int s = col("DESAGUE");
		// For SALES the DESAGUE value comes from sheet 0 through the linear form paramA·x +
		// paramB, then times the stored outflow water over 1000.
		assertEquals((LibroCdcPrueba.paramA(s) * conc(0, s, d) + LibroCdcPrueba.paramB(s)) * agua / 1000, valor("SELECT flh_valor"
				+ " FROM inf_bdc b JOIN bdc_var v ON b.bdc_var_id = v.bdc_var_id JOIN inf_bdc_flujo f ON b.bdc_id = f.bdc_id" + flujo
				+ " AND bdc_var = ?" + dia, id, "DESAGUE", "SALES", fecha), 1e-9);
		// NF: superficie dentro de cada cultivo con datos AGRO (TRIGO, MAIZ) por Rto y EN, repartido en el ano
		double nf = 0;
		// Only the first two crops of each zone enter the sum, with each crop area scaled by the
		// zone's inside fraction.
		for (int z = 0; z < 2; z++)
			for (int k = 0; k < 2; k++)
				nf += SUP_CULTIVO[z][k] * SUP_DENTRO[z] / SUP_ZONA[z] * RTO[k] * EN[k];
		// This check uses a 1e-3 tolerance, while the others use 1e-9.
		assertEquals(nf / 365, valor(String.format(bdc, "bdc_nf"), id, "NO3-", fecha), 1e-3);
		// The difference is computed in SQL, so the row must satisfy esa = entradas − salidas −
		// almsuelo − almacuifero exactly for that day.
		assertEquals(0, valor(String.format(bdc, "bdc_esa - (bdc_entradas - bdc_salidas - bdc_almsuelo - bdc_almacuifero)"), id, "NO3-", fecha), 1e-9);

		File informes = new File("Proyectos EMR/pruebaCdcB/informes");
		// Six ABC books match the six groupings D, M, T, S, A and O marked in the last run.
		assertEquals(6, informes.list((f, n) -> n.startsWith("ABC - ")).length);
		assertTrue(new File(informes, "BCD - 01.10.2022 a 30.09.2023 - pruebaCdcB.xls").exists());
		Workbook w = Workbook.getWorkbook(new File(informes, "ABC - tot - 01.10.2022 a 30.09.2023 - pruebaCdcB.xls"));
		// Removing the date clause turns the query into the sum over the whole year before scaling
		// by 10000 over the summed inside surface.
		double lluvia = valor(String.format(bdc, "sum(bdc_p)").replace(dia, ""), id, "NO3-") * 10000 / (SUP_DENTRO[0] + SUP_DENTRO[1]);
		assertEquals(lluvia, ((NumberCell) w.getSheet("NO3-").getCell(3, 2)).getValue(), 1e-9);
		w.close();

		// Un flujo sin valor guardado para los dias ya calculados deja vacia su celda en el BCD
		try (PreparedStatement ps = DBServer.getInstance().getConnection().prepareStatement("DELETE FROM inf_bdc_flujo"
				+ " WHERE flh_id IN (SELECT flh_id FROM flujo_hidrico WHERE pro_id = ? AND flh_nombre = ?)")) {
			ps.setLong(1, id);
			ps.setString(2, "DESAGUE");
			ps.executeUpdate();
		}
		// Only completion is checked after the DESAGUE rows are deleted.
		c = calcularCdc("SALES", "BDC");
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));
	}

	/** Un proyecto sin flujos de entrada (sin libro FHE) importa su CdC y calcula su balance. */
	@Test
	public void proyectoSinFlujosDeEntrada() throws Exception {
		File[] libros = LibrosPrueba.crear(new File("libros-pruebaCdcS"));
		// The fifth entry is nulled, so the import runs without that book.
		libros[4] = null;
		abrirProyecto("pruebaCdcS");
		String c = importar(libros, "EMR: Importacion");
		assertTrue(c, c.contains("finalizada"));
		c = ImportarCDCTaskTest.importarCdc(LibroCdcPrueba.crear(new File("libros-pruebaCdcS")));
		assertTrue(c, c.contains("finalizada"));
		c = calcularInforme("Balance de Agua", PanelInformeBAS.class, "BHD");
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));
		c = calcularCdc("SALES", "NO3-", "BDC");
		assertTrue(c, c.contains("Cálculo de Balance finalizado."));
	}

	/** Los flujos se casan con el agua del dia por su id aunque pase de 127; NO3- se pasa a N (7/31). */
	@Test
	public void cargaDeUnFlujoPorConcentracionYVolumen() {
		// With ET, irrigation, PEA and soil storage all zero, only rainfall and the single inflow
		// feed the balance.
		CdcDataDias dia = new CdcDataDias();
		dia.setFecha(new Date());
		dia.setValorP(20.0);
		dia.setValorR(0.0);
		dia.setValorPEA(0.0);
		dia.setValorET(0.0);
		dia.setAlmSuelo(0.0);
		FlujoHidricoValor f = new FlujoHidricoValor();
		f.setFhId(Long.valueOf(1000));
		f.setValor(4.0);
		dia.setFlujosEntrada(new ArrayList<>(Collections.singletonList(f)));
		dia.setFlujosSalida(new ArrayList<>());
		dia.setAcuiferos(new ArrayList<>());
		BHDAgua agua = new BHDAgua();
		agua.setValorP(50.0);
		agua.setRiego(0.0);
		agua.setValorPEA(0.0);
		agua.setValorET(0.0);
		agua.setAlmSuelo(0.0);
		BHAFlujo v = new BHAFlujo();
		// Long.valueOf(1000) is not guaranteed to return the same object as the one in the day
		// data, so the match must compare values.
		v.setFlhId(Long.valueOf(1000));
		v.setValor(300.0);
		agua.setFlujosEntrada(new ArrayList<>(Collections.singletonList(v)));
		agua.setFlujosSalida(new ArrayList<>());
		agua.setAcuiferos(new ArrayList<>());

		BDCContaminante r = new CalculoCDC().calcularCDC(dia, agua, "NO3-");
		// 4 × 300 / 1000 = 1.2, times 7/31.
		assertEquals(4 * 300 / 1000.0 * NO3, r.getFlujosEntrada().get(0).getValor(), 1e-12);
		// (20 × 50 + 1200) / 1000 = 2.2: rainfall plus the inflow, times 7/31.
		assertEquals((20 * 50 + 4 * 300) / 1000.0 * NO3, r.getEntradas(), 1e-12);
		assertEquals(-4 * 300 / 1000.0 * NO3, r.getDrenaje(), 1e-12);
		// Cl- gets the plain 1.2 with no conversion factor.
		assertEquals(4 * 300 / 1000.0, new CalculoCDC().calcularCDC(dia, agua, "Cl-").getFlujosEntrada().get(0).getValor(), 1e-12);
	}

	/** Informes > Balance de Contaminantes con esas casillas marcadas: consola y dialogos al acabar. */
	private static String calcularCdc(String... casillas) throws Exception {
		return calcularInforme("Balance de Contaminantes", PanelInformeCDC.class, casillas);
	}
}
