package com.jalvitro.view.util;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.AppProperties;
import com.jalvitro.util.Utilidades;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UtilidadesGui {

	/** Ancho de la ventana por defecto */
	private static int MAX_WDW_WIDTH = 280;

	/**
	 * Crea un contenedor para botones con tantos botones como se desee y los
	 * alinea justificados a la derecha y separados entre si el numero de pixeles
	 * definidos.
	 * 
	 * @param width
	 * @param height
	 * @param btns
	 * @param spanSpace
	 * @return
	 */
	public static JPanel doPanelButtons(Integer width, Integer height,
			JButton[] btns, int spanSpace) {

		JPanel contenedor = new JPanel();

		// A null width means the application container width minus 50.
		if (width == null)
			width = (int) Aplicacion.containerSize.getWidth() - 50;
		if (height == null)
			height = 30;
		Dimension contSize = new Dimension(width.intValue(), height.intValue());
		contenedor.setPreferredSize(contSize);
		contenedor.setMaximumSize(contSize);

		// Right alignment matters when the panel sits inside another BoxLayout.
		contenedor.setAlignmentX(Component.RIGHT_ALIGNMENT);
		contenedor.setOpaque(false);
		BoxLayout lay = new BoxLayout(contenedor, BoxLayout.LINE_AXIS);
		contenedor.setLayout(lay);

		if (btns != null && btns.length != 0) {
			int btnsWidth = 0;
			// A non-positive gap becomes 10 px.
			spanSpace = (spanSpace <= 0) ? 10 : spanSpace;
			btnsWidth = (btns.length - 1) * spanSpace;
			for (JButton btn : btns)
				btnsWidth += btn.getPreferredSize().width;

			// The leading rigid area takes the space the buttons and gaps leave, pushing the
			// buttons to the right. For example, a width of 300 with two 80 px buttons and a gap
			// of 10 gives 300 - (160 + 10) = 130.
			Dimension firstSize = new Dimension(width.intValue() - btnsWidth, 0);
			Dimension spanSize = new Dimension(spanSpace, 0);

			for (int i = 0; i < btns.length; i++) {
				contenedor.add((i == 0) ? Box.createRigidArea(firstSize)
						: Box.createRigidArea(spanSize));
				contenedor.add(btns[i]);
			}

			firstSize = null;
			spanSize = null;
		} // End if

		return contenedor;
	}

	/**
	 * Crea un label estático con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param d
	 * @param fuente
	 * @param labelFor
	 */
	public static JLabel crearLabel(String nombre, String texto, Dimension d,
			Font fuente, Component labelFor) {

		JLabel lbl = new JLabel(texto);
		lbl.setName(nombre);
		lbl.setFont(fuente);
		lbl.setLabelFor(labelFor);

		if (d != null) {
			lbl.setPreferredSize(d);
			lbl.setMaximumSize(d);
		}

		return lbl;
	}

	/**
	 * Crea un label estático con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param width
	 * @param height
	 * @param fuente
	 * @param labelFor
	 * @return
	 */
	public static JLabel crearLabel(String nombre, String texto, int width,
			int height, Font fuente, Component labelFor) {

		Dimension size = null;
		// A non-positive width or height leaves the label without a fixed size.
		if (width > 0 && height > 0)
			size = new Dimension(width, height);

		return crearLabel(nombre, texto, size, fuente, labelFor);
	}

	/**
	 * Crea un label estático con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param fuente
	 * @param labelFor
	 * @return
	 */
	public static JLabel crearLabel(String nombre, String texto, Font fuente,
			Component labelFor) {

		return crearLabel(nombre, texto, null, fuente, labelFor);
	}

	/**
	 * Crea un label estático con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param fuente
	 * @return
	 */
	public static JLabel crearLabel(String nombre, String texto, Font fuente) {

		return crearLabel(nombre, texto, null, fuente, null);
	}

	/**
	 * Crea un label estático con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @return
	 */
	public static JLabel crearLabel(String nombre, String texto) {

		return crearLabel(nombre, texto, null, null, null);
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param tooltip
	 * @param size
	 * @param alignX
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto,
			String tooltip, Dimension size, Float alignX) {

		JButton btn = new JButton(texto);
		btn.setName(nombre);
		btn.setText(texto);
		btn.setToolTipText(tooltip);
		// A null size leaves Swing to compute the preferred and maximum sizes.
		btn.setPreferredSize(size);
		btn.setMaximumSize(size);
		if (alignX != null)
			btn.setAlignmentX(alignX.floatValue());

		return btn;
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param tooltip
	 * @param width
	 * @param height
	 * @param alignX
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto,
			String tooltip, int width, int height, Float alignX) {

		return crearButton(nombre, texto, tooltip, new Dimension(width, height),
				alignX);
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param width
	 * @param height
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto, int width,
			int height) {

		return crearButton(nombre, texto, null, new Dimension(width, height),
				null);
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param tooltip
	 * @param size
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto,
			String tooltip, Dimension size) {

		return crearButton(nombre, texto, tooltip, size, null);
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param tooltip
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto,
			String tooltip) {

		return crearButton(nombre, texto, tooltip, null, null);
	}

	/**
	 * Crea un botón con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @return
	 */
	public static JButton crearButton(String nombre, String texto) {

		return crearButton(nombre, texto, null, null, null);
	}

	/**
	 * Crea un campo de texto con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param size
	 * @param editable
	 * @return
	 */
	public static JTextField crearCampo(String nombre, String texto,
			Dimension size, boolean editable) {

		JTextField tf = new JTextField();
		tf.setName(nombre);
		tf.setText(texto);
		tf.setEditable(editable);
		if (size != null) {
			tf.setMaximumSize(size);
			tf.setPreferredSize(size);
		}
		return tf;
	}

	/**
	 * Crea un campo editable con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param width
	 * @param height
	 * @return
	 */
	public static JTextField crearCampo(String nombre, String texto,
			int width, int height) {

		Dimension size = null;
		// A non-positive width or height leaves the field without a fixed size.
		if (width > 0 && height > 0)
			size = new Dimension(width, height);
		return crearCampo(nombre, texto, size, true);
	}

	/**
	 * Crea un campo de texto con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param columns
	 * @param editable
	 * @return
	 */
	public static JTextField crearCampo(String nombre, String texto,
			int columns, boolean editable) {

		// The column count drives the preferred width, so no size is set here.
		JTextField tf = new JTextField(columns);
		tf.setName(nombre);
		tf.setText(texto);
		tf.setEditable(editable);
		return tf;
	}

	/**
	 * Crea un campo de texto con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @param editable
	 * @return
	 */
	public static JTextField crearCampo(String nombre, String texto,
			boolean editable) {

		return crearCampo(nombre, texto, null, editable);
	}

	/**
	 * Crea un campo editable con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param texto
	 * @return
	 */
	public static JTextField crearCampo(String nombre, String texto) {

		return crearCampo(nombre, texto, null, true);
	}

	/**
	 * Crea un campo editable con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @return
	 */
	public static JTextField crearCampo(String nombre) {

		return crearCampo(nombre, null, null, true);
	}

	/**
	 * Crea un comboBox con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param dimension
	 * @param items
	 * @param selected
	 * @return
	 */
	public static JComboBox crearCombo(String nombre, Dimension dimension,
			Object[] items, Object selected) {
		JComboBox cmb = null;
		// selected is applied only when there are items.
		if (items != null && items.length > 0) {
			cmb = new JComboBox(items);
			cmb.setSelectedItem(selected);
		} else
			cmb = new JComboBox();

		cmb.setName(nombre);
		if (dimension != null) {
			cmb.setPreferredSize(dimension);
			cmb.setMaximumSize(dimension);
		}

		return cmb;
	}

	/**
	 * Crea un comboBox con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param width
	 * @param height
	 * @param items
	 * @param selected
	 * @return
	 */
	public static JComboBox crearCombo(String nombre, int width, int height,
			Object[] items, Object selected) {

		Dimension size = null;
		// A non-positive width or height leaves the combo without a fixed size.
		if (width > 0 && height > 0)
			size = new Dimension(width, height);

		return crearCombo(nombre, size, items, selected);
	}

	/**
	 * Crea un comboBox con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param width
	 * @param height
	 * @return
	 */
	public static JComboBox crearCombo(String nombre, int width, int height) {

		return crearCombo(nombre, width, height, null, null);
	}

	/**
	 * Crea un comboBox con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @param items
	 * @param selected
	 * @return
	 */
	public static JComboBox crearCombo(String nombre, Object[] items,
			Object selected) {

		return crearCombo(nombre, null, items, selected);
	}

	/**
	 * Crea un comboBox con los parámetros proporcionados.
	 * 
	 * @param nombre
	 * @return
	 */
	public static JComboBox crearCombo(String nombre) {

		return crearCombo(nombre, null, null, null);
	}

	/**
	 * Define el <i>keyPressListener</i> que permitirá ejecutar la acción que se
	 * le delegue al ser pulsada la tecla <b>ENTER</b>. El componente sobre el
	 * que se activa es <b>btnToPress</b>.
	 * 
	 * @param btnToPress
	 */
	public static KeyAdapter onEnterPressListener(final JButton btnToPress) {

		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				// Only ENTER triggers the button; doClick fires its action listeners as a
				// programmatic click.
				if (KeyEvent.VK_ENTER == key)
					btnToPress.doClick();
			} // End keyPressed method.
		};

	}

	/**
	 * Define el <i>mouseListener</i> que permitirá ejecutar la acción que se le
	 * delegue con el argumento o los argumentos <b>args</b> al soltar el
	 * <i>botón del ratón</i>. El método a ejecutar pertenecerá a la clase
	 * que contenga la instancia proporcionada <b>instance</b>.
	 * 
	 * @param instance
	 * @param toDo
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public static MouseAdapter onClickDo(final Object instance,
			final String toDo, final Object[] args) {

		// Returns null when there is nothing to call, so callers receive no listener.
		if (instance == null || toDo == null || toDo.length() == 0)
			return null;
		else {
			return new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					try {
						Class clazz = instance.getClass();
						Method methodToCall = null;
						Class[] argsClazz = null;
						if (args != null && args.length > 0) {
							// Parameter types come from the runtime classes of args, so the target
							// method must declare exactly those classes, not supertypes or
							// primitives. A null element throws here and is caught and logged
							// below.
							argsClazz = new Class[args.length];
							for (int i = 0; i < args.length; i++)
								argsClazz[i] = args[i].getClass();
						} // End if
						// getDeclaredMethod searches only the instance's own class, not inherited
						// methods. A null argsClazz looks up a no-argument method.
						methodToCall = clazz.getDeclaredMethod(toDo,
								argsClazz);

						final Method methodToSet = methodToCall;
						AccessController
								.doPrivileged(new PrivilegedAction() {
									public Object run() {
										// setAccessible lets private methods of the instance be
										// invoked.
										methodToSet.setAccessible(true);
										return null;
									}
								});

						// The lookup and invocation repeat on every mouse release.
						methodToCall.invoke(instance, args);

					} catch (Exception e1) {
						Utilidades.writeInLogs(e1);
						Utilidades.writeInLogs(Level.ALL,
								UtilidadesGui.class,
								"onClickDo",
								"No se ha podido ejecutar el método " + toDo
										+ " en la class "
										+ instance.getClass().getName());
					} // End catch
				} // End mouseReleased method.
			}; // End MouseAdapter instance;
		} // End else

	}

	/**
	 * Devuelve la ruta del fichero elegido, o la ruta recibida si no se elige
	 * ninguno.
	 */
	public static String buscarFichero(Component caller,
			String ultimoDirectorio, FiltroArchivos fileFilter) throws Exception {
		String defDir = ultimoDirectorio;
		// With no previous path, the chooser starts in the active project's folder under the
		// configured projects path.
		if (defDir == null || defDir.length() == 0)
			// Si no se sabe donde esta el fichero, se coge el directorio por
			// defecto de los proyectos
			defDir = new StringBuilder(AppProperties.getInstance()
					.getStrProperty("emr.ruta_proyectos")).append(
					System.getProperty("file.separator")).append(
					Aplicacion.getProyectoActivo().getNombre()).toString();
		File f = new File(defDir);
		// If the path names a file, the chooser opens in its parent directory.
		if (f.isFile())
			f = new File(f.getParent());

		JFileChooser abrirPanel = new JFileChooser();
		abrirPanel.setCurrentDirectory(f);
		abrirPanel.setFileFilter(fileFilter);
		// Only the given filter is offered.
		abrirPanel.setAcceptAllFileFilterUsed(false);
		// On cancel, the argument comes back unchanged, which may be null or empty. On approval,
		// the full path of the chosen file is returned.
		if (abrirPanel.showOpenDialog(caller) == JFileChooser.APPROVE_OPTION)
			ultimoDirectorio = abrirPanel.getSelectedFile().getAbsoluteFile()
					.getAbsolutePath();

		return ultimoDirectorio;
	}

	/**
	 * Recorta el texto. <b>maxSize</b> es el ancho máximo en pixeles. Si el
	 * argumento <i>multiline</i> es = <code>FALSE</code> se recorta el mensaje
	 * al número de carácteres que caben en ese ancho y se le suman tres puntos
	 * al final del texto recortado. En cambio si es = <code>TRUE</code> se
	 * divide el texto en lineas, el criterio de separación de palabras es el
	 * espacio.
	 * 
	 * @param msg
	 * @param maxSize
	 * @param multiline
	 * @return Object[], en posición 0 se encuentra el tamaño en pixeles de la
	 *         ventana en base al texto y en posición 1 el mensaje resultante.
	 */
	public static Object[] cutText(String msg, Integer maxSize,
			Boolean multiline) {
		// Default result for null or empty messages: width MAX_WDW_WIDTH and empty text.
		Object[] res = { MAX_WDW_WIDTH, "" };

		if (msg == null)
			return res;
		int msgSize = msg.length();
		if (msgSize == 0)
			return res;

		// Only null or zero fall back to the default width; negative values pass through.
		if (maxSize == null || maxSize.intValue() == 0)
			maxSize = MAX_WDW_WIDTH;
		if (multiline == null)
			multiline = false;

		// Pixel width is estimated as characters times the font size. For example, at size 10 a
		// 20-character message counts as 200 px.
		int msgSizePixel = msgSize * (Aplicacion.GUI_FONT_SIZE);
		if (msgSizePixel <= maxSize.intValue()) {
			// When the text fits, the returned width is the estimate, not maxSize.
			res[0] = msgSizePixel;
			res[1] = msg;
			return res;
		} else {
			// Characters per line, for example 280 / 10 = 28.
			int lineSizeChar = maxSize.intValue() / Aplicacion.GUI_FONT_SIZE;
			if (multiline) {
				StringTokenizer st = new StringTokenizer(msg, " ");
				StringBuilder buffer = new StringBuilder();

				while (st.hasMoreTokens()) {
					String next = st.nextToken();
					// A word that pushes the current line's length past lineSizeChar ends its line
					// with a newline, staying on the line it overflows. The result always ends
					// with a space or a newline.
					if ((buffer.length() - (buffer.lastIndexOf("\n") + 1) + next.length()) > lineSizeChar)
						buffer.append(next).append("\n");
					else
						buffer.append(next).append(" ");
				}
				msg = buffer.toString();
			} else
				msg = msg.substring(0, lineSizeChar - 4).concat("...");

			// When cut or wrapped, the returned width is always maxSize.
			res[0] = maxSize;
			res[1] = msg;

			return res;
		}

	}

}
