/*
 * Maps rows of the sales table to CdcSales objects, where each row holds two sets of coefficients
 * (a and b) plus an initial soil value for one pro_id. Reads and deletes select rows by pro_id.
 * Inserts let the database generate sales_id and then re-read the newest row. Every query passes
 * its rows to doUnique or doList, which copy the columns into objects.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.CdcSales;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO para {@link CdcSales}.
 */
public class CdcSalesDAO extends BaseDAO<CdcSales, Long> {

	@Override
	public CdcSales leer(Long id) throws Exception {
		CdcSales res = null;
		// A null, zero or negative id returns null without touching the database.
		if (id != null && id > 0) {
			// Searches by pro_id, not by sales_id, so the id passed here is that of the owning
			// pro.
			res = executeQueryUnique("SELECT * FROM sales WHERE pro_id = ? ",
					new Object[]{id}, new Integer[]{Types.NUMERIC});
		}
		return res;
	}

	/**
	 * No hace nada.
	 */
	@Override
	public List<CdcSales> listar(CdcSales filtro) throws Exception {return null;}

	/**
	 * No hace nada.
	 */
	@Override
	public long contar(CdcSales filtro) throws Exception {return 0;}

	@Override
	public CdcSales crear(CdcSales obj) throws Exception {
		if (obj == null) {
			return null;
		}

		// The pro_id is the only required field; for example proId 0 returns null and nothing is
		// inserted.
		if (obj.getProId() == null || obj.getProId() <= 0) {
			return null;
		}

		// The INSERT lists no sales_id column, so the database supplies it; clearing it keeps the
		// caller's value from surviving a failed insert.
		obj.setId(null);
		int res = executeUpdate("INSERT INTO sales " +
								"(pro_id, p_param_a, riego_param_a, pea_param_a, et_param_a, almsuelo_param_a, p_param_b, riego_param_b, pea_param_b, et_param_b, almsuelo_param_b, almsuelo_ini)" +
								" VALUES " +
								"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
								new Object[]{	obj.getProId(), obj.getP_a(), obj.getRiego_a(), obj.getPea_a(), obj.getEt_a(),
												obj.getAlSuelo_a(), obj.getP_b(), obj.getRiego_b(), obj.getPea_b(),
												obj.getEt_b(), obj.getAlSuelo_b(), obj.getAlSuelo_ini()},
								new Integer[]{	Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
												Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
												Types.NUMERIC, Types.NUMERIC, Types.NUMERIC});
		// When no row was inserted, the caller gets its own object back with a null id.
		if (res <= 0) {
			obj.setId(null);
		} else {
			// Returns a new object read from the row with the highest sales_id, so it carries the
			// generated id.
			obj = executeQueryUnique("SELECT * FROM sales WHERE sales_id = (SELECT max(sales_id) FROM sales)",
											null, null);
		}
		return obj;
	}

	/**
	 * No hace nada.
	 */
	@Override
	public int actualizar(CdcSales obj) throws Exception { return 0; }

	/**
	 * No hace nada.
	 */
	@Override
	public CdcSales crearOActualizar(CdcSales obj) throws Exception {return null;}

	@Override
	public int eliminar(Long id) throws Exception {
		if (id != null && id > 0) {
			// Removes every sales row of that pro_id and returns the count removed; an invalid id
			// gives -1.
			return executeUpdate("DELETE FROM sales WHERE pro_id = ?", new Object[]{id}, new Integer[]{Types.NUMERIC});
		}
		return -1;
	}

	@Override
	protected CdcSales doUnique(ResultSet rs) {
		CdcSales obj = null;
		try {
			// Only the first row is mapped; further rows are ignored.
			if (!rs.next()) {
				// Vacio.
				return null;
			}
			obj = new CdcSales();
			// JDBC getLong and getDouble return 0 for SQL NULL, so empty columns arrive as 0.
			obj.setId(rs.getLong("SALES_ID"));
			obj.setProId(rs.getLong("PRO_ID"));
			obj.setP_a(rs.getDouble("P_PARAM_A"));
			obj.setRiego_a(rs.getDouble("RIEGO_PARAM_A"));
			obj.setPea_a(rs.getDouble("PEA_PARAM_A"));
			obj.setEt_a(rs.getDouble("ET_PARAM_A"));
			obj.setAlSuelo_a(rs.getDouble("ALMSUELO_PARAM_A"));
			obj.setP_b(rs.getDouble("P_PARAM_B"));
			obj.setRiego_b(rs.getDouble("RIEGO_PARAM_B"));
			obj.setPea_b(rs.getDouble("PEA_PARAM_B"));
			obj.setEt_b(rs.getDouble("ET_PARAM_B"));
			obj.setAlSuelo_b(rs.getDouble("ALMSUELO_PARAM_B"));
			obj.setAlSuelo_ini(rs.getDouble("ALMSUELO_INI"));
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			obj = null;
		}
		return obj;
	}

	@Override
	protected List<CdcSales> doList(ResultSet rs) {
		// An empty result gives an empty list; any exception is logged and gives null instead.
		List<CdcSales> res = new ArrayList<CdcSales>();
		try {
			while (rs.next()) {
				CdcSales obj = new CdcSales();
				obj.setId(rs.getLong("SALES_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setP_a(rs.getDouble("P_PARAM_A"));
				obj.setRiego_a(rs.getDouble("RIEGO_PARAM_A"));
				obj.setPea_a(rs.getDouble("PEA_PARAM_A"));
				obj.setEt_a(rs.getDouble("ET_PARAM_A"));
				obj.setAlSuelo_a(rs.getDouble("ALMSUELO_PARAM_A"));
				obj.setP_b(rs.getDouble("P_PARAM_B"));
				obj.setRiego_b(rs.getDouble("RIEGO_PARAM_B"));
				obj.setPea_b(rs.getDouble("PEA_PARAM_B"));
				obj.setEt_b(rs.getDouble("ET_PARAM_B"));
				obj.setAlSuelo_b(rs.getDouble("ALMSUELO_PARAM_B"));
				obj.setAlSuelo_ini(rs.getDouble("ALMSUELO_INI"));
				res.add(obj);
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			res = null;
		}
		return res;
	}
}
