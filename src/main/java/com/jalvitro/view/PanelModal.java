/*
 * Shows a modal, uncloseable dialog with an indeterminate progress bar while a SwingWorker runs,
 * and closes it when the worker finishes. The constructor sets the main frame's wait cursor and
 * builds the listener; eliminarProyecto attaches that listener to its worker, starts it and only
 * then shows the dialog. setVisible blocks because the dialog is modal, so the call returns once
 * close() disposes the dialog and restores the default cursor.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

public class PanelModal extends JDialog {

	/**
	 * Inside the anonymous worker, this names the worker, so the dialog is reached through this
	 * field as the parent of its message boxes.
	 */
	private final transient PanelModal instance;

	
	private final transient JPanel panel;
	private final transient JProgressBar pgb;
	private final transient JLabel lblMensaje;

	private transient PropertyChangeListener listener;


	public PanelModal(String titulo, String mensaje) {

		super(Aplicacion.framePrincipal, true);

		if (Aplicacion.framePrincipal != null){

			Aplicacion.framePrincipal.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		}

		// The window's close button does nothing; only close() ends the dialog.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// A null or empty title falls back to "EMR".
		this.setTitle(titulo != null && !"".equals(titulo) ? titulo : "EMR");
		setResizable(false);

		panel = new JPanel();
		panel.setLayout(new BorderLayout(5, 10));

		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK, 1), 
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
				));

		panel.setMaximumSize(new Dimension(185, 40));

		getContentPane().add(panel);

		lblMensaje = new JLabel();
		lblMensaje.setMaximumSize(new Dimension(175, 20));
		lblMensaje.setPreferredSize(lblMensaje.getMaximumSize()); 

		if (mensaje != null && !"".equals(mensaje)){

			lblMensaje.setText(mensaje);		

		}

		panel.add(lblMensaje, BorderLayout.PAGE_START);

		pgb = new JProgressBar(0, 100);
		pgb.setBounds(0, 0, 175, 20);
		pgb.setAlignmentX(0.5f); 
		pgb.setIndeterminate(true);
		pgb.setStringPainted(false);

		panel.add(pgb, BorderLayout.CENTER);

		// cierra el dialogo cuando la tarea termina
		listener = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// SwingWorker reaches DONE whether doInBackground returns or throws, so the dialog
				// closes on failure as well.
				if ("state".equals(evt.getPropertyName()) &&
						SwingWorker.StateValue.DONE == evt.getNewValue()){
					close();
				}
			}
		};

		instance = this;

	}

	private void mostrarPanel() {

		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);

	}

	public void close(){

		if (Aplicacion.framePrincipal != null){

			Aplicacion.framePrincipal.setCursor(Cursor.getDefaultCursor());

		}

		dispose();

	}

	public void eliminarProyecto(final PanelAbrir panel, final ProyectoBL bl, final String nombreProyecto){

		final SwingWorker<Object, Object> tarea = new SwingWorker<Object, Object>(){
			protected Object doInBackground() throws Exception {

				// Runs on the worker thread, so the deletion does not block the event thread while
				// the dialog is shown.
				int res = bl.eliminar(nombreProyecto);

				// 1 indica que el proyecto se ha eliminado
				if (res == 1){

					panel.actualizarLista();
					
					JOptionPane.showMessageDialog(
							instance,
							"El proyecto " + nombreProyecto + " ha sido eliminado correctamente.",
							"Eliminar proyecto", 
							JOptionPane.INFORMATION_MESSAGE);

				}else{

					// Ha ocurrido algun error eliminando el proyecto
					JOptionPane.showMessageDialog(
							instance,
							"Ha ocurrido algun error eliminando el proyecto, inténtelo más tarde.",
							"Error eliminar proyecto", 
							JOptionPane.ERROR_MESSAGE);

				}

				return null;
			}

		};

		tarea.addPropertyChangeListener(listener);

		tarea.execute();

		// Called after execute so the worker is already running when setVisible blocks on the
		// modal dialog.
		mostrarPanel();

	}

}
