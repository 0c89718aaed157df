package com.jalvitro.negocio;

import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.db.Proyecto;
import com.jalvitro.util.Utilidades;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Clase que implementa la lógica de negocio para la entidad com.jalvitro.model.db.Proyecto
 * @see {@link Proyecto}
 *
 */
public class ProyectoBL {	
	/**
	 * Static field: every new ProyectoBL replaces the DAO that all instances use.
	 */
	private static ProyectoDAO dao = null;
			
	
	/**
	 * Constructor, inicializa la variable de clase del Data Access Object
	 * @see {@link dao}
	 */
	public ProyectoBL() {
		dao = new ProyectoDAO();
	}
	
	/**
	 * Permite crear un nuevo proyecto en la BD
	 * @param nombreProyecto nombre del nuevo proyecto. No podrá estar vacío ni repetirse.
	 * @return p El objeto proyecto generado o null si algo sale mal
	 */
	public Proyecto crear(String nombreProyecto) {
		Proyecto p = null;
		try {
			// Validation failures are thrown only to reach the catch below. They are logged as
			// warnings and the method returns null, the same result as a database error.
			if (nombreProyecto==null || nombreProyecto.length() == 0) throw new Exception("El nombre del proyecto no puede estar vacío.");
			// The DAO lookup returns null when no project matches; if the lookup fails, the
			// exception reaches the catch below and creation stops.
			p = dao.leer(nombreProyecto);
			if( p != null ) throw new Exception("El proyecto "+nombreProyecto+" ya existe.");
			p = dao.crear(new Proyecto(nombreProyecto));
			if( p != null ) Utilidades.writeInLogs(Level.INFO, getClass(), "crear", "Se ha creado con éxito el proyecto "+nombreProyecto);
		} catch (Exception e) {
			Utilidades.writeInLogs(Level.WARNING, getClass(), "crear", e.getMessage());
			p = null;
		}
		return p;
	}
	
	/**
	 * Permite crear un nuevo proyecto en la BD, y abrirlo en el IDE a continuación
	 * @param nombreProyecto nombre del nuevo proyecto. No podrá estar vacío ni repetirse.
	 * @return p El objeto proyecto generado o null si algo sale mal
	 * @see {@link crear}
	 */
	public Proyecto crearYAbrir(String nombreProyecto) {
		Proyecto p = crear(nombreProyecto);
		// The project is opened only when creation returned a project.
		if (p != null) Aplicacion.framePrincipal.abrirProyecto(p);
		return p;
	}
	
	
	/**
	 * Obtiene el primer proyecto que encuentre en la BD con un id igual al parametro idProyecto
	 * @param idProyecto id del proyecto a buscar
	 * @return obj El objeto proyecto encontrado si tuvo éxito. 
	 * null en caso de error o si no encontró el objeto.
	 */
	public Proyecto leer(Long idProyecto) {
		if( idProyecto==null || idProyecto<=0 ) return null;
		Proyecto obj = null;
		try { obj = dao.leer(idProyecto); }
		catch ( Exception e ) {					
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Obtiene el primer proyecto que encuentre en la BD con un "nombre" igual al parametro nombreProyecto
	 * @param nombreProyecto nombre del proyecto a buscar
	 * @return obj El objeto proyecto encontrado si tuvo éxito. 
	 * null en caso de error o si no encontró el objeto.
	 */
	public Proyecto leer(String nombreProyecto) {
		if( nombreProyecto == null || "".equals(nombreProyecto) ) return null;
		Proyecto obj = null;
		try { obj = dao.leer(nombreProyecto); }
		catch ( Exception e ) {					
			obj = null;
		}
		return obj;
	}
	
	public void leerYAbrir(String nombreProyecto) {
		// If no project matches or the lookup fails, null is passed to abrirProyecto.
		Aplicacion.framePrincipal.abrirProyecto(leer(nombreProyecto));
	}
	
	/**
	 * Lista todos los proyectos de la BD
	 * @return List<Proyecto> res Listado de objetos Proyecto
	 * @see {@link listar}
	 */
	public List<Proyecto> listar() {
		return listar(null);
	}
	
	/**
	 * Lista todos los proyectos de la BD, según cualesquiera parámetros rellenos en el filtro
	 * @param filtro Objeto Proyecto con atributos rellenados para servir de filtro en la consulta
	 * @return res Listado de objetos Proyecto
	 */
	public List<Proyecto> listar(Proyecto filtro) {
		List<Proyecto> res = new ArrayList<Proyecto>();
		try { 
			res = dao.listar(filtro);
		}
		catch(Exception e) {
			Utilidades.writeInLogs(Level.WARNING, getClass(), "listar", e.getMessage());
		}
		return res;
	}
	
	/**
	 * Borra el proyecto en la BD con id proyecto igual al parámetro idProyecto
	 * @param idProyecto id del proyecto a borrar
	 * @return  1: éxito : -1: algo fue mal : 0: ya había sido borrado
	 */
	public int eliminar(long idProyecto) {
		// A non-positive id returns -1 without touching the database.
		if( idProyecto <= 0 ) return -1;
		
		int res = 0;
		try { res = dao.eliminar(Long.valueOf(idProyecto)); }
		catch(Exception e) { 
			res = -1;
		}
		// Only a result of exactly 1 is logged, and only then is the active project closed if it
		// is the one deleted.
		if ( res==1 ) {
			Utilidades.writeInLogs(Level.INFO, ProyectoBL.class, "eliminar", "Se ha eliminado el proyecto #" + idProyecto );
			if( Aplicacion.getProyectoActivo()!=null && idProyecto == Aplicacion.getProyectoActivo().getId() )
				Aplicacion.framePrincipal.cerrarProyectoActivo();
		}
		return res;
	}
	
	/**
	 * Borra el proyecto en la BD con nombre proyecto igual al parámetro nombreProyecto
	 * @param nombreProyecto nombre del proyecto a borrar
	 * @return  1: éxito : -1: algo fue mal : 0: ya había sido borrado
	 */
	public int eliminar(String nombreProyecto) {
		// A null or empty name returns -1 without touching the database.
		if( nombreProyecto==null || nombreProyecto.length()==0 ) return -1;
		
		int res = 0;
		try { res = dao.eliminar(nombreProyecto); }
		catch(Exception e) { 
			res = -1;
		}
		if ( res==1 ) {
			Utilidades.writeInLogs(Level.INFO, ProyectoBL.class, "eliminar", "Se ha eliminado el proyecto " + nombreProyecto);
			// The name must match the active project's name exactly, including case, for it to be
			// closed.
			if( Aplicacion.getProyectoActivo()!=null && nombreProyecto.equals(Aplicacion.getProyectoActivo().getNombre() ))
				Aplicacion.framePrincipal.cerrarProyectoActivo();
		}
		return res;
	}
}
