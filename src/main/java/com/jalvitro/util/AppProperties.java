/*
 * Keeps application settings as key/value pairs in a static map, in a single lazily created
 * instance. The map is backed by a plain "key=value" text file at user.dir/data/emr.properties.
 * Construction loads that file, first creating it with default values when it is missing or
 * unreadable. setProperty changes only the map and raises a shared dirty flag. flush writes the
 * map only when that flag is set and then reads the file back, so a change is lost unless flush is
 * called. The getters check the key's syntax and return null instead of throwing.
 */
package com.jalvitro.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public class AppProperties 
{
	/**
	 * The dirty flag is set by setProperty and crearProperties. It is cleared by a successful save
	 * and by every load.
	 */
	private static boolean FLAG_CHANGED = false;
	/**
	 * The field is volatile so that the unlocked read in getInstance sees a fully built object.
	 * The synchronized tryNewInstance checks for null again, so only one instance is constructed.
	 */
	private static transient volatile AppProperties __instance = null;
	private static HashMap<String, Object> props = null;
	public static final String PROP_FILENAME = "emr.properties";
	public static final String PROP_RUTAPROY = "emr.ruta_proyectos";
	public static final String PROP_RUTAPLTS = "emr.ruta_plantillas";
	public static final String PROP_TITULO = "emr.window.titulo";
	public static final String PROP_LOCX = "emr.window.loc_x";
	public static final String PROP_LOCY = "emr.window.loc_y";
	public static final String PROP_RUTABCK = "emr.window.ruta_background";
	public static final String PROP_RUTAICO = "emr.window.ruta_icono";
	public static final String PROP_ACTIVO = "emr.proyectos.ultimo_activo";
	
	private AppProperties() throws Exception
	{
		this.loadProperties();
	}
	
	private static synchronized AppProperties tryNewInstance() throws Exception
	{
		if( __instance==null )
		{
			__instance = new AppProperties();
		}

		return __instance;
	}
	
	public static AppProperties getInstance() throws Exception
	{
		AppProperties obj = __instance;
		if (obj == null)
		{
			obj = tryNewInstance();
		}
		return obj; 
	}
	
	private File loadFile() throws Exception
	{
		File fileProp = null;
		String rutaProp = System.getProperty("user.dir")+System.getProperty("file.separator")+"data"+System.getProperty("file.separator")+AppProperties.PROP_FILENAME;
		fileProp = new File( rutaProp );
		
		// For a missing or unreadable file, this creates the folder and an empty file, fills in
		// the defaults and writes them out. saveProperties calls loadFile again, which now finds
		// the file and simply returns it.
		if( fileProp==null || !fileProp.exists() || !fileProp.isFile() || !fileProp.canRead() )
		{
			File parentDir = new File(fileProp.getParent());
			parentDir.mkdirs();
			fileProp.createNewFile();
			
			this.crearProperties();

			this.saveProperties();
		}
		
		return fileProp;
	}

	private void crearProperties()
	{
		props = new HashMap<String, Object>();
		props.put(AppProperties.PROP_RUTAPROY, System.getProperty("user.home")+System.getProperty("file.separator")+"Proyectos EMR");
		props.put(AppProperties.PROP_RUTAPLTS, System.getProperty("user.dir")+System.getProperty("file.separator")+"plantillas");
		props.put(AppProperties.PROP_RUTABCK, "/resources/img/fondo.jpg");
		props.put(AppProperties.PROP_RUTAICO, "/resources/img/icon.gif");
		props.put(AppProperties.PROP_TITULO, Constantes.TITULO_APP);
		AppProperties.setFlagChanged(true);
	}
	
	private boolean saveProperties() throws Exception
	{
		// With no pending change nothing is written. In that case flush only reads the file again.
		if( !this.getFlagChanged() )	return(false);
		
		if( props==null )
		{
			this.loadProperties();
			return(false);
		}
		
		try
		{
			File propFile = this.loadFile();
			PrintWriter out = new PrintWriter(new FileWriter(propFile));
			Iterator<Entry<String, Object>> itLines = props.entrySet().iterator();
			while(itLines.hasNext())
			{
				Map.Entry<String, Object> prop = itLines.next();
				// Null values are not written to the file. A key set to null is therefore gone
				// after the reload that flush performs.
				if( prop.getValue()!=null )
				{
					out.println(prop.getKey()+"="+prop.getValue());
				}
			}
			
			out.flush();
			out.close();
		}catch(FileNotFoundException e)
		{
			Utilidades.writeInLogs(e);
			return(false);
		}
		
		this.setFlagChanged(false);
		
		return(true);
	}
	
	private void loadProperties() throws Exception
	{
		File propFile = this.loadFile();
		
		props = new HashMap<String, Object>();
		
		String line = null;
		BufferedReader reader = new BufferedReader(new FileReader(propFile));
		// Each line is split at its first "=", so "a.b=x=y" stores "x=y" under "a.b". Values are
		// kept as Strings, spaces included. A line starting with "=" has an empty key and is
		// dropped. When a key repeats, the last line wins.
		while( (line=reader.readLine())!=null )
		{
			// Lines without a key/value separator are skipped
			if( line.indexOf("=")<0 )
				continue;
			String key = line.substring(0, line.indexOf("="));
			String val = line.substring(line.indexOf("=")+1);
			if( key!=null && !"".equals(key) )
				props.put(key, val);
		}
		reader.close();
		reader = null;
		this.setFlagChanged(false);
	}
	
	public void flush() throws Exception
	{
		this.saveProperties();
		this.reload();
	}
	
	public void reload() throws Exception
	{
		this.loadProperties();
	}
	
	private synchronized static boolean getFlagChanged()
	{
		return( AppProperties.FLAG_CHANGED );
	}
	private synchronized static void setFlagChanged(boolean state)
	{
		AppProperties.FLAG_CHANGED = state;
	}
	
	public Object getProperty(String key)
	{
		Object val = null;
		
		try
		{
			// The pattern accepts segments of letters, digits and underscores joined by single
			// dots. "emr.window.loc_x" and ".x" pass, while "emr..x", "emr." and "a-b" fail and
			// give null.
			if( key==null || "".equals(key) || !Pattern.matches("([a-zA-Z0-9_]*)((\\.{1})[a-zA-Z0-9_]{1,}){0,}$", key) )
				throw new Exception("El nombre de la clave es inválido: "+key);
			
			val = props.get(key);
		}catch(Exception e)
		{
			val = null;
			Utilidades.writeInLogs(e);
		}
		
		return(val);
	}
	public synchronized boolean setProperty(String key, Object val)
	{
		try
		{
			if( key==null || "".equals(key) || !Pattern.matches("([a-zA-Z0-9_]*)((\\.{1})[a-zA-Z0-9_]{1,}){0,}$", key) )
				throw new Exception("El nombre de la clave es inválido: "+key);
			
			props.put(key, val);
			this.setFlagChanged(true);
		}catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			return(false);
		}
		
		return(true);
	}
	
	public String getStrProperty(String key)
	{
		String val = null;
		
		try
		{
			val = (String)this.getProperty(key);
		}catch(Exception e)
		{
			val = null;
			Utilidades.writeInLogs(e);
		}
		
		return(val);
	}
	
	public Integer getIntProperty(String key)
	{
		Integer val = null;
		
		try
		{
			String valTxt = this.getStrProperty(key);
			if( valTxt!=null )
			{
				// Non-numeric text makes parseInt throw. The catch logs it and returns null, the
				// same result as a missing key.
				val = Integer.parseInt(valTxt);
			}
		}catch(Exception e)
		{
			val = null;
			Utilidades.writeInLogs(e);
		}
		
		return(val);
	}
	
}
