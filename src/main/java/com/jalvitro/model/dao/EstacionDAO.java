package com.jalvitro.model.dao;

import com.jalvitro.model.db.Estacion;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO de estacion.
 */
public class EstacionDAO extends BaseDAO<Estacion, Long> {
	
	public EstacionDAO() {
		super();
	}

	/**
	 * Crea una estacion en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de estacion a crear.
	 * @return
	 * 		La instancia creada (con su identificador) o null si no se ha creado correctamente.
	 */
	@Override
	public Estacion crear(Estacion obj) throws Exception {
		// Insert requires a positive project id and a non-empty name. Coordinates are not checked
		// and may be null.
		if(obj==null)							return null;
		if(obj.getProId() == null || obj.getProId() <= 0)	return null;
		if(obj.getNombre() == null || obj.getNombre().length() == 0)	return null;
		
		// El identificador se genera automaticamente.
		obj.setId(null);
		
		// est_id is bound as NULL so the database assigns it. Values and Types are matched by
		// position.
		int res = this.executeUpdate(
			"INSERT INTO " +
			"estacion (est_id, pro_id, est_nombre, est_coordx, est_coordy) " +
			"VALUES (NULL, ?, ?, ?, ?)",
			new Object[] { 
				obj.getProId(), obj.getNombre(), obj.getCoordX(), obj.getCoordY()
			},
			new Integer[] { 
				Types.NUMERIC, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE
			}
		);
		// When no row is inserted, the same instance comes back with a null id rather than null,
		// so callers must check the id as well.
		if(res <= 0) {
			obj.setId(null);
		} else {
			// On success the passed instance is replaced by a new one read back from the row with
			// the highest est_id.
			obj = executeQueryUnique(
					"SELECT * FROM estacion WHERE est_id = (SELECT max(est_id) FROM estacion)", null, null);
		}
		
		return obj;
	}

	/**
	 * Actualiza una estacion en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de estacion a actualizar.
	 * @return
	 * 		Estado de la actualizacion de la instancia: 1 (OK) o -1 (KO).
	 */
	@Override
	public int actualizar(Estacion obj) throws Exception {
		// A positive project id is required even though the update never changes pro_id.
		if(obj==null) 									return -1;
		if(obj.getId() == null || obj.getId() <= 0)		return -1;
		if(obj.getProId() == null || obj.getProId() <= 0)	return -1;
		if(obj.getNombre() == null || obj.getNombre().length() == 0)	return -1;
		
		return this.executeUpdate(
				"UPDATE estacion " +
				"SET est_nombre = ?, est_coordx = ?, est_coordy = ? " +
				"WHERE est_id = ?",
				new Object[] { obj.getNombre(), obj.getCoordX(), obj.getCoordY(), obj.getId() },
				new Integer[] { Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.NUMERIC }
		);	
	}

	/**
	 * Guarda una estacion en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de estacion a guardar.
	 * @return
	 * 		La instancia guardada (con su identificador) o null si no se ha guardado correctamente.
	 */
	@Override
	public Estacion crearOActualizar(Estacion obj) throws Exception {
		// Save is keyed by project and name. A station with the same pair is updated; otherwise
		// one is created through crear, which may return an instance with a null id.
		if(obj==null) 											return null;
		if(obj.getProId() == null || obj.getProId() <= 0)				return null;
		if(obj.getNombre() == null || obj.getNombre().length() == 0)	return null;
		
		// Obtener el identificador real.
		obj.setId(null);
		Estacion tmp = leer(obj.getProId(), obj.getNombre());
		// tmp.getId() is unboxed here. A station read back always has an id, because doUnique
		// fills it with getLong.
		if(tmp != null && tmp.getId() > 0) {
			// Actualizar.
			obj.setId(tmp.getId());
			if(actualizar(obj) < 1)	obj = null;
		} else {
			// Crear.
			obj = crear(obj);
		}
		
		return obj;
	}

	/**
	 * Borra una estacion en el gestor de BBDD externo.
	 * @param id
	 * 		El identificador de la estacion que se quiere borrar.
	 * @return
	 * 		Estado del borrado de la instancia: 1 (OK) o -1 (KO).
	 */
	@Override
	public int eliminar(Long id) throws Exception {
		if(id == null || id <= 0)	return -1;
		
		return this.executeUpdate(
				"DELETE FROM estacion WHERE est_id = ?", 
				new Object[] { id }, 
				new Integer[] { Types.NUMERIC }
		);	
	}
	
	/**
	 * Borra las estaciones de un determinado proyecto en el gestor de BBDD externo.
	 * @param proId
	 * 		El identificador del proyecto de las estaciones que se quieren borrar.
	 * @return
	 * 		Numero de estaciones borradas o -1 si el identificador es invalido.
	 */
	public int eliminarPorProyecto(long proId) throws Exception {
		// Deletes every station of the project in one statement. The result is whatever
		// executeUpdate reports, or -1 for a non-positive id.
		if(proId <= 0)	return -1;
		
		return this.executeUpdate(
				"DELETE FROM estacion WHERE pro_id = ?",
				new Object[] { proId }, 
				new Integer[] { Types.NUMERIC }
		);	
	}

	/**
	 * Lee una estacion en el gestor de BBDD externo.
	 * @param id
	 * 		El identificador de la estacion que se quiere leer.
	 * @return
	 * 		La instancia leida o null si hay algun error.
	 */
	@Override
	public Estacion leer(Long id) throws Exception {
		if(id == null || id <= 0)	return null;
		
		Estacion obj = executeQueryUnique(
				"SELECT * FROM estacion WHERE est_id = ?", 
				new Object[] { id }, 
				new Integer[] { Types.NUMERIC }
		);
		
		return obj;
	}
	
	/**
	 * Lee una estacion en el gestor de BBDD externo.
	 * @param proId
	 * 		El identificador del proyecto de la estacion que se quiere leer.
	 * @param nombre
	 * 		El nombre de la estacion que se quiere leer.
	 * @return
	 * 		La instancia leida o null si hay algun error.
	 * @throws Exception
	 */
	private Estacion leer(Long proId, String nombre) throws Exception {
		// Exact-match lookup by project and name, used by crearOActualizar to find an existing
		// row.
		if(proId == null || proId <= 0)	return null;
		if(nombre == null || nombre.length() == 0)	return null;
	
		Estacion obj = executeQueryUnique(
				"SELECT * FROM estacion WHERE pro_id = ? AND est_nombre = ?", 
				new Object[] { proId, nombre }, 
				new Integer[] { Types.NUMERIC, Types.VARCHAR }
		);
		
		return obj;
	}

	/**
	 * Lista las estaciones de un proyecto en el gestor de BBDD externo.
	 * @param proId
	 * 		El identificador del proyecto para el que se quieren listar las estaciones existentes.
	 */
	public List<Estacion> listar(Long proId) throws Exception {
		// A null or non-positive project returns null. Passing a filter with no project on to
		// listar(Estacion) would list every station.
		if(proId == null || proId <= 0)	return null; 
		
		Estacion obj = new Estacion();
		obj.setProId(proId);
		List<Estacion> list = listar(obj);
		
		return list;
	}

	/**
	 * Lista las estaciones de la BBDD externa.
	 * @param filtro
	 * 		La instancia de estacion con filtros adicionales.
	 * @return
	 * 		La lista con los resultados de la consulta.
	 */
	@Override
	public List<Estacion> listar(Estacion filtro) throws Exception {
		// WHERE 1=1 lets each filter be appended the same way as an AND clause. A null filter, or
		// one with no usable field, returns all stations.
		StringBuilder sql = new StringBuilder("SELECT * FROM estacion WHERE 1=1");
		List<Object>  params = new ArrayList<>();
		List<Integer> tipos = new ArrayList<>();
		
		// Crear la consulta en funcion del filtro.
		if(filtro != null) {
			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND est_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId()!=null && filtro.getProId()>0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getNombre()!=null && filtro.getNombre().length() != 0){
				sql.append(" AND est_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
		}

		// Pasar de lista a array.
		Object[]   nombresParam = null;
		// params and tipos always grow together, so each type lines up with its placeholder. Empty
		// lists become null arrays and the query runs unparameterised.
		if(!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear(); params = null;
		tipos.clear(); tipos = null;
		
		// Ejecutar la consulta.
		List<Estacion> list = executeQueryList(sql.toString(), nombresParam, tiposParam, false);
		
		return list;
	}

	/**
	 * Cuenta las estaciones de un proyecto.
	 * @param idProyecto 
	 * 		Identificador de proyecto de las estaciones que se quieren contar.
	 * @return
	 * 		Numero de estaciones del proyecto. 
	 */
	public long contar(Long idProyecto) throws Exception {
		return executeQueryCount(
				"SELECT count(*) FROM estacion WHERE pro_id = ?", 
				new Object[] { idProyecto }, 
				new Integer[] { Types.NUMERIC }
		);
	}
	
	/**
	 * Cuenta las estaciones en el gestor de BBDD externo.
	 * @param filtro
	 * 		La instancia de estacion con filtros adicionales.
	 * @return
	 * 		Numero total de estaciones.
	 */
	@Override
	public long contar(Estacion filtro) throws Exception {
		// Mirrors listar(Estacion) with count(*), so both apply the same filters in the same
		// order.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM estacion WHERE 1=1");
		List<Object>  params = new ArrayList<>();
		List<Integer> tipos = new ArrayList<>();
		
		// Crear la consulta en funcion del filtro.
		if(filtro != null) {
			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND est_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId()!=null && filtro.getProId()>0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getNombre()!=null && !"".equals(filtro.getNombre())){
				sql.append(" AND est_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
		}

		// Pasar de lista a array.
		Object[]   nombresParam = null;
		if(!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear(); params = null;
		tipos.clear(); tipos = null;
		
		// Ejecutar la consulta.
		long count = executeQueryCount(sql.toString(), nombresParam, tiposParam);
		
		return count;
	}

	@Override
	protected Estacion doUnique(ResultSet rs) {
		Estacion obj = null;
		
		try {
			// rs.first() needs a scrollable ResultSet; a forward-only one makes JDBC throw, which
			// is logged and gives null. An empty result also gives null.
			if(rs.first()) {
				obj = new Estacion();
				obj.setId(rs.getLong("EST_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setNombre(rs.getString("EST_NOMBRE"));
				// getDouble returns 0.0 for SQL NULL, so a missing coordinate reads back as 0.0,
				// not null.
				obj.setCoordX(rs.getDouble("EST_COORDX"));
				obj.setCoordY(rs.getDouble("EST_COORDY"));
			}
		} catch(Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		
		return obj;
	}

	@Override
	protected List<Estacion> doList(ResultSet rs) {
		List<Estacion> res = new ArrayList<>();
		
		try {
			// beforeFirst rewinds the cursor so every row is mapped even if it was already moved.
			// Like first(), it needs a scrollable ResultSet.
			rs.beforeFirst();
			Estacion obj;
			while(rs.next()) {
				obj = new Estacion();
				
				obj.setId(rs.getLong("EST_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setNombre(rs.getString("EST_NOMBRE"));
				obj.setCoordX(rs.getDouble("EST_COORDX"));
				obj.setCoordY(rs.getDouble("EST_COORDY"));
				
				res.add(obj);
			}
		} catch(Exception e) {
			// Errors are logged and null is returned instead of a partial list.
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}
}
