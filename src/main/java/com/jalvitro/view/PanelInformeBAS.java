/*
 * Swing panel that collects the options for a soil water balance run, checks them and starts the
 * calculation. The constructor builds the widgets, then asks BasBL for the first and last data
 * years to prefill the date range and to set the bounds later checks use. Every date change
 * rechecks whether the "desde hoja GEO" option can be enabled. Pressing Calcular (or Enter)
 * validates the form, copies the choices into a BASForm, asks BasBL how far results already reach,
 * and then runs BASTask inside a PanelProgreso, handing it the console text area to write into.
 */
package com.jalvitro.view;

import com.jalvitro.model.data.BASForm;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.BasBL;
import com.jalvitro.negocio.tareas.BASTask;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.UtilidadesGui;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Implementation of JPanel to manage the options inserted
 * to used in the BAS calculations.
 */
public class PanelInformeBAS extends JPanel {

	/**
	 * Business layer used for the data-year bounds, the GEO initial-water check and the check of
	 * already generated results.
	 */
	private final BasBL bl;
	private JDateChooser jdcFechaIni;
	private JDateChooser jdcFechaFin;
	
	/**
	 * Holds only rbtAuGeo, so once selected the user cannot clear that button by clicking.
	 */
	private final ButtonGroup btgAuInicial = new ButtonGroup();
	private JRadioButton rbtAuGeo;
	
	private JCheckBox chkBas;
	private JCheckBox chkBhd;
	
	/**
	 * Holds a percentage of CRAD as text, defaulting to "50"; realizarCalculos divides it by 100
	 * before storing it in the form.
	 */
	private final JTextField jtfAuInicial = new JTextField();
	/**
	 * Grouping boxes in the order they are added; each box's name is a one-letter code (D, M, T,
	 * S, A, O) that validateForm switches on and realizarCalculos copies into the form.
	 */
	private final List<JCheckBox> ckgAgrupacion = new ArrayList<>();
	/**
	 * Read-only console that is cleared before each run and passed to BASTask as one of its
	 * arguments.
	 */
	private final JTextArea txaConsola = new JTextArea();
	
	/**
	 * Bounds on the year given by Utilidades.getAnyoHidrologico, filled by setParameters; while
	 * either stays null, comprobarDatosAnyos skips that side of the check.
	 */
	private Integer primerAnyo = null;
	private Integer ultimoAnyo = null;
	
	/**
	 * Public constructor
	 */
	public PanelInformeBAS() {
		// The business object must exist before setParameters and before any date listener calls
		// comprobarCheckAuInicial.
		bl = new BasBL();
		// Widgets are built first because setParameters writes dates into the two choosers created
		// here.
		initComponents();
		setParameters();
	}
	
	/**
	 * Create the swing components and the form
	 */
	private void initComponents() {
		setOpaque(false);
		setPreferredSize(new Dimension(1010, 760));
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout());
		
		final int widthDimension = 1000;
		
		final JLabel lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "PARÁMETROS DE CÁLCULO: BALANCE HÍDRICO", 
				new Font("Verdana", Font.BOLD, 11));
		add(lblTitulo, BorderLayout.PAGE_START);
		
		final Dimension fieldSize = new Dimension(150, 22);
		
		final JPanel pnlCenter = new JPanel();
		pnlCenter.setOpaque(false);
		add(pnlCenter,BorderLayout.CENTER);
		final SpringLayout sl_pnlCenter = new SpringLayout();
		pnlCenter.setLayout(sl_pnlCenter);
		
		final JLabel lblFechaInicio = new JLabel("Fecha Inicio (dd/mm/aaaa):");
		lblFechaInicio.setFont(new Font("SansSerif", Font.BOLD, 11));
		// SpringLayout places each widget by pinning its edges to the panel or to another widget;
		// the numbers are pixel gaps.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaInicio, 10, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaInicio, 10, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(lblFechaInicio);
		
		jdcFechaIni = new JDateChooser(null, "dd/MM/yyyy");
		// Each change of the start date re-runs the GEO availability check; other property names,
		// which JDateChooser also fires, are ignored.
		jdcFechaIni.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("date")) {
					comprobarCheckAuInicial();
				}
			}
		});
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jdcFechaIni, 6, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, jdcFechaIni, 6, SpringLayout.EAST, lblFechaInicio);
		jdcFechaIni.setPreferredSize(fieldSize);
		jdcFechaIni.setMaximumSize(fieldSize);
		lblFechaInicio.setLabelFor(jdcFechaIni);
		pnlCenter.add(jdcFechaIni);
		
		final JLabel lblFechaFinal = new JLabel("Fecha Fin (dd/mm/aaaa):");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblFechaFinal, 10, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblFechaFinal, 360, SpringLayout.WEST, pnlCenter);
		// Pinning the chooser's east edge 50 px before the end-date label, whose west edge sits
		// 360 px in, fixes the start chooser's width.
		sl_pnlCenter.putConstraint(SpringLayout.EAST, jdcFechaIni, -50, SpringLayout.WEST, lblFechaFinal);
		lblFechaFinal.setFont(new Font("SansSerif", Font.BOLD, 11));
		pnlCenter.add(lblFechaFinal);
		
		jdcFechaFin = new JDateChooser(null,"dd/MM/yyyy");
		// Same listener as for the start date, so changing either end of the range rechecks the
		// GEO option.
		jdcFechaFin.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("date")) {
					comprobarCheckAuInicial();
				}
			}
		});
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jdcFechaFin, 6, SpringLayout.NORTH, pnlCenter);
		lblFechaFinal.setLabelFor(jdcFechaFin);
		jdcFechaFin.setMaximumSize(fieldSize);
		jdcFechaFin.setPreferredSize(fieldSize);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, jdcFechaFin, 6, SpringLayout.EAST, lblFechaFinal);
		pnlCenter.add(jdcFechaFin);
		
		final JLabel lblAuInicial = new JLabel("AU Inicial");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblAuInicial, 47, SpringLayout.NORTH, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblAuInicial, 0, SpringLayout.WEST, lblFechaInicio);
		lblAuInicial.setFont(new Font("SansSerif", Font.BOLD, 11));
		// The AU label, radio button, percentage field and % CRAD label are created hidden.
		lblAuInicial.setVisible(false);
		pnlCenter.add(lblAuInicial);
		
		rbtAuGeo = new JRadioButton("desde hoja GEO");
		sl_pnlCenter.putConstraint(SpringLayout.WEST, rbtAuGeo, 10, SpringLayout.EAST, lblAuInicial);
		rbtAuGeo.setSelected(true);
		rbtAuGeo.setOpaque(false);
		rbtAuGeo.setVisible(false);
		btgAuInicial.add(rbtAuGeo);
		pnlCenter.add(rbtAuGeo);
		
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, rbtAuGeo, 43, SpringLayout.NORTH, pnlCenter);
		// The percentage field sits 25 px below the AU label's top, on the same line as the % CRAD
		// label placed just after it.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, jtfAuInicial, 25, SpringLayout.NORTH, lblAuInicial);
		jtfAuInicial.setColumns(3);
		jtfAuInicial.setText("50");
		jtfAuInicial.setVisible(false);
		pnlCenter.add(jtfAuInicial);
		
		final JLabel lblCrad = new JLabel("% CRAD");
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblCrad, 115, SpringLayout.WEST, pnlCenter);
		sl_pnlCenter.putConstraint(SpringLayout.EAST, jtfAuInicial, -6, SpringLayout.WEST, lblCrad);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblCrad, 25, SpringLayout.NORTH, lblAuInicial);
		lblCrad.setFont(new Font("SansSerif", Font.BOLD, 11));
		lblCrad.setLabelFor(jtfAuInicial);
		lblCrad.setVisible(false);
		pnlCenter.add(lblCrad);
		
		final JLabel lblInformes = new JLabel("Generar informes");
		// Bottom-aligned with the AU label and right-aligned 11 px left of the BAS box, so it
		// reads as the caption for the two report boxes.
		sl_pnlCenter.putConstraint(SpringLayout.SOUTH, lblInformes, 0, SpringLayout.SOUTH, lblAuInicial);
		lblInformes.setFont(new Font("SansSerif", Font.BOLD, 11));
		pnlCenter.add(lblInformes);
		
		chkBas = new JCheckBox("Balance de Agua en el Suelo (BAS)");
		sl_pnlCenter.putConstraint(SpringLayout.EAST, lblInformes, -11, SpringLayout.WEST, chkBas);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkBas, 0, SpringLayout.NORTH, lblAuInicial);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkBas, 0, SpringLayout.WEST, jdcFechaFin);
		chkBas.setOpaque(false);
		// The names "BAS" and "BHD" are set, but the form reads these boxes directly through their
		// fields rather than by name.
		chkBas.setName("BAS");
		chkBas.setSelected(false);
		pnlCenter.add(chkBas);
		
		chkBhd = new JCheckBox("Balance Hidrico Diario (BHD)");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkBhd, 2, SpringLayout.SOUTH, chkBas);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkBhd, 0, SpringLayout.WEST, jdcFechaFin);
		chkBhd.setOpaque(false);
		chkBhd.setName("BHD");
		chkBhd.setSelected(false);
		pnlCenter.add(chkBhd);
		
		final JLabel lblAgrupacion = new JLabel("Agrupación de datos");
		lblAgrupacion.setFont(new Font("SansSerif", Font.BOLD, 11));
		// Grouping row starts 62 px below the AU label, leaving room for the hidden AU widgets.
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, lblAgrupacion, 62, SpringLayout.SOUTH, lblAuInicial);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, lblAgrupacion, 0, SpringLayout.WEST, lblFechaInicio);
		pnlCenter.add(lblAgrupacion);
		
		final JCheckBox chkDiario = new JCheckBox("Diario");
		// The name is the grouping code; 'D' needs no minimum range in validateForm.
		chkDiario.setName(Character.toString('D'));
		chkDiario.setOpaque(false);
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkDiario, 6, SpringLayout.SOUTH, lblAgrupacion);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkDiario, 0, SpringLayout.WEST, lblAgrupacion);
		pnlCenter.add(chkDiario);
		ckgAgrupacion.add(chkDiario);
		
		final JCheckBox chkMensual = new JCheckBox("Mensual");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkMensual, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkMensual, 30, SpringLayout.EAST, chkDiario);
		chkMensual.setName(Character.toString('M'));
		chkMensual.setOpaque(false);
		pnlCenter.add(chkMensual);
		ckgAgrupacion.add(chkMensual);
		
		final JCheckBox chkTrimestral = new JCheckBox("Trimestral");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkTrimestral, 0, SpringLayout.NORTH, chkMensual);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkTrimestral, 30, SpringLayout.EAST, chkMensual);
		chkTrimestral.setName(Character.toString('T'));
		chkTrimestral.setOpaque(false);
		pnlCenter.add(chkTrimestral);
		ckgAgrupacion.add(chkTrimestral);
		
		final JCheckBox chkSemestral = new JCheckBox("Semestral");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkSemestral, 0, SpringLayout.NORTH, chkTrimestral);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkSemestral, 30, SpringLayout.EAST, chkTrimestral);
		chkSemestral.setName(Character.toString('S'));
		chkSemestral.setOpaque(false);
		pnlCenter.add(chkSemestral);
		ckgAgrupacion.add(chkSemestral);
		
		final JCheckBox chkAnual = new JCheckBox("Anual");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkAnual, 0, SpringLayout.NORTH, chkSemestral);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkAnual, 30, SpringLayout.EAST, chkSemestral);
		chkAnual.setName(Character.toString('A'));
		chkAnual.setOpaque(false);
		pnlCenter.add(chkAnual);
		ckgAgrupacion.add(chkAnual);
		
		final JCheckBox chkTotal = new JCheckBox("Total");
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, chkTotal, 0, SpringLayout.NORTH, chkDiario);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, chkTotal, 30, SpringLayout.EAST, chkAnual);
		// Code 'O' falls through to the default branch in validateForm, so Total is accepted for
		// any range.
		chkTotal.setName(Character.toString('O'));
		chkTotal.setOpaque(false);
		pnlCenter.add(chkTotal);
		ckgAgrupacion.add(chkTotal);
		
		final JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		// The separator spans 1000 px and is anchored below the grouping row; the console hangs 20
		// px below it.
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
		
		// 10 px narrower than the separator (990 x 250), so the bordered console fits inside the
		// panel's width.
		final Dimension consolaSize = new Dimension(widthDimension - 10 , 250);
		// Horizontal scrolling is disabled, so long console lines stay inside the 990 px width.
		final JScrollPane scrConsola = new JScrollPane(txaConsola, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sl_pnlCenter.putConstraint(SpringLayout.SOUTH, scrConsola, -10, SpringLayout.SOUTH, pnlCenter);
		scrConsola.setMaximumSize(consolaSize);
		scrConsola.setPreferredSize(consolaSize);
		scrConsola.setOpaque(false);
		scrConsola.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0), 1, true), "Consola", 
				TitledBorder.LEFT, TitledBorder.BOTTOM, null, null));
		sl_pnlCenter.putConstraint(SpringLayout.NORTH, scrConsola, 20, SpringLayout.SOUTH, sep);
		sl_pnlCenter.putConstraint(SpringLayout.WEST, scrConsola, 0, SpringLayout.WEST, pnlCenter);
		pnlCenter.add(scrConsola);
		
		
		final JButton btnCalcularBalance = UtilidadesGui.crearButton("btnCalcularBalance", "Calcular", 
				"Realiza los cálculos de balance diario y genera informe MS Excel.", 100, 23, null);
		// All validation and execution happens inside realizarCalculos.
		btnCalcularBalance.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				realizarCalculos();
			}
		});
		
		final JPanel pnlBottom = UtilidadesGui.doPanelButtons(
				Aplicacion.containerSize.width - 30, 30, new JButton[]{btnCalcularBalance}, 30); 
		pnlCenter.add(pnlBottom,BorderLayout.SOUTH);
		
		// Registers the listener that UtilidadesGui.onEnterPressListener builds for the Calcular
		// button on this panel.
		addKeyListener(UtilidadesGui.onEnterPressListener(btnCalcularBalance));

	}
	
	/**
	 * Set the parameters of the swing components with the default configuration
	 */
	private void setParameters() {
		// Loads the data-year bounds and prefills the range from 01/10 of the year before the
		// first data year to 30/09 of the last; e.g. data 2005 to 2010 gives 01/10/2004 to
		// 30/09/2010.
		try {
			primerAnyo = bl.getPrimerAnyoDatos(null);
			// Moves the lower bound back one year so the prefilled 01/10 start lies within the
			// allowed range.
			primerAnyo -= 1; // establish 1 year limit
			ultimoAnyo = bl.getUltimoAnyoDatos(null);
			
			if (primerAnyo != null && ultimoAnyo != null) {
				try {
					// Dates are built as dd/MM/yyyy text and parsed with the shared
					// Aplicacion.sdfFecha.
					String fecha = new StringBuilder("01/10/").append(primerAnyo).toString();
					jdcFechaIni.setDate(Aplicacion.sdfFecha.parse(fecha));
					fecha = new StringBuilder("30/09/").append(ultimoAnyo).toString();
					jdcFechaFin.setDate(Aplicacion.sdfFecha.parse(fecha));
					// Evaluates the GEO option once both dates are in place, because a check made
					// while only the start date is set finds the end date empty and disables the
					// button.
					comprobarCheckAuInicial();
				} catch (ParseException ignore) {
					// If either date cannot be parsed, both are cleared so the user never starts
					// from half a default range.
					jdcFechaIni.setDate(null);
					jdcFechaFin.setDate(null);
				}
			}
		} catch (Exception e) { 
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error", "Ha ocurrido un error mientras se ajustaban los campos del formulario. Deberá ajustarlos "
					+ "manualmente.\r\nPara más detalle, consulte el log de la aplicación.");
		}
	}
	
	/**
	 * Check if the selected years are correct
	 * @return True if both dates are set and within the imported data years, false otherwise.
	 */
	private boolean comprobarDatosAnyos() {
		// An empty date means the range cannot be checked; this returns false without a dialog,
		// unlike the bound failures below.
		if (jdcFechaIni.getCalendar() == null || jdcFechaFin.getCalendar() == null) {
			return false;
		}
        
        // check limits of first and last years
        final int anyoIni = Utilidades.getAnyoHidrologico(jdcFechaIni.getCalendar());
        // Compares the year that getAnyoHidrologico derives from the start date with the lower
        // bound; on failure it warns and moves focus to the offending chooser.
        if (primerAnyo != null && anyoIni < primerAnyo) {
        	Aplicacion.showWarningDialog("EMR: Error validación", "Ha seleccionado un año anterior a los "
        			+ "datos importados. El primer año del que se tienen datos es " + primerAnyo);
        	jdcFechaIni.grabFocus();
        	return false;
        }
        final int anyoFin = Utilidades.getAnyoHidrologico(jdcFechaFin.getCalendar());
        if (ultimoAnyo != null && anyoFin > ultimoAnyo) {
        	Aplicacion.showWarningDialog("EMR: Error validación", "Ha seleccionado un año superior a los "
        			+ "datos importados. El último año del que se tienen datos es " + ultimoAnyo);
        	jdcFechaFin.grabFocus();
        	return false;
        }
        return true;
	}
	
	/**
	 * Enables the GEO radio button only when the date range passes comprobarDatosAnyos and BasBL
	 * reports GEO initial water for the active project. Because comprobarDatosAnyos can show
	 * warning dialogs, a date outside the bounds warns on every change.
	 */
	private void comprobarCheckAuInicial() {
		try {
			// Short-circuit order matters: BasBL is only asked once the dates are valid.
			if (!comprobarDatosAnyos() || !bl.checkGeoAUInicial(Aplicacion.getProyectoActivo().getId())) {
				rbtAuGeo.setEnabled(false);
				rbtAuGeo.setToolTipText("No hay datos de agua útil inicial para todas las zonas en la "
						+ "hoja GEO.");
			} else {
				rbtAuGeo.setEnabled(true);
				rbtAuGeo.setToolTipText(null);
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error", "Debido a un error interno no se ha podido "
					+ "comprobar la disponibildiad del agua útil inicial de las zonas para los años "
					+ "seleccionados. Deberá asegurarse de que asi es si decide utilizar dicho dato.\r\n"
					+ "\r\nPara más detalle, consulte el log de la aplicación.");
			// When the check itself fails, the option is left enabled and the user is told to
			// verify the data.
			rbtAuGeo.setEnabled(true);
			rbtAuGeo.setToolTipText(null);
		}
	}
	
	/***********************************************************************************************************
	 * Listeners definition                                                                                    *
	 * 																										   *
	 * ACTION LISTENERS:                                                                                       *
	 * 		- Execute the BAS form validation and calculations												   *
	 ***********************************************************************************************************/
	
	private void realizarCalculos() {
		// Clears the previous run's output before anything else, including a failed validation.
		txaConsola.setText(null);
		
		if (!validateForm()) {
			return;
		}
		
		final BASForm form = new BASForm();
		form.setProyecto(Aplicacion.getProyectoActivo());
		form.setFechaIni(jdcFechaIni.getCalendar());
		form.setFechaFin(jdcFechaFin.getCalendar());
		
		// Only rbtAuGeo is in the group and it starts selected, so this is true unless that
		// selection is cleared in code.
		form.setAuGeo(rbtAuGeo.isSelected());
		// The field holds a percentage and the form takes a fraction, e.g. "50" becomes 0.5.
		form.setPorcentajeCrad(Double.parseDouble(jtfAuInicial.getText()) / 100);
		form.setGenerarBas(chkBas.isSelected());
		form.setGenerarBhd(chkBhd.isSelected());
		
		// add grouping types
		final List<Character> agrupacion = new ArrayList<>();
		// Collects the one-letter code of each still-selected grouping box; validateForm may
		// already have cleared boxes too long for the range.
		for (final JCheckBox chk : ckgAgrupacion) {
			if (chk.isSelected()) {
				agrupacion.add(chk.getName().charAt(0));
			}
		}
		// The form's grouping list is set only when at least one code was chosen; otherwise the
		// form keeps whatever it had.
		if (!agrupacion.isEmpty()) {
			form.setAgrupacion(agrupacion);
		}
		
		try {
			// Asks BasBL for the last date already generated for this project and range; null
			// means nothing is stored.
			final Date ultimoGenerado = bl.checkDatos(Aplicacion.getProyectoActivo().getId(), 
					jdcFechaIni.getCalendar(), jdcFechaFin.getCalendar());
			
			if (ultimoGenerado != null) {
				// Requires an exact millisecond match with the end date; any other stored date
				// marks the run as pending from that date instead.
				if (form.getFechaFin().getTime().equals(ultimoGenerado)) { // hay datos hasta la fecha fin
					form.setTodoCalculado(true);
				} else { // hay datos hasta fecha distinta, solo calcular desde la posterior
					form.setPendienteDesde(ultimoGenerado);
				}
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			// If the check fails, the user chooses whether to continue; declining aborts the run.
			if (!Aplicacion.showConfirmationMessage("EMR: Error validación", "Por un error interno de la aplicación no se ha "
					+ "podido comprobar la existencia y edad de los datos de BAS. Si ya se generarán, se sobreescribirán los datos."
					+ "\r\n¿Desea continuar de todas formas?")) {
				return;
			}
		}
		
		// Stops only when results already cover the range, no forced run is flagged, and no report
		// or grouping was chosen; e.g. a fully calculated range with every box unticked does
		// nothing.
		if (form.isTodoCalculado() && !form.isForzarCalculo() && !form.isGenerarBas() && !form.isGenerarBhd() && agrupacion.isEmpty()) {
			Aplicacion.showInformationDialog("EMR: Balance de Agua en el Suelo",
					"No hay calculos pendientes para el rango de fechas elegido ni se ha seleccionado "
					+ "generar ningún informe, no se hace nada.");
			return;
		}
			
		try {
			// Runs BASTask through a progress panel, passing the form and the console as task
			// arguments.
			final PanelProgreso basTask = new PanelProgreso("EMR: Informe BAS", "Calculando el Balance de "
					+ "Agua en el Suelo...", BASTask.class, new Object[] {form, txaConsola}, true);
			basTask.executeTask();
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error BAS", "Ha ocurrido un error ejecutando la tarea. "
					+ "Consulte el log de la aplicación para más información.");
		}
	}
		
	/**
	 * Check the form to ensure all values are correct
	 * @return True if all values are correct, false otherwise.
	 */
	private boolean validateForm ()  {
		// Checks, in order, empty dates, reversed dates, data-year bounds, the AU percentage,
		// grouping lengths and finally whether anything would be produced. The first failure
		// returns false after a message.
		if (jdcFechaIni.getDate() == null || jdcFechaFin.getDate() == null) { // fechas vacias
			JOptionPane.showMessageDialog (this,
					"Debe elegir las fechas de inicio y fin.",
					"EMR: Error de validación",
					JOptionPane.ERROR_MESSAGE);
			// Focus goes to the first empty chooser, so the start date is fixed before the end.
			if (jdcFechaIni.getDate() == null){
				jdcFechaIni.grabFocus();
			} else {
				jdcFechaFin.grabFocus();
			}			
			return false;
		} else if (jdcFechaIni.getDate().after(jdcFechaFin.getDate())) { // fecha inicio mayor a fecha fin
			JOptionPane.showMessageDialog (this,
					"La fecha fin no puede ser inferior a la fecha inicial.",
					"EMR: Error de validación",
					JOptionPane.ERROR_MESSAGE);
			jdcFechaFin.grabFocus();
			return false;
		}
        
        // check limits of first and last years
        if (!comprobarDatosAnyos()) {
        	return false;
        }
        
        // set the AU's value or widget
        try {
			// A value that does not parse, or is zero or negative, goes to the same handler as bad
			// input.
			final double au = Double.parseDouble(jtfAuInicial.getText());
			if (au <= 0) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException noNumber) {
			// With the GEO option selected, the user can accept a fallback of 50 %, which is
			// written back into the field so realizarCalculos can parse it.
			if (rbtAuGeo.isSelected()) {
				final boolean cont = Aplicacion.showConfirmationMessage("EMR: Error AU Inicial", 
						"Aunque ha seleccionado recoger el valor de AU Inicial desde el "
						+ "libro GEO, si el valor encontrado es incorrecto se utilizará el porcetanje de la CRAD "
						+ "indicado pero el seleccionado es incorrecto.\r\nSi continua y ocurre el caso el cálculo "
						+ "seleccionara automáticamente un AU Inicial con el valor del 50% de la CRAD.\r\n\r\n¿Desea continuar de todos modos?");
				if(!cont) {
					return false;
				} else {
					jtfAuInicial.setText("50");
				}
			}
		}
        
        
        // Becomes true once any grouping box remains selected after the length checks below.
        boolean ckgASelected = false;
        
        // check minimun number of days according groups selected
        int nDays = (int) Math.round((jdcFechaFin.getCalendar().getTimeInMillis() - jdcFechaIni.getCalendar().getTimeInMillis()) / 1000.0 / 60 / 60 / 24);
        boolean warnAgrup = false;
        
        for (final JCheckBox chk : ckgAgrupacion) {
        	if (chk.isSelected()) {
	        	// Each code has a minimum span: M 27 days, T 87, S 180, A 364, while D and the
	        	// default (Total) have none. A box whose range is too short is cleared and flagged
	        	// for one shared notice.
	        	switch (chk.getName().charAt(0)) {
	        	case 'D':
	        		// none needed
	        		break;
					
				case 'M':
					if (nDays < 27) {
						warnAgrup = true;
						chk.setSelected(false);
					}
					break;
					
				case 'T':
					if (nDays < 87) {
						warnAgrup = true;
						chk.setSelected(false);
					}
					break;
					
				case 'S':
					if (nDays < 180) {
						warnAgrup = true;
						chk.setSelected(false);
					}
					break;
					
				case 'A':
					if (nDays < 364) {
						warnAgrup = true;
						chk.setSelected(false);
					}
					break;
					
				// Default (total)
				default:
		        	break;
				}
	        	
	        	// Reads isSelected after the switch, so a box cleared for a short range does not
	        	// count as a chosen grouping.
	        	if (!ckgASelected) {
	        		ckgASelected = chk.isSelected();
	        	}
        	}
        }
        nDays = 0;
        
        // One dialog covers every box that was cleared above, instead of one message per box.
        if (warnAgrup) {
        	Aplicacion.showInformationDialog("EMR: Agrupación BAS", 
					"Ha seleccionado uno o más tipos de agrupación que exceden el rango de "
					+ "fechas seleccionadas.\r\nDichas agrupaciones han sido deseleccionadas "
					+ "automáticamente por lo que no se generarán.");
        }
        
        // With no grouping and neither report chosen, the balance would still be computed but no
        // MS Excel report created, so the user must confirm.
        if (!ckgASelected && !chkBas.isSelected() && !chkBhd.isSelected()) {
        	final int res = JOptionPane.showConfirmDialog(this, "No ha seleccionado ningún informe "
        			+ "ni tipo de agrupación. Esto causará que se genere el balance de agua pero no cree "
        			+ "ningún informe MS Excel.\r\n¿Desea continuar?", "EMR: Balance de Agua en el Suelo", 
        			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        	if (res != JOptionPane.YES_OPTION) {
        		return false;
        	}
        }
        
        return true;
	}

}
