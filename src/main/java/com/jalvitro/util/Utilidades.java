package com.jalvitro.util;

import com.jalvitro.negocio.Aplicacion;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Utilidades {

	public static int codErrorDouble = 0;
	private static GestorLog gestorLog;
		
	/**
	 * Convierte los caracteres de barras invertidas de la entrada por barras normales, para evitar errores en paths de UNIX.
	 * @param ruta String con la ruta a convertir.
	 * @return String de entrada con los caracteres \ cambiados por /
	 */
	public static String normalizaRuta(String ruta)
	{
		// Null becomes an empty string, never null.
		if (ruta == null)
			return ""; //PRECONDICIÓN
		else
			return ruta.replace('\\', '/'); //Reemplazo de caracteres
		
	}
	
	/**
	 * Devuelve una cadena con la fecha en formato europeo (DD/MM/YYYY HH:MM)
	 * @param fechaHora Fecha a convertir a cadena
	 * @return String con la fecha y la hora de entrada en formato dd/MM/yyyy HH:mm
	 */
	public static String fechaHoraCompleta(Date fechaHora, char separador)
	{
		String fecha = "";
		SimpleDateFormat formatter =
			new SimpleDateFormat("dd" + separador + "MM" + separador + "yyyy HH:mm", 
                Locale.ENGLISH);
		fecha = formatter.format(fechaHora);
		return fecha;
	}	
	
	/**
	 * Devuelve un objeto Date a partir de una cadena con la fecha en formato europeo (DD/MM/YYYY HH:MM) 
	 * @param fecha String con la fecha
	 * @return Date con la fecha
	 */
	public static Date fechaHoraCompleta(String fecha, String hora) {
		Calendar calendario = Calendar.getInstance();
		// Fixed positions are expected: day at 0-1, month at 3-4, year at 6-9, and hour and minute
		// at 0-1 and 3-4. Seconds and milliseconds are not set, so they keep the values of the
		// current moment.
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.substring(0, 2)));
		calendario.set(Calendar.MINUTE, Integer.parseInt(hora.substring(3, 5)));
		return calendario.getTime();
	}
	
	/**
	 * Devuelve una cadena con la fecha en formato europeo (DD/MM/YYYY)
	 * @param fechaHora Fecha a convertir a cadena
	 * @return String con la fecha formato dd/MM/yyyy
	 */	
	public static String fechaCorta(Date fechaHora, char separador)
	{
		String fecha = "";
		SimpleDateFormat formatter =
			new SimpleDateFormat("dd" + separador + "MM" + separador + "yyyy", Locale.ENGLISH);
		fecha = formatter.format(fechaHora);
		return fecha.trim();
	}
	
	/**
	 * Devuelve un objeto Date a partir de una cadena con la fecha en formato europeo (DD/MM/YYYY) 
	 * @param fecha String con la fecha
	 * @return Date con la fecha seteada a las 0 horas y 0 minutos
	 */
	public static Date fechaCorta(String fecha)
	{
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		return calendario.getTime();		
	}
	
	/**
	 * Extrae el año de una fecha en formato cadena (dd/mm/yyyy)
	 * @param fecha String con la fecha
	 * @return entero con el año
	 */
	public static int extraeAnyo(String fecha)
	{
		//Se crea como variable auxiliar
		int resul=0;
		try {			
			if (fecha == null || fecha.equals(""))
				return 1000;
			else
				resul = Integer.parseInt(fecha.substring(6, 10));
		}
		catch (Exception ex)
		{
			//P: ¿Qué hacemos cuando peta? ==> Devolver error			
			return 1000;
		}
		return resul;
	}
	
	/**
	 * Devuelve una fecha restada un día
	 * @param fecha Fecha a restar en formato String
	 * @return Date con la fecha del día anterior con hora, minutos, segundos y milisegundos a cero.
	 */
	public static Date restaDia(String fecha) {
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		calendario.add(Calendar.DATE,-1);
		return calendario.getTime();
	}
	
	/**
	 * Devuelve una fecha incrementada un dia
	 * @param fecha Fecha a sumar en formato String
	 * @return Date con la fecha del día siguiente  con hora, minutos, segundos y milisegundos a cero.
	 */
	public static Date anyadeDia(String fecha) {		
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		calendario.add(Calendar.DATE,1);
		return calendario.getTime();
	}	
	
	/**
	 * Dada una fecha en formato cadena la incrementa un año
	 * @param fecha Fecha en formato cadena
	 * @return Fecha de tipo Date con la fecha incrementada
	 */
	public static Date anyadeAnyo(String fecha) {		
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		calendario.add(Calendar.YEAR,1);
		return calendario.getTime();
	}	
	
	/**
	 * Dada una fecha en formato cadena la incrementa un mes
	 * @param fecha Fecha en formato cadena
	 * @return Fecha de tipo Date con la fecha incrementada
	 */	
	public static Date anyadeMes(String fecha) {		
		Calendar calendario = Calendar.getInstance();
		calendario.set(Calendar.YEAR, Integer.parseInt(fecha.substring(6, 10)));
		calendario.set(Calendar.MONTH, Integer.parseInt(fecha.substring(3, 5)) -1);
		calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fecha.substring(0, 2)));
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		calendario.add(Calendar.MONTH,1);
		return calendario.getTime();
	}
	
	/**
	 * Extrae el mes actual de una fecha en formato cadena Dd/mm/yyyy
	 * @param fecha Fecha en formato dd/mm/yyyy
	 * @return int con el mes de la fecha (enero es 1)
	 */
	public static int extraeMes(String fecha)
	{
		//Se crea como variable auxiliar
		int resul=-1;
		try {			
			if (fecha == null || fecha.equals(""))
				return -1; 
			else
				resul = Integer.parseInt(fecha.substring(3, 5));
		}
		catch (Exception ex)
		{
			//P: ¿Qué hacemos cuando peta? ==> Devolver error			
			return -1; 
		}
		return resul;
	}
	
	/**
	 * Obtiene el número de días del mes actual de la fecha pasada por parámetro
	 * @param fecha Fecha con el mes a obtener los días
	 * @return nº días del mes
	 */
	public static int obtenerDiasMes(String fecha) {
		int mes = extraeMes(fecha);
		switch (mes) { //Los meses indican como 1 a enero
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12: //Meses con 31 días
				return 31;
		case 4:
		case 6:
		case 9:
		case 11: //Meses con 30 días 
				return 30;
		// Any month outside 1..12, including -1 from an unreadable date, lands in this branch.
		// 2000 gives 29 and 1900 gives 28. An unreadable year comes back as 1000 and also gives
		// 28.
		default: //Calculo el febrero en funcion de los años bisiestos 
				int anyo = extraeAnyo(fecha);
				if (anyo%4 == 0)
				{
					if (anyo%100 == 0 && anyo%400 != 0) 
						return 28;
					else
						return 29;							
				}
				else
					return 28;
		}								
	}
	
	/**
	 * Extrae el dia actual de una fecha en formato cadena Dd/mm/yyyy
	 * @param fecha Fecha en formato dd/mm/yyyy
	 * @return int con el dia de la fecha 
	 */
	public static int extraeDia(String fecha)
	{
		//Se crea como variable auxiliar
		int resul=-1;
		try {			
			if (fecha == null || fecha.equals(""))
				return -1;
			else
				resul = Integer.parseInt(fecha.substring(0, 2));
		}
		catch (Exception ex)
		{
			//P: ¿Qué hacemos cuando peta? ==> Devolver error			
			return -1;
		}
		return resul;
	}
	
	/**
	 * Obtiene el valor formateado según la configuración regional por defecto.
	 * 
	 * @param numero Número decimal
	 * @return Double con el valor formateado.
	 */
	public static double obtenerNumeroDecimal(double numero) {
		NumberFormat form = NumberFormat.getInstance(Locale.getDefault());
		// By default NumberFormat keeps at most three fraction digits, so 1.23456 is formatted as
		// 1.235 before being parsed back.
		return form.parse(form.format(numero), new ParsePosition(0)).doubleValue();
	}
	
	/**
	 * Calcula el número de días entre dos fechas incluyendo el componente horario.
	 * @param fInicio Fecha inicial.
	 * @param fFinal Fecha final.
	 * @return Entero con el número de días.
	 */
	public static int calcularNumDiasNormalizado(Date fInicio, Date fFinal) {		
		// Integer division truncates before adding one, so equal instants give 1 and 36 hours give
		// 2.
		return (new Long(((fFinal.getTime() - fInicio.getTime())/86400000)).intValue()+1);
	}
	
	/**
	 * Calcula el número de días entre dos fechas sin tener en cuenta el componente de la hora.
	 * @param fInicio Fecha inicial
	 * @param fFinal Fecha final
	 * @return nº días
	 */
	public static int calcularNumDias(Date fInicio, Date fFinal) {
		Long resta = fFinal.getTime() - fInicio.getTime();
		Long dia = 86400000L;
		Double resultado = resta.doubleValue() / dia.longValue();
		// Para el caso especial para cuando el resultado es la mitad del dia.
		if (resultado >= 0.5 && resultado < 1.00) {
			return 1;
		}
		else {
			return Integer.valueOf(String.valueOf(Math.round(resultado)));
		}		
	}
	
	/**
	 * Realiza una copia de un archivo a un directorio destino.
	 * 
	 * @param directorio
	 *            Directorio destino para la copia.
	 * @param fichero
	 *            Ruta del fichero para hacer la copia.
	 * @return True si ha ido todo bien y false si ha saltado algún error por el camino
	 */
	public static boolean copiarFichero(String directorio, String fichero) {
		File origen = null;
		File destino = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			origen = new File(fichero);
			// The copy keeps the source file name and overwrites any file of that name in the
			// destination.
			destino = new File(directorio + '/' + origen.getName());
			fis = new FileInputStream(origen);
			fos = new FileOutputStream(destino);
			byte[] bytes = new byte[100];
			int leidos;
			// read returns -1 only at end of file. The buffer is 100 bytes, so large files are
			// copied in many small writes.
			while ((leidos = fis.read(bytes)) >= 0) {
				fos.write(bytes, 0, leidos);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	
	/**
	 * Se extrae el directorio que contiene un archivo.
	 * @param fichero Ruta del fichero.
	 * @return Ruta del directorio completa.
	 */
	public static String extraeRuta(String fichero) {		
		int posicion, posicionAnt; 
		
		String normalizada = normalizaRuta(fichero);
		posicion = normalizada.indexOf('/');
		posicionAnt = posicion;
		while (posicion != -1) {
			posicion = normalizada.indexOf('/', posicion+1);
			if (posicion != -1)
				posicionAnt = posicion;
		}
		// A path with no '/' or '\' leaves posicionAnt at -1, and substring then throws.
		// "C:\a\b.txt" gives "C:/a".
		return normalizada.substring(0, posicionAnt);
	}
	
	public static Double obtenerDouble(String valorEntrada) {
		Double salida;
		try {
			// codErrorDouble is static and is reset on every call. Empty input returns 0 with code
			// -1, and unparsable input returns null with code -1.
			codErrorDouble = 0;
			if (valorEntrada == null || valorEntrada.trim().equals("")) {
				codErrorDouble = -1;
				salida = new Double (0);
			}
			else 
				salida = new Double(valorEntrada.trim().replace(',','.'));	
			return salida;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("En obtener Double hemos recibido un "+valorEntrada);
			codErrorDouble = -1;
			return null;
		}
	}
	
	/**
	 * Escribe un mensaje en el log de la aplicación. Si no se puede obtener el logger, el mensaje
	 * se descarta.
	 * 
	 * Registro de categoría: $clase#método() : mensaje 
	 * 
	 * @param level nivel desde el que se llama
	 * @param callingClass clase desde la que se hace logging
	 * @param method nombre del método origen del mensaje
	 * @param s información que se desea volcar sobre el fichero de log
	 */
	@SuppressWarnings("unused")
	public static void writeInLogs(Level level, Class<?> callingClass, String method, String s) {
		// Messages take the form "$Class#method() : text". The "#method()" part is left out when
		// method is null or empty.
		StringBuilder msg = new StringBuilder("$").append(callingClass.getSimpleName());
		if(!(method == null || "".equals(method))) msg.append("#").append(method).append("()");
		msg.append(" : ").append(s);
		@SuppressWarnings("unused")
		Logger l = null;
		// Any failure to get or use the logger discards the message silently.
		try {  
			l = GestorLog.getInstance().getLogger();
			l.log(level, msg.toString());
		}  
		catch (Exception e) { 
		}
	}
	
	/**
	 * implementación sin definir método llamador ({@code null})
	 * @param level
	 * @param callingClass
	 * @param s
	 */
	public static void writeInLogs(Level level, Class<?> callingClass, String s) {
		writeInLogs(level, callingClass, null, s);
	}
	
	/**
	 * registra la traza de la excepción en el log con nivel {@code SEVERE}
	 * @param ex
	 */
	public static void writeInLogs(Throwable ex) {
		try {  
			gestorLog = GestorLog.getInstance();
			Logger l = gestorLog.getLogger();
			StringWriter sw = new StringWriter();
			// A throwable with fewer than two stack frames makes this line throw. The catch below
			// then prints to System.err instead of the log.
			sw.append("$").append(ex.getStackTrace()[1].getClassName().substring(ex.getStackTrace()[1].getClassName().lastIndexOf('.') + 1)).append("#").append(ex.getStackTrace()[1].getMethodName()).append(" : ");
			ex.printStackTrace(new PrintWriter(sw));  
			l.log(Level.SEVERE, sw.toString());  
		}  
		catch (Exception e) { 
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Se almacena un mensaje dado por los parámetros:
	 * @param lvl nivel de log
	 * @param msg información
	 */
	public static void writeMsg(Level lvl, String msg) {
		// Messages always go to the project's log under OP_INF_BAS. If another operation already
		// opened a log for this project, that instance is returned instead.
		LogProyecto log = LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), LogProyecto.OP_INF_BAS);
		if(log.isOpen()) log.writeLine(lvl, msg);
	}
	
	/**
	 * Calcula la fecha final por defecto en el caso de que el usuario no la haya seleccionado.
	 * @param fInicial Fecha inicial.
	 * @param tipoIndice Representa el tipo de periodo indicado. 0-Diario, 1-Mensual, 2-Trimestral, 3-Semestral, 4-Anual
	 * @return Fecha final.
	 */
	public static Date calcularFinalRango(Date fInicial, int tipoIndice) {
		Date fecha;
		
		switch (tipoIndice){
		case 0:
			return Utilidades.anyadeDia(Utilidades.fechaCorta(fInicial, '/'));
		case 1:
			// A month range ends the day before the same day next month, so 15/01/2024 gives
			// 14/02/2024.
			fecha = anyadeMes(Utilidades.fechaCorta(fInicial, '/'));
			return restaDia(Utilidades.fechaCorta(fecha, '/'));
		case 2:
			// Months are added one at a time, each through a dd/MM/yyyy round trip that drops the
			// time, so day clamping happens at every step. 31/01/2024 goes to 29/02, 29/03 and
			// 29/04, and the result is 28/04.
			fecha = anyadeMes(Utilidades.fechaCorta(fInicial, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			return restaDia(Utilidades.fechaCorta(fecha, '/'));
		case 3:
			fecha = anyadeMes(Utilidades.fechaCorta(fInicial, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));
			fecha = anyadeMes(Utilidades.fechaCorta(fecha, '/'));			
			return restaDia(Utilidades.fechaCorta(fecha, '/'));
		case 4:
			fecha = anyadeAnyo(Utilidades.fechaCorta(fInicial, '/'));
			return restaDia(Utilidades.fechaCorta(fecha, '/'));
		default : 
			return null;
		}
	}
	
	public static boolean fechaMenorQue(Date fecha1, Date fecha2) {
		if (fecha1 == null || fecha2 == null) 
			// Si las fechas, por lo que sea, no se han introducido devolvemos verdadero.
			return true;
		Calendar calendario1 = Calendar.getInstance();
		calendario1.setTime(fecha1);
		Calendar calendario2 = Calendar.getInstance();
		calendario2.setTime(fecha2);
		
		// Si la fecha1 es mayor en año que la fecha2 salimos y le notificamos que no.
		if (calendario1.get(Calendar.YEAR) > calendario2.get(Calendar.YEAR)) {
			return false;
		} else { 
			// Si los años son iguales. 
			if (calendario1.get(Calendar.YEAR) == calendario2.get(Calendar.YEAR)) {
				// Within the same year, months are ranked from October: October counts 0, December
				// 2, January 3 and September 11. Equal ranks return false.
				int meses1 = 0;
				int meses2 = 0;
				// Posición del mes contando desde octubre.
				if (calendario1.get(Calendar.MONTH) >= 9)
					meses1 = calendario1.get(Calendar.MONTH) - 9;
				else
					meses1 = calendario1.get(Calendar.MONTH) + 3;

				if (calendario2.get(Calendar.MONTH) >= 9)
					meses2 = calendario2.get(Calendar.MONTH) - 9;
				else
					meses2 = calendario2.get(Calendar.MONTH) + 3;
				// Ambos meses iguales no se aceptan.
				if (meses1 < meses2) {
					return true;
				}
				else
					return false;
			}
			// Si el año de la fecha 1 es menor a la 2 salimos, y le decimos que todo correcto.
			else {
				// Any earlier year of fecha1 returns true, whatever the months are.
				if (calendario1.get(Calendar.YEAR) < calendario2.get(Calendar.YEAR)) {
					return true;
				}
				else
					return true;
			}
		}
	}

	/**
	 * Crea la ruta de un proyecto
	 * @param nombreProyecto Nombre del proyecto
	 * @return Ruta completa de la carpeta del proyecto
	 */
	public static String crearRutaProyecto(String nombreProyecto) {
		String rutaProyecto = null;
		try {
			if(nombreProyecto == null || nombreProyecto.trim().length() == 0) throw new Exception("El proyecto a abrir es nulo o no tiene nombre asignado.");
			
			rutaProyecto = new StringBuilder(Aplicacion.rutaProyectos)
											.append(System.getProperty("file.separator"))
																		.append(nombreProyecto)
																		.append(System.getProperty("file.separator")).toString(); 
			File ruta = new File(rutaProyecto);
			// The path ends with a separator. Null is returned if the name is blank or the folder
			// cannot be created.
			if(!ruta.exists() || !ruta.isDirectory())
				if(!ruta.mkdirs()) throw new Exception("No se puede generar la carpeta del proyecto.");
		}
		catch(Exception e) { Utilidades.writeInLogs(e); rutaProyecto = null; }
		return rutaProyecto;
	}
	
	/**
	 * Abre el navegador predeterminado para mostrar la información al pulsar las opciones de acceso por web.
	 * @param url Cadena de dirección que se desea cargar en el navegador después de pulsar un enlace.
	 */
	public static void openURL(String url) {
	    String osName = System.getProperty("os.name");
	    String errMsg = null;
	    
	    if (osName.startsWith("Windows")) {
	    	try {
		    	Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url }); 
		    }
		    catch (Exception e) { 
		    	Utilidades.writeInLogs(Level.WARNING, Utilidades.class, errMsg+"\r\n"+e.getMessage()); 
		    	JOptionPane.showMessageDialog(null, errMsg+"\n"+e.getMessage()); 
		    }
	    }
	        
	    else if (osName.startsWith("Mac OS")) { 
	        try { 
		        // Reflection keeps this class from needing com.apple.eio.FileManager at compile
		        // time.
		        Class<?> fileMgr = Class.forName("com.apple.eio.FileManager"); 
		        Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
		        openURL.invoke(null, new Object[] { url });
	        }
	        catch(Exception e) { 
	        	Utilidades.writeInLogs(Level.WARNING, Utilidades.class, errMsg+"\r\n"+e.getMessage()); 
	        	JOptionPane.showMessageDialog(null, errMsg+"\n"+e.getMessage()); 
	        }
	    }
	    else { 
	    	// Creamos un vector con los navegadores más comunes.
	        String[] browsers = {"google-chrome", "firefox", "opera", "epiphany", "konqueror", "conkeror", "midori", "kazehakase", "mozilla" };
	        String browser = null;
	        try { 
	            for(String b : browsers) {
		            // `which` prints a path only when the browser exists. Once one browser is
		            // launched, browser is no longer null and later entries are skipped.
		            if(browser == null && 
		            	 Runtime.getRuntime().exec(new String[] { "which", b }).getInputStream().read() != -1) 
		                Runtime.getRuntime().exec(new String[] { browser = b, url }); 
	            }
	            if(browser == null) throw new Exception("No se ha encontrado un navegador instalado válido para abrir el enlace.");
	        } 
	        catch(Exception e) { 
	        	Utilidades.writeInLogs(Level.WARNING, Utilidades.class, errMsg+"\r\n"+e.getMessage());
	        	JOptionPane.showMessageDialog(null, errMsg+"\n"+e.getMessage()); 
	        }
	    }
	}
	
	/**
	 * Filtro de archivos legibles con alguna de las extensiones indicadas
	 * @param extensiones
	 * @return
	 */
	public static FileFilter filtroArchivos(final String[] extensiones) { 
		return new FileFilter() { 
			@Override
	        public boolean accept(File pathname) { 
	        	if(!(pathname.isFile() && pathname.canRead())) return false;
	        	for(String ext : extensiones) { 
	        		// The match is a case-sensitive suffix, so an extension given without a dot
	        		// matches any name ending in those letters.
	        		if(pathname.getName().endsWith(ext)) return true; 
	        	} 
	        	return false; 
	        } 
	    }; 
	}
	
	/**
	 * Obtiene un double redondeado por lo que se le diga
	 * @param val Número en doble a redondear
	 * @param decimalPlace Posiciones decimales del redondeado
	 * @return double redondeado
	 * @throws Exception 
	 */
	public static Double getDoubleScaled(Double val, int decimalPlace) throws Exception {
		// Null, zero and NaN all give 0. A negative number of places falls back to 3.
		if(val == null || val == 0 || val.isNaN()) return 0d;
		if(decimalPlace < 0) decimalPlace = 3;
		// BigDecimal.valueOf works from the double's decimal string, so 2.345 with two places
		// gives 2.35 under HALF_UP.
		return BigDecimal.valueOf(val).setScale(decimalPlace, RoundingMode.HALF_UP).doubleValue();
	}
	
	/**
	 * Calcula la fecha de cierre de la agrupación
	 * @param fechaActual
	 * @param fechaFin
	 * @param tipoAgrupacion
	 * @return
	 */
	public static Calendar calculaHastaAgrupado(Calendar fechaActual, Calendar fechaFin, Character tipoAgrupacion) throws Exception {
		// A clone is taken so the caller's calendar is left unchanged. A null tipoAgrupacion fails
		// on unboxing in the switch.
		Calendar fechaHasta = (Calendar) fechaActual.clone();
		switch(tipoAgrupacion) {
			case 'D': 
				// día. No cambia nada las fechas
				break;
			case 'S':
				// semestre
				fechaHasta.add(Calendar.MONTH, 6);
				break;
			case 'T':
				// trimestre
				fechaHasta.add(Calendar.MONTH, 3);
				break;
			case 'M':
				// mes
				fechaHasta.add(Calendar.MONTH, 1);
				break;
			case 'A':
				// año
				fechaHasta.add(Calendar.YEAR, 1);
				break;
			// A cycle is handled exactly like a year.
			case 'C':
				// un ciclo
				fechaHasta.add(Calendar.YEAR, 1);
				break;
			case 'O':
				// total
				fechaHasta.setTime(fechaFin.getTime());
				break;
			default: 
				throw new Exception("Tipo de agrupación desconocida.");
		}
		// The end is clamped to fechaFin. Otherwise every grouping except 'D' and 'O' ends one day
		// before the next period starts, so 'M' from 01/01 gives 31/01.
		if(fechaHasta.after(fechaFin)) fechaHasta.setTime(fechaFin.getTime());
		// salvo en la agrupación diaria o total, se resta un día a la fecha hasta
		else { if(tipoAgrupacion != 'D' && tipoAgrupacion != 'O') fechaHasta.add(Calendar.DAY_OF_YEAR, -1); }
		return fechaHasta;
	}
	
	/**
	 * Obtiene el año hidrológico de la fecha indicada
	 * @param c
	 * @return
	 */
	public static Integer getAnyoHidrologico(Calendar c) {
		if(c == null) return null;
		int anyo = c.get(Calendar.YEAR);
		// October to December count toward the next year, so 15/10/2023 belongs to 2024.
		if(c.get(Calendar.MONTH) >= Calendar.OCTOBER) anyo++;
		return anyo;
	}
	
	public static Integer getAnyoHidrologico(Date d) {
		if(d == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d.getTime());
		int anyo = getAnyoHidrologico(c);
		c = null;
		return anyo;
	}
	
	/**
	 * obtiene un nombre asociado a la agrupación
	 * @param agrupacion
	 * @return
	 */
	public static String getNombreAgrupacion(char agrupacion) {
		String nombre = null;
		switch(agrupacion) {
			case 'D':
				nombre = "diaria";
				break;
			case 'M':
				nombre = "mensual";
				break;
			case 'T':
				nombre = "trimestral";
				break;
			case 'S':
				nombre = "semestral";
				break;
			case 'A':
				nombre = "anual";
				break;
			case 'C':
				nombre = "ciclo de cultivo";
				break;
			case 'O':
				nombre = "total";
				break;
		}
		// An unknown code returns null.
		return nombre;
	}
	
	
}
