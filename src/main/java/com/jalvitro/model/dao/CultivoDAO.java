package com.jalvitro.model.dao;

import com.jalvitro.model.db.Cultivo;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * DAO de cultivo.
 */
public class CultivoDAO extends BaseDAO<Cultivo, Long> {
	
	public CultivoDAO() {
		super();
	}

	/**
	 * Crea un cultivo en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de cultivo a crear.
	 * @return
	 * 		La instancia creada (con su identificador) o null si no se ha creado correctamente.
	 */
	@Override
	public Cultivo crear(Cultivo obj) throws Exception {
		// Insert requires a non-null instance, a positive anyo and a non-empty name. If any check
		// fails, null is returned before the database is touched. geoId is not checked here.
		if(obj==null)					 return null;
		if(obj.getAnyo() == null || obj.getAnyo() <= 0)	return null;
		if(obj.getNombre() == null || "".equals(obj.getNombre()))	return null;
		
		// El identificador se genera automaticamente.
		obj.setId(null);
		
		// cul_id is bound as SQL NULL so the database assigns it. The values, the Types array and
		// the placeholders must stay in the same order.
		int res = this.executeUpdate(
			"INSERT INTO " +
			"geo_cultivo (cul_id, geo_id, cul_anyo, cul_nombre, cul_superficie) " +
			"VALUES (NULL, ?, ?, ?, ?)",
			new Object[] { 
				obj.getGeoId(), obj.getAnyo(), obj.getNombre(), obj.getSuperficie()
			},
			new Integer[] { 
				Types.NUMERIC, Types.INTEGER, Types.VARCHAR, Types.DOUBLE
			}
		);
		// Success means exactly one inserted row. The new id is then taken as the highest cul_id
		// in the table.
		if(res == 1) {
			// Recuperar el identificador asignado por la BBDD.
			Long id = executeQueryCount("SELECT MAX(cul_id) FROM geo_cultivo", null, null);
			obj.setId(id);
		} else {
			obj = null;
		}
		
		return obj;
	}

	/**
	 * Actualiza un cultivo en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de cultivo a actualizar.
	 * @return
	 * 		Estado de la actualizacion de la instancia: 1 (OK) o -1 (KO).
	 */
	@Override
	public int actualizar(Cultivo obj) throws Exception {
		// Update requires a positive id, a positive anyo and a non-empty name. Otherwise it
		// returns -1 without running any SQL.
		if(obj==null) 							return -1;
		if(obj.getId() == null || obj.getId() <= 0)	return -1;
		if(obj.getAnyo() == null || obj.getAnyo() <= 0)	return -1;
		if(obj.getNombre() == null || "".equals(obj.getNombre()))	return -1;
		
		// geo_id is not in the SET list, so an update never moves a crop to another zone.
		return this.executeUpdate(
				"UPDATE geo_cultivo " +
				"SET cul_anyo = ?, cul_nombre = ?, cul_superficie = ? " +
				"WHERE cul_id = ?",
				new Object[] { obj.getAnyo(), obj.getNombre(), obj.getSuperficie(), obj.getId() },
				new Integer[] { Types.INTEGER, Types.VARCHAR, Types.DOUBLE, Types.NUMERIC }
		);	
	}

	/**
	 * Guarda un cultivo en el gestor de BBDD externo.
	 * @param obj
	 * 		La instancia de cultivo a guardar.
	 * @return
	 * 		La instancia guardada (con su identificador) o null si no se ha guardado correctamente.
	 */
	@Override
	public Cultivo crearOActualizar(Cultivo obj) throws Exception {
		// Save is keyed by the triple geoId, anyo and name. A row with the same triple is updated;
		// otherwise a new row is inserted.
		if(obj==null) 											return null;
		if(obj.getGeoId() == null || obj.getGeoId() <= 0)				return null;
		if(obj.getNombre() == null || "".equals(obj.getNombre()))		return null;
		if(obj.getAnyo() == null)										return null;
		
		// Obtener el identificador real.
		obj.setId(null);
		// leer takes a primitive int for anyo, so a null anyo is rejected above before unboxing.
		Cultivo tmp = leer(obj.getGeoId(), obj.getAnyo(), obj.getNombre());
		if(tmp != null && tmp.getId() > 0) {
			// Actualizar.
			obj.setId(tmp.getId());
			// Any update result below 1, including zero matched rows, makes the method return
			// null.
			if(actualizar(obj) < 1)	obj = null;
		} else {
			// Crear.
			obj = crear(obj);
		}
		
		return obj;
	}

	/**
	 * Borra un cultivo en el gestor de BBDD externo.
	 * @param id
	 * 		El identificador del cultivo que se quiere borrar.
	 * @return
	 * 		Estado del borrado de la instancia: 1 (OK) o -1 (KO).
	 */
	@Override
	public int eliminar(Long id) throws Exception {
		if(id == null || id <= 0)	return -1;
		
		return this.executeUpdate(
				"DELETE FROM geo_cultivo WHERE cul_id = ?", 
				new Object[] { id }, 
				new Integer[] { Types.NUMERIC }
		);	
	}

	/**
	 * Lee un cultivo en el gestor de BBDD externo.
	 * @param id
	 * 		El identificador del cultivo que se quiere leer.
	 * @return
	 * 		La instancia leida o null si hay algun error.
	 */
	@Override
	public Cultivo leer(Long id) throws Exception {
		if(id == null || id <= 0)	return null;
		
		Cultivo obj = executeQueryUnique(
				"SELECT * FROM geo_cultivo WHERE cul_id = ?", 
				new Object[] { id }, 
				new Integer[] { Types.NUMERIC }
		);
		
		return obj;
	}
	
	/**
	 * Lee un cultivo en el gestor de BBDD externo.
	 * @param idGeo
	 * 		El identificador de la geozona del cultivo que se quiere leer.
	 * @param anyo
	 * 		El año hidrologico del cultivo que se quiere leer.
	 * @param cultivo
	 * 		El nombre del cultivo a leer.
	 * @return
	 * 		La instancia leida o null si no existe.
	 */
	public Cultivo leer(long idGeo, int anyo, String cultivo) throws Exception {
		// Non-positive keys or an empty name return null without querying. The name must match
		// exactly.
		if(idGeo <= 0)	return null;
		if(anyo <= 0)	return null;
		if(cultivo == null || "".equals(cultivo))	return null;
		
		Cultivo obj = executeQueryUnique(
				"SELECT * FROM geo_cultivo " +
				"WHERE geo_id = ? AND cul_anyo = ? AND cul_nombre = ?", 
				new Object[] { idGeo, anyo, cultivo }, 
				new Integer[] { Types.NUMERIC, Types.INTEGER, Types.VARCHAR }
		);
		
		return obj;
	}
	
	/**
	 * Lista los cultivos con superficie de plantacion en el gestor de BBDD externo.
	 * @param geoId
	 * 		El identificador de geozona de los cultivos que se quieren listar.
	 * @param anyo
	 * 		El año hidrologico de los cultivos que se quieren listar.
	 * @return
	 * 		La lista con los resultados de la consulta.
	 */
	public List<Cultivo> listar(Long geoId, Integer anyo) throws Exception {
		// Unlike the other listings, invalid arguments here throw instead of returning null. Rows
		// whose surface is NULL are left out.
		if(geoId == null || geoId <= 0)	
			throw new Exception("El identificador de la zona es inválido."); 
		if(anyo == null || anyo <= 0)	
			throw new Exception("El año hidrológico es inválido."); 
		
		List<Cultivo> list = executeQueryList(
				"SELECT * FROM geo_cultivo " +
				"WHERE geo_id = ? AND cul_anyo = ? AND cul_superficie IS NOT NULL", 
				new Object[] { geoId, anyo }, 
				new Integer[] { Types.NUMERIC, Types.INTEGER }, 
				false
		);
		
		return list;
	}

	/**
	 * Lista todos los cultivos de una determinada geozona.
	 * @param geoId
	 * 		El identificador de geozona de los cultivos que se quieren listar.
	 */
	public List<Cultivo> listar(Long geoId) throws Exception {
		// A null or non-positive zone returns null. Passing a filter with no geoId on to
		// listar(Cultivo) would list every row.
		if(geoId == null || geoId <= 0)	return null; 
		
		Cultivo filtro = new Cultivo();
		filtro.setGeoId(geoId);
		List<Cultivo> list = listar(filtro);
		
		return list;
	}

	/**
	 * Lista los cultivos en el gestor de BBDD externo.
	 * @param filtro
	 * 		La instancia de cultivo con filtros adicionales.
	 * @return
	 * 		La lista con los resultados de la consulta.
	 */
	@Override
	public List<Cultivo> listar(Cultivo filtro) throws Exception {
		// WHERE 1=1 lets each filter be appended the same way as an AND clause. A null filter, or
		// one with no usable field, returns all rows.
		StringBuilder sql = new StringBuilder("SELECT * FROM geo_cultivo WHERE 1=1");
		List<Object>  params = new ArrayList<>();
		List<Integer> tipos = new ArrayList<>();
		
		// Crear la consulta en funcion del filtro.
		if(filtro != null) {
			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND cul_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getGeoId()!=null && filtro.getGeoId()>0){
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getAnyo()!=null && filtro.getAnyo()>0){
				sql.append(" AND cul_anyo = ?");
				params.add(filtro.getAnyo());
				tipos.add(Types.INTEGER);
			}
			if(filtro.getNombre()!=null && !"".equals(filtro.getNombre())){
				sql.append(" AND cul_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
		}

		// Pasar de lista a array.
		Object[]   nombresParam = null;
		// params and tipos always grow together, so their order matches the placeholders. Empty
		// lists become null arrays so the query runs without parameters.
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
		List<Cultivo> list = executeQueryList(sql.toString(), nombresParam, tiposParam, false);
		
		return list;
	}
	
	/**
	 * Cuenta los cultivos en el gestor de BBDD externo.
	 * @param filtro
	 * 		La instancia de cultivo con filtros adicionales.
	 * @return
	 * 		Numero total de cultivos.
	 */
	@Override
	public long contar(Cultivo filtro) throws Exception {
		// Uses the same filters as listar(Cultivo) in a different order. Each parameter is added
		// right after its own AND clause, so binding stays aligned.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM geo_cultivo WHERE 1=1");
		List<Object>  params = new ArrayList<>();
		List<Integer> tipos = new ArrayList<>();
		
		// Crear la consulta en funcion del filtro.
		if(filtro != null) {
			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND cul_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getGeoId()!=null && filtro.getGeoId()>0){
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getNombre()!=null && !"".equals(filtro.getNombre())){
				sql.append(" AND cul_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
			if(filtro.getAnyo()!=null && filtro.getAnyo()>0){
				sql.append(" AND cul_anyo = ?");
				params.add(filtro.getAnyo());
				tipos.add(Types.INTEGER);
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
	protected List<Cultivo> doList(ResultSet rs) {
		List<Cultivo> res = new ArrayList<>();
		
		try {
			Cultivo obj;
			while(rs.next()) {
				obj = new Cultivo();
				// getLong and getInt return 0 for SQL NULL. The surface goes through
				// getDoubleOrNull so that a missing value stays null instead of 0.0.
				obj.setId(rs.getLong("CUL_ID"));
				obj.setGeoId(rs.getLong("GEO_ID"));
				obj.setAnyo(rs.getInt("CUL_ANYO"));
				obj.setNombre(rs.getString("CUL_NOMBRE"));
				obj.setSuperficie(getDoubleOrNull(rs.getObject("CUL_SUPERFICIE")));
				
				res.add(obj);
			}
		} catch(Exception e) {
			// Any read error is logged and the whole list is dropped, so the caller gets null,
			// never a partial list.
			Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
			return null;
		}
		return res;
	}

	@Override
	protected Cultivo doUnique(ResultSet rs) {
		Cultivo obj = null;
		
		try {
			// Only the first row is mapped; any further rows are ignored. An empty result gives
			// null.
			if(!rs.next())	return null;
			obj = new Cultivo();
			
			obj.setId(rs.getLong("CUL_ID"));
			obj.setGeoId(rs.getLong("GEO_ID"));
			obj.setAnyo(rs.getInt("CUL_ANYO"));
			obj.setNombre(rs.getString("CUL_NOMBRE"));
			obj.setSuperficie(getDoubleOrNull(rs.getObject("CUL_SUPERFICIE")));
			
		} catch(Exception e) {
			Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
			return null;
		}
		return obj;
	}
}
