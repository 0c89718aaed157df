/*
 * Lists the saved projects by name in a combo box and lets the user open or delete the selected
 * one. The constructor builds the widgets, then fills the combo from the project list returned by
 * bl. Aceptar passes the selected name to bl to open it, then closes the panel. Eliminar asks for
 * confirmation and hands the deletion to a PanelModal. Closing always goes through cerrarPanel,
 * which releases bl, sets the main frame's menus from the active project and removes this panel
 * from the frame.
 */
package com.jalvitro.view;

import com.jalvitro.model.db.Proyecto;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;
import com.jalvitro.view.util.SpringUtilities;
import com.jalvitro.view.util.UtilidadesGui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

public class PanelAbrir extends JPanel {
    private JPanel pnlCenter;
    private JPanel pnlBottom;
    private JButton btnAceptar;
    private JButton btnCancelar;
    private JButton btnEliminar;
    private JLabel lblTitulo;
    private JLabel lblProyecto;
    private JComboBox jcbProyectos;

    /**
     * Shared with the PanelModal that deletes a project. It is set to null when the panel closes,
     * so actualizarLista and the button actions must not run afterwards.
     */
    private ProyectoBL bl = new ProyectoBL();
    
    /** Constructor de la clase. */
    public PanelAbrir() {
        // Must run before actualizarLista, which reads and refills jcbProyectos.
        initComponents();
        actualizarLista();
    }
    
    /** Inicializa los componentes de la clase. */
    private void initComponents() {
        setOpaque(false);
        // containerSize is set by FramePrincipal after it packs, so this panel assumes the main
        // frame already exists.
        setPreferredSize(Aplicacion.containerSize);
        setBorder(new EmptyBorder(15, 15, 15, 15));
        setLayout(new BorderLayout(5, 15));
        
        lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "ABRIR PROYECTO",
                new Font("Verdana", Font.BOLD, 11));
        lblTitulo.setFocusable(false);
        add(lblTitulo, BorderLayout.PAGE_START);
        
        jcbProyectos = UtilidadesGui.crearCombo("jcbProyectos", 400, 22);
        lblProyecto = UtilidadesGui.crearLabel("lblNombre", "Proyecto: ", null, jcbProyectos);
        lblProyecto.setFocusable(false);
        
        pnlCenter = new JPanel();
        pnlCenter.setLayout(new SpringLayout());
        pnlCenter.setOpaque(false);
        pnlCenter.add(lblProyecto);
        pnlCenter.add(jcbProyectos);
        SpringUtilities.makeCompactGrid(pnlCenter,
                                        1, 2,       //rows, cols
                                        15, 0,      //initX, initY
                                        6, 0);      //xPad, yPad
        add(pnlCenter, BorderLayout.CENTER);
        
        btnEliminar = UtilidadesGui.crearButton("btnEliminar", "Eliminar",
                "Elimina el proyecto seleccionado.");
        btnEliminar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEliminarAction(evt);
            }
        });

        btnAceptar = UtilidadesGui.crearButton("btnAceptar", "Aceptar",
                "Abre el proyecto seleccionado.");
        btnAceptar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });

        btnCancelar = UtilidadesGui.crearButton("btnCancelar", "Cancelar",
                "Cancela la apertura del proyecto.");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cerrarPanel();
            }
        });
        
        // The width is the container width less the 15-pixel left and right borders set above.
        pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width - 30, 30,
                new JButton[] {btnEliminar, btnAceptar, btnCancelar}, 10);
        add(pnlBottom, BorderLayout.PAGE_END);
    }
    
    /** Cierra el panel. */
    private void cerrarPanel() {
        bl = null;
        // activarMenus repeats the id > 0 check itself and locks the menus when the check fails,
        // so an id of 0 still ends up locked.
        if (Aplicacion.getProyectoActivo() != null && Aplicacion.getProyectoActivo().getId() != null) {
            Aplicacion.framePrincipal.activarMenus();
        } else {
            Aplicacion.framePrincipal.bloquearMenus();
        }
        Aplicacion.framePrincipal.cerrarPanel(this);
    }

    /** Actualiza la lista de proyectos a mostrar. */
    public void actualizarLista() {
        // The current selection is kept by name before the combo is cleared, so it can be restored
        // after the refill.
        List<Proyecto> lista = bl.listar();
        String proySelected = null;
        
        if (jcbProyectos.getSelectedItem() != null) {
            proySelected = (String) jcbProyectos.getSelectedItem();
        }
        jcbProyectos.removeAllItems();
        
        // With no projects, the combo is left completely empty, without even the blank entry.
        if (lista == null || lista.isEmpty()) {
            //No hay proyectos creados
            return;
        }
        
        // The leading null entry means nothing is chosen by default. Both buttons then reject the
        // action with an error dialog.
        jcbProyectos.addItem(null);
        for (Proyecto obj : lista) {
            jcbProyectos.addItem(obj.getNombre());
        }
        
        if (proySelected != null) {
            jcbProyectos.setSelectedItem(proySelected);
        }
    }
    
    /** Elimina el proyecto seleccionado. */
    private void btnEliminarAction(ActionEvent evt) {
        if (jcbProyectos.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(null,
                    "No ha seleccionado ningún proyecto a eliminar.",
                    "Error eliminar proyecto", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (JOptionPane.showConfirmDialog(this, 
                "¿Está seguro que desea eliminar el proyecto "
                + jcbProyectos.getSelectedItem() + " y todos los datos relacionados con este?", 
                "Eliminar proyecto",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        
        // The name is read only after the confirmation dialog has closed.
        final String nombreProyecto = (String) jcbProyectos.getSelectedItem();
        PanelModal pnlEliminar = new PanelModal("EMR: Eliminando proyecto",
                "Esta operación puede tardar unos minutos...");
        // The deletion receives this panel and the shared bl, so it works on the same business
        // object the panel uses.
        pnlEliminar.eliminarProyecto(this, bl, nombreProyecto);
        pnlEliminar = null;
    }

    /** Acción a ejecutar cuando pulsa el botón "Aceptar". */
    private void btnAceptarActionPerformed(ActionEvent evt) {
        final String nombreProyecto = (String) jcbProyectos.getSelectedItem();
        // The empty-string check also covers an empty project name, not only the blank entry.
        if (nombreProyecto == null || "".equals(nombreProyecto)) {
            JOptionPane.showMessageDialog(this,
                    "Debe seleccionar un proyecto a abrir.",
                    "EMR: Error abrir proyecto", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The project is opened before the panel closes, so cerrarPanel sees the new active
        // project and enables the menus instead of locking them.
        bl.leerYAbrir(nombreProyecto);
        cerrarPanel();
    }

}
