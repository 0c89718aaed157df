/*
 * Maps rows of table bdc_acu, identified by bdc_var_id and acu_id, to BDCAcuifero objects through
 * the query helpers of BaseDAO; the entity's id holds bdc_var_id. listar, crear and eliminar build
 * parameterised SQL and pass its values and JDBC type codes to the base class in matching arrays.
 * doUnique and doList turn the result sets back into objects.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.BDCAcuifero;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class BDCAcuiferoDAO extends BaseDAO<BDCAcuifero, Long>{

	@Override
	public BDCAcuifero leer(Long id) throws Exception {
		return null;
	}

	@Override
	public List<BDCAcuifero> listar(BDCAcuifero filtro) throws Exception {
		// "WHERE 1=1" lets each optional filter be appended as " AND ..." without tracking whether
		// it is the first condition, so a null filter or one with no positive ids lists every row.
		StringBuilder sql = new StringBuilder("SELECT * FROM bdc_acu WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		// params and tipos grow together so that index i of one always describes index i of the
		// other, as setParams requires; for example, id 5 and acuId 7 give values [5, 7] and types
		// [NUMERIC, NUMERIC].
		List<Integer> tipos = new ArrayList<Integer>();
		
		if (filtro != null) {
			if (filtro.getId()!=null && filtro.getId() > 0L) {
				sql.append( " AND bdc_var_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
				
			}
			if (filtro.getAcuId()!=null && filtro.getAcuId() > 0L) {
				sql.append( " AND acu_id = ?");
				params.add(filtro.getAcuId());
				tipos.add(Types.NUMERIC);
				
			}
		}
		// Both arrays stay null when no filter applied, and setParams then binds nothing.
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
	public long contar(BDCAcuifero filtro) throws Exception {
		
		return 0;
	}

	@Override
	public BDCAcuifero crear(BDCAcuifero obj) throws Exception {
		int res = 0;
		if (obj == null) {
			return null;
		}
		// Only a positive id is required; a null acuId or valor is bound as SQL NULL of type
		// NUMERIC.
		if (obj.getId()==null || obj.getId() <= 0L) {
			return null;
		}
			
		System.out.println("Valor en crear de bdc_var_id " + String.valueOf(obj.getId()));
		res = this.executeUpdate("INSERT INTO bdc_acu (bdc_var_id, acu_id, acu_valor_ini ) VALUES (?, ?, ?)",
								 new Object[] { obj.getId(), obj.getAcuId(), obj.getValor()},
								 new Integer[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC });
		// A count of zero means no row was inserted, so the id is cleared on the returned object
		// to mark the failure.
		if (res <= 0) {
			obj.setId(null);
		}
		else {
			// On success the method returns the row with the inserted bdc_var_id and acu_id, read
			// back in place of obj.
			obj = this.executeQueryUnique("SELECT * FROM bdc_acu WHERE bdc_var_id = ? AND acu_id = ?",
								 new Object[] { obj.getId(), obj.getAcuId() },
								 new Integer[] { Types.NUMERIC, Types.NUMERIC });
		}
		
		return obj;
	}

	@Override
	public int actualizar(BDCAcuifero obj) throws Exception {
		
		return 0;
	}

	@Override
	public BDCAcuifero crearOActualizar(BDCAcuifero obj) throws Exception {
		
		return null;
	}

	@Override
	public int eliminar(Long id) throws Exception {
		// Removes every row with this bdc_var_id, whatever its acu_id; a null or non-positive id
		// returns -1 without querying.
		if (id != null && id > 0L) {
			return this.executeUpdate("DELETE FROM bdc_acu WHERE bdc_var_id = ?", 
									new Object[] { id }, 
									new Integer[] { Types.NUMERIC });
		} else {
			return -1;
		}
	}	

	
	
	@Override
	protected BDCAcuifero doUnique(ResultSet rs) {
		BDCAcuifero obj = null;	
		try {
			// Only the first row is read, and SQL NULL columns come back as 0 and 0.0 from getLong
			// and getDouble.
			if (rs.next()) {
				obj = new BDCAcuifero();
				obj.setId(rs.getLong("BDC_VAR_ID"));
				obj.setAcuId(rs.getLong("ACU_ID"));
				obj.setValor(rs.getDouble("ACU_VALOR_INI"));
				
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
	protected List<BDCAcuifero> doList(ResultSet rs) {
		
		List<BDCAcuifero> res = new ArrayList<BDCAcuifero>();
		try {
			while (rs.next()) {
				BDCAcuifero obj = new BDCAcuifero();
				obj.setId(rs.getLong("BDC_VAR_ID"));
				obj.setAcuId(rs.getLong("ACU_ID"));
				obj.setValor(rs.getDouble("ACU_VALOR_INI"));
				res.add(obj);
			}
		} catch (Exception e) {
			// A mapping failure is logged and yields null rather than a partial list, so listar
			// can return null.
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}

	
}
