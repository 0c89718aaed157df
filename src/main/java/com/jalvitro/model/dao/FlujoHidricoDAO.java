/*
 * Reads and writes rows of the flujo_hidrico table as FlujoHidrico objects through the inherited
 * execute helpers, binding each parameter with an explicit java.sql.Types code. A record is
 * identified by flh_id, and also by the combination of project, es, nombre and tipo, which
 * crearOActualizar uses to choose between update and insert. The write methods reject null or
 * blank required fields by returning null or -1 before touching the database. listar and contar
 * build the same optional AND filters over a WHERE 1=1 base, and doUnique and doList turn result
 * rows back into objects.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class FlujoHidricoDAO extends BaseDAO<FlujoHidrico, Long>{

	/**
	 * Validates the required fields, inserts with flh_id passed as NULL so the database assigns
	 * the key, then re-reads the row with the highest flh_id and returns it as the created object.
	 * Returns null on invalid input; if no row was inserted, the input object comes back with its
	 * id cleared.
	 */
	@Override
	public FlujoHidrico crear(FlujoHidrico obj) throws Exception {

		if(obj==null)
			return null;

		if(obj.getProId()==null || obj.getProId()<=0)
			return null;

		if(obj.getEs()==null || "".equals(obj.getEs().toString()))
			return null;

		if(obj.getNombre()==null || "".equals(obj.getNombre()))
			return null;

		if(obj.getTipo()==null || "".equals(obj.getTipo()))
			return null;

		// Any caller-supplied id is discarded, since the key comes from the database.
		obj.setId(null);

		int res=this.executeUpdate("INSERT INTO flujo_hidrico (flh_id, pro_id, flh_es, flh_nombre, flh_tipo, flh_k1, " +
				"flh_k2, flh_u, flh_l, flh_k, flh_i) VALUES (NULL, ?, ?, ?, ?, ?, " +
				"?, ?, ?, ?, ?)", 
				new Object[]{
					obj.getProId(),
					obj.getEs().toString(),
					obj.getNombre(),
					obj.getTipo(),
					obj.getK1(),
					obj.getK2(),
					obj.getU(),
					obj.getL(),
					obj.getK(),
					obj.getI()
				},
				new Integer[]{
					Types.NUMERIC,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC
				});

		// res is the affected-row count; zero or less means nothing was inserted, which callers
		// see as a null id.
		if(res<=0)
			obj.setId(null);
		else
			//Select para obtener el objeto luego del insert
			obj=this.executeQueryUnique("SELECT * FROM flujo_hidrico WHERE flh_id = (SELECT max(flh_id) FROM flujo_hidrico)", 
					null, 
					null);


		return obj;
	}

	/**
	 * Returns -1 without querying when the id, project or any required text field is missing,
	 * otherwise the affected-row count. pro_id is validated but is not in the SET list, so a row's
	 * project is never changed here.
	 */
	@Override
	public int actualizar(FlujoHidrico obj) throws Exception {

		if(obj==null)
			return -1;

		if(obj.getId()==null || obj.getId()<=0)
			return -1;

		if(obj.getProId()==null || obj.getProId()<=0)
			return -1;

		if(obj.getEs()==null || "".equals(obj.getEs().toString()))
			return -1;

		if(obj.getNombre()==null || "".equals(obj.getNombre()))
			return -1;

		if(obj.getTipo()==null || "".equals(obj.getTipo()))
			return -1;

		// The value and type arrays are positional and must stay aligned with the placeholders:
		// nine SET values first, then flh_id for the WHERE.
		int res=this.executeUpdate("UPDATE flujo_hidrico SET " +
				"flh_es = ?, flh_nombre = ?, flh_tipo = ?, flh_k1 = ?, flh_k2 = ?, " +
				"flh_u = ?, flh_l = ?, flh_k = ?, flh_i = ? WHERE flh_id = ?", 
				new Object[]{
					obj.getEs().toString(),
					obj.getNombre(),
					obj.getTipo(),
					obj.getK1(),
					obj.getK2(),
					obj.getU(),
					obj.getL(),
					obj.getK(),
					obj.getI(),
					obj.getId()
				},
				new Integer[]{
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC,
					Types.NUMERIC
				});

		return res;
	}

	/**
	 * Upsert keyed by (proId, es, nombre, tipo): looks the tuple up, updates the match under its
	 * flh_id, or inserts a new row. Returns the updated input, the row re-read by crear, or null
	 * when validation fails or the update touches no row.
	 */
	@Override
	public FlujoHidrico crearOActualizar(FlujoHidrico obj) throws Exception {

		if(obj==null)
			return null;

		if(obj.getProId()==null || obj.getProId()<=0)
			return null;

		if(obj.getEs()==null || "".equals(obj.getEs().toString()))
			return null;

		if(obj.getNombre()==null || "".equals(obj.getNombre()))
			return null;

		if(obj.getTipo()==null || "".equals(obj.getTipo()))
			return null;

		//el id se toma del registro existente, si lo hay
		obj.setId(null);

		// The fields were validated above, so a null here means no stored row matches the tuple.
		FlujoHidrico tmp=this.leer(obj.getProId(),obj.getEs(),obj.getNombre(),obj.getTipo());

		if(tmp!=null && tmp.getId()>0){
			obj.setId(tmp.getId());

			if(this.actualizar(obj)<1)
				obj=null;
		}
		else
			obj=this.crear(obj);

		return obj;
	}

	/**
	 * Returns the deleted-row count, 0 when the id does not exist, or -1 for a null or
	 * non-positive id.
	 */
	@Override
	public int eliminar(Long id) throws Exception {

		if(id==null || id<=0)
			return -1;

		return this.executeUpdate("DELETE FROM flujo_hidrico WHERE flh_id = ?",
				new Object[]{id},
				new Integer[]{Types.NUMERIC});
	}

	/**
	 * Deletes every flow of one project in one statement; same return convention as eliminar.
	 */
	public int eliminarPorProyecto(long proId) throws Exception {

		if(proId<=0)
			return -1;

		return this.executeUpdate("DELETE FROM flujo_hidrico WHERE pro_id = ?",
				new Object[]{proId},
				new Integer[]{Types.NUMERIC});
	}

	@Override
	public FlujoHidrico leer(Long id) throws Exception {

		if(id==null || id<=0)
			return null;

		FlujoHidrico obj=this.executeQueryUnique("SELECT * FROM flujo_hidrico WHERE flh_id = ?", 
				new Object[]{id}, 
				new Integer[]{Types.NUMERIC});

		return obj;
	}

	/**
	 * Finds a flow by its natural key; es is compared as a one-character string, matching how
	 * crear and actualizar store it.
	 */
	private FlujoHidrico leer(Long proId, Character es, String nombre, String tipo) throws Exception {

		if(proId==null || proId<=0)
			return null;

		if(es==null || "".equals(es.toString()))
			return null;

		if(nombre==null || "".equals(nombre))
			return null;

		if(tipo==null || "".equals(tipo))
			return null;

		FlujoHidrico obj=this.executeQueryUnique("SELECT * FROM flujo_hidrico WHERE pro_id = ? " +
				"AND flh_es = ? AND flh_nombre = ? AND flh_tipo = ?", 
				new Object[]{proId,es.toString(),nombre,tipo}, 
				new Integer[]{Types.NUMERIC,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR});

		return obj;
	}

	/**
	 * Builds a filter carrying only the project id, so listar(filtro) adds just the pro_id
	 * condition. Returns null rather than an empty list for proId <= 0.
	 */
	public List<FlujoHidrico> listar(long proId) throws Exception {

		if(proId<=0)
			return null;

		FlujoHidrico obj=new FlujoHidrico();
		obj.setProId(proId);

		return this.listar(obj);
	}

	@Override
	public List<FlujoHidrico> listar(FlujoHidrico filtro) throws Exception {

		// WHERE 1=1 lets every optional condition be appended uniformly with AND, whether or not
		// an earlier one was added.
		StringBuilder sql=new StringBuilder("SELECT * FROM flujo_hidrico WHERE 1=1");
		List<Object> params=new ArrayList<Object>();
		List<Integer> tipos=new ArrayList<Integer>();

		if(filtro!=null){

			// A condition is added only for a positive id or a non-empty string; null or empty
			// filter fields mean no restriction. Example: a filter with proId 7 and nombre "A"
			// gives WHERE 1=1 AND pro_id = ? AND flh_nombre = ? ORDER BY flh_id with parameters
			// [7, "A"].
			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND flh_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}

			if(filtro.getProId()!=null && filtro.getProId()>0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}

			if(filtro.getNombre()!=null && !"".equals(filtro.getNombre())){
				sql.append(" AND flh_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}

			if(filtro.getTipo()!=null && !"".equals(filtro.getTipo())){
				sql.append(" AND flh_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(Types.VARCHAR);
			}

			if(filtro.getEs()!=null && !"".equals(filtro.getEs().toString())){
				sql.append(" AND flh_es = ?");
				params.add(filtro.getEs().toString());
				tipos.add(Types.VARCHAR);
			}
		}

		sql.append(" ORDER BY flh_id");

		// Empty lists become null arrays, so an unfiltered query runs with null parameters and
		// types.
		Object[] nombresParam=null;
		if(!params.isEmpty())
			nombresParam=params.toArray();

		Integer[] tiposParam=null;
		if(!tipos.isEmpty()){
			tiposParam=new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}

		params.clear();
		params=null;
		tipos.clear();
		tipos=null;

		return this.executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}

	/**
	 * Same filter construction as listar(filtro) but with count(*) and no ordering; a new filter
	 * column must be added to both methods to keep lists and counts consistent.
	 */
	@Override
	public long contar(FlujoHidrico filtro) throws Exception {

		StringBuilder sql=new StringBuilder("SELECT count(*) FROM flujo_hidrico WHERE 1=1");
		List<Object> params=new ArrayList<Object>();
		List<Integer> tipos=new ArrayList<Integer>();

		if(filtro!=null){

			if(filtro.getId()!=null && filtro.getId()>0){
				sql.append(" AND flh_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}

			if(filtro.getProId()!=null && filtro.getProId()>0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}

			if(filtro.getNombre()!=null && !"".equals(filtro.getNombre())){
				sql.append(" AND flh_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}

			if(filtro.getTipo()!=null && !"".equals(filtro.getTipo())){
				sql.append(" AND flh_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(Types.VARCHAR);
			}

			if(filtro.getEs()!=null && !"".equals(filtro.getEs().toString())){
				sql.append(" AND flh_es = ?");
				params.add(filtro.getEs().toString());
				tipos.add(Types.VARCHAR);
			}

		}

		Object[] nombresParam=null;
		if(!params.isEmpty())
			nombresParam=params.toArray();

		Integer[] tiposParam=null;
		if(!tipos.isEmpty()){
			tiposParam=new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}

		params.clear();
		params=null;
		tipos.clear();
		tipos=null;

		return this.executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	/**
	 * Counts the flows of one project with a single pro_id condition.
	 */
	public long contar(long idProyecto) throws Exception {

		String sql = "SELECT count(*) FROM flujo_hidrico WHERE pro_id = ?";

		return this.executeQueryCount(sql,
				new Object[]{idProyecto},
				new Integer[]{Types.NUMERIC});
	}

	/**
	 * Maps the first row to a FlujoHidrico, or returns null for an empty set or any read error,
	 * which is logged instead of thrown. FLH_ES is read back as the first character of the stored
	 * string. rs.first() needs a scrollable result set; JDBC throws on a forward-only one, which
	 * lands in the catch.
	 */
	@Override
	protected FlujoHidrico doUnique(ResultSet rs) {
		FlujoHidrico obj=null;

		try {

			if(rs.first()){

				obj=new FlujoHidrico();
				obj.setId(rs.getLong("FLH_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setEs(rs.getString("FLH_ES").charAt(0));
				obj.setNombre(rs.getString("FLH_NOMBRE"));
				obj.setTipo(rs.getString("FLH_TIPO"));
				obj.setK1(rs.getInt("FLH_K1"));
				obj.setK2(rs.getInt("FLH_K2"));
				obj.setU(rs.getInt("FLH_U"));
				obj.setL(rs.getInt("FLH_L"));
				obj.setK(rs.getInt("FLH_K"));
				obj.setI(rs.getInt("FLH_I"));
			}

			return obj;

		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}

	}

	/**
	 * Rewinds with beforeFirst so every row is read even if the cursor was moved, builds one
	 * object per row in query order, and returns null instead of a partial list when any row
	 * fails.
	 */
	@Override
	protected List<FlujoHidrico> doList(ResultSet rs) {
		List<FlujoHidrico> res=new ArrayList<FlujoHidrico>();

		try {
			rs.beforeFirst();

			while(rs.next()){

				FlujoHidrico obj=new FlujoHidrico();
				obj.setId(rs.getLong("FLH_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setEs(rs.getString("FLH_ES").charAt(0));
				obj.setNombre(rs.getString("FLH_NOMBRE"));
				obj.setTipo(rs.getString("FLH_TIPO"));
				obj.setK1(rs.getInt("FLH_K1"));
				obj.setK2(rs.getInt("FLH_K2"));
				obj.setU(rs.getInt("FLH_U"));
				obj.setL(rs.getInt("FLH_L"));
				obj.setK(rs.getInt("FLH_K"));
				obj.setI(rs.getInt("FLH_I"));

				res.add(obj);
			}

		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}

		return res;
	}

}
