/*
 * Maps rows of table inf_bhd_cultivo to BHDCultivo objects, with the composite key passed as a
 * Long array of bhd_id then cul_id. The read, list, count, insert, update and delete methods build
 * parameterised SQL and hand BaseDAO values plus java.sql.Types codes. crearOActualizar chooses
 * between actualizar and crear by calling leer first. Methods that act on a single row require
 * both key parts to be positive and otherwise return null or -1 without querying.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.BHDCultivo;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class BhdCultivoDAO extends BaseDAO<BHDCultivo, Long[]>{

	@Override
	public BHDCultivo leer(Long[] id) throws Exception {
		BHDCultivo obj = null;  
		// The key must have exactly two elements, both positive; otherwise null is returned, as it
		// is when no row matches.
		if (id == null || id.length != 2) return null; //BHD_ID en ID[0], CUL_ID en ID[1]
		if (id[0] == null || id[0] <= 0L) return null;
		if (id[1] == null || id[1] <= 0L) return null;
		obj = this.executeQueryUnique("SELECT * FROM inf_bhd_cultivo WHERE bhd_id = ? AND cul_id = ?", new Object[] { id[0], id[1] }, new Integer[] { Types.NUMERIC, Types.NUMERIC });
		return obj;
	}

	@Override
	public List<BHDCultivo> listar(BHDCultivo filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT * FROM inf_bhd_cultivo WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		
		// Each positive filter field appends an AND condition, with its value and type added at
		// the same index; a null filter or one with no positive fields covers the whole table.
		if (filtro != null) {
			if (filtro.getBhdId() != null && filtro.getBhdId() > 0L) {
				sql.append( " AND bhd_id = ?");
				params.add(filtro.getBhdId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getCulId() != null && filtro.getCulId() > 0L) {
				sql.append( " AND cul_id = ?");
				params.add(filtro.getCulId());
				tipos.add(Types.NUMERIC);
			}
			
		}
		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		
		return this.executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}

	@Override
	public long contar(BHDCultivo filtro) throws Exception {
		// Uses the same filter rules as listar, so the count matches the size of the list for the
		// same filter.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM inf_bhd_cultivo WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		
		if (filtro != null) {
			if (filtro.getBhdId() != null && filtro.getBhdId() > 0L) {
				sql.append( " AND bhd_id = ?");
				params.add(filtro.getBhdId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getCulId() != null && filtro.getCulId() > 0L) {
				sql.append( " AND cul_id = ?");
				params.add(filtro.getCulId());
				tipos.add(Types.NUMERIC);
			}
			
		}
		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		
		return this.executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	@Override
	public BHDCultivo crear(BHDCultivo obj) throws Exception {
		
		if (obj == null) return null;
		if (obj.getBhdId() == null || obj.getBhdId() <= 0L) return null;
		if (obj.getCulId() == null || obj.getCulId() <= 0L) return null;
		
		// The insert count is not checked; the input object is returned whenever no exception is
		// thrown, and a null valor is bound as SQL NULL.
		this.executeUpdate("INSERT INTO inf_bhd_cultivo (bhd_id, cul_id, bhc_valor) VALUES (?, ?, ?)", 
				new Object[] { obj.getBhdId(), obj.getCulId(), obj.getValor() }, 
				new Integer[] { Types.NUMERIC, Types.NUMERIC, Types.DOUBLE });
		
		return obj;
	}

	@Override
	public int actualizar(BHDCultivo obj) throws Exception {
		if (obj == null) return -1;
		if (obj.getBhdId() == null || obj.getBhdId() <= 0L) return -1;
		if (obj.getCulId() == null || obj.getCulId() <= 0L) return -1;
		
		// Only bhc_valor changes; the result is the number of rows updated, 0 when the pair does
		// not exist, or -1 for invalid input.
		return this.executeUpdate("UPDATE inf_bhd_cultivo SET bhc_valor = ? WHERE bhd_id = ? AND cul_id = ?", 
							new Object[] { obj.getValor(), obj.getBhdId(), obj.getCulId() }, 
							new Integer[] { Types.DOUBLE, Types.NUMERIC, Types.NUMERIC });
	}

	@Override
	public BHDCultivo crearOActualizar(BHDCultivo obj) throws Exception {
		BHDCultivo tmp = null;
		if (obj == null) return null;
		if (obj.getBhdId() == null || obj.getBhdId() <= 0L) return null;
		if (obj.getCulId() == null || obj.getCulId() <= 0L) return null;
		
		// If the pair exists it is updated, and obj becomes null when no row changed; otherwise it
		// is inserted through crear. For example, an absent pair (3, 8) is inserted, and the same
		// object is returned.
		tmp = this.leer(new Long[] { obj.getBhdId(), obj.getCulId() });
		
		if (tmp != null) {
			if (this.actualizar(obj) < 1) obj = null;
		} else {
			 obj = this.crear(obj);
		}
		
		return obj;
		
	}

	@Override
	public int eliminar(Long[] id) throws Exception {
		// Returns -1 for an invalid key, otherwise the number of rows deleted.
		if (id == null || id.length != 2) return -1; //BHD_ID en ID[0], CUL_ID en ID[1]
		if (id[0] == null || id[0] <= 0L) return -1;
		if (id[1] == null || id[1] <= 0L) return -1;
		
		return this.executeUpdate("DELETE FROM inf_bhd_cultivo WHERE bhd_id = ? AND cul_id = ?", 
								new Object[] { id[0], id[1] }, 
								new Integer[] { Types.NUMERIC, Types.NUMERIC });
	}
	
	@Override
	protected BHDCultivo doUnique(ResultSet rs) {
		
		
		BHDCultivo obj = null;
		try {
			// Only the first row is read, and SQL NULL columns map to 0 and 0.0.
			if (rs.next()) {
				obj = new BHDCultivo();
				obj.setBhdId(rs.getLong("BHD_ID"));
				obj.setCulId(rs.getLong("CUL_ID"));
				obj.setValor(rs.getDouble("BHC_VALOR"));
			} else {
				return null;
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}

	@Override
	protected List<BHDCultivo> doList(ResultSet rs) {
		
		List<BHDCultivo> res = new ArrayList<BHDCultivo>();
		try {
			while (rs.next()) {
				BHDCultivo obj = new BHDCultivo();
				obj = new BHDCultivo();
				obj.setBhdId(rs.getLong("BHD_ID"));
				obj.setCulId(rs.getLong("CUL_ID"));
				obj.setValor(rs.getDouble("BHC_VALOR"));
				res.add(obj);
			}
		} catch (Exception e) {
			// On a mapping error the exception is logged and null is returned instead of a partial
			// list.
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}

	

}
