package com.jalvitro.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Representa un fichero de log para un proyecto concreto en el que se van
 * registrando las operaciones realizadas sobre el mismo.
 * 
 * Solo puede existir una instancia de {@link LogProyecto} para un proyecto dado.
 *
 */
public class LogProyecto {
	
	/** 
	 * contenedor de instancias de {@link LogProyecto}. Hay una por proyecto 
	 * abierto a lo largo de la vida de {@link LogProyecto} 
	 */
	private static transient volatile HashMap<String, LogProyecto> __loggers;
	
	/** Formato de la fecha en los mensajes de log */
	private static final SimpleDateFormat __df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	/** Extensión de fichero */
	private static final String __fileExt = ".txt";
	/** nombre del proyecto al que hace referencia */
	private String nombreProyecto;
	/** tipo de operacion por el que se distinguen los ficheros de log a un mismo proyecto */
	private String op;
	/** enlace al fichero de log */
	private File logFile;
	/** enlace para escritura al {@link #logFile} */
	private BufferedWriter out;
	/** si existe bufferLength, llevará la cuenta de cuánto lleva escrito (en bytes) */
	private int currentBufferLength = 0;
	/** si se asigna, indicará cuántos bytes se quiere volcar en el fichero cuando se llene el buffer */
	private int bufferLength = 0;
	
	/** Operación de importación */
	public static final String OP_IMPORTAR = "imp";
	/** Operación de exportación */
	public static final String OP_EXPORTAR = "exp";
	/** Operación del gestor de informes: informes básicos */
	public static final String OP_INF_BAS  = "bas";
	/** Operación del gestor de informes: informes por intervalos. Curvas de requerimientos */
	public static final String OP_INF_ICR  = "icr";
	/** Operación del imp consistente */
	public static final String OP_IMP_CON  = "imp_con";
	/** Operación del gestor de informes: Balances de demanda consuntiva */
	public static final String OP_INF_BDC = "bdc";
	
	/** Constructor privado */
	@SuppressWarnings("unused")
	private LogProyecto(){ }
	/**
	 * @param nombreProyecto
	 * @param op
	 */
	private LogProyecto(String nombreProyecto, String op, int bufferLength) {
		this.nombreProyecto = nombreProyecto;
		this.op = op;
		this.logFile = createFile();
		try {
			// The file is opened in append mode. If opening fails, out stays null and bufferLength
			// stays 0, so isOpen returns false and flush reports failure.
			out = new BufferedWriter(new FileWriter(this.logFile, true));
			this.bufferLength = bufferLength;
		}
		catch(Exception e) { }
		Utilidades.writeInLogs(Level.INFO, LogProyecto.class, new StringBuilder("Log para el proyecto ").append(nombreProyecto).append(" con operacion ").append(op).append(" listo en ").append(getLogPath()).toString());
	}

	/**
	 * intenta lanzar el constructor de {@link LogProyecto}. Comprueba si ya existe
	 * una instancia para el proyecto indicado.
	 * @param nombreProyecto
	 * @param op
	 * @param bufferLength
	 */
	private synchronized static LogProyecto tryNewInstance(String nombreProyecto, String op, int bufferLength) {
		if(__loggers == null) __loggers = new HashMap<String, LogProyecto>();
		// This check is repeated under the lock so that two threads asking for the same new
		// project open one file, not two.
		if(__loggers.get(nombreProyecto) == null) // no se ha abierto ninguna operacion para este proyecto
			__loggers.put(nombreProyecto, new LogProyecto(nombreProyecto, op, bufferLength));
		return __loggers.get(nombreProyecto);
	}
	
	/**
	 * obtiene la instancia del log para un proyecto. Si esta ya existe en la lista de loggers, se
	 * devuelve la instancia ya generada.
	 * @param nombreProyecto
	 * @param operacion
	 * @param bufferLength si se especifica, se acumulará esta cantidad de kilobytes antes de volcar a disco
	 * @return
	 */
	public static LogProyecto getInstance(String nombreProyecto, String operacion, Integer bufferLength) {
		if(nombreProyecto == null || nombreProyecto.length() == 0) return null;
		if(operacion == null || operacion.length() == 0) return null;
		// The size arrives in kilobytes and is kept in bytes, so 4 becomes 4096. Null, zero or
		// negative gives 1024.
		if(bufferLength == null || bufferLength <= 0) bufferLength = 1024; // 1 KB
		else bufferLength *= 1024;
		LogProyecto obj = null;
		// The map is read here under the class lock, and only tryNewInstance, which is synchronized,
		// creates entries. Instances are keyed by project name alone, so a later call with another
		// operation or buffer size gets the existing instance with its original op and buffer.
		synchronized(LogProyecto.class) {
			if(__loggers == null || (obj = __loggers.get(nombreProyecto)) == null)
				obj = tryNewInstance(nombreProyecto, operacion, bufferLength);
		}
		return obj;
	}
	/**
	 * obtiene la instancia con el tamaño de buffer por defecto (1 KB)
	 */
	public static LogProyecto getInstance(String nombreProyecto, String operacion) {
		return getInstance(nombreProyecto, operacion, null);
	}
	
	/**
	 * intenta crear el fichero para el proyecto indicado en la ruta indicada en las propiedades y en
	 * la carpeta logs
	 */
	private File createFile() {
		File f = null;
		try {
			StringBuilder aux = new StringBuilder();
			String strRuta = AppProperties.getInstance().getStrProperty("emr.ruta_proyectos");
			if(strRuta == null || "".equals(strRuta)) strRuta = aux.append(System.getProperty("user.home")).append(System.getProperty("file.separator")).append(nombreProyecto).append(System.getProperty("file.separator")).append("logs").toString();
			else strRuta = aux.append(strRuta).append(System.getProperty("file.separator")).append(nombreProyecto).append(System.getProperty("file.separator")).append("logs").toString();
			File ruta = new File(strRuta);
			if(!ruta.isDirectory() || !ruta.exists()) ruta.mkdirs();
			aux.delete(0, aux.length());
			// The name is "<yyyy-MM-dd HH.mm> <project> [<op>]" under <base>/<project>/logs. The
			// base is emr.ruta_proyectos, or user.home when that property is empty.
			String fileName = aux.insert(0, ruta.getAbsolutePath()).append(System.getProperty("file.separator")).append(new SimpleDateFormat("yyyy-MM-dd HH.mm").format(new Date())).append(" ").append(nombreProyecto).append(" [").append(op).append("]").toString();
			f = new File(new StringBuilder(fileName).append(__fileExt).toString());
			int i = 0;
			aux.delete(0, aux.length());
			while(f.exists()) f = new File(aux.replace(0, aux.length(), fileName).append("(").append(++i).append(")").append(__fileExt).toString());
			f.createNewFile();
			strRuta = null;
			ruta = null;
			fileName = null;
		}
		catch(Exception e) { Utilidades.writeInLogs(e); f = null; }
		return f;
	}
	
	/**
	 * 
	 * @return nombre del fichero en el que se guardan los mensajes
	 */
	public String getLogPath() {
		if(logFile == null) return null;
		return logFile.getAbsolutePath();
	}
	
	/**
	 * Devuelve {@code true} si se puede escribir en el fichero. En caso contrario, {@code false}
	 * @return
	 */
	public synchronized boolean writeLine(Level level, String msg) {
		if(msg == null) return false;
		try {
			if(logFile == null) throw new Exception(new StringBuilder("El archivo de log para el proyecto ").append(nombreProyecto).append(" no está listo.").toString());
			// A null level is logged as INFO.
			if(level == null) level = Level.INFO;
			String fecha;
			synchronized(__df) { fecha = __df.format(new Date()); }
			StringBuilder write = new StringBuilder("[").append(fecha).append("]")
																				 .append("[").append(level.getName()).append("]")
																				 .append(" ").append(msg);
			out.append(write);
			out.newLine();
			if(bufferLength > 0) { // si hay buffer
				// The count covers the timestamp prefix and the message in the platform default
				// charset, but not the newline. With the default 1024 and 300-byte lines, the
				// fourth line brings the count to 1200 and triggers the flush.
				currentBufferLength += write.toString().getBytes().length;
				if(bufferLength <= currentBufferLength) flush();
			}
			return true;
		}
		catch(Exception e) { Utilidades.writeInLogs(e); return false; }
	}

	/**
	 * Vuelca a disco y resetea el tamaño de buffer
	 * @return
	 */
	public boolean flush() {
		try {
			if(out == null) throw new Exception("No hay stream abierto.");
			out.flush();
			// The counter restarts only after a successful flush.
			currentBufferLength = 0;
			return true;
		}
		catch(Exception e) { Utilidades.writeInLogs(e); return false; }
	}
	
	/**
	 * 
	 * @return {@code true} si se puede volcar a disco
	 */
	public boolean isOpen() { if(out != null) return true; return false; }
	
	/**
	 * Vuelca al fichero, cierra el fichero de log y elimina la entrada para que sea posible abrir un
	 * nuevo fichero de log
	 * @return
	 */
	public boolean terminate() {
		try { 
			if(out != null) { out.flush(); out.close(); out = null; }
			logFile = null;
			// Removing the entry lets the next getInstance for this project create a fresh file.
			// This instance cannot write again because logFile is now null.
			synchronized(LogProyecto.class) {
				if(__loggers.get(nombreProyecto) == this) __loggers.remove(nombreProyecto);
			}
			return true; 
		} 
		catch(Exception e) { Utilidades.writeInLogs(e); return false; }
	}
	
	/**
	 * Finalmente, asegurarse de que no hay ninguno que no se haya cerrado
	 */
	@Override
	protected void finalize() throws Throwable {
		terminate();
		super.finalize();
	}

}
