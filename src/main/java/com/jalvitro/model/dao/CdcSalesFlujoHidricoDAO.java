package com.jalvitro.model.dao;

import com.jalvitro.model.db.CdcSalesFlujoHidrico;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

/**
 * DAO para {@link CdcSalesFlujoHidrico}.
 */
public class CdcSalesFlujoHidricoDAO extends BaseDAO<CdcSalesFlujoHidrico, Long> {

	/**
	 * No hace nada.
	 */
	@Override
	public CdcSalesFlujoHidrico leer(Long id) throws Exception {
		return null;
	}

	/**
	 * Lee el registro identificado por la clave compuesta (salesId, flhId).
	 * @param salesId es el identificador del registro de coeficientes de cálculo "sales" a que está asociado el
	 * flujo hídrico.
	 * @param flhId es el identificador del flujo hídrico (tipo de flujo).
	 * @return null si no existe, o si salesId o flhId no son válidos; en otro caso devuelve el objeto con esas
	 * claves.
	 * @throws Exception
	 */
	public CdcSalesFlujoHidrico leer(Long salesId, Long flhId) throws Exception {
		if (salesId == null || salesId <= 0) {
			return null;
		}
		if (flhId == null || flhId <= 0) {
			return null;
		}

		return executeQueryUnique("SELECT * FROM flh_sales WHERE sales_id = ? AND flh_id = ?",
				new Object[]{salesId, flhId}, new Integer[]{Types.NUMERIC, Types.NUMERIC});
	}

	/**
	 * No hace nada.
	 */
	@Override
	public List<CdcSalesFlujoHidrico> listar(CdcSalesFlujoHidrico filtro) throws Exception {return null;}

	/**
	 * No hace nada.
	 */
	@Override
	public long contar(CdcSalesFlujoHidrico filtro) throws Exception {return 0;}

	/**
	 * Both salesId and flhId must be positive, because they form the composite key used to reread
	 * the row.
	 */
	@Override
	public CdcSalesFlujoHidrico crear(CdcSalesFlujoHidrico obj) throws Exception {
		if (obj == null) {
			return null;
		}

		if (obj.getFlhId() == null || obj.getFlhId() <= 0) {
			return null;
		}

		if (obj.getSalesId() == null || obj.getSalesId() <= 0) {
			return null;
		}

		int res = executeUpdate("INSERT INTO flh_sales " +
								"(sales_id, flh_id, flh_param_a, flh_param_b)" +
								" VALUES " +
								"(?, ?, ?, ?)",
								new Object[]{obj.getSalesId(), obj.getFlhId(), obj.getParam_a(), obj.getParam_b()},
								new Integer[]{Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC});
		if (res <= 0) {
			System.out.println("la insercion no se ha podido hacer");
			// A failed insert returns the argument with salesId cleared.
			obj.setSalesId(null);
		} else {
			System.out.println("BIEN LA INSERCION ERROR DESPUES");
			// The returned object is reread from the table by its composite key, so it is a new
			// instance and not the argument. It is null if the reread finds nothing.
			obj = leer(obj.getSalesId(), obj.getFlhId());
		}// fin de if/else
		return obj;
	}

	/**
	 * No hace nada.
	 */
	@Override
	public int actualizar(CdcSalesFlujoHidrico obj) throws Exception { return 0; }

	/**
	 * No hace nada.
	 */
	@Override
	public CdcSalesFlujoHidrico crearOActualizar(CdcSalesFlujoHidrico obj) throws Exception {return null;}

	/**
	 * The id here is a sales_id. Every flow row linked to that sales record is deleted, not a
	 * single (salesId, flhId) pair. Returns -1 for an invalid id.
	 */
	@Override
	public int eliminar(Long id) throws Exception {
		if (id != null && id > 0) {
			return executeUpdate("DELETE FROM flh_sales WHERE sales_id = ?", new Object[]{id},
																			new Integer[]{Types.NUMERIC});
		}
		return -1;
	}

	@Override
	protected CdcSalesFlujoHidrico doUnique(ResultSet rs) {
		CdcSalesFlujoHidrico obj = null;
		try {
			// Only the first row is mapped. Any read error is logged and gives null.
			if (!rs.next()) {
				// Vacio.
				return null;
			}
			obj = new CdcSalesFlujoHidrico();
			obj.setSalesId(rs.getLong("SALES_ID"));
			obj.setFlhId(rs.getLong("FLH_ID"));
			obj.setParam_a(rs.getDouble("FLH_PARAM_A"));
			obj.setParam_b(rs.getDouble("FLH_PARAM_B"));
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			obj = null;
		}
		return obj;
	}

	/**
	 * No está implementado.
	 */
	@Override
	protected List<CdcSalesFlujoHidrico> doList(ResultSet rs) {
		return null;
	}
}
