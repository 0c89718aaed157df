/*
 * Imports a project's spreadsheet workbooks into the database on a SwingWorker background thread,
 * all inside one named transaction. doInBackground runs seven steps in a fixed order (GEO, CLIMA,
 * AGRO, RIEGO, FHE, FHS, ALM), one for each path stored in the active project's import map, and
 * skips any step whose path is empty. Each step reads sheets through XlsFacade, writes rows
 * through DAOs, checks isCancelled between rows and reports progress through setProgress, publish
 * and "text_label" property events. Errors are caught into the two-slot mensajeFinal; done() then
 * commits or rolls back and hands that array to the panel. The panel's start and end dates limit
 * which years or rows are imported and which stored values are deleted first.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.model.dao.AcuiferoDAO;
import com.jalvitro.model.dao.AcuiferoValorDAO;
import com.jalvitro.model.dao.AgroDAO;
import com.jalvitro.model.dao.ClimaDAO;
import com.jalvitro.model.dao.CultivoDAO;
import com.jalvitro.model.dao.EstacionDAO;
import com.jalvitro.model.dao.FlujoHidricoDAO;
import com.jalvitro.model.dao.FlujoHidricoValorDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.RiegoDAO;
import com.jalvitro.model.data.ProyectoActivo;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.Agro;
import com.jalvitro.model.db.Clima;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.Estacion;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.model.db.Geo;
import com.jalvitro.model.db.Riego;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ImportarBL;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.util.XlsFacade;
import com.jalvitro.view.PanelImportar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import jxl.read.biff.BiffException;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Hilo para la importación de ficheros.
 */
public class ImportarTask extends SwingWorker {

	/** Cadena interna para nombre de la transacción. */
	private static final String __TXNAME = "IMPORT_TASK";

	/** Panel de importación. */
	private final PanelImportar panel;

	/** Manejador del log para mostrar información del proceso. */
	private final LogProyecto log;

	/** Proyecto activo. */
	private final ProyectoActivo proyecto;

	/** Mensaje a devolver cuando el proceso acabe. */
	private final Object[] mensajeFinal = new Object[2];

	/** Lógica de negocio. */
	private final ImportarBL bl;

	/** Manejador de la base de datos. */
	private DBServer db;

	/** Indica si ha habido algún warning. */
	private boolean hayWarns = false;

	/**
	 * Constructor de la tarea
	 *
	 * @param panel
	 *            Panel de importación que lo invoca
	 */
	public ImportarTask(final PanelImportar panel) {
		// Collaborators are fixed at construction; the database handle is taken later, on the
		// worker thread, in doInBackground.
		super();
		this.panel = panel;
		// The panel's LogProyecto is shared, so every writeLine in this task goes to the log that
		// the panel owns.
		this.log = panel.getLogProyecto();
		// The active project is captured once, so every step works on this project even if the
		// application later switches to another one.
		this.proyecto = Aplicacion.getProyectoActivo();
		this.bl = new ImportarBL();
		// Code 0 is the default outcome, so done() commits unless a catch block sets a negative
		// code.
		this.mensajeFinal[0] = 0;
		this.mensajeFinal[1] = "";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.jdesktop.swingworker.SwingWorker#doInBackground()
	 */
	@Override
	protected synchronized Object doInBackground() throws Exception {
		// Holds the label of the step now running, so every error message can name the workbook
		// that failed; it is reset to null only when all seven steps return normally.
		String currentSh = null;
		try {
			log.writeLine(Level.INFO, "Inicio de la importación.\r\n");

			// The handle must be assigned before the transaction starts, because done() uses it to
			// commit or roll back, and it rolls back only when the handle is not null.
			db = DBServer.getInstance();

			// Every DAO write below runs inside this named transaction; if the transaction can't
			// be opened, the generic catch sets code -1 and done() rolls back.
			if (!db.createTransaction(__TXNAME)) {
				throw new Exception(
						"No se ha podido inicializar una transacción.");
			}

			currentSh = "GEO";
			// Each path comes from the project's import map under a fixed key; a null or empty
			// path skips that step and only logs a line, so any subset of the seven workbooks can
			// be imported.
			String rutaFile = proyecto.getRutasImp().get("jtfGeo");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de GEO desde " + rutaFile);
				importGeo(rutaFile);
				log.writeLine(Level.INFO, "Finalizada importación de GEO\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para GEO.");
			}

			currentSh = "CLIMA";
			rutaFile = proyecto.getRutasImp().get("jtfClima");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de CLIMA desde " + rutaFile);
				importClima(rutaFile);
				log.writeLine(Level.INFO, "Finalizada importación de CLIMA\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para CLIMA.");
			}

			currentSh = "AGRO";
			rutaFile = proyecto.getRutasImp().get("jtfAgro");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de AGRO desde " + rutaFile);
				importAgro(rutaFile);
				log.writeLine(Level.INFO, "Finalizada importación de AGRO\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para AGRO.");
			}

			currentSh = "RIEGO";
			rutaFile = proyecto.getRutasImp().get("jtfRiego");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de RIEGO desde " + rutaFile);
				importRiego(rutaFile);
				log.writeLine(Level.INFO, "Finalizada importación de RIEGO\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para RIEGO.");
			}

			currentSh = "FHE";
			rutaFile = proyecto.getRutasImp().get("jtfFhe");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de FHE desde " + rutaFile);
				// The same method handles both flow workbooks; the character is stored on each
				// saved flow to tell entries ('E') from exits ('S').
				importFh(rutaFile, 'E');
				log.writeLine(Level.INFO, "Finalizada importación de FHE\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para FHE.");
			}

			currentSh = "FHS";
			rutaFile = proyecto.getRutasImp().get("jtfFhs");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de FHS desde " + rutaFile);
				importFh(rutaFile, 'S');
				log.writeLine(Level.INFO, "Finalizada importación de FHS\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para FHS.");
			}

			currentSh = "ALM";
			rutaFile = proyecto.getRutasImp().get("jtfAlm");
			if ((rutaFile != null) && (rutaFile.length() > 0)) {
				log.writeLine(Level.INFO,
						"Comienza importación de ALM desde " + rutaFile);
				importAlm(rutaFile);
				log.writeLine(Level.INFO, "Finalizada importación de ALM\r\n");
			} else {
				log.writeLine(Level.INFO, "Ningún fichero seleccionado para ALM.");
			}

			// Reached only when every step returned without throwing; mensajeFinal keeps its code
			// of 0 here, and done() replaces the message after it commits.
			currentSh = null;
			rutaFile = null;
		} catch (IOException ioe) {
			// An IOException or a jxl BiffException means the workbook could not be read as a
			// spreadsheet; both get the same message and no SEVERE line in the project log. Java
			// requires these handlers before catch (Exception), which would otherwise make them
			// unreachable.
			Utilidades.writeInLogs(ioe);
			setMensajeFinal(
					-1,
					"La hoja "
							+ currentSh
							+ " es incorrecta o inaccesible."
							+ "\r\n"
							+ "La importación ha sido cancelada."
							);
		} catch (BiffException biffe) {
			Utilidades.writeInLogs(biffe);
			setMensajeFinal(
					-1,
					"La hoja "
							+ currentSh
							+ " es incorrecta o inaccesible."
							+ "\r\n"
							+ "La importación ha sido cancelada."
							);
		} catch (Exception e) {
			// Covers every other failure, such as a rejected transaction, a bad GEO header or a
			// zone that could not be saved; code -1 makes done() roll back everything written so
			// far.
			Utilidades.writeInLogs(e);
			log.writeLine(Level.SEVERE,
					"Ha ocurrido un error interno de la aplicacion.\r\n\r\n");
			setMensajeFinal(
					-1,
					"La importación durante la hoja "
							+ currentSh
							+ " ha fallado y se han deshechado todos los datos."
							+ "\r\n"
							+ "Revise el log de la aplicación para ver el detalle del error."
							);
		}
		// The return value is not used; the outcome reaches the panel only through mensajeFinal.
		return null;
	}

	/**
	 * Guarda los mensajes finales del proceso de importación.
	 *
	 * @param code
	 *            Flag que indica el resultado de la importación. 0 Correcto; 1
	 *            Correcto con avisos; <0 Ha ocurrido un error crítico.
	 * @param mensaje
	 *            Mensaje con información del proceso.
	 */
	private void setMensajeFinal(final int code, final String mensaje) {
		// Slot 0 holds the Integer code that done() tests, and slot 1 holds the text shown to the
		// user.
		mensajeFinal[0] = code;
		mensajeFinal[1] = mensaje;
	}

	/**
	 * SwingWorker calls done() on the event dispatch thread after doInBackground ends, and also
	 * when the task is cancelled.
	 */
	@Override
	public synchronized void done() {
		// A cancel calls done() at once; synchronized with doInBackground, it waits for the worker
		// to stop before it rolls back.
		// Commits only when the user did not cancel and no step set a negative code. This covers
		// both a null code and the initial 0. The success message is set after the commit.
		if (!isCancelled() && ((mensajeFinal[0] == null) || (((Integer) mensajeFinal[0]) >= 0))) {
			// aumentarVersion and setFlagProyecto run only after the commit, each in its own try,
			// so a failure in either is only logged: the imported data stays committed and the
			// success message stays set.
			db.commitTransaction(__TXNAME);
			if (hayWarns) {
				setMensajeFinal(1, "Importación finalizada con avisos.");
			} else {
				setMensajeFinal(0, "Importación finalizada con éxito.");
			}

			// Actualizo la versión
			try {
				bl.aumentarVersion(proyecto.getId());
			} catch (Exception e) {
				Utilidades.writeInLogs(e);
				log.writeLine(
						Level.SEVERE,
						"No se ha podido actualizar la versión de datos del proyecto."
								+ "\r\n"
								+ "\tConsulte el log de la aplicación para saber más detalles."
						);
			}
			// Modifico la flag del proyecto
			try {
				bl.setFlagProyecto(proyecto.getId());
			} catch (Exception e) {
				Utilidades.writeInLogs(e);
				log.writeLine(
						Level.SEVERE,
						"No se ha podido modificar la marca de importado en el proyecto."
								+ "\r\n"
								+ "\tConsulte el log de la aplicación para saber más detalles."
						);
			}
			// Actualizo el proyecto activo
			Aplicacion.framePrincipal.releerProyectoActivo();

		} else {
			// db is still null if doInBackground stopped before DBServer.getInstance, and then
			// there is no transaction to roll back.
			if (db != null) {
				db.rollbackTransaction(__TXNAME);
			}
			// On an error the code -1 and message from the catch block remain; a cancel replaces
			// them with code 1 and the cancel message, even if an error also happened.
			if (isCancelled()) {
				setMensajeFinal(1, "Importación cancelada por el usuario.");
			}
		}
		// The panel receives the array itself with the final code and message, for both commit and
		// rollback.
		panel.callbackImportacion(mensajeFinal);
	}

	/**
	 * Importa el fichero de GEO
	 *
	 * @param rutaFile
	 *            Ruta del fichero GEO
	 *
	 * @throws Exception
	 *             Si el fichero no existe o no consigue cargarlo.
	 */
	private void importGeo(final String rutaFile) throws Exception {
		// Zones are written through GeoDAO and crop areas through CultivoDAO; both are local and
		// released when the method ends.
		GeoDAO geoDAO = new GeoDAO();
		CultivoDAO cultivoDAO = new CultivoDAO();

		log.writeLine(Level.INFO, "Comienza la importación de GEO");
		XlsFacade xls = new XlsFacade(rutaFile, false);

		// Sums the data columns of every sheet, leaving out the two label columns on each, to give
		// the progress total; three sheets of 12 columns give 30.
		int totalCols = 0;
		for (int i = 0; i < xls.getNumberOfSheets(); i++) {
			totalCols += xls.setSheet(i).getColumns() - 2;
		}

		// Maps zone name to Geo. It is seeded from the database, so year sheets can refer to zones
		// that were stored before but are missing from sheet 0 of this file.
		HashMap<String, Geo> zonas = new HashMap<>();

		// Reviso zonas existentes en BD
		List<Geo> tmpList = geoDAO.listar(proyecto.getId());
		for (Geo g : tmpList) {
			zonas.put(g.getZona(), g);
		}
		tmpList.clear();
		tmpList = null;

		// GEO
		firePropertyChange("text_label", "", "Importando GEO...");
		// Sheet 0 must be the zone sheet. crearMapaGeo maps each row label read from column 1 to
		// its row index, and each zone then fills one column from index 2.
		xls.setSheet(0);
		HashMap<String, Integer> mapa = null;
		// With fewer than two columns or no map, the else branch throws, so a workbook without a
		// valid zone sheet aborts the whole import.
		if ((xls.getNumberCols() >= 2)
				&& ((mapa = bl.crearMapaGeo(xls, 1)) != null)) {
			// Aquí voy a empezar a recorrer el excel de verdad
			final int numCols = xls.getNumberCols();
			int curCol = 2;
			int correctCols = 0;
			// Zone columns are read left to right, and the first blank zone name ends the sheet
			// even if more columns follow.
			while ((curCol < numCols) && !isCancelled()) {
				final String nombreZona = xls.getString(curCol,
						mapa.get("Varios/Zonas"));
				if ((nombreZona == null) || (nombreZona.length() == 0)) {
					log.writeLine(
							Level.INFO,
							"\t\t\tNo se ha encontrado nombre de zona para la columna #"
									+ curCol + ". " + "Se entiende como final de la hoja."
									);
					break;
				}

				// Creo la zona
				Geo zona = new Geo();
				zona.setProId(proyecto.getId());
				zona.setZona(nombreZona);
				zona.setComarca(xls.getString(curCol, mapa.get("Comarca")));
				zona.setSupZona(xls.getDouble(curCol, mapa.get("SUPZONA")));
				zona.setSupDentro(xls.getDouble(curCol, mapa.get("SUPDENTRO")));
				zona.setCoordX(xls.getDouble(curCol, mapa.get("X")));
				zona.setCoordY(xls.getDouble(curCol, mapa.get("Y")));
				zona.setCrad(xls.getDouble(curCol, mapa.get("CRAD")));
				zona.setAguaUtil(xls.getDouble(curCol, mapa.get("AU INICIAL")));
				// Guardo la zona
				zona = geoDAO.crearOActualizar(zona);
				// A zone that can't be saved aborts the whole import, unlike crop rows below,
				// whose failures are only logged.
				if ((zona == null) || (zona.getId() == null) || (zona.getId() <= 0)) {
					throw new Exception("No se ha podido añadir la zona " + nombreZona
							+ "a la base de datos.");
				}
				// Añado la zona al mapa, por si fuera necesario su uso posterior
				zonas.put(nombreZona, zona);

				correctCols++;
				curCol++;
			}

			// The denominator counts every data column, so the first count is smaller when a blank
			// name stopped the loop early.
			log.writeLine(Level.INFO, "\t\tSe han creado " + correctCols + "/"
					+ (numCols - 2) + " zonas.");

			// Ya no necesito el mapa...
			mapa.clear();
			mapa = null;

			final Calendar fechaIni = panel.getFechaIni();
			final Calendar fechaFin = panel.getFechaFin();
			// Each panel bound is turned into a hydrological year so it can be compared with the
			// year sheet names; a missing bound leaves that side open.
			final Integer anyoHidroIni = (fechaIni != null) ? Utilidades
					.getAnyoHidrologico(fechaIni) : null;
			final Integer anyoHidroFin = (fechaFin != null) ? Utilidades
					.getAnyoHidrologico(fechaFin) : null;

			// Cojo el resto de datos
			// Matriz mes/año/cultivo
			int cursorRow, anyo = 0;
			int pgrCols = 0;
			// Sheets from index 1 on each hold one year; only a name that parses as an integer is
			// used, and any other sheet is skipped with a warning.
			for (int i = 1, numberSheets = xls.getNumberOfSheets(); (i < numberSheets)
					&& !isCancelled(); i++) {
				log.writeLine(Level.INFO,
						"\tImportando GEO (Hoja " + (i + 1) + "/" + numberSheets + ")");
				xls.setSheet(i);
				try {
					anyo = Integer.parseInt(xls.getSheetName());
				} catch (final NumberFormatException ignoreException) {
					log.writeLine(Level.WARNING, "\tLa hoja " + xls.getSheetName()
							+ " no es un año. Se salta a la siguiente.");
					log.flush();
					hayWarns = true;
					continue;
				}

				// Salto una hoja si no quiero el año (año hidrológico)
				if (((anyoHidroIni != null) && (anyoHidroIni > anyo))
						|| ((anyoHidroFin != null) && (anyoHidroFin < anyo))) {
					Utilidades.writeInLogs(Level.FINE, this.getClass(), anyo
							+ " omitido en la importación por elección del usuario.");
					continue;
				}

				// The header row "Cultivo/Zonas" is searched in column 1; zone names sit on that
				// row from column 2, and crop names are listed below it in column 1.
				cursorRow = xls.findRowOnCol(1, "Cultivo/Zonas");
				log.writeLine(Level.INFO, "\t\tImportando cultivos para el año " + anyo);

				// Recorro las columnas y se las asigno a las zonas
				final int numCols2 = xls.getNumberCols();
				curCol = 2;
				correctCols = 0;
				while ((curCol < numCols2) && !isCancelled()) {
					log.writeLine(Level.INFO, "\t\t curCol " + String.valueOf(curCol)
							+ " -- " + String.valueOf(numCols2));
					final String nombreZona = xls.getString(curCol, cursorRow);
					if ((nombreZona == null) || "".equals(nombreZona)) {
						// Un nombre de zona vacío se entiende como final de la hoja
						log.writeLine(
								Level.INFO,
								"\t\t\tNo se ha encontrado nombre de zona para la columna #"
										+ curCol + ". "
										+ "Se entiende como final de la hoja."
										);
						break;
					}
					final Geo zona = zonas.get(nombreZona);
					// A zone name that is neither on sheet 0 nor already in the database skips its
					// column with a warning.
					if (zona == null) {
						log.writeLine(
								Level.WARNING,
								"\t\t\tLa zona "
										+ nombreZona
										+ " no ha sido encontrada en la hoja GEO. "
										+ "Se omite los valores de esta columna."
								);
						curCol++;
						hayWarns = true;
						continue;
					}
					// Recorro las filas de la columna
					final int totRow = xls.getNumberRows(1);
					// Crop rows run from just below the header to the first blank crop name or the
					// last row of column 1.
					for (int j = cursorRow + 1; (j < totRow) && !isCancelled(); j++) {
						final String cultivo = xls.getString(1, j);
						if ((cultivo == null) || "".equals(cultivo)) {
							break;
						}
						final Double val = xls.getDouble(curCol, j);
						// Asigno el valor al cultivo concreto
						Cultivo cul = new Cultivo();
						cul.setGeoId(zona.getId());
						cul.setAnyo(anyo);
						cul.setNombre(cultivo);
						cul.setSuperficie(val);
						// Guardo el cultivo en la BBDD
						try {
							cul = cultivoDAO.crearOActualizar(cul);
							if ((cul == null) || (cul.getId() == null) || (cul.getId() <= 0)) {
								throw new Exception(
										"Los cambios no se han podido guardar correctamente en la base de datos.");
							}
						} catch (final Exception e) {
							// Ignoro el fallo del cultivo,
							// pero aviso de ello.
							log.writeLine(Level.WARNING, "\t\t\tEl cultivo "
									+ cultivo + " no se ha podido crear en la "
									+ "base de datos.");
							Utilidades.writeInLogs(e);
						}
					}
					// pgrCols counts the data columns of earlier year sheets; with totalCols 30,
					// pgrCols 10 and curCol 5, progress is (100 * 13) / 30 = 43.
					setProgress((100 * ((pgrCols + curCol) - 2)) / totalCols);
					publish();
					curCol++;
				}

				log.writeLine(
						Level.INFO,
						"\t\t\tCultivos para el año hidrológico "
								+ anyo + " importados correctamente."
						);
				// A checkpoint is requested once per finished year sheet, not once per row.
				DBServer.getInstance().doCheckpoint();
				log.flush();

				// Advances by every data column of this sheet, even when a blank zone name ended
				// the loop early.
				pgrCols += numCols2 - 2;
			}// Fin hojas xlsx GEO

		} else {
			log.writeLine(
					Level.SEVERE,
					"\tLa primera hoja del libro excel ha de ser la hoja GEO con "
							+ "los datos de las zonas."
					);
			throw new Exception(
					"La primera hoja del libro excel ha de ser la hoja GEO "
							+ "con los datos de las zonas. Revise que cumple con los requisitos."
					);
		}

		// Actualizo la progressbar
		setProgress(100);
		publish();

		// Cierro el documento
		xls.closeDocument();
		// Libero memoria
		xls = null;
		// Once the workbook is closed, the maps and DAOs are dropped and a garbage collection is
		// requested before the next step opens its own workbook.
		zonas.clear();
		zonas = null;
		geoDAO = null;
		cultivoDAO = null;
		System.gc();
	}

	/**
	 * Importa el fichero de CLIMA
	 *
	 * @param rutaFile
	 *            Ruta del fichero CLIMA
	 *
	 * @throws Exception
	 *             Si no puede parsear el excel.
	 */
	private void importClima(final String rutaFile) throws Exception {
		ClimaDAO climaDAO = new ClimaDAO();

		XlsFacade xls = new XlsFacade(rutaFile, false);

		// totalFilas sums, over every sheet, the rows of each data column from index 2 minus two
		// header rows; a sheet with columns 2 to 4 of 102 rows adds 300.
		int pgrRows = 0;
		final int numberSheets = xls.getNumberOfSheets();
		int totalFilas = 0;
		for (int i = 0; i < numberSheets; i++) {
			for (int j = 2; j < xls.setSheet(i).getColumns(); j++) {
				totalFilas += xls.getNumberRows(j) - 2;
			}
		}
		// Mapa nombre estación / id estación
		final HashMap<String, Long> estaciones = new HashMap<>();

		// Comienzo lectura CLIMA
		firePropertyChange("text_label", "", "Importando CLIMA...");
		// The sheet name sets the data type: "XY" holds station coordinates, and any other name is
		// a series of values keyed by the dates in column 1.
		for (int i = 0; (i < numberSheets) && !isCancelled(); i++) {
			log.writeLine(Level.INFO,
					"\tImportando CLIMA (Hoja " + (i + 1) + "/" + numberSheets + ")");

			xls.setSheet(i);

			// El nombre de la hoja es el tipo de datos (XY para las estaciones)
			String tipo = xls.getSheetName();
			if ((tipo == null) || (tipo.length() == 0)) {
				log.writeLine(Level.WARNING,
						"\t\tLa hoja #" + (i + 1)
								+ " no tiene nombre por lo que no se puede establecer un tipo. "
								+ "Se salta a la siguiente."
						);
				log.flush();
				pgrRows += xls.getNumberRows(1);
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}
			tipo = tipo.trim();

			// The estaciones map is filled only while the XY sheet is read, so a type sheet read
			// before XY finds no stations and skips every column.
			if (tipo.equalsIgnoreCase("XY")) {
				log.writeLine(Level.INFO, "\t\tComienza importación de las estaciones.");
				EstacionDAO estDAO = new EstacionDAO();
				// Without a date range every station of the project, and with it all its climate
				// data, is deleted before the XY sheet is read again.
				if ((panel.getFechaIni() == null) && (panel.getFechaFin() == null)) {
					estDAO.eliminarPorProyecto(proyecto.getId());
				}

				final int numCols = xls.getNumberCols();
				int correctCols = 0;

				// Recorro las columnas en busca de estaciones
				for (int j = 2; (j < numCols) && !isCancelled(); j++) {
					// Station names sit on row 1 of each column from index 2, and the first blank
					// name ends the sheet.
					final String estacion = xls.getString(j, 1);
					if ((estacion == null) || (estacion.length() == 0)) {
						log.writeLine(
								Level.INFO,
								"\t\tNo se ha encontrado nombre de estación para la columna #"
										+ j + ". " + "Se entiende como final de hoja."
								);
						break;
					}

					log.writeLine(Level.INFO,
							"\t\tImportando datos para la estación " + estacion);
					Estacion obj = new Estacion();
					obj.setNombre(estacion);
					obj.setProId(proyecto.getId());
					// Recorro las filas
					final int numRows = xls.getNumberRows(j);
					// From row 2 down, rows labelled X or Y in column 1 set the coordinates, and
					// the first other label stops the column; labels X, Y, then blank read two
					// rows.
					for (int k = 2; (k < numRows) && !isCancelled(); k++) {
						if ("X".equals(xls.getString(1, k))) {
							obj.setCoordX(xls.getDouble(j, k));
						} else if ("Y".equals(xls.getString(1, k))) {
							obj.setCoordY(xls.getDouble(j, k));
						} else {
							break;
						}
					}
					// The saved station's id is stored under its name so the type sheets can find
					// it; a station saved twice keeps the last id.
					obj = estDAO.crearOActualizar(obj);
					estaciones.put(obj.getNombre(), obj.getId());
					correctCols++;
				}
				// Fin estaciones
				log.writeLine(Level.INFO, "\t\tSe han importado " + correctCols + " de "
						+ numCols + " estaciones.");
				log.flush();

				pgrRows += xls.getNumberRows(1);
				setProgress((100 * pgrRows) / totalFilas);
				publish();
			} else {
				// Compruebo que la hoja tenga fechas en la primera columna...
				if (!bl.checkHojaClima(xls.getColumn(1))) {
					log.writeLine(Level.WARNING,
							"\tLa hoja " + xls.getSheetName() + " no cumple el formato "
									+ "adecuado para la hoja CLIMA. Se salta.");
					hayWarns = true;
					continue;
				}

				log.writeLine(Level.INFO,
						"\t\tImportando valores de estaciones para el tipo " + tipo);

				final Date fechaIni = (panel.getFechaIni() != null) ? panel.getFechaIni()
						.getTime() : null;
				final Date fechaFin = (panel.getFechaFin() != null) ? panel.getFechaFin()
						.getTime() : null;
				// Recorro las columnas, buscando estaciones
				final int numCols = xls.getNumberCols();
				int correctCols = 0;
				for (int j = 2; (j < numCols) && !isCancelled(); j++) {
					final String estacion = xls.getString(j, 1);

					if ((estacion == null) || (estacion.length() == 0)) {
						log.writeLine(Level.INFO,
								"\t\t\tNo se ha encontrado estacion para la columna #" + j
										+ ". Se entiende como final de hoja.");
						break;
					}

					// A station missing from the XY sheet is skipped without setting hayWarns.
					if (estaciones.get(estacion) == null) {
						log.writeLine(Level.INFO, "\t\\tLa estacion " + estacion
								+ " no tiene coordenadas asignadas. Se omite.");
						continue;
					}
					log.writeLine(Level.INFO,
							"\t\t\tImportando valores para la estacion " + estacion);

					// Borro primero los anteriores datos de la BD
					final Date[] rango = acotarBorrado(xls.getDate(1, 2),
							xls.getDate(1, xls.getNumberRows(Integer.valueOf(1)) - 1), fechaIni, fechaFin);
					// The stored values for this station and type are deleted over the sheet's
					// date range (row 2 to the last row of column 1), narrowed by acotarBorrado to
					// the panel range, so only the days read again are replaced.
					climaDAO.eliminar(
							estaciones.get(estacion),
							tipo,
							rango[0],
							rango[1]
							);
					// One Clima object is reused for every row of this column; only the date and
					// value change between calls to crearOActualizar.
					Clima obj = new Clima();
					obj.setEstId(estaciones.get(estacion));
					obj.setTipo(tipo);

					// Recorro las filas
					int k = 2;
					final int numRows = xls.getNumberRows(j);
					Integer correctRows = 0;
					for (; (k < numRows) && !isCancelled(); k++) {
						// Obtengo la fecha
						obj.setFecha(xls.getDate(1, k));
						// Rows are filtered in order: a missing date skips the row, a date before
						// the start skips it, and a date more than one day (86400000 ms) past the
						// end stops the column. Any rows after that are never read, so column 1 is
						// expected in ascending order.
						if (obj.getFecha() == null) {
							log.writeLine(Level.WARNING, "\t\t\t\tLa fecha en la fila #" + k
									+ " no es válida. Se salta a la siguiente fila.");
							continue;
						} else if ((fechaIni != null) && (obj.getFecha().compareTo(fechaIni) < 0)) {
							Utilidades.writeInLogs(Level.FINE, this.getClass(),
									"La fecha " + obj.getFecha().toString()
											+ " ha sido omitida por decision del usuario.");
							continue;
						} else if ((fechaFin != null)
								&& (obj.getFecha().getTime() > fechaFin.getTime() + 86400000l)) {
							// Salgo del bucle porque ya no hay ninguna fecha
							// válida
							Utilidades.writeInLogs(Level.FINE, this.getClass(),
									"La fecha " + obj.getFecha().toString()
											+ " ha sido omitida por decision del usuario.");
							break;
						}

						// Obtengo el valor
						obj.setValor(xls.getDouble(j, k));

						final Clima tmp = climaDAO.crearOActualizar(obj);
						if ((tmp != null) && (tmp.getId() != null) && (tmp.getId() > 0)) {
							correctRows++;
						}
						// Progress counts rows: pgrRows holds the rows of earlier columns, and k -
						// 2 the rows already walked in this one.
						setProgress((100 * ((pgrRows + k) - 2)) / totalFilas);
						publish();
					}
					log.writeLine(Level.INFO, "\t\t\tSe han creado " + correctRows
							+ " de " + (numRows - 2) + " filas.");
					// Advances by the rows actually walked, which is fewer than the column holds
					// when the end-date check stopped the loop.
					pgrRows += k - 2;
					correctCols++;
				}
				log.writeLine(Level.INFO, "\t\t" + correctCols
						+ " estaciones con valores de clima leídos.");
				DBServer.getInstance().doCheckpoint();
				log.flush();
			}
		} // Fin hojas xlsx CLIMA

		// Actualizo la progressbar
		setProgress(100);
		publish();

		// Cierro el documento
		xls.closeDocument();
		// Libero memoria
		xls = null;
		climaDAO = null;
		pgrRows = totalFilas = 0;
		System.gc();
	}

	/**
	 * Importa el fichero de AGRO
	 *
	 * @param rutaFile
	 *            Ruta del fichero AGRO
	 *
	 * @throws Exception
	 *             Si no puede parsear el excel.
	 */
	private void importAgro(final String rutaFile) throws Exception {
		// Each sheet of this workbook is one comarca whose rows are crops, saved through AgroDAO.
		AgroDAO agroDAO = new AgroDAO();

		XlsFacade xls = new XlsFacade(rutaFile, false);

		int pgrRows = 0;
		final int numberSheets = xls.getNumberOfSheets();
		int totalFilas = 0;
		// This sum starts at column 0, so every column's row count minus two is included in the
		// progress total.
		for (int i = 0; i < numberSheets; i++) {
			for (int j = 0; j < xls.setSheet(i).getColumns(); j++) {
				totalFilas += xls.getNumberRows(j) - 2;
			}
		}

		// Comienzo lectura AGRO
		firePropertyChange("text_label", "", "Importando AGRO...");
		for (int i = 0; (i < numberSheets) && !isCancelled(); i++) {
			log.writeLine(Level.INFO,
					"\tImportando AGRO (Hoja " + (i + 1) + "/" + numberSheets + ")");

			xls.setSheet(i);
			// The sheet name is stored as the comarca on every crop row of the sheet.
			final String comarca = xls.getSheetName();

			if ((comarca == null) || "".equals(comarca)) {
				log.writeLine(Level.WARNING,
						"\t\tLa hoja #" + (i + 1)
								+ " no tiene nombre por lo que no se puede establecer la comarca. "
								+ "Se salta a la siguiente."
						);
				log.flush();
				pgrRows += xls.getNumberRows(1) - 2; // Me salto la cabecera
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			HashMap<String, Integer> mapa = null;
			// Importo el mapa de la hoja. Se usa en todas las columnas
			// para no ir calculando qué dato toca en cada momento
			if ((xls.getNumberRows(1) >= 2) && ((mapa = bl.crearMapaAgro(xls, 1)) != null)) {
				log.writeLine(Level.INFO, "\t\tImportando cultivos para la comarca "
						+ comarca);

				// One Agro object carries the project and comarca for the whole sheet and is
				// refilled for each crop row.
				Agro obj = new Agro();
				obj.setProId(proyecto.getId());
				obj.setComarca(comarca);

				final int numRows = xls.getNumberRows(mapa.get("Cultivo/mes"));
				int j = 2;
				int correctRows = 0;
				// Crop rows start at row 2 and stop at the first blank crop name.
				for (; (j < numRows) && !isCancelled(); j++) {
					// Obtengo el cultivo
					final String cultivo = xls.getString(mapa.get("Cultivo/mes"), j);
					if ((cultivo == null) || (cultivo.length() == 0)) {

						log.writeLine(Level.WARNING,
								"\t\t\tEl nombre de cultivo de la fila #" + j
										+ " es incorrecto." + " Se entiende como final de la hoja.");
						break;
					}

					obj.setCultivo(cultivo);
					// Twelve Kc values are read as doubles and twelve Nd values as integers, each
					// from the column its label maps to.
					obj.setKc1(xls.getDouble(mapa.get("Kc1"), j));
					obj.setKc2(xls.getDouble(mapa.get("Kc2"), j));
					obj.setKc3(xls.getDouble(mapa.get("Kc3"), j));
					obj.setKc4(xls.getDouble(mapa.get("Kc4"), j));
					obj.setKc5(xls.getDouble(mapa.get("Kc5"), j));
					obj.setKc6(xls.getDouble(mapa.get("Kc6"), j));
					obj.setKc7(xls.getDouble(mapa.get("Kc7"), j));
					obj.setKc8(xls.getDouble(mapa.get("Kc8"), j));
					obj.setKc9(xls.getDouble(mapa.get("Kc9"), j));
					obj.setKc10(xls.getDouble(mapa.get("Kc10"), j));
					obj.setKc11(xls.getDouble(mapa.get("Kc11"), j));
					obj.setKc12(xls.getDouble(mapa.get("Kc12"), j));
					obj.setNd1(xls.getInteger(mapa.get("Nd1"), j));
					obj.setNd2(xls.getInteger(mapa.get("Nd2"), j));
					obj.setNd3(xls.getInteger(mapa.get("Nd3"), j));
					obj.setNd4(xls.getInteger(mapa.get("Nd4"), j));
					obj.setNd5(xls.getInteger(mapa.get("Nd5"), j));
					obj.setNd6(xls.getInteger(mapa.get("Nd6"), j));
					obj.setNd7(xls.getInteger(mapa.get("Nd7"), j));
					obj.setNd8(xls.getInteger(mapa.get("Nd8"), j));
					obj.setNd9(xls.getInteger(mapa.get("Nd9"), j));
					obj.setNd10(xls.getInteger(mapa.get("Nd10"), j));
					obj.setNd11(xls.getInteger(mapa.get("Nd11"), j));
					obj.setNd12(xls.getInteger(mapa.get("Nd12"), j));
					obj.setRto(xls.getDouble(mapa.get("Rto"), j));
					obj.setEn(xls.getDouble(mapa.get("EN"), j));

					// A row that fails to save only leaves the success count lower; no warning is
					// written for it.
					final Agro tmp = agroDAO.crearOActualizar(obj);
					if ((tmp != null) && (tmp.getId() != null) && (tmp.getId() > 0)) {
						correctRows++;
					}
					setProgress((100 * ((pgrRows + j) - 2)) / totalFilas);
					publish();
				}
				log.writeLine(Level.INFO, "\t\tSe han creado " + correctRows + " de "
						+ (numRows - 2) + " filas.");
				pgrRows += j - 2;
			} else {
				log.writeLine(Level.WARNING, "\tLa hoja " + comarca
						+ " del archivo AGRO no cumple el formato adecuado. " + "Se salta.");
				hayWarns = true;
				// The continue is needed on this path: mapa is null here, and the cleanup below
				// calls mapa.clear().
				continue;
			}

			// Libero memoria
			mapa.clear();
			mapa = null;
			DBServer.getInstance().doCheckpoint();
			log.flush();
		} // Fin hojas xlsx AGRO

		// Actualizo la progressbar
		setProgress(100);
		publish();

		xls.closeDocument();
		// Libero memoria
		xls = null;
		agroDAO = null;
		pgrRows = totalFilas = 0;
		System.gc();
	}

	/**
	 * Importa el fichero de RIEGO
	 *
	 * @param rutaFile
	 *            Ruta del fichero RIEGO
	 *
	 * @throws Exception
	 *             Si no puede parsear el excel.
	 */
	private void importRiego(final String rutaFile) throws Exception {
		RiegoDAO riegoDAO = new RiegoDAO();

		XlsFacade xls = new XlsFacade(rutaFile, false);

		int pgrRows = 0;
		final int numberSheets = xls.getNumberOfSheets();
		int totalFilas = 0;
		for (int i = 0; i < numberSheets; i++) {
			for (int j = 2; j < xls.setSheet(i).getColumns(); j++) {
				totalFilas += xls.getNumberRows(j) - 2;
			}
		}
		// Panel bounds become Dates for the row filters; a missing bound leaves that side open.
		final Date fechaIni = (panel.getFechaIni() != null) ? panel.getFechaIni().getTime() : null;
		final Date fechaFin = (panel.getFechaFin() != null) ? panel.getFechaFin().getTime() : null;

		// Comienzo lectura RIEGO
		firePropertyChange("text_label", "", "Importando RIEGO...");
		// Maps each zone name of the project to its id; columns are matched against this map,
		// which is read once before any sheet.
		HashMap<String, Long> zonasId = bl.getZonasId(proyecto.getId());

		for (int i = 0; (i < numberSheets) && !isCancelled(); i++) {
			log.writeLine(Level.INFO,
					"\tImportando RIEGO (Hoja " + (i + 1) + "/" + numberSheets + ")");

			xls.setSheet(i);
			// The sheet name is stored as the irrigation type on every value of the sheet.
			final String tipo = xls.getSheetName();

			if ((tipo == null) || "".equals(tipo)) {
				log.writeLine(Level.WARNING,
						"\t\tLa hoja #" + (i + 1)
								+ " no tiene nombre por lo que no se puede establecer el tipo de "
								+ "riego. Se salta a la siguiente.");
				log.flush();
				// Me salto la cabecera
				pgrRows += (xls.getNumberCols() - 2) * (xls.getNumberRows(1) - 2);
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			// Compruebo que la hoja tenga fechas en la primera columna...
			if (!bl.checkHojaRiego(xls.getColumn(1))) {
				log.writeLine(Level.WARNING,
						"\tLa hoja " + tipo + " del archivo RIEGO no cumple el formato "
								+ "adecuado. Se salta.");
				hayWarns = true;
				continue;
			}

			Riego obj = new Riego();
			obj.setTipo(tipo);
			log.writeLine(Level.INFO,
					"\t\tImportando valores de riego para el tipo " + tipo);
			// Recorro cada columna
			final int numCols = xls.getNumberCols();
			int j = 2;
			int correctCols = 0;
			while ((j < numCols) && !isCancelled()) {
				// Zone names sit on row 1 of each column from index 2, and the first blank name
				// ends the sheet.
				final String zona = xls.getString(j, 1);
				if ((zona == null) || "".equals(zona)) {
					log.writeLine(Level.INFO,
							"\t\tNo se ha encontrado zona en la columna #" + j
									+ ". Se interpreta como final de hoja.");
					break;
				}
				// A zone that isn't in the project map skips its column with an INFO line and does
				// not set hayWarns.
				if (zonasId.get(zona) == null) {
					log.writeLine(Level.INFO, "\t\tNo se ha encontrado la zona de estudio "
							+ zona + " para este proyecto. Se omite.");
					j++;
					continue;
				}

				// Recorro cada fila
				final int numRows = xls.getNumberRows(j);
				int k = 2;
				// Unboxing here can't fail, since a null id was ruled out just above.
				final long currentGeo = zonasId.get(zona);
				int correctRows = 0;
				for (; (k < numRows) && !isCancelled(); k++) {
					// The same date filters as in the CLIMA step: a missing date or one before the
					// start skips the row, and a date past the end plus one day stops the column.
					obj.setFecha(xls.getDate(1, k));
					if (obj.getFecha() == null) {
						log.writeLine(
								Level.WARNING,
								"\t\t\tLa fecha para la fila #" + k
										+ " es inválida. Se salta a la siguiente fila.");
						continue;
					} else if ((fechaIni != null) && (obj.getFecha().compareTo(fechaIni) < 0)) {
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + obj.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						continue;
					} else if ((fechaFin != null)
							&& (obj.getFecha().getTime() > fechaFin.getTime() + 86400000l)) {
						// Salgo del bucle porque ya no hay ninguna fecha válida
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + obj.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						break;
					}

					obj.setGeoId(currentGeo);
					obj.setValor(xls.getDouble(j, k));
					// obj becomes the instance the DAO returns and is reused for the next row and
					// column, with date, zone and value set again each time.
					obj = riegoDAO.crearOActualizar(obj);
					if ((obj != null) && (obj.getId() != null) && (obj.getId() > 0)) {
						correctRows++;
					}
					setProgress((100 * ((pgrRows + k) - 2)) / totalFilas);
					publish();
				}
				log.writeLine(Level.INFO, "\t\t\tSe han creado " + correctRows + " de "
						+ (numRows - 2) + " filas para la zona " + zona + ".");
				// Advances by the rows walked in this column, k - 2.
				pgrRows += k - 2;
				correctCols++;
				j++;
			}
			log.writeLine(Level.INFO, "\t\t" + correctCols + " zonas de riego leídas.");
			correctCols = 0;

			DBServer.getInstance().doCheckpoint();
			log.flush();
		} // Fin hojas xlsx RIEGO

		setProgress(100);
		publish();

		xls.closeDocument();
		xls = null;
		riegoDAO = null;
		pgrRows = totalFilas = 0;
		System.gc();
	}

	/**
	 * Importa el fichero de FH.
	 *
	 * @param rutaFile
	 *            Fichero de FH.
	 * @param es
	 *            Flag 'E' o 'S' del libro (FHE o FHS).
	 *
	 * @throws Exception
	 *             Si no puede parsear el excel.
	 */
	private void importFh(final String rutaFile, final char es) throws Exception {
		FlujoHidricoDAO fhDAO = new FlujoHidricoDAO();
		FlujoHidricoValorDAO fhvDAO = new FlujoHidricoValorDAO();

		XlsFacade xls = new XlsFacade(rutaFile, false);
		// Holds the flow names already read from this workbook; it is local to each call, so FHE
		// and FHS names are checked separately.
		List<String> nombres = new ArrayList<>();

		int totalFilas = 0, pgrRows = 0;
		final int numberSheets = xls.getNumberOfSheets();
		// Unlike the other steps, this total counts every row of each data column, headers
		// included, and the skip paths below advance by the same full counts.
		for (int i = 0; i < numberSheets; i++) {
			for (int j = 2; j < xls.setSheet(i).getColumns(); j++) {
				totalFilas += xls.getNumberRows(j);
			}
		}

		final Date fechaIni = (panel.getFechaIni() != null) ? panel.getFechaIni().getTime() : null;
		final Date fechaFin = (panel.getFechaFin() != null) ? panel.getFechaFin().getTime() : null;

		// Comienzo lectura FH
		firePropertyChange("text_label", "", "Importando FH" + es + "...");
		for (int i = 0; (i < numberSheets) && !isCancelled(); i++) {
			log.writeLine(Level.INFO,
					"\tImportando FH" + es + " (Hoja " + (i + 1) + "/" + numberSheets + ")");

			xls.setSheet(i);
			final String tipo = xls.getSheetName();

			// Only sheets named SUPERFICIAL or SUBTERRANEA are imported; any other name, not only
			// an empty one, is skipped with a warning and its rows counted as done.
			if ((tipo == null) || "".equals(tipo)
					|| (!"SUPERFICIAL".equals(tipo) && !"SUBTERRANEA".equals(tipo))) {
				log.writeLine(Level.WARNING,
						"\tLa hoja #" + (i + 1)
								+ " no tiene nombre por lo que no se puede establecer el tipo. "
								+ "Se salta a la siguiente.");
				log.flush();
				for (int j = 2; j < xls.getNumberCols(); j++) {
					pgrRows += xls.getNumberRows(j);
				}
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			HashMap<String, Integer> mapa = null;
			// Importo el mapa de la hoja. Se usa en todas las columnas
			// para no ir calculando qué dato toca en cada momento
			if ((mapa = bl.crearMapaFH(xls, tipo, 1)) == null) {
				log.writeLine(Level.WARNING, "\tLa hoja " + tipo + " del archivo FH" + es
						+ " no cumple el formato adecuado. Se salta.");
				for (int col = 2; col < xls.getNumberCols(); col++) {
					pgrRows += xls.getNumberRows(col);
				}
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			// One FlujoHidrico object per sheet carries the type, the E/S flag and the project,
			// and is refilled for each column.
			FlujoHidrico obj = new FlujoHidrico();
			obj.setTipo(tipo);
			obj.setEs(es);
			obj.setProId(proyecto.getId());

			// Recorro cada columna
			final int numCols = xls.getNumberCols();
			Integer correctCols = 0;
			int j = 2;
			while ((j < numCols) && !isCancelled()) {
				// Each column from index 2 is one flow named on the "Coefi./flujo" row.
				final String nombre = xls.getString(j, mapa.get("Coefi./flujo"));
				if ((nombre == null) || "".equals(nombre)) {
					log.writeLine(Level.INFO,
							"\t\tEl nombre del Coefi./flujo es inválido. Se interpreta como final de hoja.");

					// Every remaining column is counted as done so the progress total stays
					// consistent when a blank name ends the sheet.
					for (; j < numCols; j++) {
						pgrRows += xls.getNumberRows(j);
					}
					setProgress((100 * pgrRows) / totalFilas);
					publish();
					break;
				} else if (nombres.contains(nombre)) {
					// The name list spans all sheets of the workbook, so a name already read on
					// SUPERFICIAL also makes a SUBTERRANEA column with that name be skipped.
					log.writeLine(Level.WARNING, "\t\tLa entrada " + nombre
							+ " está repetida en el libro FH" + es + ". Se omite la columna "
							+ xls.getColumnName(j));

					pgrRows += xls.getNumberRows(j);
					setProgress((100 * pgrRows) / totalFilas);
					j++;
					hayWarns = true;
					continue;
				}
				obj.setNombre(nombre);
				nombres.add(nombre);
				log.writeLine(Level.INFO, "\t\tLeyendo Coefi./flujo " + nombre);

				// A map that contains K1 means the K1, K2 and u rows are read; otherwise the L, K
				// and i rows are read.
				if (mapa.get("K1") != null) {
					obj.setK1(xls.getInteger(j, mapa.get("K1")));
					obj.setK2(xls.getInteger(j, mapa.get("K2")));
					obj.setU(xls.getInteger(j, mapa.get("u")));
				} else {
					obj.setL(xls.getInteger(j, mapa.get("L")));
					obj.setK(xls.getInteger(j, mapa.get("K")));
					obj.setI(xls.getInteger(j, mapa.get("i")));
				}
				log.writeLine(Level.INFO, "\t\t\tRecogiendo valores.");
				FlujoHidrico tmp;
				// Guardo antes el flujo de cada hoja
				tmp = fhDAO.crearOActualizar(obj);
				if ((tmp != null) && (tmp.getId() != null) && (tmp.getId() > 0)) {
					correctCols++;
				}

				// Primero borro los datos iniciales
				final Date[] rango = acotarBorrado(xls.getDate(1, 7),
						xls.getDate(1, xls.getNumberRows(Integer.valueOf(1)) - 1), fechaIni, fechaFin);
				// Stored values of this flow are deleted over the sheet's date range, row 7 to the
				// last row of column 1, narrowed by acotarBorrado to the panel range.
				fhvDAO.eliminar(tmp.getId(), rango[0], rango[1]);

				final int numRows = xls.getNumberRows(j);
				// Dated values start at row 7; the rows above it hold the name and parameters.
				int k = 7;
				int correctRows = 0;
				for (; (k < numRows) && !isCancelled(); k++) {
					final FlujoHidricoValor valor = new FlujoHidricoValor();
					valor.setFhId(tmp.getId());
					valor.setFecha(xls.getDate(1, k));
					if (valor.getFecha() == null) {
						continue;
					}

					if ((fechaIni != null) && (valor.getFecha().compareTo(fechaIni) < 0)) {
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + valor.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						continue;
					} else if ((fechaFin != null)
							&& (valor.getFecha().getTime() > fechaFin.getTime() + 86400000l)) {
						// Salgo del bucle porque ya no hay ninguna fecha válida
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + valor.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						break;
					}

					valor.setValor(xls.getDouble(j, k));
					// Each value is saved at once and its result is not checked, so correctRows
					// counts every row that passed the date filters.
					fhvDAO.crearOActualizar(valor);
					setProgress((100 * ((pgrRows + k) - 7)) / totalFilas);
					publish();
					correctRows++;
				}
				log.writeLine(Level.INFO, "\t\t\tSe han leido " + correctRows + "/"
						+ (numRows - 7) + " valores.");
				// Advances by the column's full row count, matching how totalFilas was summed.
				pgrRows += xls.getNumberRows(j);
				j++;
			}
			log.writeLine(Level.INFO, "\tSe han importado " + correctCols + "/" + (numCols - 2)
					+ " " + "Coefi./flujo" + ".");

			// Libero memoria
			obj = null;
			mapa.clear();
			mapa = null;
			DBServer.getInstance().doCheckpoint();
			log.flush();
		} // Fin hojas xlsx FH

		// Actualizo la progressbar
		setProgress(100);
		publish();

		// Cierro el documento
		xls.closeDocument();
		// Libero memoria
		xls = null;
		fhDAO = null;
		nombres.clear();
		nombres = null;
		totalFilas = pgrRows = 0;
		System.gc();
	}

	/**
	 * Importa el fichero de ALMACENAMIENTO.
	 *
	 * @param rutaFile
	 *            Fichero de ALMACENAMIENTO.
	 *
	 * @throws Exception
	 *             Si no puede parsear el excel.
	 */
	private void importAlm(final String rutaFile) throws Exception {
		// Storage units are saved through AcuiferoDAO and their dated values through
		// AcuiferoValorDAO.
		AcuiferoDAO dao = new AcuiferoDAO();
		AcuiferoValorDAO valorDAO = new AcuiferoValorDAO();

		XlsFacade xls = new XlsFacade(rutaFile, false);
		List<String> nombres = new ArrayList<>();

		int totalFilas = 0, pgrRows = 0;
		final int numberSheets = xls.getNumberOfSheets();
		for (int i = 0; i < numberSheets; i++) {
			for (int j = 2; j < xls.setSheet(i).getColumns(); j++) {
				totalFilas += xls.getNumberRows(j);
			}
		}
		final Date fechaIni = (panel.getFechaIni() != null) ? panel.getFechaIni().getTime() : null;
		final Date fechaFin = (panel.getFechaFin() != null) ? panel.getFechaFin().getTime() : null;

		// Comienzo lectura ALM
		firePropertyChange("text_label", "", "Importando ALM...");
		for (int i = 0; (i < numberSheets) && !isCancelled(); i++) {
			log.writeLine(Level.INFO,
					"\tImportando ALM (Hoja " + (i + 1) + "/" + numberSheets + ")");

			xls.setSheet(i);
			final String tipo = xls.getSheetName();
			if ((tipo == null) || "".equals(tipo)) {
				log.writeLine(Level.WARNING,
						"\tLa hoja #" + (i + 1)
								+ " no tiene nombre por lo que no se puede establecer el tipo "
								+ "de almacenamiento. " + "Se salta a la siguiente.");
				log.flush();
				for (int j = 2; j < xls.getNumberCols(); j++) {
					pgrRows += xls.getNumberRows(j);
				}
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			} else if ("SUELOS".equals(tipo)) {
				log.writeLine(Level.WARNING,
						"\tLa hoja " + tipo + " está obsoleta. Por favor, "
								+ "revise la documentación.");
				log.flush();
				for (int j = 2; j < xls.getNumberCols(); j++) {
					pgrRows += xls.getNumberRows(j);
				}
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			HashMap<String, Integer> mapa = null;
			// Importo el mapa de la hoja. Se usa en todas las columnas
			// para no ir calculando qué dato toca en cada momento
			if ((mapa = bl.crearMapaAlm(xls, 1)) == null) {
				log.writeLine(Level.WARNING, "\tLa hoja " + tipo
						+ " del archivo ALM no cumple el formato adecuado. Se salta.");
				for (int col = 2; col < xls.getNumberCols(); col++) {
					pgrRows += xls.getNumberRows(col);
				}
				setProgress((100 * pgrRows) / totalFilas);
				publish();
				hayWarns = true;
				continue;
			}

			Acuifero obj = new Acuifero();
			obj.setProId(proyecto.getId());
			obj.setTipo(tipo);

			// Recorro cada columna
			final int numCols = xls.getNumberCols();
			Integer correctCols = 0;
			int j = 2;
			while ((j < numCols) && !isCancelled()) {
				// Each column from index 2 is one storage unit named on the "varios/acuifero" row,
				// and the first blank name ends the sheet.
				final String nombre = xls.getString(j, mapa.get("varios/acuifero"));
				if ((nombre == null) || "".equals(nombre)) {
					log.writeLine(Level.INFO,
							"\t\tEl nombre de almacenamiento es inválido. Se interpreta como final de hoja.");

					for (; j < numCols; j++) {
						pgrRows += xls.getNumberRows(j);
					}
					setProgress((100 * pgrRows) / totalFilas);
					publish();
					break;
				} else if (nombres.contains(nombre)) {
					log.writeLine(Level.WARNING, "\t\tEl almacenamiento " + nombre
							+ " esta repetido en el libro. Se omite la columna "
							+ xls.getColumnName(j));

					pgrRows += xls.getNumberRows(j);
					setProgress((100 * pgrRows) / totalFilas);
					j++;
					hayWarns = true;
					continue;
				}
				obj.setNombre(nombre);
				nombres.add(nombre);
				log.writeLine(Level.INFO, "\t\tLeyendo almacenamiento " + nombre);

				obj.setSuperficie(xls.getDouble(j, mapa.get("SUPERFICIE")));
				obj.setPorosidad(xls.getInteger(j, mapa.get("POROSIDAD")));
				obj.calcularValorinicial(xls.getDouble(j, mapa.get("Inicial")));
				log.writeLine(Level.INFO, "\t\tAsignados valores almacenamiento " + nombre);

				Acuifero tmp;
				// Guardo antes el almacenamiento de cada columna
				tmp = dao.crearOActualizar(obj);
				if ((tmp != null) && (tmp.getId() != null) && (tmp.getId() > 0)) {
					correctCols++;
				} else {
					log.writeLine(Level.WARNING, "El acuifero "
							+ nombre
							+ " no ha podido ser guardado en la base de datos. Se omite la búsqueda de valores.");

					pgrRows += xls.getNumberRows(j);
					j++;
					continue;
				}

				log.writeLine(Level.INFO, "\t\t\tRecogiendo valores.");
				// Values are gathered in a list and saved in one call after the loop, unlike the
				// FH step, which saves each row as it goes.
				obj.setValores(new ArrayList<AcuiferoValor>());
				// Primero borro los datos iniciales
				final Date[] rango = acotarBorrado(xls.getDate(1, 8),
						xls.getDate(1, xls.getNumberRows(Integer.valueOf(1)) - 1), fechaIni, fechaFin);
				// Stored values are deleted over the sheet's date range, row 8 to the last row of
				// column 1, narrowed by acotarBorrado to the panel range.
				valorDAO.eliminar(tmp.getId(), rango[0], rango[1]);

				final int numRows = xls.getNumberRows(j);
				// Dated values start at row 8 here, one row lower than in the FH sheets.
				int k = 8;
				int correctRows = 0;
				for (; (k < numRows) && !isCancelled(); k++) {
					final AcuiferoValor valor = new AcuiferoValor();
					valor.setAcuId(tmp.getId());
					valor.setFecha(xls.getDate(1, k));
					if (valor.getFecha() == null) {
						continue;
					}

					if ((fechaIni != null) && (valor.getFecha().compareTo(fechaIni) < 0)) {
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + valor.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						continue;
					} else if ((fechaFin != null)
							&& (valor.getFecha().getTime() > fechaFin.getTime() + 86400000l)) {
						// Salgo del bucle porque ya no hay ninguna fecha válida
						Utilidades.writeInLogs(Level.FINE, this.getClass(),
								"La fecha " + valor.getFecha().toString()
										+ " ha sido omitida por decision del usuario.");
						break;
					}

					valor.setValor(xls.getDouble(j, k));
					obj.getValores().add(valor);
					setProgress((100 * ((pgrRows + k) - 8)) / totalFilas);
					publish();
					correctRows++;
				}
				log.writeLine(Level.INFO, "\t\t\tSe han leido " + correctRows + "/"
						+ (numRows - 8) + " valores.");
				// The whole list for this column is written at once; correctRows counts only the
				// rows gathered, not the rows saved.
				valorDAO.crearOActualizar(obj.getValores());
				pgrRows += xls.getNumberRows(j);
				j++;

				// The list is emptied and detached so that the obj reused for the next column
				// carries no values from this one.
				obj.getValores().clear();
				obj.setValores(null);
			}
			log.writeLine(Level.INFO, "\tSe han importado " + correctCols + "/" + (numCols - 2)
					+ " " + "almacenamiento" + ".");

			// Libero memoria
			obj = null;
			mapa.clear();
			mapa = null;
			DBServer.getInstance().doCheckpoint();
			log.flush();
		} // Fin hojas xlsx ALM

		// Actualizo la progressbar
		setProgress(100);
		publish();
		// Cierro el documento
		xls.closeDocument();
		// Libero memoria
		xls = null;
		dao = null;
		valorDAO = null;
		nombres.clear();
		nombres = null;
		totalFilas = pgrRows = 0;
		System.gc();
	}

	/**
	 * Acota al rango de fechas elegido en el panel el rango de la hoja cuyos datos se borran antes
	 * de importarla, para que solo se borren los dias que se vuelven a importar.
	 */
	private static Date[] acotarBorrado(Date desde, Date hasta, final Date fechaIni, final Date fechaFin) {
		// The start moves up to fechaIni when it is missing or earlier. The end becomes fechaFin
		// plus one day (86400000 ms), the same cutoff the import loops use, when it is missing or
		// later. With a sheet covering day 1 to day 365 and a panel range of day 60 to day 90, the
		// result is day 60 to the start of day 91; with no panel dates the sheet's own range is
		// returned unchanged, nulls included.
		if ((fechaIni != null) && ((desde == null) || desde.before(fechaIni))) {
			desde = fechaIni;
		}
		if (fechaFin != null) {
			final Date limite = new Date(fechaFin.getTime() + 86400000l);
			if ((hasta == null) || hasta.after(limite)) {
				hasta = limite;
			}
		}
		return new Date[] { desde, hasta };
	}
}
