package com.jalvitro.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Clase que abstrae la gestion del log de la aplicacion. Actua como fachada
 * hacia la clase Logger de Java. Implementa o reimplementa todas las opciones
 * que pueden controlar el comportamiento del log.
 */
public class GestorLog {

    private static Logger        log          = null;
    private static GestorLog     gestorLog    = null;
    /**
     * props mirrors data/log.properties and is filled by getConfigFile before it is first read.
     */
    private static HashMap<String, Object> props = null;

    /**
     * Constructor de la clase que genera una nueva instancia de Gestor de Log.
     * Crea o recupera un objeto de tipo Logger, asocia un archivo de log que se
     * define en el mapa de propiedades, lee y aplica la configuracion de las
     * propiedades.
     * 
     * @throws IOException
     */
    private GestorLog() throws IOException {
	LogManager logManager = LogManager.getLogManager();
	logManager.addLogger(Logger.getLogger("log", null));
	// getConfigFile also loads props, so the pattern read below is present.
	FileInputStream in = new FileInputStream(getConfigFile());
	try {
	    logManager.readConfiguration(in);
	} finally {
	    in.close();
	}
	File logFile = new File(String.valueOf(props.get("java.util.logging.FileHandler.pattern")));
	if (!logFile.exists()) {
	    // Si no existe el directorio del log
	    logFile.getAbsoluteFile().getParentFile().mkdirs();
	    // Crea el archivo de log
	    logFile.createNewFile();
	}
	log = logManager.getLogger("log");
	// readConfiguration resets the loggers and drops their handlers, so the handler is added
	// afterwards. With no arguments, the FileHandler takes the FileHandler.* values just loaded.
	log.addHandler(new FileHandler());
    }

    public static GestorLog getInstance() throws IOException {
	// The static getters use gestorLog directly, so getInstance must have been called first.
	if (gestorLog == null) {
	    gestorLog = new GestorLog();
	    // El LogManager no lee la clave java.util.logging.Level: el nivel guardado se aplica aqui
	    log.setLevel(getLevel());
	}
	return gestorLog;
    }

    /**
     * Devuelve el archivo de configuracion del log, creandolo con los valores
     * por defecto si no existe, y carga las propiedades en memoria.
     */
    private File getConfigFile() {
	File dataDir = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "data");
	if (!dataDir.exists())
	    dataDir.mkdirs();
	File configFile = new File(dataDir.getAbsolutePath() + System.getProperty("file.separator") + "log.properties");
	try {
	    // Chequea la existencia del archivo de configuracion del log
	    if (configFile == null || !configFile.exists() || !configFile.isFile()) {
		// Si no existe lo crea fisicamente y carga el mapa en memoria
		configFile.createNewFile();
		crearProperties();
		saveProperties(configFile);
	    }
	    if (props == null || props.isEmpty())
		loadProperties(configFile);
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
	return configFile;
    }

    /**
     * Crea el mapa de propiedades de configuracion del log con valores por
     * defecto.
     */
    private void crearProperties() {
	props = new HashMap<String, Object>();

	// Default global logging level
	props.put("java.util.logging.Level", "INFO");

	// Formato del log
	props.put("java.util.logging.FileHandler.formatter", "com.jalvitro.util.LogFormatter");
	// 10000000 bytes is about 10 MB per file, and append keeps earlier entries across restarts.
	props.put("java.util.logging.FileHandler.limit", "10000000");
	props.put("java.util.logging.FileHandler.append", "true");
	// Forward slashes are used because the LogManager reads this file as Java properties, where a
	// backslash escapes the next character.
	props.put("java.util.logging.FileHandler.pattern", System.getProperty("user.dir").replace('\\', '/') + "/log/emr.log");
    }

    /**
     * Carga las propiedades desde el archivo de configuracion hasta el mapa de
     * memoria.
     */
    private void loadProperties(File configFile) {
	try {
	    if (configFile != null && configFile.exists() && configFile.isFile() && configFile.canRead()) {
		props = new HashMap<String, Object>();
		String line = null;
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		try {
		    while ((line = reader.readLine()) != null) {
			// The line is split at the first '=', so values may contain '='. A line with no '='
			// is skipped.
			if (line.indexOf("=") < 0)
			    continue;
			String key = line.substring(0, line.indexOf("="));
			String val = line.substring(line.indexOf("=") + 1);
			if (key != null && !"".equals(key))
			    props.put(key, val);
		    }
		} finally {
		    reader.close();
		}
	    } else
		throw new Exception("No se puede acceder al archivo de configuraci\u00F3n del log.");
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Salva las propiedades configuradas en el archivo de configuracion.
     */
    private void saveProperties(File configFile) {
	try {
	    if (props == null)
		throw new Exception("No se ha generado el mapa de propiedades de configuraci\u00F3n del log.");
	    if (configFile != null && configFile.exists() && configFile.isFile() && configFile.canWrite()) {
		PrintWriter out = new PrintWriter(new FileWriter(configFile));
		// HashMap order is arbitrary, so the order of entries in the file is arbitrary too.
		for (Map.Entry<String, Object> prop : props.entrySet())
		    out.println(prop.getKey() + "=" + prop.getValue());
		out.flush();
		out.close();
	    } else
		throw new Exception("No se puede crear/acceder al archivo de configuraci\u00F3n del log.");
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Devuelve el valor de una propiedad del mapa de configuracion o nulo si
     * esta no existe.
     * 
     * @param name
     *                Cadena con el nombre de la propiedad.
     */
    private Object getProperty(String name) {
	if (name != null && !"".equals(name)) {
	    if (props == null)
		loadProperties(getConfigFile());
	    return props.get(name);
	}
	return null;
    }

    /**
     * Modifica el valor de una propiedad del mapa de configuracion o la crea si
     * esta no existia.
     * 
     * @param name
     *                Cadena con el nombre de la propiedad.
     */
    private boolean setProperty(String name, Object value) {
	if (name != null && !"".equals(name)) {
	    if (props == null)
		loadProperties(getConfigFile());
	    props.put(name, value);
	    return true;
	}
	return false;
    }

    /**
     * Metodo que recarga los datos del log desde los valores actuales en
     * memoria. Graba el archivo de configuracion actualizado y relee la
     * configuracion con los nuevos cambios.
     */
    private boolean reloadConfiguration() {
	try {
	    // Guarda propiedades locales en el archivo properties
	    File configFile = getConfigFile();
	    // The file is saved first, so the LogManager rereads the updated values.
	    saveProperties(configFile);
	    // Lee de nuevo la configuracion
	    LogManager man = LogManager.getLogManager();
	    FileInputStream in = new FileInputStream(configFile);
	    try {
		man.readConfiguration(in);
	    } finally {
		in.close();
	    }
	    // Como en el constructor: readConfiguration quita los handlers, se vuelve a poner el del fichero
	    log.addHandler(new FileHandler());
	    log.setLevel(getLevel());
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Metodo de consulta sobre el Logger actual.
     * 
     * @return El logger en uso.
     */
    public Logger getLogger() {
	return log;
    }

    /**
     * Metodo que devuelve el nivel de log actual de la aplicacion.
     */
    public static Level getLevel() {
	String currentLevel = (String) gestorLog.getProperty("java.util.logging.Level");
	if (currentLevel != null && !"".equals(currentLevel))
	    return Level.parse(currentLevel);

	// Si no esta definido lo establece con los valores por defecto en memoria
	LogManager.getLogManager().getLogger("log").setLevel(Level.ALL);
	gestorLog.setProperty("java.util.logging.Level", "ALL");
	return Level.ALL;
    }

    /**
     * Metodo que permite modificar el nivel del log para que solo registre los
     * mensajes del nivel indicado.
     * 
     * @param nivel
     *                Nivel al que se elevar&aacute; el registro de trazas.
     */
    public static void setLevel(Level nivel) {
	if (nivel == null)
	    return;
	String lvlStr = (String) gestorLog.getProperty("java.util.logging.Level");
	// When the level is unchanged, no file write or reload happens.
	if (lvlStr.equals(nivel.getName()))
	    return;
	// Indica el nuevo valor a las propiedades del log
	gestorLog.setProperty("java.util.logging.Level", nivel.getName());
	// Recarga la configuracion en memoria
	gestorLog.reloadConfiguration();
    }

    /**
     * Metodo que devuelve el nombre del archivo donde el Gestor de Log escribe
     * el registro de trazas.
     */
    public static String getLogFile() {
	return String.valueOf(gestorLog.getProperty("java.util.logging.FileHandler.pattern"));
    }

    /**
     * Metodo que permite establecer el nombre del archivo donde el Gestor de
     * Log escribir&aacute; el registro de trazas.
     * 
     * @param nuevaRuta
     *                Ruta ABSOLUTA donde se encuentra o se quiere crear el
     *                archivo de log.
     */
    public static void setLogFile(String nuevaRuta) {
	if (nuevaRuta == null || "".equals(nuevaRuta))
	    return;
	// Backslashes are replaced so the path survives properties escaping when it is saved.
	nuevaRuta= nuevaRuta.replace('\\', '/');
	// Recupera el archivo actual donde se encuentra escribiendo el log
	String rutaLog = (String) gestorLog.getProperty("java.util.logging.FileHandler.pattern");
	if (rutaLog == null || "".equals(rutaLog) || nuevaRuta.equals(rutaLog))
	    return;
	File f = null, p = null;
	try {
	    // Crea el nuevo archivo de log
	    f = new File(nuevaRuta);
	    p = f.getAbsoluteFile().getParentFile();
	    p.mkdirs();
	    f.createNewFile();
	} catch (Exception e) {
	    Utilidades.writeInLogs(Level.SEVERE, GestorLog.class, "El nuevo archivo de log no puede ser creado [" + nuevaRuta + "]");
	    Utilidades.writeInLogs(e);
	    return;
	}
	// Cambia la nueva ruta en las propiedades de configuracion del log
	gestorLog.setProperty("java.util.logging.FileHandler.pattern", nuevaRuta);
	// Recarga la configuracion en memoria
	gestorLog.reloadConfiguration();
    }

}
