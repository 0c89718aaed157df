/*
 * Inserts, reads and deletes acu_sales rows, each keyed by sales_id and acu_id and carrying an
 * initial value plus two parameters, acu_param_a and acu_param_b. crear writes a row and then
 * reads it back through the same key query that leer uses. doUnique and doList map the same five
 * columns, doUnique from the first row only and doList from every row.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.CdcSalesAcuifero;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CdcSalesAcuiferoDAO extends BaseDAO<CdcSalesAcuifero, Long> {


	@Override
	public CdcSalesAcuifero leer(Long id) throws Exception {
		return null;
	}
	
	/**
	 * Returns null without querying when either id is null or not positive.
	 */
	public CdcSalesAcuifero leer(Long salesId, Long acuId) throws Exception {
		if ( salesId == null || salesId <= 0)
			return null;
		if ( acuId == null || acuId <= 0)
			return null;
		
		return executeQueryUnique ("SELECT * FROM acu_sales WHERE sales_id = ? AND acu_id = ?",
				new Object[] { salesId, acuId }, 
				new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
	}
	
	@Override
	public List<CdcSalesAcuifero> listar(CdcSalesAcuifero filtro) throws Exception {
		return null;
	}

	@Override
	public long contar(CdcSalesAcuifero filtro) throws Exception {
		return 0;
	}

	/**
	 * Requires positive acuId and salesId, otherwise returns null. If the insert fails, the same
	 * object is returned with salesId cleared. If it succeeds, the return value is the acu_sales
	 * row matching the inserted sales_id and acu_id, read fresh from the database.
	 */
	@Override
	public CdcSalesAcuifero crear(CdcSalesAcuifero obj) throws Exception {
		
		if (obj == null)
			return null;
		if (obj.getAcuId() == null || obj.getAcuId() <= 0)
			return null;
		if (obj.getSalesId() == null || obj.getSalesId() <= 0)
			return null;

		// Insertar datos
		int res = executeUpdate ("INSERT INTO acu_sales (sales_id, acu_id, acu_valor_ini, acu_param_a, acu_param_b)" 
				+ " VALUES (?, ?, ?, ?, ?)",
					new Object[] { obj.getSalesId(), obj.getAcuId(), (obj.getValor()), (obj.getParam_a()), (obj.getParam_b()) }, 
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
		if (res <= 0) {
			System.out.println("la insercion no se ha podido hacer");
			obj.setSalesId(null);
		} else {
			System.out.println("BIEN LA INSERCION ERROR DESPUES");
			// The read-back replaces obj, so the caller gets the values as stored rather than the
			// object it passed in.
			obj = executeQueryUnique ("SELECT * FROM acu_sales WHERE sales_id = ? AND acu_id = ?",
					new Object[] { obj.getSalesId(), obj.getAcuId() },
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
		}
		return obj;
	}

	@Override
	public int actualizar(CdcSalesAcuifero obj) throws Exception {
		return 0;
	}

	@Override
	public CdcSalesAcuifero crearOActualizar(CdcSalesAcuifero obj) throws Exception {
		return null;
	}

	@Override
	public int eliminar(Long id) throws Exception {
		if ( id == null || id <= 0)
			return -1;
		
		// Deletes every acu_sales row for this sales_id, whatever its acu_id, and returns the
		// update count, or -1 for a null or non-positive id.
		return executeUpdate ("DELETE FROM acu_sales WHERE sales_id = ?", 
				new Object[] { id },
				new Integer[] { java.sql.Types.NUMERIC });
	}


	/**
	 * getLong and getDouble give 0 for SQL NULL, so a parameter stored as NULL reads back as 0.0.
	 */
	@Override
	protected CdcSalesAcuifero doUnique(ResultSet rs) {
		CdcSalesAcuifero obj = null;
		try {
			if (!rs.next())
				return null;
			obj = new CdcSalesAcuifero();  
			obj.setSalesId		(rs.getLong("SALES_ID"));
			obj.setAcuId		(rs.getLong("ACU_ID"));
			obj.setValor 		(rs.getDouble("ACU_VALOR_INI"));
			obj.setParam_a		(rs.getDouble("ACU_PARAM_A"));
			obj.setParam_b		(rs.getDouble("ACU_PARAM_B"));			
			return obj;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}

	/**
	 * Returns an empty list when there are no rows. It returns null when any read fails, dropping
	 * the rows already mapped.
	 */
	@Override
	protected List<CdcSalesAcuifero> doList(ResultSet rs) {
		List<CdcSalesAcuifero> res = new ArrayList<CdcSalesAcuifero>();
		try {
			while (rs.next()) {
				CdcSalesAcuifero obj = new CdcSalesAcuifero();
				obj.setSalesId		(rs.getLong("SALES_ID"));
				obj.setAcuId		(rs.getLong("ACU_ID"));
				obj.setValor 		(rs.getDouble("ACU_VALOR_INI"));
				obj.setParam_a		(rs.getDouble("ACU_PARAM_A"));
				obj.setParam_b		(rs.getDouble("ACU_PARAM_B"));
				res.add(obj);
			}
			return res;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}

}
