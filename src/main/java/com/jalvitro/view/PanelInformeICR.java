/*
 * Builds the irrigation-quality report form: two date choosers, seven grouping check boxes and a
 * read-only console, then hands the validated choices to a background task. The constructor lays
 * the widgets out and then pre-fills the dates and the year bounds from the project's first and
 * last data dates. Pressing Calcular runs realizarCalculos, which first calls validateForm (dates,
 * year bounds via comprobarDatosAnyos, grouping pruning), then builds an ICRForm, checks the BAS
 * data state, and launches ICRTask through PanelProgreso with the form and the console.
 */
package com.jalvitro.view;

import com.jalvitro.model.data.ICRForm;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.BasBL;
import com.jalvitro.negocio.IcrBL;
import com.jalvitro.negocio.tareas.ICRTask;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.UtilidadesGui;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class PanelInformeICR extends JPanel {

	/**
	 * Business object used only to check existing BAS data for the chosen range before launching
	 * the task.
	 */
	private final BasBL bl;
	/**
	 * Supplies the first and last data dates that pre-fill the form and fix primerAnyo and
	 * ultimoAnyo.
	 */
	private final IcrBL icrBL;

	private JDateChooser jdcFechaIni;
	private JDateChooser jdcFechaFin;

	/**
	 * Kept in on-screen order (D, M, T, S, A, O, C), which is also the order the selected codes
	 * are added to the form's grouping list.
	 */
	private final List<JCheckBox> ckgAgrupacion = new ArrayList<>();
	private final JTextArea txaConsola = new JTextArea();

	/**
	 * Both bounds stay null until setParameters sets them; a null bound switches off that side of
	 * the year check in comprobarDatosAnyos.
	 */
	private Integer primerAnyo = null;
	private Integer ultimoAnyo = null;


	public PanelInformeICR() {

		this.bl = new BasBL();
		this.icrBL = new IcrBL();

		// Must run first: setParameters writes into the date choosers that initComponents creates.
		initComponents();

		setParameters();

	}

	/**
	 * Inicia componentes
	 */
	private void initComponents(){

		this.setOpaque(false);
		this.setPreferredSize(new Dimension(1010, 760));
		this.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.setLayout(new BorderLayout());

		final int widthDimension = 1000;

		// ********** Panel TITULO **********
		JLabel lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "ÍNDICES DE CALIDAD DE RIEGO (NH EUCA ER DH FD)", new Font("Verdana", Font.BOLD, 11));

		this.add(lblTitulo, BorderLayout.PAGE_START); // ponemos titulo

		// ********** Panel seleccion fechas y agrupacion **********
		final Dimension fieldSize = new Dimension(150, 22);

		JPanel pnlCenter = new JPanel();
		pnlCenter.setOpaque(false);
		this.add(pnlCenter, BorderLayout.CENTER);

		SpringLayout sl_pnlCenter = new SpringLayout();
		pnlCenter.setLayout(sl_pnlCenter);

		// Fecha comienzo
		JLabel lblFechaInicio = new JLabel("Fecha Inicio (dd/mm/aaaa):");
		lblFechaInicio.setFont(new Font("SansSerif", Font.BOLD, 11));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaInicio, 10, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaInicio, 10, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(lblFechaInicio);

		jdcFechaIni = new JDateChooser(null, "dd/MM/yyyy");
		// Offset 6 rather than the label's 10 so the taller chooser sits level with its label
		// text.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jdcFechaIni, 6, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, jdcFechaIni, 6, SpringLayout.EAST, lblFechaInicio);
		jdcFechaIni.setPreferredSize(fieldSize);
		jdcFechaIni.setMaximumSize(fieldSize);

		lblFechaInicio.setLabelFor(jdcFechaIni);
		pnlCenter.add(jdcFechaIni);

		// Fecha final
		JLabel lblFechaFinal = new JLabel("Fecha Fin (dd/mm/aaaa):");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaFinal, 10, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaFinal, 360, SpringLayout.WEST, pnlCenter);
		// The end label sits at a fixed 360 px, and the start chooser's east edge is pinned 50 px
		// left of it, so the chooser's width is set by this gap and not by its preferred size.
		sl_pnlCenter.putConstraint(SpringLayout.EAST, jdcFechaIni, -50, SpringLayout.WEST, lblFechaFinal);

		lblFechaFinal.setFont(new Font("SansSerif", Font.BOLD, 11));
		pnlCenter.add(lblFechaFinal);

		jdcFechaFin = new JDateChooser(null, "dd/MM/yyyy");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jdcFechaFin, 6, SpringLayout.NORTH, pnlCenter);

		lblFechaFinal.setLabelFor(jdcFechaFin);
		jdcFechaFin.setMaximumSize(fieldSize);
		jdcFechaFin.setPreferredSize(fieldSize);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, jdcFechaFin, 6, SpringLayout.EAST, lblFechaFinal);
		pnlCenter.add(jdcFechaFin);

		// seleccion tipo agrupacion
		JLabel lblAgrupacion = new JLabel("Agrupación de datos");
		lblAgrupacion.setFont(new Font("SansSerif", Font.BOLD, 11));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblAgrupacion, 32, SpringLayout.SOUTH, lblFechaInicio);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblAgrupacion, 0, SpringLayout.WEST, lblFechaInicio);
		pnlCenter.add(lblAgrupacion);

		// casillas de agrupacion; el nombre de cada casilla es su codigo de agrupacion
		JCheckBox chkDiario = new JCheckBox("Diario");
		// The one-letter name is the grouping code that realizarCalculos and validateForm read
		// back with charAt(0).
		chkDiario.setName(Character.toString('D'));
		chkDiario.setOpaque(false);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkDiario, 6, SpringLayout.SOUTH, lblAgrupacion);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkDiario, 0, SpringLayout.WEST, lblAgrupacion);
		pnlCenter.add(chkDiario);

		ckgAgrupacion.add(chkDiario);
		
		JCheckBox chkMensual = new JCheckBox("Mensual");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkMensual, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkMensual, 30, SpringLayout.EAST, chkDiario);
		chkMensual.setName(Character.toString('M'));
		chkMensual.setOpaque(false);
		pnlCenter.add(chkMensual);

		ckgAgrupacion.add(chkMensual);		
		
		JCheckBox chkTrimestral = new JCheckBox("Trimestral");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkTrimestral, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkTrimestral, 30, SpringLayout.EAST, chkMensual);
		chkTrimestral.setName(Character.toString('T'));
		chkTrimestral.setOpaque(false);
		pnlCenter.add(chkTrimestral);

		ckgAgrupacion.add(chkTrimestral);
		
		JCheckBox chkSemestral = new JCheckBox("Semestral");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkSemestral, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkSemestral, 30, SpringLayout.EAST, chkTrimestral);
		chkSemestral.setName(Character.toString('S'));
		chkSemestral.setOpaque(false);
		pnlCenter.add(chkSemestral);

		ckgAgrupacion.add(chkSemestral);
		
		JCheckBox chkAnual = new JCheckBox("Anual");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkAnual, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkAnual, 30, SpringLayout.EAST, chkSemestral);
		chkAnual.setName(Character.toString('A'));
		chkAnual.setOpaque(false);
		pnlCenter.add(chkAnual);

		ckgAgrupacion.add(chkAnual);

		JCheckBox chkTotal = new JCheckBox("Total");		
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkTotal, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkTotal, 30, SpringLayout.EAST, chkAnual);
		// Total uses code 'O', not 'T', because 'T' is already taken by Trimestral.
		chkTotal.setName(Character.toString('O'));
		chkTotal.setOpaque(false);
		pnlCenter.add(chkTotal);

		ckgAgrupacion.add(chkTotal);

		JCheckBox chkCiclo = new JCheckBox("Ciclo Cultivo");		
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkCiclo, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkCiclo, 30, SpringLayout.EAST, chkTotal);
		chkCiclo.setName(Character.toString('C'));
		chkCiclo.setOpaque(false);
		pnlCenter.add(chkCiclo);

		ckgAgrupacion.add(chkCiclo);

		// Linea de color separator
		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, sep, 18, SpringLayout.SOUTH, chkMensual);
		sep.setBorder(new LineBorder(new Color(255, 255, 255), 1, true));
		sep.setBackground(new Color(100, 149, 237));
		sep.setOpaque(true);
		sep.setPreferredSize(new Dimension(widthDimension, 3));
		sl_pnlCenter.putConstraint(SpringLayout.WEST, sep, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(sep);

		txaConsola.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		txaConsola.setBorder(new EmptyBorder(5, 5, 3, 3));
		txaConsola.setTabSize(4);
		txaConsola.setFocusTraversalKeysEnabled(false);
		txaConsola.setFocusable(false);
		txaConsola.setDoubleBuffered(true);
		txaConsola.setEditable(false);

		final Dimension consolaSize = new Dimension(widthDimension - 10, 250);

		JScrollPane scrConsola = new JScrollPane(txaConsola, //
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, //
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// With both a south edge here and a north edge below, SpringLayout stretches the console's
		// height to fill the space between the separator and the panel bottom.
		sl_pnlCenter.putConstraint(SpringLayout.SOUTH, scrConsola, -10, SpringLayout.SOUTH, pnlCenter);

		scrConsola.setMaximumSize(consolaSize);
		scrConsola.setPreferredSize(consolaSize);
		scrConsola.setOpaque(false);
		scrConsola.setBorder(//
				new TitledBorder( //
						new LineBorder(new Color(0, 0, 0), 1, true), //
						"Consola", //
						javax.swing.border.TitledBorder.LEFT, //
						javax.swing.border.TitledBorder.BOTTOM, //
						null, //
						null //
				)//
		);

		sl_pnlCenter.putConstraint(SpringLayout.NORTH, scrConsola, 20, SpringLayout.SOUTH, sep);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, scrConsola, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(scrConsola);

		// ********** Panel BOTONES **********
		JButton btnCalcularICR = UtilidadesGui.crearButton("btnCalcularICR", "Calcular", "Realiza los cálculos de ICR y genera informe MS Excel.", 100, 23, null);
		btnCalcularICR.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				realizarCalculos();
			}
		});

		// The button strip's width follows the application's container width less 50 px.
		JPanel pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width - 50, 30, new JButton[] { btnCalcularICR }, 30);
		pnlCenter.add(pnlBottom, BorderLayout.SOUTH);

		addKeyListener(UtilidadesGui.onEnterPressListener(btnCalcularICR));

	}

	/**
	 * Rellena campos formulario con parametros BD
	 */
	private void setParameters(){

		// Any exception in this block clears both choosers; years set before the failure stay set,
		// so primerAnyo can be filled while ultimoAnyo stays null.
		Date fechaIni, fechaFin;
		Calendar cal;

		try{

			// obtenemos primera y última fecha de los datos del proyecto
			fechaIni = icrBL.getPrimeraFechaDatos(null);

			cal = Calendar.getInstance();
			cal.setTime(fechaIni);

			// Unlike the end bound, the lower bound is the plain calendar year of the first data
			// date.
			primerAnyo = cal.get(Calendar.YEAR);

			fechaFin = icrBL.getUltimaFechaDatos(null);

			cal.setTime(fechaFin);

			// Hydrological year of the last data date, the one the end date is compared with.
			ultimoAnyo = Utilidades.getAnyoHidrologico(cal);

			jdcFechaIni.setDate(fechaIni);
			jdcFechaFin.setDate(fechaFin);

		}catch (Exception e){

			jdcFechaIni.setDate(null);
			jdcFechaFin.setDate(null);

			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error", "Ha ocurrido un error mientras se ajustaban los campos del formulario. Deberá ajustarlos manualmente.\r\n" +
					"Para más detalle, consulte el log de la aplicación.");

		}

	}

	/**
	 * Comprueba que los años seleccionados estén en el rango de los parámetros disponibles
	 */
	private boolean comprobarDatosAnyos(){

		// Returns false without a message when either date is empty; validateForm rules that out
		// before calling here.
		Integer anyo;

		if ((jdcFechaIni.getCalendar() == null) || (jdcFechaFin.getCalendar() == null)){

			return false;

		}

		/* comprobamos año inicio y final */

		anyo = Utilidades.getAnyoHidrologico(jdcFechaIni.getCalendar());

		// The start date's hydrological year must not precede the first data year; on failure the
		// user is warned and focus moves to the start chooser.
		if (primerAnyo != null && anyo < primerAnyo){

			Aplicacion.showWarningDialog("EMR: Error validación", 
					"Ha seleccionado un año anterior a los datos importados. "
							+ "El primer año del que se tienen datos es " + primerAnyo);

			jdcFechaIni.grabFocus();

			return false;

		}

		anyo = Utilidades.getAnyoHidrologico(jdcFechaFin.getCalendar());

		if (ultimoAnyo != null && anyo > ultimoAnyo){

			Aplicacion.showWarningDialog("EMR: Error validación", 
					"Ha seleccionado un año superior a los datos importados. "
							+ "El último año del que se tienen datos es " + ultimoAnyo);

			jdcFechaFin.grabFocus();

			return false;

		}

		return true;

	}

	/**
	 * Realiza los cálculos de ICR y genera informe MS Excel.
	 */
	private void realizarCalculos(){

		// Clears the previous run's output before any validation messages or a new run.
		txaConsola.setText(null);

		// validateForm may untick groupings, so the boxes must be read only after it returns true.
		if (!validateForm()){

			return;

		}

		List<Character> agrupacion;

		final ICRForm form = new ICRForm();

		form.setProyecto(Aplicacion.getProyectoActivo());
		form.setFechaIni(jdcFechaIni.getCalendar());
		form.setFechaFin(jdcFechaFin.getCalendar());

		agrupacion = new ArrayList<Character>();

		for (JCheckBox chk : ckgAgrupacion){

			if (chk.isSelected()){

				agrupacion.add(chk.getName().charAt(0));

			}

		}

		// The grouping is set on the form only when at least one code was collected.
		if (!agrupacion.isEmpty()){

			form.setAgrupacion(agrupacion);

		}

		/* Comprobamos si existen datos en BAS para la fecha seleccionada. En su caso,
		 * comprobar si se han calculado todos los datos para el intervalo de fechas.
		 */
		try{

			Date ultimoGenerado = bl.checkDatos(Aplicacion.getProyectoActivo().getId(), jdcFechaIni.getCalendar(), jdcFechaFin.getCalendar());

			if (ultimoGenerado != null){

				// Date.equals needs an exact millisecond match, so any difference in time of day
				// counts as not fully calculated.
				if (form.getFechaFin().getTime().equals(ultimoGenerado)){

					form.setTodoCalculado(true);

				}else{

					form.setTodoCalculado(false);

				}

			}

		}catch(Exception e){

			Utilidades.writeInLogs(e);
			if (!Aplicacion.showConfirmationMessage("EMR: Error validación", "Por un error interno de la aplicación no se ha podido comprobar la existencia y "
					+ "edad de los datos de BAS. Si ya se generarán, se sobreescribirán los datos.\r\n¿Desea continuar de todas formas?")){

				return;

			}

		}

		// Stops when the data is fully calculated and no grouping was collected.
		if (form.isTodoCalculado() && agrupacion.isEmpty()) {

			Aplicacion.showInformationDialog("EMR: Índice Calidad Riego", "No se ha seleccionado generar ningún informe, no se hace nada.");

			return;

		}

		try{

			/* Abrimos ventana con progreso */

			final PanelProgreso icrTask = new PanelProgreso("EMR: Índice Calidad Riego (VCR ICR)",
					"Calculando los Informes VCR e ICR...", ICRTask.class, new Object[] {form, txaConsola}, true);

			// The form and the console area are passed to PanelProgreso as the arguments for
			// ICRTask.
			icrTask.executeTask();

		}catch(Exception e){

			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error Índice Calidad Riego (VCR ICR)", 
					"Ha ocurrido un error ejecutando la tarea. Consulte el log de la aplicación para más información.");

		}

	}

	/**
	 * Valida datos entrada usuario.
	 * @return	,cierto o falso
	 */
	private boolean validateForm(){

		// Checks run in order: both dates present, start not after end (equal dates pass, as after
		// is strict), year bounds, then grouping pruning.
		if (jdcFechaIni.getDate() == null || jdcFechaFin.getDate() == null){

			JOptionPane.showMessageDialog(this, "Debe elegir las fechas de inicio y fin.", "EMR: Error de validación", JOptionPane.ERROR_MESSAGE);
			// Focus goes to whichever chooser is empty, the start one first.
			if (jdcFechaIni.getDate() == null){
				jdcFechaIni.grabFocus();
			}else{
				jdcFechaFin.grabFocus();
			}

			return false;

		}else if(jdcFechaIni.getDate().after(jdcFechaFin.getDate())){

			JOptionPane.showMessageDialog(this, "La fecha fin no puede ser inferior a la fecha inicial.", "EMR: Error de validación", JOptionPane.ERROR_MESSAGE);
			jdcFechaFin.grabFocus();

			return false;

		}

		if (!comprobarDatosAnyos()){

			return false;

		}

		boolean ckgASelected = false;
		long timeInMillis;
		int nDays = 0;
		boolean warnAgrup = false;

		// Whole days between the dates, rounded so that the hour a daylight-saving change adds or
		// takes away does not count. For example, 1 Jan to 31 Jan gives 30, enough for Mensual
		// (27) but not Trimestral (87).
		timeInMillis = jdcFechaFin.getCalendar().getTimeInMillis() - jdcFechaIni.getCalendar().getTimeInMillis();
		nDays = (int) Math.round(timeInMillis / 1000.0 / 60 / 60 / 24);

		// se deseleccionan las agrupaciones mayores que el rango de fechas
		for (JCheckBox chk : ckgAgrupacion){

			if (chk.isSelected()){

				// A grouping is unticked when the range is shorter than its period. For example, 1
				// Jan to 31 Mar gives 89 days: Mensual (27) and Trimestral (87) stay, Semestral
				// (180) and Anual (364) are unticked. Diario, Total and Ciclo Cultivo fall to
				// default and always stay.
				switch (chk.getName().charAt(0)) {
					case 'M':

						if(nDays < 27){

							warnAgrup = true;
							chk.setSelected(false);

						}

						break;

					case 'T':

						if(nDays < 87){

							warnAgrup = true;
							chk.setSelected(false);

						}

						break;

					case 'S':

						if(nDays < 180){

							warnAgrup = true;
							chk.setSelected(false);

						}

						break;

					case 'A':

						if(nDays < 364){

							warnAgrup = true;
							chk.setSelected(false);

						}

						break;

					default:

						break;

				}

				// Latches to true once any box is still ticked after pruning; it is read after the
				// box may have been unticked, so a pruned box does not count.
				if (!ckgASelected){

					ckgASelected = chk.isSelected();

				}

			}

		}

		nDays = 0;

		// A single notice covers all pruned groupings, shown after the loop, not once per box.
		if (warnAgrup){

			Aplicacion.showInformationDialog("EMR: Índice Calidad Riego (VCR ICR)", 
					"Ha seleccionado uno o más tipos de agrupación que exceden el rango de fechas seleccionadas.\r\n "
							+ "Dichas agrupaciones han sido deseleccionadas automáticamente por lo que no se generarán.");				

		}

		// At least one grouping must survive pruning, otherwise validation fails and no task is
		// started.
		if (!ckgASelected){

			Aplicacion.showInformationDialog("EMR: Índice Calidad Riego (VCR ICR)", 
					"No ha seleccionado ningún tipo de agrupación. No se va a generar ningún informe MS Excel.\r\n");

			return false;

		}

		return true;

	}

}
