/*
 * Builds a Swing form for the pollutant balance calculation and launches it as a background task.
 * The constructor builds the widgets first and then pre-fills the date range from the first and
 * last data years that CdcBL reports, so the date choosers must exist before setParameters runs.
 * When the Calculate button is clicked, realizarCalculos reads the checkboxes by their component
 * names and fills a CDCForm. It asks CdcBL how far each selected variable has already been
 * computed and rejects inconsistent selections with a dialog. Finally it hands the form and the
 * console text area to a PanelProgreso running CDCTask.
 */
package com.jalvitro.view;

import com.jalvitro.model.data.CDCForm;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.CdcBL;
import com.jalvitro.negocio.tareas.CDCTask;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.UtilidadesGui;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class PanelInformeCDC extends JPanel {

	/**
	 * Business-logic object created once per panel; it supplies the data year range and the
	 * per-variable computation status.
	 */
	private final CdcBL bl;

	private JDateChooser jdcFechaIni;
	private JDateChooser jdcFechaFin;
	/**
	 * Element checkboxes; each box's component name, not its label, is the variable code sent to
	 * the form.
	 */
	private final List<JCheckBox> ckgParametros = new ArrayList<>();
	private JCheckBox chkBdc;
	/**
	 * Grouping checkboxes; only the first character of each component name is used as the grouping
	 * code.
	 */
	private final List<JCheckBox> ckgAgrupacion = new ArrayList<>();
	/**
	 * Output console, cleared at the start of each run and passed to the task so the task's output
	 * appears here.
	 */
	private final JTextArea txaConsola = new JTextArea();

	/**
	 * Year bounds loaded by setParameters; they stay null if that lookup fails, and
	 * comprobarDatosAnyos compares the selected years against them.
	 */
	private Integer primerAnyo = null;
	private Integer ultimoAnyo = null;

	/**
	 * Create the panel.
	 */
	public PanelInformeCDC() {
		// The business object must exist before setParameters runs, since setParameters queries
		// it.
		this.bl = new CdcBL();
		initComponents();
		// Runs after initComponents because it writes dates into the choosers that initComponents
		// creates.
		setParameters();
	}

	/**
	 * Lays out the title, dates, element and grouping checkboxes, console and Calculate button on
	 * a SpringLayout panel, positioning each widget relative to its neighbour.
	 */
	private void initComponents() {
		setOpaque(false);
		setPreferredSize(new Dimension(1010, 760));
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout());

		final int widthDimension = 1000;

		// Título
		JLabel lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "PARÁMETROS DE CÁLCULO: BALANCE DE CONTAMINANTES", new Font("Verdana", Font.BOLD, 11));
		add(lblTitulo, BorderLayout.PAGE_START);

		final Dimension fieldSize = new Dimension(150, 22);

		// Panel central
		JPanel pnlCenter = new JPanel();
		pnlCenter.setOpaque(false);
		add(pnlCenter, BorderLayout.CENTER);
		SpringLayout sl_pnlCenter = new SpringLayout();
		pnlCenter.setLayout(sl_pnlCenter);

		JLabel lblFechaInicio = new JLabel("Fecha Inicio (dd/mm/aaaa):");
		lblFechaInicio.setFont(new Font("SansSerif", Font.BOLD, 11));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaInicio, 10, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaInicio, 10, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(lblFechaInicio);

		// Date choosers start empty (null date) with the same dd/MM/yyyy pattern the labels
		// advertise; setParameters fills them later.
		jdcFechaIni = new JDateChooser(null, "dd/MM/yyyy");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jdcFechaIni, 6, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, jdcFechaIni, 6, SpringLayout.EAST, lblFechaInicio);
		jdcFechaIni.setPreferredSize(fieldSize);
		jdcFechaIni.setMaximumSize(fieldSize);
		lblFechaInicio.setLabelFor(jdcFechaIni);
		pnlCenter.add(jdcFechaIni);

		JLabel lblFechaFinal = new JLabel("Fecha Fin (dd/mm/aaaa):");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaFinal, 10, SpringLayout.NORTH, pnlCenter);
		// The end-date label sits at a fixed 360 px from the left, and the start chooser's right
		// edge is pinned 50 px before it, so the start field's width follows that fixed position.
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaFinal, 360, SpringLayout.WEST, pnlCenter);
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

		JLabel lblElementos = new JLabel("Elementos para el cálculo de Balance");
		lblElementos.setFont(new Font("SansSerif", Font.BOLD, 11));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblElementos, 22, SpringLayout.SOUTH, lblFechaInicio);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblElementos, 0, SpringLayout.WEST, lblFechaInicio);
		pnlCenter.add(lblElementos);

		JCheckBox chkSales = new JCheckBox("Sales");
		// The name "SALES" differs from the visible label and is the code collected into the
		// variables list.
		chkSales.setName("SALES");
		chkSales.setOpaque(false);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkSales, 6, SpringLayout.SOUTH, lblElementos);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkSales, 0, SpringLayout.WEST, lblElementos);
		pnlCenter.add(chkSales);
		ckgParametros.add(chkSales);

		JCheckBox chkNO3 = new JCheckBox("NO3-");
		// Each further element box shares the top edge of the previous box and starts 10 px to its
		// right, forming one horizontal row.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkNO3, 0, SpringLayout.NORTH, chkSales);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkNO3, 10, SpringLayout.EAST, chkSales);
		chkNO3.setName("NO3-");
		chkNO3.setOpaque(false);
		pnlCenter.add(chkNO3);
		ckgParametros.add(chkNO3);

		JCheckBox chkPO = new JCheckBox("P");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkPO, 0, SpringLayout.NORTH, chkNO3);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkPO, 10, SpringLayout.EAST, chkNO3);
		chkPO.setName("P");
		chkPO.setOpaque(false);
		pnlCenter.add(chkPO);
		ckgParametros.add(chkPO);

		JCheckBox chkCO3 = new JCheckBox("CO3--");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkCO3, 0, SpringLayout.NORTH, chkPO);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkCO3, 10, SpringLayout.EAST, chkPO);
		chkCO3.setName("CO3--");
		chkCO3.setOpaque(false);
		pnlCenter.add(chkCO3);
		ckgParametros.add(chkCO3);

		JCheckBox chkHCO3 = new JCheckBox("HCO3-");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkHCO3, 0, SpringLayout.NORTH, chkCO3);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkHCO3, 10, SpringLayout.EAST, chkCO3);
		chkHCO3.setName("HCO3-");
		chkHCO3.setOpaque(false);
		pnlCenter.add(chkHCO3);
		ckgParametros.add(chkHCO3);

		JCheckBox chkSO4 = new JCheckBox("SO4--");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkSO4, 0, SpringLayout.NORTH, chkHCO3);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkSO4, 10, SpringLayout.EAST, chkHCO3);
		chkSO4.setName("SO4--");
		chkSO4.setOpaque(false);
		pnlCenter.add(chkSO4);
		ckgParametros.add(chkSO4);

		JCheckBox chkCL = new JCheckBox("Cl-");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkCL, 0, SpringLayout.NORTH, chkSO4);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkCL, 10, SpringLayout.EAST, chkSO4);
		chkCL.setName("Cl-");
		chkCL.setOpaque(false);
		pnlCenter.add(chkCL);
		ckgParametros.add(chkCL);

		JCheckBox chkCA2 = new JCheckBox("Ca2+");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkCA2, 0, SpringLayout.NORTH, chkCL);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkCA2, 10, SpringLayout.EAST, chkCL);
		chkCA2.setName("Ca2+");
		chkCA2.setOpaque(false);
		pnlCenter.add(chkCA2);
		ckgParametros.add(chkCA2);

		JCheckBox chkMG2 = new JCheckBox("Mg2+");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkMG2, 0, SpringLayout.NORTH, chkCA2);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkMG2, 10, SpringLayout.EAST, chkCA2);
		chkMG2.setName("Mg2+");
		chkMG2.setOpaque(false);
		pnlCenter.add(chkMG2);
		ckgParametros.add(chkMG2);

		JCheckBox chkNA = new JCheckBox("Na+");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkNA, 0, SpringLayout.NORTH, chkMG2);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkNA, 10, SpringLayout.EAST, chkMG2);
		chkNA.setName("Na+");
		chkNA.setOpaque(false);
		pnlCenter.add(chkNA);
		ckgParametros.add(chkNA);

		JCheckBox chkK = new JCheckBox("K+");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkK, 0, SpringLayout.NORTH, chkNA);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkK, 10, SpringLayout.EAST, chkNA);
		chkK.setName("K+");
		chkK.setOpaque(false);
		pnlCenter.add(chkK);
		ckgParametros.add(chkK);

		// Separador
		JSeparator sepParam = new JSeparator(SwingConstants.HORIZONTAL);
		// This separator and chkBdc below are both anchored to chkSales (10 px and 18 px under
		// it), so the row of element boxes determines where they sit.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, sepParam, 10, SpringLayout.SOUTH, chkSales);
		sepParam.setBorder(new LineBorder(new Color(255, 255, 255), 1, true));
		sepParam.setBackground(new Color(100, 149, 237));
		sepParam.setOpaque(true);
		sepParam.setPreferredSize(new Dimension(widthDimension, 3));
		sl_pnlCenter.putConstraint(SpringLayout.WEST, sepParam, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(sepParam);

		// Informe BDC
		chkBdc = new JCheckBox("Generar Informe Balance Diario de Contaminantes (BDC)");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkBdc, 18, SpringLayout.SOUTH, chkSales);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkBdc, 0, SpringLayout.WEST, chkSales);
		chkBdc.setOpaque(false);
		chkBdc.setName("BDC");
		chkBdc.setSelected(false);
		pnlCenter.add(chkBdc);

		// Separador
		JSeparator sepParam1 = new JSeparator(SwingConstants.HORIZONTAL);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, sepParam1, 10, SpringLayout.SOUTH, chkBdc);
		sepParam1.setBorder(new LineBorder(new Color(255, 255, 255), 1, true));
		sepParam1.setBackground(new Color(100, 149, 237));
		sepParam1.setOpaque(true);
		sepParam1.setPreferredSize(new Dimension(widthDimension, 3));
		sl_pnlCenter.putConstraint(SpringLayout.WEST, sepParam1, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(sepParam1);

		// Agrupación de datos
		JLabel lblAgrupacion = new JLabel("Agrupación de datos");
		lblAgrupacion.setFont(new Font("SansSerif", Font.BOLD, 11));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblAgrupacion, 10, SpringLayout.SOUTH, sepParam1);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblAgrupacion, 0, SpringLayout.WEST, lblElementos);
		pnlCenter.add(lblAgrupacion);

		JCheckBox chkDiario = new JCheckBox("Diario");
		// Grouping codes are single characters; realizarCalculos reads them back with charAt(0),
		// so the Total box contributes 'O'.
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
		chkTotal.setName(Character.toString('O'));
		chkTotal.setOpaque(false);
		pnlCenter.add(chkTotal);
		ckgAgrupacion.add(chkTotal);

		// Separador consola
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, sep, 18, SpringLayout.SOUTH, chkMensual);
		sep.setBorder(new LineBorder(new Color(255, 255, 255), 1, true));
		sep.setBackground(new Color(100, 149, 237));
		sep.setOpaque(true);
		sep.setPreferredSize(new Dimension(widthDimension, 3));
		sl_pnlCenter.putConstraint(SpringLayout.WEST, sep, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(sep);


		// Consola
		txaConsola.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		txaConsola.setBorder(new EmptyBorder(5, 5, 3, 3));
		txaConsola.setTabSize(4);
		// The console is read-only and unfocusable, so it only displays output and takes no
		// keyboard input.
		txaConsola.setFocusTraversalKeysEnabled(false);
		txaConsola.setFocusable(false);
		txaConsola.setDoubleBuffered(true);
		txaConsola.setEditable(false);
		// Console is 10 px narrower than the 1000 px separators and fixed at 250 px high; its
		// bottom is pinned 10 px above the panel's bottom edge.
		final Dimension consolaSize = new Dimension(widthDimension - 10, 250);
		JScrollPane scrConsola = new JScrollPane(txaConsola, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sl_pnlCenter.putConstraint(SpringLayout.SOUTH, scrConsola, -10, SpringLayout.SOUTH, pnlCenter);
		scrConsola.setMaximumSize(consolaSize);
		scrConsola.setPreferredSize(consolaSize);
		scrConsola.setOpaque(false);
		scrConsola.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0), 1, true), "Consola", TitledBorder.LEFT, TitledBorder.BOTTOM, null, null));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, scrConsola, 20, SpringLayout.SOUTH, sep);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, scrConsola, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(scrConsola);

		// Botones inferiores
		JButton btnCalcularBalance = UtilidadesGui.crearButton("btnCalcularBalance", "Calcular",
				"Realiza los cálculos de balance diario y genera informe MS Excel.", 100, 23, null);
		// The button only delegates to realizarCalculos, which performs all checks and starts the
		// task.
		btnCalcularBalance.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				realizarCalculos();
			}
		});
		JPanel pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width - 50, 30,
			new JButton[]{btnCalcularBalance}, 30);
		pnlCenter.add(pnlBottom, BorderLayout.SOUTH);

		// Listeners de teclado
		addKeyListener(UtilidadesGui.onEnterPressListener(btnCalcularBalance));
	}

	/**
	 * Pre-fills the date range from the data years. Any exception from the lookups is logged and
	 * an error dialog tells the user to set the fields by hand.
	 */
	private void setParameters() {
		String fecha;
		try {
			this.primerAnyo = bl.getPrimerAnyoDatos(null);
			// The first year is decremented before the start date is built. For example, if
			// getPrimerAnyoDatos returns 2005, the start date becomes 01/10/2004, and a last year
			// of 2010 gives 30/09/2010.
			this.primerAnyo--;
			this.ultimoAnyo = bl.getUltimoAnyoDatos(null);
			if (primerAnyo == null || ultimoAnyo == null) {
				return;
			}
			// A date that fails to parse clears both choosers rather than leaving one range end
			// set.
			try {
				// Rango por defecto: del 1 de octubre del año inicial al 30 de septiembre del último
				fecha = new StringBuilder("01/10/").append(primerAnyo).toString();
				jdcFechaIni.setDate(Aplicacion.sdfFecha.parse(fecha));

				fecha = new StringBuilder("30/09/").append(ultimoAnyo).toString();
				jdcFechaFin.setDate(Aplicacion.sdfFecha.parse(fecha));
			} catch (ParseException ignore) {
				jdcFechaIni.setDate(null);
				jdcFechaFin.setDate(null);
			}

		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error",
					"Ha ocurrido un error mientras se ajustaban los campos del formulario. Deberá ajustarlos manualmente."
					+"\r\nPara más detalle, consulte el log de la aplicación.");
		}
	}

	/**
	 * Comprueba que los años hidrológicos de las fechas seleccionadas estén
	 * dentro del rango de datos importados. Se informa al usuario del error en
	 * los campos y se le solicita corrección.
	 * @return TRUE si el formulario no tiene errores / FALSE En caso
	 * contrario.
	 */
	private boolean comprobarDatosAnyos() {

		// An empty chooser fails the check without showing a dialog.
		if (jdcFechaIni.getCalendar() == null || jdcFechaFin.getCalendar() == null) {
			return false;
		}

		// The check compares hydrological years, not calendar years, so the choosers' calendars
		// are converted with Utilidades.getAnyoHidrologico before the comparison.
		int anyoIni = Utilidades.getAnyoHidrologico(jdcFechaIni.getCalendar());
		if (anyoIni < primerAnyo) {
			Aplicacion.showWarningDialog("EMR: Error validación",
					"Ha seleccionado un año anterior a los datos importados. El primer año del que se tienen datos es "+primerAnyo);
			// Focus moves to the field at fault so the user can correct it directly.
			jdcFechaIni.grabFocus();
			return false;
		}

		int anyoFin = Utilidades.getAnyoHidrologico(jdcFechaFin.getCalendar());
		if (anyoFin > ultimoAnyo) {
			Aplicacion.showWarningDialog("EMR: Error validación",
					"Ha seleccionado un año superior a los datos importados. El último año del que se tienen datos es "+ultimoAnyo);
			jdcFechaFin.grabFocus();
			return false;
		}

		return true;
	}

	/**
	 * Collects the form, classifies each selected variable as computed, never computed or pending
	 * from a date, and rejects inconsistent combinations. Only then does it start CDCTask in a
	 * progress panel.
	 */
	private void realizarCalculos() {

		// Clears the output of any earlier run before the new checks and task write to the
		// console.
		txaConsola.setText(null);

		/* Valido el formulario */
		if (!validateForm()) {
			return;
		}

		// Recogemos los parámetros del formulario
		CDCForm form = new CDCForm();
		// The active project and both chooser calendars go into the form. The same calendars are
		// also passed to checkDatos below.
		form.setProyecto(Aplicacion.getProyectoActivo());
		form.setFechaIni(jdcFechaIni.getCalendar());
		form.setFechaFin(jdcFechaFin.getCalendar());

		List<String> variables = new ArrayList<>();
		for (JCheckBox chk : ckgParametros) {
			if (chk.isSelected()) {
				variables.add(chk.getName());
			}
		}

		// The BDC report flag follows the checkbox here, but the next block turns it off again
		// when no element is selected.
		if (chkBdc.isSelected()) {
			form.setGenerarCDC(true);
		} else {
			form.setGenerarCDC(false);
		}

		if (!variables.isEmpty()) {
			form.setVariables(variables);
		} else {
			form.setGenerarCDC(false);
		}

		// Grouping codes are the first character of each selected box's name, in checkbox order:
		// for example, Mensual and Anual give ['M', 'A']. The form only receives the list when it
		// is not empty.
		List<Character> agrupacion = new ArrayList<>();
		for (JCheckBox chk : ckgAgrupacion) {
			if (chk.isSelected()) {
				agrupacion.add(chk.getName().charAt(0));
			}
		}

		if (!agrupacion.isEmpty()) {
			form.setAgrupacion(agrupacion);
		}

		// compruebo el estado de los cálculos de balances requeridos
		try {
			HashMap<String, Boolean> calculado = new HashMap<>();
			HashMap<String, Date> pendienteDesde = new HashMap<>();
			// Starts as true and is cleared by any variable that is not fully computed up to the
			// end date.
			form.setTodoCalculado(true);

			// checkDatos returns the last generated date for the variable in the range. Null means
			// nothing is computed; a date equal to the end date means the variable is complete;
			// any other date is recorded in pendienteDesde. For example, with end date 30/09/2010
			// and a returned date of 30/09/2008, the variable is marked false and pending from
			// 2008.
			for (String varSel : variables) {
				Date ultimoGenerado = bl.checkDatos(Aplicacion.getProyectoActivo().getId(), jdcFechaIni.getCalendar(),
						jdcFechaFin.getCalendar(), varSel);

				if (ultimoGenerado == null) {
					calculado.put(varSel, false);
					form.setTodoCalculado(false);
				} else if (form.getFechaFin().getTime().equals(ultimoGenerado)) {
					calculado.put(varSel, true);
				} else {
					calculado.put(varSel, false);
					pendienteDesde.put(varSel, ultimoGenerado);
					form.setTodoCalculado(false);
				}
			}
			form.setCalculado(calculado);
			form.setPendienteDesde(pendienteDesde);

		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			if (!Aplicacion.showConfirmationMessage("EMR: Error validación",
				"Por un error interno de la aplicación no se ha podido comprobar la existencia y edad de los datos de BAS. Si ya se generarán, se sobreescribirán los datos.\r\n"
				+ "¿Desea continuar de todas formas?")) {
				return;
			}
		}

		// The checks run in this order, and each one that matches stops the run. First: with every
		// variable computed, no forced recalculation, no grouping and no BDC, there is nothing to
		// do. With no elements and no other options, the loop above never runs, so this first
		// branch applies.
		if (form.isTodoCalculado() && !form.isForzarCalculo() && agrupacion.isEmpty() && !chkBdc.isSelected()) {
			Aplicacion.showInformationDialog("EMR: Balance de Contaminantes",
					"No hay calculos pendientes para el rango de fechas elegido ni se ha seleccionado generar ningún informe, no se hace nada.");
			return;
		} else if (variables.isEmpty() && !agrupacion.isEmpty()) {
			Aplicacion.showInformationDialog("EMR: Balance de Contaminantes",
					"No se han seleccionado variables para las agrupaciones. No se puede generar las agrupaciones seleccionadas.");
			return;
		} else if (variables.isEmpty() && chkBdc.isSelected()) {
			Aplicacion.showInformationDialog("EMR: Balance de Contaminantes",
					"No se han seleccionado variables. No se puede generar el informe BDC.");
			return;
		} else if (!form.isGenerarCDC() && !form.isTodoCalculado() && !agrupacion.isEmpty()) {
			Aplicacion.showInformationDialog("EMR: Balance de Contaminantes",
					"No hay calculos para el rango de fechas elegido. No se puede generar las agrupaciones seleccionadas.");
			return;
		}

		try {
			// The task class and its arguments, the form and the console, are passed to
			// PanelProgreso, which runs the task. An exception while creating or executing the
			// task is logged and reported in an error dialog.
			PanelProgreso cdcTask = new PanelProgreso("EMR: Informe Balance de Contaminantes",
												"Calculando el Balance de Contaminantes...",
												CDCTask.class,
												new Object[]{form, txaConsola},
												true);
			cdcTask.executeTask();
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error Balance de Contaminantes",
					"Ha ocurrido un error ejecutando la tarea. Consulte el log de la aplicación para más información.");
		}
	}

	/**
	 * Valida los campos del formulario
	 * @return TRUE - El formulario no tiene errores / FALSE - El formulario tiene errores
	 */
	private boolean validateForm() {
		// Always returns true, so in realizarCalculos the guard on validateForm never stops the
		// run.
		return true;
	}

}
