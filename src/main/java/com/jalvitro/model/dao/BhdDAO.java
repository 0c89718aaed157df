/*
 * Stores and reads yearly surface reports (total, inside, irrigable, irrigated and not irrigated
 * surface) in table inf_bhd, one per project, demarcation and year. Single and filtered reads and
 * the writes go through the BaseDAO helpers, while the year list and the surface sums use prepared
 * statements on getConnection() directly. crearOActualizar looks a report up by project,
 * demarcation and year, then either inserts it through crear or overwrites it through actualizar.
 * Rows become BHDAnual objects in doUnique and doList, which read columns by name.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.BHDAnual;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DAO de la tabla de INFORMES DE PROYECTOS: -INF_BHD
 * 
 * 
 */
public class BhdDAO extends BaseDAO<BHDAnual, Long>
{
	
	/**
	 * Map keys for the sums that getTotalSuperficies returns: 3 for the irrigable surface and, on
	 * the next line, 4 for the irrigated surface.
	 */
	public static final int SUP_REGABLE = 3;
	public static final int SUP_REGADA = 4;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#leer(java.lang.Object)
	 */
	@Override
	public BHDAnual leer(Long id) throws Exception
	{
		// A null or non-positive id, such as 0 or -5, returns null without querying, the same as
		// "not found".
		if( (id == null) || (id <= 0) )
			return null;
		BHDAnual obj = executeQueryUnique(
				"SELECT * FROM inf_bhd WHERE bhd_id = ?", new Object[]
				{ id },new Integer[] { Types.NUMERIC });
		return obj;
	}

	/**
	 * Carga el informe anual para el año, proyecto y demarcación especificados.
	 * 
	 * @param proId		identificador de proyecto
	 * @param geoId		identificador de demarcación
	 * @param anyo		año
	 * @return			informe suministrado
	 * @throws Exception	errores obtenidos
	 */
	public BHDAnual leer(Long proId, Long geoId, Integer anyo)
			throws Exception
	{
		// If any of the three keys is null or non-positive, the method returns null instead of
		// querying.
		if( (proId == null) || (proId <= 0) )
			return null;
		if( (geoId == null) || (geoId <= 0) )
			return null;
		if( (anyo == null) || (anyo <= 0) )
			return null;
		return executeQueryUnique(
				"SELECT * FROM inf_bhd WHERE pro_id = ? AND geo_id = ? AND bhd_anyo = ?",
				new Object[]
				{ proId,geoId, anyo },new Integer[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#listar(java.lang.Object)
	 */
	@Override
	public List<BHDAnual> listar(BHDAnual filtro) throws Exception
	{
		// "WHERE 1=1" lets every filter clause start with " AND" whichever ones are present; with
		// a null filter or no positive fields the query returns the whole table.
		StringBuilder sql = new StringBuilder(
				"SELECT * FROM inf_bhd WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if( filtro != null )
		{
			// A field is filtered only when it is non-null and positive, and its value and type
			// are added in placeholder order. E.g. proId=7 and anyo=2010 give "... AND pro_id = ?
			// AND bhd_anyo = ?" with params [7, 2010].
			if( (filtro.getId() != null) && (filtro.getId() > 0) )
			{
				sql.append(" AND bhd_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getProId() != null) && (filtro.getProId() > 0) )
			{
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getGeoId() != null) && (filtro.getGeoId() > 0) )
			{
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getAnyo() != null) && (filtro.getAnyo() > 0) )
			{
				sql.append(" AND bhd_anyo = ?");
				params.add(filtro.getAnyo());
				tipos.add(Types.NUMERIC);
			}
		}
		// When no filter applies, null arrays are passed rather than empty ones.
		Object[] nombresParam = null;
		if( !params.isEmpty() )
			nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if( !tipos.isEmpty() )
		{
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return executeQueryList(sql.toString(), nombresParam,
				tiposParam, false);
	}

	/**
	 * Lista todos los registros para un año hidrológico concreto. Filtra de esta manera los registros por año.
	 * 
	 * @param anyo		año hidrológico del que se quieren todos los informes de todos los proyectos.
	 * @return			informes de todos los proyectos para el año seleccionado
	 * @throws Exception
	 */
	public List<BHDAnual> listar(Integer anyo) throws Exception
	{
		// Unlike the reads above, a bad year throws instead of returning null.
		if( (anyo == null) || (anyo <= 0) )
			throw new Exception("Año de listado incorrecto.");
		// Delegates to the filter form with only the year set, so the result covers every project
		// and demarcation.
		BHDAnual filtro = new BHDAnual();
		filtro.setAnyo(anyo);
		return listar(filtro);
	}

	/**
	 * Trae los años que se han calculado ya para un proyecto dentro del intervalo indicado.
	 * @param idProyecto	identificador de proyecto
	 * @param anyoIni		año inicial del intervalo
	 * @param anyoFin		año final del intervalo
	 * @return				años calculados, ordenados
	 * @throws Exception
	 */
	public List<Integer> getAnyosCalculados(Long idProyecto, Integer anyoIni, Integer anyoFin) throws Exception {
		// Invalid arguments give null rather than an empty list, so callers must handle both.
		if( (idProyecto == null) || (idProyecto <= 0) )
			return null;
		if( (anyoIni == null) || (anyoIni <= 0) )
			return null;
		if( (anyoFin == null) || (anyoFin <= 0) )
			return null;	

		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> res = new ArrayList<Integer>();
		try {
			// A year can have several rows, one per demarcation, and DISTINCT collapses them.
			// BETWEEN includes both ends. E.g. rows for 2008 (two demarcations) and 2010 with
			// range 2008–2012 give [2008, 2010]. If anyoIni > anyoFin, the list is empty.
			ps = getConnection().prepareStatement("SELECT distinct(bhd_anyo) FROM inf_bhd WHERE pro_id = ? AND bhd_anyo BETWEEN ? AND ? ORDER BY bhd_anyo");
			ps.setLong(1, idProyecto);
			ps.setInt(2, anyoIni);
			ps.setInt(3, anyoFin);
			rs = ps.executeQuery();
			while(rs.next())
				res.add(rs.getInt(1));
		} finally
		{
			// Closing in finally releases the result set and statement even when the query throws.
			// The connection itself is left open here.
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
		return res;
	}
	
	/**
	 * Trae la superficie dentro el proyecto teniendo en cuenta el último año hidrológico que se lanzó para ese proyecto.
	 * @param idProyecto	identificador de proyecto
	 * @return				superficie total dentro
	 * @throws Exception
	 */
	public Double getTotalSuperficieDentro(Long idProyecto) throws Exception {
		// Unlike getAnyosCalculados, an invalid project throws.
		if( (idProyecto == null) || (idProyecto <= 0) )
			throw new Exception("Identificador de proyecto inválido.");			
		Double res = 0.0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The subquery finds the project's latest year, and the outer query sums the inside
			// surface over all of that year's demarcations. E.g. with years 2009 and 2010, and
			// 2010 rows of 3.5 and 1.5, the result is 5.0.
			ps = getConnection().prepareStatement("SELECT SUM(BHD_SUPDENTRO) FROM inf_bhd WHERE pro_id = ? AND bhd_anyo = (SELECT MAX(bhd_anyo) FROM inf_bhd WHERE pro_id = ?)");
			ps.setLong(1, idProyecto);
			ps.setLong(2, idProyecto);
			rs = ps.executeQuery();
			// SUM returns one row even when nothing matches, and getDouble reads its SQL NULL as
			// 0.0. If no first row is found, res keeps its starting 0.0.
			if(rs.first()) res = rs.getDouble(1);
		} finally 
		{
			if(ps != null) ps.close();
			if(rs != null) rs.close();
		}
		return res;
	}


	/**
	 * Trae el informe con las siguientes claves del siguiente tipo:</br>
	 * 	SUP_REGABLE (integer) : superficie regable total.</br>
	 *  SUP_REGADA (integer) : superficie regada total.
	 * 
	 * @param idProyecto		identificador de proyecto
	 * @param anyo			año hidrológico
	 * @return				informe obtenido
	 * @throws Exception	errores obtenidos
	 */
	public HashMap<Integer,Double> getTotalSuperficies(Long idProyecto,Integer anyo) throws Exception
	{
		if( (idProyecto == null) || (idProyecto <= 0) )
			throw new Exception("Identificador de proyecto nulo o incorrecto.");
		if( (anyo == null) || (anyo <= 0) )
			throw new Exception("Año hidrológico incorrecto.");
		StringBuilder sql = new StringBuilder(
				"SELECT SUM(BHD_SUPREGABLE), SUM(BHD_SUPREGADA)");
		sql.append(" FROM inf_bhd WHERE pro_id = ? AND bhd_anyo = ?");
		// The map stays empty if the result set has no first row.
		HashMap<Integer,Double> res = new HashMap<Integer, Double>();
		PreparedStatement ps= null;
		ResultSet rs= null;
		try
		{
			ps = getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setInt(2, anyo);
			rs = ps.executeQuery();
			
			// SUM over no rows is SQL NULL, which getDouble returns as 0.0, so a project and year
			// without reports map both keys to 0.0.
			if( rs.first() )
			{
				res.put(SUP_REGABLE, rs.getDouble(1));
				res.put(SUP_REGADA, rs.getDouble(2));
			}
		}
		finally
		{
			if( rs != null ) rs.close();
			if( ps != null ) ps.close();
		}
		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#contar(java.lang.Object)
	 */
	@Override
	public long contar(BHDAnual filtro) throws Exception
	{
		// Builds the same clauses in the same order as listar, so a count and a list for one
		// filter describe the same rows.
		StringBuilder sql = new StringBuilder(
				"SELECT count(*) FROM inf_bhd WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if( filtro != null )
		{
			if( (filtro.getId() != null) && (filtro.getId() > 0) )
			{
				sql.append(" AND bhd_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getProId() != null) && (filtro.getProId() > 0) )
			{
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getGeoId() != null) && (filtro.getGeoId() > 0) )
			{
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(Types.NUMERIC);
			}
			if( (filtro.getAnyo() != null) && (filtro.getAnyo() > 0) )
			{
				sql.append(" AND bhd_anyo = ?");
				params.add(filtro.getAnyo());
				tipos.add(Types.NUMERIC);
			}
		}
		Object[] nombresParam = null;
		if( !params.isEmpty() )
			nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if( !tipos.isEmpty() )
		{
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#crear(java.lang.Object)
	 */
	@Override
	public BHDAnual crear(BHDAnual obj) throws Exception
	{
		// An insert needs a positive project, demarcation and year; otherwise the method returns
		// null and writes nothing.
		if( obj == null )
			return null;
		if( (obj.getProId() == null) || (obj.getProId() <= 0) )
			return null;
		if( (obj.getGeoId() == null) || (obj.getGeoId() <= 0) )
			return null;
		if( (obj.getAnyo() == null) || (obj.getAnyo() <= 0) )
			return null;
		// Any id on the incoming object is dropped, because the INSERT passes null for bhd_id.
		if( (obj.getId() != null) )
			obj.setId(null);
		int res = executeUpdate(
				"INSERT INTO inf_bhd (bhd_id, pro_id, geo_id, bhd_anyo, bhd_suptotal, bhd_supdentro, bhd_supregable, bhd_supregada, bhd_supnoregada) VALUES (null, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[]
				{ obj.getProId(),obj.getGeoId(), obj.getAnyo(),obj.getSupTotal(),obj.getSupDentro(),obj.getSupRegable(),obj.getSupRegada(),obj.getSupNoRegada() },new Integer[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE});
		// If exactly one row was inserted, the stored record is re-read as the row with the
		// highest bhd_id. Any other count returns null.
		if( res == 1 )
			obj = executeQueryUnique(
					"SELECT * FROM inf_bhd WHERE bhd_id = (SELECT max(bhd_id) FROM inf_bhd)",
					null, null);
		else
			obj = null;
		return obj;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#actualizar(java.lang.Object)
	 */
	@Override
	public int actualizar(BHDAnual obj) throws Exception
	{
		// -1 marks invalid input, which differs from 0 rows updated.
		if( obj == null )
			return -1;
		if( (obj.getId() == null) || (obj.getId() <= 0) )
			return -1;
		if( (obj.getProId() == null) || (obj.getProId() <= 0) )
			return -1;
		if( (obj.getGeoId() == null) || (obj.getGeoId() <= 0) )
			return -1;		
		if( (obj.getAnyo() == null) || (obj.getAnyo() <= 0) )
			return -1;	
		
		// The project and demarcation are checked but not written: only the year and the five
		// surfaces change, on the row matched by bhd_id.
		return executeUpdate(
				"UPDATE inf_bhd SET bhd_anyo = ?, bhd_suptotal = ?, bhd_supdentro = ?, bhd_supregable = ?, bhd_supregada = ?, bhd_supnoregada = ? WHERE bhd_id = ?",
				new Object[]
				{ obj.getAnyo(), obj.getSupTotal(), obj.getSupDentro(), obj.getSupRegable(), obj.getSupRegada(), obj.getSupNoRegada(), obj.getId() },
				new Integer[] { Types.NUMERIC, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.NUMERIC });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#crearOActualizar(java.lang.Object)
	 */
	@Override
	public BHDAnual crearOActualizar(BHDAnual obj) throws Exception
	{
		if( obj == null )
			return null;
		if( (obj.getProId() == null) || (obj.getProId() <= 0) )
			return null;
		if( (obj.getGeoId() == null) || (obj.getGeoId() <= 0) )
			return null;		
		// Here a year is rejected only when it is null or zero.
		if( (obj.getAnyo() == null) || (obj.getAnyo() == 0) )
			return null;		
		// The id is cleared so the row's identity comes from the lookup below and not from the
		// caller.
		obj.setId(null);
		// The project + demarcation + year key decides between insert and update.
		BHDAnual tmp = leer(obj.getProId(),obj.getGeoId(), obj.getAnyo());
		if( (tmp == null) || (tmp.getId() == null) || (tmp.getId() <= 0) ) //NO existe el informe sobre este proyecto y año, inserto.
		{
			obj = crear(obj);
		} else
		{ //SÍ que existe ese registro, actualizo.
			// Reusing the existing id makes actualizar overwrite that row. An update that affects
			// no rows, or returns -1, makes the result null.
			obj.setId(tmp.getId());
			if( actualizar(obj) < 1 )
				obj = null;
		}
		return obj;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#eliminar(java.lang.Object)
	 */
	@Override
	public int eliminar(Long id) throws Exception
	{
		// Returns the number of deleted rows, or -1 for a null or non-positive id.
		if( (id != null) && (id > 0) )
		{
			return executeUpdate("DELETE FROM inf_bhd WHERE bhd_id = ?",
					new Object[]
					{ id },new Integer[] { Types.NUMERIC });
		}
		return -1;
	}
	
	/**
	 * Deletes the reports of every demarcation for one project and year in a single statement. The
	 * year is bound as INTEGER and the project as NUMERIC; non-positive arguments return -1.
	 */
	public int eliminar(long idProyecto, int anyo) throws Exception {
		if(idProyecto <= 0)
			return -1;
		if(anyo <= 0)
			return -1;
		return executeUpdate("DELETE FROM inf_bhd WHERE pro_id = ? AND bhd_anyo = ?", new Object[]{idProyecto,anyo},new Integer[] { Types.NUMERIC,Types.INTEGER });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#doUnique(java.sql.ResultSet)
	 */
	@Override
	protected BHDAnual doUnique(ResultSet rs)
	{
		// Only the first row is read. No row and any read error both give null (the error is
		// logged), so callers cannot tell them apart.
		BHDAnual obj = null;
		try
		{
			if( !rs.next() )
				return null;
			obj = new BHDAnual();
			// getLong and getDouble return 0 for SQL NULL, so a missing surface comes back as 0.0,
			// not null.
			obj.setId(rs.getLong("BHD_ID"));
			obj.setProId(rs.getLong("PRO_ID"));
			obj.setGeoId(rs.getLong("GEO_ID"));
			obj.setAnyo(rs.getInt("BHD_ANYO"));
			obj.setSupTotal(rs.getDouble("BHD_SUPTOTAL"));
			obj.setSupDentro(rs.getDouble("BHD_SUPDENTRO"));
			obj.setSupRegable(rs.getDouble("BHD_SUPREGABLE"));
			obj.setSupRegada(rs.getDouble("BHD_SUPREGADA"));
			obj.setSupNoRegada(rs.getDouble("BHD_SUPNOREGADA"));
		} catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvitro.model.dao.BaseDAO#doList(java.sql.ResultSet)
	 */
	@Override
	protected List<BHDAnual> doList(ResultSet rs)
	{
		// No rows gives an empty list. An error partway through drops the rows already read and
		// returns null after logging.
		List<BHDAnual> res = new ArrayList<BHDAnual>();
		BHDAnual obj;
		try
		{
			while( rs.next() )
			{
				obj = new BHDAnual();
				obj.setId(rs.getLong("BHD_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setGeoId(rs.getLong("GEO_ID"));
				obj.setAnyo(rs.getInt("BHD_ANYO"));
				obj.setSupTotal(rs.getDouble("BHD_SUPTOTAL"));
				obj.setSupDentro(rs.getDouble("BHD_SUPDENTRO"));
				obj.setSupRegable(rs.getDouble("BHD_SUPREGABLE"));
				obj.setSupRegada(rs.getDouble("BHD_SUPREGADA"));
				obj.setSupNoRegada(rs.getDouble("BHD_SUPNOREGADA"));
				res.add(obj);
			}
		} catch( Exception e )
		{
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}
}
