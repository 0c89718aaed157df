/*
 * Shows a modal, non-resizable progress dialog over the main frame while a SwingWorker task runs,
 * building that task by reflection from a class and an argument array. The constructor wires up
 * three things: a window-closing handler, an optional cancel button and a property listener on the
 * task. The caller must then call executeTask to record the start time, start the worker and show
 * the dialog. The listener turns "progress" events into a bar value and a remaining-time estimate,
 * "text_label" events into a new message, and the DONE state into closing. The wait cursor set on
 * the main frame is restored by close, which each path that disposes the dialog goes through.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.UtilidadesGui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

public class PanelProgreso extends JDialog {

    /**
     * The worker built in the constructor; the listeners and public methods below all act on it,
     * so it is non-null once construction succeeds.
     */
    private SwingWorker tarea = null;
    /**
     * Set in executeTask just before the task starts; the remaining-time estimate reads it as the
     * base for elapsed seconds.
     */
    private Calendar inicioOperacion;
    private final JPanel panel;
    private final JPanel textPanel;
    private final JProgressBar pgb;
    private final JButton btnCancelar;
    private final JLabel lblMensaje;
    private final JLabel lblEta;

    /**
     * Builds the task and the dialog but neither starts nor shows them. A null or empty taskArgs
     * selects the no-argument constructor, a null or empty titulo falls back to "EMR", and
     * canCancel decides whether a cancel button exists and whether closing the window is allowed.
     */
    public PanelProgreso(String titulo, String mensaje, Class taskClass, Object[] taskArgs, boolean canCancel) throws Exception {

        // Modal with the main frame as owner, so setVisible in executeTask blocks its caller until
        // the dialog is disposed.
        super(Aplicacion.framePrincipal, true);

        try {
            Class[] params = null;
            if (taskArgs != null && taskArgs.length > 0) {
                params = new Class[taskArgs.length];
                for (int i = 0; i < params.length; i++) {
                    // Parameter types come from the runtime classes of the arguments, so the task
                    // constructor must declare those exact classes. A null element throws here; the
                    // catch closes the dialog and rethrows to the caller.
                    params[i] = taskArgs[i].getClass();
                }
            }
            // getConstructor finds only public constructors; with params null it looks up the
            // no-argument one.
            Constructor caller = taskClass.getConstructor(params);
            
            // Constructor.newInstance accepts a null argument array when the constructor takes no
            // parameters.
            tarea = (SwingWorker) caller.newInstance(taskArgs);
        } catch (Exception e) {
            System.out.println("Error grave PanelProgreso " + e.getMessage());
            JOptionPane.showMessageDialog(getOwner(),
                    "Ha ocurrido un error interno de la aplicación y no se puede continuar con la operación.",
                    "EMR: Error Grave", JOptionPane.ERROR_MESSAGE);
            Utilidades.writeInLogs(e);
            close();
            throw e;
        }

        if (Aplicacion.framePrincipal != null) {
            Aplicacion.framePrincipal.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        // The title-bar close button goes through the listener below instead of disposing
        // directly.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // btnCancelar is null exactly when canCancel was false, so it serves as the
                // can-cancel flag here; the dialog stays open.
                if (btnCancelar == null) {
                    JOptionPane.showMessageDialog(null, "Esta operación no puede ser cancelada.", "EMR", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Requests interruption, then spins until the worker reports cancelled or done
                // before disposing.
                tarea.cancel(true);

                while (!tarea.isCancelled() && !tarea.isDone()) {
                    // esperamos hasta que se cancele o termine la tarea
                }

                close();
            }
        });

        setTitle((titulo != null && !"".equals(titulo))?titulo:"EMR");
        setResizable(false);
        
        // cutText yields the width to use at index 0 and the text to show at index 1; every width
        // below derives from that width.
        Object[] msgProp = UtilidadesGui.cutText(mensaje, null, true);
        int pnlWidth = (Integer)msgProp[0];
        
        panel = new JPanel();
        panel.setLayout(new BorderLayout(5, 10));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        panel.setMaximumSize(new Dimension(pnlWidth + 50, 150));
        getContentPane().add(panel);

        lblMensaje = new JLabel();
        lblMensaje.setMaximumSize(new Dimension(pnlWidth + 50 - 15, 20));
        lblMensaje.setPreferredSize(lblMensaje.getMaximumSize());
        lblMensaje.setText((String)msgProp[1]);
        lblMensaje.setToolTipText(lblMensaje.getText());
        panel.add(lblMensaje, BorderLayout.PAGE_START);

        // Contenedor con nulllayout para colocar una etiqueta debajo del progressbar
        textPanel = new JPanel(true);
        textPanel.setRequestFocusEnabled(false);
        textPanel.setOpaque(false);
        textPanel.setFocusable(false);
        textPanel.setPreferredSize(new Dimension(pnlWidth + 50 - 15, 40));
        textPanel.setMaximumSize(textPanel.getPreferredSize());
        textPanel.setMinimumSize(textPanel.getPreferredSize());
        textPanel.setLayout(null);

        // The bar fills the top 20 pixels of the 40-pixel container and the estimate label the
        // lower 20, both placed by setBounds.
        pgb = new JProgressBar(0, 100);
        pgb.setBounds(0, 0, pnlWidth + 50 - 15, 20);
        pgb.setAlignmentX(0.5F);
        // Stays indeterminate until the first non-zero progress value arrives.
        pgb.setIndeterminate(true);
        pgb.setStringPainted(false);
        textPanel.add(pgb);

        lblEta = new JLabel();
        lblEta.setAlignmentX(0.5F);
        lblEta.setHorizontalTextPosition(JLabel.CENTER);
        lblEta.setVerticalAlignment(JLabel.BOTTOM);
        lblEta.setHorizontalAlignment(JLabel.CENTER);
        lblEta.setBounds(0, 20, pnlWidth + 50 - 15, 20);
        textPanel.add(lblEta);

        
        panel.add(textPanel, BorderLayout.CENTER);

        if (canCancel) {
            btnCancelar = new JButton("Cancelar");
            btnCancelar.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (tarea != null) {
                        tarea.cancel(true);
                    }
                    // Runs a WINDOW_CLOSING event through this dialog's own processing, so the
                    // handler above waits for the task and closes; its cancel is a second request
                    // on the same task.
                    processWindowEvent(new WindowEvent(getOwner(), WindowEvent.WINDOW_CLOSING));
                }
            });
            btnCancelar.setPreferredSize(new Dimension((int) (panel.getMaximumSize().getWidth()) - 15, 20));
            btnCancelar.setMaximumSize(btnCancelar.getPreferredSize());
            panel.add(btnCancelar, BorderLayout.PAGE_END);
        } else {
            btnCancelar = null;
        }

        tarea.addPropertyChangeListener(new PropertyChangeListener() {
            
            // Returns the bar to its indeterminate, textless look and clears the estimate.
            private void resetProgress() {
                pgb.setStringPainted(false);
                pgb.setIndeterminate(true);
                lblEta.setText(null);
            }

            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {

                if ("progress".equals(evt.getPropertyName())) {

                    if (evt.getNewValue() == null) {
                        resetProgress();
                        return;
                    }
                    
                    // Accepts only values whose class is Number or a direct subclass of it, such
                    // as Integer; anything else resets the bar.
                    if (!Number.class.equals(evt.getNewValue().getClass()) && !Number.class.equals(evt.getNewValue().getClass().getSuperclass())) {
                        resetProgress();
                        return;
                    }
                    
                    // Zero is treated as no progress yet.
                    if (((Number) evt.getNewValue()).intValue() == 0) {
                        resetProgress();
                        return;
                    }
                    
                    int progress = ((Number) evt.getNewValue()).intValue();
                    pgb.setStringPainted(true);
                    pgb.setIndeterminate(false);
                    pgb.setValue(progress);
                    
                    // Below 5 percent the bar moves but the estimate label keeps its earlier text.
                    if (progress < 5) return;
                    
                    if (progress == 100) {
                        lblEta.setText("Tiempo restante 0s");
                        return;
                    }
                    
                    // Calculamos en base al tiempo transcurrido, el tiempo restante para terminar la operación
                    int actualTime = (int)(Calendar.getInstance().getTimeInMillis()/1000 - PanelProgreso.this.inicioOperacion.getTimeInMillis()/1000);
                    int secs = 0;
                    int min = 0;
                    int hor = 0;

                    // Assumes a constant rate: total time is elapsed*100/progress, minus elapsed,
                    // with integer truncation. For example 30s elapsed at 20 gives 3000/20 - 30 =
                    // 120, split below into 2m 0s and shown as "~02m 00s".
                    secs = ((100*actualTime)/progress)-actualTime;
                    if (secs >= 60) {
                        min = secs/60;
                        secs %= 60;
                        if (min >= 60) {
                            hor = min/60;
                            min %= 60;
                        }
                    }
                    
                    String msg = "";
                    // Shows only the largest non-zero unit and those below it, each padded to two
                    // digits.
                    if (hor > 0) msg = String.format("Tiempo restante ~%1$02dh %2$02dm %3$02ds", hor, min, secs);
                    else if (min > 0) msg = String.format("Tiempo restante ~%1$02dm %2$02ds", min, secs);
                    else msg = String.format("Tiempo restante ~%1$02ds", secs);
                    
                    lblEta.setText(msg);
                    
                } else if ("state".equals(evt.getPropertyName())) {

                    // Closes once the worker reports DONE.
                    if (SwingWorker.StateValue.DONE == (SwingWorker.StateValue) evt.getNewValue()) {
                        close();
                    }
                    
                } else if ("text_label".equals(evt.getPropertyName())) {
                    // Cambia la etiqueta del mensaje de progreso
                    String msg = (String)evt.getNewValue();
                    // Only the panel's maximum size and the label text change; nothing re-packs
                    // the dialog here.
                    Object[] msgProp = UtilidadesGui.cutText(msg, null, true);
                    
                    PanelProgreso.this.panel.setMaximumSize(new Dimension((Integer)msgProp[0] + 50, 150));
                    PanelProgreso.this.lblMensaje.setText((String)msgProp[1]);
                    PanelProgreso.this.lblMensaje.setToolTipText(PanelProgreso.this.lblMensaje.getText());
                }
            }
        });
    }

    /**
     * Restores the main frame's cursor before disposing, whichever path triggered the close.
     */
    private void close() {
        if (Aplicacion.framePrincipal != null) {
            Aplicacion.framePrincipal.setCursor(Cursor.getDefaultCursor());
        }
        dispose();
    }

    /**
     * The start time is recorded before execute so the estimate has a base; pack and centring
     * follow, and setVisible blocks because the dialog is modal.
     */
    public void executeTask() {
        this.inicioOperacion = Calendar.getInstance();
        tarea.execute();
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
    
    /**
     * Returns the message as cut for display, not the text originally passed in.
     */
    public String getCurrentOp() {
        return this.lblMensaje.getText();
    }
    
    /**
     * Reads the worker's own progress value, 0 to 100.
     */
    public int getProgressTask() {
        return this.tarea.getProgress();
    }
    
    public void cancelTask() {
        // Requests cancellation and closes. A task whose done() is synchronized with its worker
        // returns from cancel only once the worker has stopped.
        this.tarea.cancel(true);
        this.close();
    }
    
    /**
     * Lets outside code watch the same task events this dialog handles.
     */
    public void addListener(PropertyChangeListener listener) {
        tarea.addPropertyChangeListener(listener);
    }
    
    public void removeListener(PropertyChangeListener listener) {
        tarea.removePropertyChangeListener(listener);
    }
}
