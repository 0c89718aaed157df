/*
 * Swing form for importing data from Excel files: two date choosers and seven path fields, each
 * with a browse button filtered to .xls. Paths live in the active project's rutasImp map, keyed by
 * the same literal names given to crearCampo. The constructor reads them from the map, and
 * browsing, cancelling and accepting write them back. Aceptar checks each path, clears unusable
 * ones, and asks before skipping them. It then opens the project log and runs ImportarTask through
 * PanelProgreso with this panel as its argument. callbackImportacion takes a code and message,
 * logs them, shows a dialog, and ends that log.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.tareas.ImportarTask;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.FiltroArchivos;
import com.jalvitro.view.util.SpringUtilities;
import com.jalvitro.view.util.UtilidadesGui;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * Presenta un formulario para elegir los ficheros de los que se quiere importar información 
 * Una vez seleccionados la publica en la aplicacion de datos del proyecto actual.
 */
public class PanelImportar extends JPanel {
	
	/**
	 * Null except between a started import and its callbackImportacion, which writes to it,
	 * terminates it and sets it back to null.
	 */
	private LogProyecto log = null;
	
	//PANELES
	private JPanel pnlFechas, pnlForm, pnlBottom;
	
	//LABELS
	private JLabel lblTitulo, lblGeo, lblClima, lblAgro, lblRiego, lblFhe, lblFhs, lblAlm;
	
	//BOTONES
	private JButton btnAceptar, btnCancelar;
	
	//DATE CHOOSERS
	private JDateChooser jdcFechaIni, jdcFechaFin;
    
    //CAMPOS DE TEXTO
	private JTextField jtfGeo, jtfClima, jtfAgro, jtfRiego, jtfFhe, jtfFhs, jtfAlm;

	//diálogo apertura fichero
	private String ultimoDirectorio;
	
	/**
	 * initRutas must run first, because initComponents calls get on getRutasImp() and would fail
	 * if the map were still null.
	 */
	public PanelImportar() {
		initRutas();
		initComponents();
	}
	
	/**
	 * Creates an empty map only when none exists, so paths saved earlier in the project survive
	 * and refill the fields.
	 */
	private void initRutas() {
		if(Aplicacion.getProyectoActivo().getRutasImp() == null)
			Aplicacion.getProyectoActivo().setRutasImp(new HashMap<>());
	}

	private void initComponents() {
		this.setOpaque(false);
        this.setPreferredSize(Aplicacion.containerSize);
        this.setBorder(new EmptyBorder(15, 15, 15, 15));
        this.setLayout(new BorderLayout(5, 15));
        
        lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "IMPORTAR DATOS DESDE ARCHIVOS EXCEL", new Font("Verdana", java.awt.Font.BOLD, 11));
        
        //Parte superior
        this.add(lblTitulo, BorderLayout.PAGE_START);
        
        //Parte central
        JPanel pnlCentral = new JPanel();
        pnlCentral.setOpaque(false);
        pnlCentral.setLayout(new BorderLayout());		
        
        pnlFechas = new JPanel();
        pnlFechas.setOpaque(false);
        pnlFechas.setLayout(new SpringLayout());
        
		pnlForm = new JPanel();
		pnlForm.setOpaque(false);
		pnlForm.setLayout(new SpringLayout());
		
		//Crear Campos de Texto, Labels y Botones
		Font fontLabel = new Font("Tahoma", java.awt.Font.BOLD, 11);
		// Fields are 400x22 and browse buttons 38x22, so each form row is 22 pixels high.
		Dimension dateSize = new Dimension(150, 22);
		Dimension dimCampos = new Dimension(400, 22);
		Dimension dimButton = new Dimension(38, 22);
		
		JLabel lblFechaInicio = new JLabel("Fecha Inicio (dd/mm/aaaa):");
		lblFechaInicio.setFont(new Font("SansSerif", java.awt.Font.BOLD, 11));
        // A null initial date leaves the chooser empty, and getFechaIni then returns null until
        // the user picks one.
        jdcFechaIni = new JDateChooser(null, "dd/MM/yyyy");
        jdcFechaIni.setMaximumSize(dateSize);
        jdcFechaIni.setPreferredSize(dateSize);
        lblFechaInicio.setLabelFor(jdcFechaIni);
		pnlFechas.add(lblFechaInicio);
		pnlFechas.add(jdcFechaIni);
		
		JLabel lblFechaFin = new JLabel("Fecha Final (dd/mm/aaaa):");
		lblFechaFin.setFont(new Font("SansSerif", java.awt.Font.BOLD, 11));
        jdcFechaFin = new JDateChooser(null, "dd/MM/yyyy");
        jdcFechaFin.setMaximumSize(dateSize);
        jdcFechaFin.setPreferredSize(dateSize);
        lblFechaFin.setLabelFor(jdcFechaFin);
		pnlFechas.add(lblFechaFin);
		pnlFechas.add(jdcFechaFin);
		
		//GEO
		jtfGeo = UtilidadesGui.crearCampo("jtfGeo", Aplicacion.getProyectoActivo().getRutasImp().get("jtfGeo"), dimCampos, true);
		// The text field above gets its initial text from the map under "jtfGeo", so a missing key
		// simply gives an empty field.
		lblGeo = UtilidadesGui.crearLabel("lblGeo", "GEO", fontLabel, jtfGeo);
		JButton btnBuscarGeo = UtilidadesGui.crearButton("btnBuscarGeo", "...", "Buscar archivo Geografico", dimButton);
    	// Every browse button passes its own field to buscarArchivo, which also uses that field's
    	// name as the map key when saving the chosen path.
    	btnBuscarGeo.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfGeo);
    		}
    	});
		pnlForm.add(lblGeo);
		pnlForm.add(jtfGeo);
		pnlForm.add(btnBuscarGeo);
		
		//CLIMA
		jtfClima = UtilidadesGui.crearCampo("jtfClima", Aplicacion.getProyectoActivo().getRutasImp().get("jtfClima"), dimCampos, true);
		lblClima = UtilidadesGui.crearLabel("lblClima", "CLIMA", fontLabel);
		JButton btnBuscarClima = UtilidadesGui.crearButton("btnBuscarClima", "...", "Buscar archivo de estaciones climatol\u00f3gicas", dimButton);
    	btnBuscarClima.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfClima);
    		}
    	});
		pnlForm.add(lblClima);
		pnlForm.add(jtfClima);
		pnlForm.add(btnBuscarClima);
		
		//AGRO
		jtfAgro = UtilidadesGui.crearCampo("jtfAgro", Aplicacion.getProyectoActivo().getRutasImp().get("jtfAgro"), dimCampos, true);
		lblAgro = UtilidadesGui.crearLabel("lblAgro", "AGRO", fontLabel, jtfAgro);
		JButton btnBuscarAgro = UtilidadesGui.crearButton("btnBuscarAgro", "...", "Buscar archivo de Agro", dimButton);
    	btnBuscarAgro.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfAgro);
    		}
    	});
		pnlForm.add(lblAgro);
		pnlForm.add(jtfAgro);
		pnlForm.add(btnBuscarAgro);
		
		//RIEGO
		jtfRiego = UtilidadesGui.crearCampo("jtfRiego", Aplicacion.getProyectoActivo().getRutasImp().get("jtfRiego"), dimCampos, true);
		lblRiego = UtilidadesGui.crearLabel("lblRiego", "RIEGO", fontLabel);
		JButton btnBuscarRiego = UtilidadesGui.crearButton("btnBuscarRiego", "...", "Buscar archivo Riego", dimButton);
    	btnBuscarRiego.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfRiego);
    		}
    	});
		pnlForm.add(lblRiego);
		pnlForm.add(jtfRiego);
		pnlForm.add(btnBuscarRiego);
		
		//FHE
		jtfFhe = UtilidadesGui.crearCampo("jtfFhe", Aplicacion.getProyectoActivo().getRutasImp().get("jtfFhe"), dimCampos, true);
		lblFhe = UtilidadesGui.crearLabel("lblFhe", "FHE", fontLabel);
		JButton btnBuscarFhe = UtilidadesGui.crearButton("btnBuscarFhe", "...", "Buscar archivo Flujos H\u00eddricos Entrantes", dimButton);
    	btnBuscarFhe.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfFhe);
    		}
    	});
		pnlForm.add(lblFhe);
		pnlForm.add(jtfFhe);
		pnlForm.add(btnBuscarFhe);
		
		//FHS
		jtfFhs = UtilidadesGui.crearCampo("jtfFhs", Aplicacion.getProyectoActivo().getRutasImp().get("jtfFhs"), dimCampos, true);
		lblFhs = UtilidadesGui.crearLabel("lblFhs", "FHS", fontLabel);
		JButton btnBuscarFhs = UtilidadesGui.crearButton("btnBuscarFhs", "...", "Buscar archivo Flujos H\u00eddricos Salientes", dimButton);
    	btnBuscarFhs.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfFhs);
    		}
    	});
		pnlForm.add(lblFhs);
		pnlForm.add(jtfFhs);
		pnlForm.add(btnBuscarFhs);
		
		//ALM
		jtfAlm = UtilidadesGui.crearCampo("jtfAlm", Aplicacion.getProyectoActivo().getRutasImp().get("jtfAlm"), dimCampos, true);
		lblAlm = UtilidadesGui.crearLabel("lblAlm", "ALM", fontLabel);
		JButton btnBuscarAlm = UtilidadesGui.crearButton("btnBuscarAlm", "...", "Buscar archivo Acuiferos", dimButton);
    	btnBuscarAlm.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			buscarArchivo(jtfAlm);
    		}
    	});
		pnlForm.add(lblAlm);
		pnlForm.add(jtfAlm);
		pnlForm.add(btnBuscarAlm);
		
		//Añadir subpaneles al panel central (pnlCentral)
		pnlCentral.add(pnlFechas, BorderLayout.PAGE_START);
		pnlCentral.add(pnlForm, BorderLayout.CENTER);
		
		//Añadir a this el panel central
		this.add(pnlCentral, BorderLayout.CENTER);
		
		// The grid sizes must match the children added above: 1 row by 4 columns holds the two
		// label/chooser pairs.
		SpringUtilities.makeCompactGrid(pnlFechas, 1, 4, 15, 0, 10, 10);
		// 7 rows by 3 columns matches the seven label, field and button triples, 21 components in
		// all; adding a file type means adding a row here.
		SpringUtilities.makeCompactGrid(pnlForm, 7, 3, 15, 0, 5, 0);
		
		//Parte inferior - Botonera
        btnAceptar = UtilidadesGui.crearButton("btnAceptar", "Aceptar", "Acepta los cambios de configuraci\u00f3n");
        btnAceptar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doImportar();
			}
		});
        
        btnCancelar = UtilidadesGui.crearButton("btnCancelar", "Cancelar", "Cancela los cambios realizados.");
        btnCancelar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cerrarPanel();
			}
		});
        
        // The width subtracts 30 to match the 15-pixel empty border on the left and right of this
        // panel.
        pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width-30, 30, new JButton[] {btnAceptar, btnCancelar}, 10);
        this.add(pnlBottom, BorderLayout.PAGE_END);
	}
	
	/**
	 * Cierra el panel actual
	 */
	private void cerrarPanel() {
		// Saves the paths before closing, so even Cancelar keeps whatever the user typed for the
		// next time the panel is built.
		asignarRutas();
		Aplicacion.framePrincipal.cerrarPanel(this);
	}
	
	/**
	 * The keys must equal the names read in initComponents, or the fields come back empty when the
	 * panel is reopened.
	 */
	private void asignarRutas() {
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfGeo", jtfGeo.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfClima", jtfClima.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfAgro", jtfAgro.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfRiego", jtfRiego.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfFhe", jtfFhe.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfFhs", jtfFhs.getText());
		Aplicacion.getProyectoActivo().getRutasImp().put("jtfAlm", jtfAlm.getText());
	}
	
	/**
	 * Abre un diálogo para seleccionar el fichero a su JTextField correspondiente.
	 * 
	 * @param comp
	 * 		JTextField
	 */
	private void buscarArchivo(JTextField comp) {
		// Returns without touching the map when comp is null; every other path, including the
		// catch, ends by storing the field's text under its name.
		try {
			if(comp == null)
				return;
			
			// The dialog starts in the last directory chosen, or at the field's current path if it
			// has one. For example, after picking /datos/clima.xls, an empty field opens in
			// /datos.
			String curDir = this.ultimoDirectorio;
			
			if(comp.getText().length() > 0)
				curDir = comp.getText();
			
			
			String selected = UtilidadesGui.buscarFichero(this, curDir, new FiltroArchivos("xls", "Archivo de MS Excel"));
			
			// A null result means the dialog was dismissed, so the field and the remembered
			// directory stay as they were.
			if(selected == null)
				return;
				
			// Ignores an empty result and one equal to the current text or to the last directory,
			// so only a real new choice updates the field.
			if(selected.length() > 0 && !selected.equals(this.ultimoDirectorio) && !selected.equals(comp.getText())) {
				comp.setText(selected);
				
				File nuevo = new File(selected);
				// Remembers the parent folder, not the file, so the next browse for any field
				// opens beside it.
				this.ultimoDirectorio = nuevo.getParent();
				
				nuevo = null;
			}
			
		}catch(Exception e) {
			Utilidades.writeInLogs(e);
			JOptionPane.showMessageDialog(this, "No se ha podido seleccionar el archivo "+comp.getText()+" a "+comp.getName());
			// setText(null) empties the field, so the put below stores an empty string for this
			// key.
			comp.setText(null);
		}
		
		Aplicacion.getProyectoActivo().getRutasImp().put(comp.getName(), comp.getText());
	}
	
	/**
	 * Each of the seven fields is checked in turn. A path counts as usable only if it is
	 * non-empty, exists and is readable. The assignment to f happens only after the emptiness
	 * checks pass, and canRead is reached only when exists is true.
	 */
	private void doImportar() {
		File f = null;
		List<String> hojasNo = new ArrayList<String>();
		
		String rutaGeo = jtfGeo.getText();
		if(rutaGeo == null || rutaGeo.length() == 0 || !(f = new File(rutaGeo)).exists() ||
		   !f.canRead())
		{
			// Clearing the field shows the user which paths were rejected; the clear stays even if
			// the import is later abandoned.
			jtfGeo.setText(null);
			hojasNo.add("GEO");
		}
		
		String rutaClima = jtfClima.getText();
		if(rutaClima == null || rutaClima.length() == 0 || !(f = new File(rutaClima)).exists() ||
		   !f.canRead())
		{
			jtfClima.setText(null);
			hojasNo.add("CLIMA");
		}
		
		String rutaAgro = jtfAgro.getText();
		if(rutaAgro == null || rutaAgro.length() == 0 || !(f = new File(rutaAgro)).exists() ||
		   !f.canRead())
		{
			jtfAgro.setText(null);
			hojasNo.add("AGRO");
		}
		
		String rutaRiego = jtfRiego.getText();
		if(rutaRiego == null || rutaRiego.length() == 0 || !(f = new File(rutaRiego)).exists() ||
		   !f.canRead())
		{
			jtfRiego.setText(null);
			hojasNo.add("RIEGO");
		}
		
		String rutaFHE = jtfFhe.getText();
		if(rutaFHE == null || rutaFHE.length() == 0 || !(f = new File(rutaFHE)).exists() ||
		   !f.canRead())
		{
			jtfFhe.setText(null);
			hojasNo.add("FHE");
		}
		
		String rutaFHS = jtfFhs.getText();
		if(rutaFHS == null || rutaFHS.length() == 0 || !(f = new File(rutaFHS)).exists() ||
		   !f.canRead())
		{
			jtfFhs.setText(null);
			hojasNo.add("FHS");
		}
		
		String rutaAlm = jtfAlm.getText();
		if(rutaAlm == null || rutaAlm.length() == 0 || !(f = new File(rutaAlm)).exists() ||
		   !f.canRead())
		{
			jtfAlm.setText(null);
			hojasNo.add("ALM");
		}
		
		f = null;
		
		// 7 is the number of fields, so this means every path failed. It returns before
		// asignarRutas, leaving the saved paths unchanged.
		if(hojasNo.size() == 7) {
			Aplicacion.showErrorDialog("EMR: Importación", "No ha seleccionado ninguna hoja a importar.");
			hojasNo.clear();
			hojasNo = null;
			return;
		}
		
		// With some but not all paths rejected, the user sees their labels and must answer Yes.
		// No, or closing the dialog, aborts without saving paths.
		if(!hojasNo.isEmpty()) {
			StringBuilder sb = new StringBuilder("Las siguientes hojas seran omitidas:\r\n");
			for(String hoja : hojasNo)
				sb.append(hoja).append(System.getProperty("line.separator"));
			
			sb.append(System.getProperty("line.separator")).append("\u00bfDesea continuar?");
			
			hojasNo.clear();
			hojasNo = null;
			
			if(JOptionPane.showConfirmDialog(this, sb.toString(), "EMR: Importación", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		
		try {
			// Paths are stored before the task starts, including the empty ones just cleared. The
			// log is opened next so it exists before PanelProgreso receives this panel as the
			// task's argument.
			asignarRutas();
			//INICIO LA IMPORTACION
			//LOG
			this.log = LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), "imp");
			
			PanelProgreso importTask = new PanelProgreso("EMR: Importación", "Nueva importación.", ImportarTask.class, new Object[]{this}, true);
			importTask.executeTask();
			
		}catch(Exception e) {
			Utilidades.writeInLogs(e);
			// Any failure while opening the log or starting the task is written to the application
			// log, and the user sees a generic error.
			Aplicacion.showErrorDialog("EMR: Error importación", "Ha ocurrido un error ejecutando la tarea. Consulte el log de la aplicación para más información.");
		}
	}
	
	/**
	 * Expects mensaje[0] to be an Integer code and mensaje[1] a String message. It needs log to be
	 * open, so it only works after doImportar has reached getInstance.
	 */
	public void callbackImportacion(Object[] mensaje) {
		Integer code = (Integer) mensaje[0];
		String mssge = (String) mensaje[1];
		// The dialog text is the message, a blank line, then the path of this import's log file.
		String msgBox = new StringBuilder(mssge)
							.append(System.getProperty("line.separator"))
							.append(System.getProperty("line.separator"))
							.append("Puede consultar el log de la operaci\u00f3n en ")
							.append(log.getLogPath()).toString();
		
		// Negative codes are logged as SEVERE and leave the panel open so the user can correct
		// paths. Zero logs INFO and positive logs WARNING, and both close the panel.
		if(code < 0) {
			log.writeLine(Level.SEVERE, mssge);
			JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.ERROR_MESSAGE);
		}
		else {
			if(code == 0) {
				log.writeLine(Level.INFO, mssge);
				JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.INFORMATION_MESSAGE);
			}
			else if(code > 0) {
				log.writeLine(Level.WARNING, mssge);
				JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.WARNING_MESSAGE);
			}
			
			// Unlike cerrarPanel, this does not call asignarRutas, but doImportar has already
			// stored the paths.
			Aplicacion.framePrincipal.cerrarPanel();
		}
		
		// Runs for every code, so each import opens and closes exactly one log. A second callback
		// would fail because log is now null.
		this.log.terminate();
		this.log = null;
	}
	
	/**
	 * @return the fechaIni
	 */
	public Calendar getFechaIni() {
		// Returns the chooser's Calendar only when a date is selected, so callers get null rather
		// than a default date when the range is left open.
		if(jdcFechaIni.getDate() != null)
			return jdcFechaIni.getCalendar();
		else
			return null;
	}

	/**
	 * @return the fechaFin
	 */
	public Calendar getFechaFin() {
		// Same rule as getFechaIni: null when no end date is chosen. Nothing here checks that the
		// end date falls after the start date.
		if(jdcFechaFin.getDate() != null)
			return jdcFechaFin.getCalendar();
		else
			return null;
	}
	
	/**
	 * Non-null only while an import started by doImportar is waiting for callbackImportacion.
	 */
	public LogProyecto getLogProyecto() {
		return this.log;
	}
}
