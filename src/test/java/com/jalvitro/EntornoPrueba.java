package com.jalvitro;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;
import com.jalvitro.util.DBServer;
import com.jalvitro.view.PanelImportar;
import com.jalvitro.view.PanelProgreso;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

/**
 * Base de las pruebas: arranca el programa por Main en la carpeta de trabajo de las pruebas, sin
 * data/ ni log/ de una ejecucion anterior, y contesta los dialogos de JOptionPane que muestre.
 */
public abstract class EntornoPrueba {

	/** Dialogos mostrados, en orden, como "titulo: mensaje". */
	protected static final List<String> dialogos = Collections.synchronizedList(new ArrayList<String>());
	/** Respuesta que se da a los dialogos (YES_OPTION vale tambien como Aceptar). */
	protected static volatile int respuesta = JOptionPane.YES_OPTION;

	@BeforeClass
	public static void arrancar() throws Exception {
		borrar(new File("data"));
		borrar(new File("log"));
		borrar(new File("Proyectos EMR"));
		contestarDialogos();
		Main.main(new String[0]);
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				return Aplicacion.framePrincipal != null && Aplicacion.framePrincipal.isShowing();
			}
		}, 60);
	}

	/** Crea y abre un proyecto como Sistema > Nuevo Proyecto; devuelve su id. */
	protected static long abrirProyecto(final String nombre) throws Exception {
		SwingUtilities.invokeAndWait(() -> new ProyectoBL().crearYAbrir(nombre));
		return Aplicacion.getProyectoActivo().getId();
	}

	/** Crea un proyecto, le importa los libros de LibrosPrueba y devuelve su id. */
	protected static long proyectoImportado(String nombre) throws Exception {
		File[] libros = LibrosPrueba.crear(new File("libros-" + nombre));
		long id = abrirProyecto(nombre);
		String fin = importar(libros, "EMR: Importacion");
		if (!fin.contains("Importación finalizada con éxito.")) {
			throw new AssertionError(fin);
		}
		return id;
	}

	/** Pulsa la opcion con ese texto del menu de la barra principal con ese indice. */
	protected static void menu(int indice, final String texto) throws Exception {
		final JMenu m = Aplicacion.framePrincipal.getJMenuBar().getMenu(indice);
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : m.getMenuComponents())
				if (c instanceof JMenuItem && texto.equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick();
		});
	}

	/** Datos > Importar: rellena los campos, pulsa Aceptar y devuelve el dialogo con ese titulo. */
	protected static String importar(final File[] libros, String titulo) throws Exception {
		final String[] campos = { "jtfGeo", "jtfClima", "jtfAgro", "jtfRiego", "jtfFhe", "jtfFhs", "jtfAlm" };
		menu(1, "Importar");
		final Container panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelImportar.class);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 7; i++)
				((JTextField) buscar(panel, campos[i])).setText(libros[i] == null ? "" : libros[i].getAbsolutePath());
		});
		dialogos.clear();
		pulsar(panel, "Aceptar");
		String fin = esperarDialogo(titulo + ":", 300);
		if (fin == null) {
			throw new AssertionError("Sin dialogo " + titulo + ": " + dialogos);
		}
		return fin;
	}

	/** Abre el informe del menu Informes, deja marcadas solo esas casillas (por nombre), pulsa
	 * Calcular y devuelve la consola y los dialogos cuando termina el balance o sale un aviso. */
	protected static String calcularInforme(String opcion, Class<?> clase, String... casillas) throws Exception {
		menu(2, opcion);
		final Container panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), clase);
		final JTextArea consola = (JTextArea) buscar(panel, JTextArea.class);
		SwingUtilities.invokeAndWait(() -> marcar(panel, Arrays.asList(casillas)));
		dialogos.clear();
		pulsar(panel, "Calcular");
		esperar(() -> consola.getText().contains("Cálculo de Balance") || !dialogos.isEmpty() && !dialogos.get(0).contains("?"), 600);
		Thread.sleep(300);
		return consola.getText() + dialogos;
	}

	private static void marcar(Container c, List<String> casillas) {
		for (Component h : c.getComponents())
			if (h instanceof JCheckBox)
				((JCheckBox) h).setSelected(casillas.contains(h.getName()));
			else if (h instanceof Container)
				marcar((Container) h, casillas);
	}

	/** Los selectores de fecha del panel, en orden. */
	protected static List<JDateChooser> fechas(Container c, List<JDateChooser> res) {
		for (Component h : c.getComponents()) {
			if (h instanceof JDateChooser)
				res.add((JDateChooser) h);
			else if (h instanceof Container)
				fechas((Container) h, res);
		}
		return res;
	}

	/** Busca el componente de esa clase o con ese nombre. */
	protected static Component buscar(Container c, Object claseONombre) {
		for (Component h : c.getComponents()) {
			if (claseONombre.equals(h.getClass()) || claseONombre.equals(h.getName()))
				return h;
			Component r = h instanceof Container ? buscar((Container) h, claseONombre) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	/** Primer valor de la consulta, con los parametros dados en orden. */
	protected static double valor(String sql, Object... parametros) throws Exception {
		try (PreparedStatement ps = DBServer.getInstance().getConnection().prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++)
				ps.setObject(i + 1, parametros[i]);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new AssertionError("Sin filas: " + sql);
			}
			return rs.getDouble(1);
		}
	}

	protected static void borrar(File f) {
		File[] hijos = f.listFiles();
		if (hijos != null) {
			for (File h : hijos) {
				borrar(h);
			}
		}
		f.delete();
	}

	/** Espera hasta que la condicion se cumpla o pasen los segundos dados. */
	protected static boolean esperar(Callable<Boolean> condicion, int segundos) throws Exception {
		long fin = System.currentTimeMillis() + segundos * 1000L;
		while (System.currentTimeMillis() < fin) {
			if (condicion.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Espera a que se muestre un dialogo cuyo texto contenga el dado y lo devuelve. */
	protected static String esperarDialogo(final String texto, int segundos) throws Exception {
		final String[] res = new String[1];
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (dialogos) {
					for (String d : dialogos) {
						if (d.contains(texto)) {
							res[0] = d;
							return true;
						}
					}
				}
				return false;
			}
		}, segundos);
		return res[0];
	}

	/** Pulsa, en el hilo de Swing, el primer boton con ese texto dentro del contenedor. */
	protected static void pulsar(final Container c, final String texto) throws Exception {
		final AbstractButton b = buscarBoton(c, texto);
		if (b == null) {
			throw new AssertionError("No se encuentra el boton " + texto);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Pulsa Cancelar en la ventana de progreso en cuanto la tarea llega a ese porcentaje. */
	protected static void cancelarAl(final int porcentaje) throws Exception {
		final PanelProgreso[] progreso = new PanelProgreso[1];
		esperar(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof PanelProgreso && w.isShowing())
					progreso[0] = (PanelProgreso) w;
			return progreso[0] != null && progreso[0].getProgressTask() >= porcentaje;
		}, 300);
		pulsar(progreso[0], "Cancelar");
	}

	protected static AbstractButton buscarBoton(Container c, String texto) {
		for (Component h : c.getComponents()) {
			if (h instanceof AbstractButton && texto.equals(((AbstractButton) h).getText())) {
				return (AbstractButton) h;
			}
			if (h instanceof Container) {
				AbstractButton b = buscarBoton((Container) h, texto);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static JOptionPane buscarPanel(Container c) {
		for (Component h : c.getComponents()) {
			if (h instanceof JOptionPane) {
				return (JOptionPane) h;
			}
			if (h instanceof Container) {
				JOptionPane p = buscarPanel((Container) h);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private static void contestarDialogos() {
		Thread t = new Thread(new Runnable() {
			private final Map<JOptionPane, Boolean> vistos = new IdentityHashMap<JOptionPane, Boolean>();

			public void run() {
				while (true) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) {
							continue;
						}
						final JOptionPane p = buscarPanel(((JDialog) w).getContentPane());
						if (p == null || vistos.containsKey(p)) {
							continue;
						}
						vistos.put(p, Boolean.TRUE);
						dialogos.add(((JDialog) w).getTitle() + ": " + p.getMessage());
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								p.setValue(Integer.valueOf(respuesta));
							}
						});
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "contestar-dialogos");
		t.setDaemon(true);
		t.start();
	}
}
