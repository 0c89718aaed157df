package com.jalvitro.model.dao;

import com.jalvitro.model.db.Clima;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO para {@link Clima}.<br><br>
 * <strong>NOTA:</strong> El campo {@link Clima#getId() CLI_ID} de Clima identifica una valor de una característica en
 * una fecha especificada, y el campo {@link Clima#getEstId() EST_ID} identifica la estación en cuestión desde donde
 * se recoge dicha información. En {@link #actualizar(Clima) actualizar()}, el registro cuya PK sea
 * {@link Clima#getId() CLI_ID} se actualiza y el campo {@link Clima#getEstId() EST_ID} no se modifica porque no se
 * hace uso de él en la sentencia.
 */
public class ClimaDAO extends BaseDAO<Clima, Long> {


	@Override
	public Clima crear(Clima obj) throws Exception {
		if (obj == null) {
			return null;
		}

		// Verificación de los campos obligatorios.
		if (obj.getEstId() == null || obj.getEstId() <= 0) {
			return null;
		}

		if (obj.getTipo() == null || obj.getTipo().length() == 0) {
			return null;
		}

		if (obj.getFecha() == null) {
			return null;
		}

		obj.setId(null);	// Por si el usuario le hubiera dado valor.
		// cli_id is sent as NULL so that the database generates it.
		int res = executeUpdate("INSERT INTO clima (cli_id, est_id, cli_tipo, cli_fecha, cli_valor) VALUES (NULL, ?, ?, ?, ?)",
					new Object[]{obj.getEstId(), obj.getTipo(), obj.getFecha(), obj.getValor()},
					new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.DATE, Types.DOUBLE});
		if (res <= 0) {
			obj.setId(null);
		} else {
			// Para asignarle en el objeto el índice correspondiente al que la BD le ha autogenerado.
			// El índice es el valor máximo de la columna 'cli_id' de la tabla.
			obj = executeQueryUnique("SELECT * FROM clima WHERE cli_id = (SELECT max(cli_id) FROM clima)", null, null);
		}
		return obj;
	}


	@Override
	public int actualizar(Clima obj) throws Exception {
		if (obj == null) {
			return -1;
		}

		if (obj.getId() == null || obj.getId() <= 0) {
			return -1;
		}

		if (obj.getEstId() == null || obj.getEstId() <= 0) {
			return -1;
		}

		if (obj.getTipo() == null || obj.getTipo().length() == 0) {
			return -1;
		}

		if (obj.getFecha() == null) {
			return -1;
		}

		return executeUpdate("UPDATE clima SET cli_tipo = ?, cli_fecha = ?, cli_valor = ? WHERE cli_id = ?",
				new Object[]{obj.getTipo(), obj.getFecha(), obj.getValor(), obj.getId()},
				new Integer[]{Types.VARCHAR, Types.DATE, Types.DOUBLE, Types.NUMERIC});
	}

	/**
	 * (estId, tipo, fecha) is treated as the natural key of a reading. An existing row with that
	 * key is updated in place, and otherwise a new row is inserted. Any id set by the caller is
	 * ignored.
	 */
	@Override
	public Clima crearOActualizar(Clima obj) throws Exception {
		if (obj == null) {
			return null;
		}

		// Verificación de los campos obligatorios.
		if (obj.getEstId() == null || obj.getEstId() <= 0) {
			return null;
		}

		if (obj.getTipo() == null || obj.getTipo().length() == 0) {
			return null;
		}

		if (obj.getFecha() == null) {
			return null;
		}

		obj.setId(null);		// Por si el usuario le ha dado valor.
		Clima tmp = leer(obj.getEstId(), obj.getTipo(), obj.getFecha());
		// doUnique always sets the id from getLong, so a found row has a non-null id here.
		if (tmp != null && tmp.getId() > 0) {
			// El registro existe. Se actualiza.
			obj.setId(tmp.getId());
			// If the update touches no row, the result is null. The same null is returned for
			// invalid input and for a failed insert.
			if (actualizar(obj) < 1) {
				obj = null;
			}
		} else {
			// El registro no existe. Se inserta.
			obj = crear(obj);
		}
		return obj;
	}

	@Override
	public int eliminar(Long id) throws Exception {
		if (id != null && id > 0) {
			return executeUpdate("DELETE FROM clima WHERE cli_id = ?", new Object[]{id}, new Integer[]{Types.NUMERIC});
		}
		return -1;
	}

	/**
	 * Borra los datos climáticos del tipo especificado que se hayan capturado para la estación indicada y en el rango
	 * de fechas especificado.
	 * @param idEstacion valor positivo que identifique la estación.
	 * @param tipo es el tipo de dato climático a borrar.
	 * @param fechaIni fecha inicial del rango (inclusiva).
	 * @param fechaFin fecha final del rango (inclusiva).
	 * @return el número de registros borrados.
	 * @throws Exception
	 */
	public int eliminar(Long idEstacion, String tipo, Date fechaIni, Date fechaFin) throws Exception {
		if (idEstacion == null || idEstacion <= 0) {
			return -1;
		}
		if (tipo == null || tipo.length() == 0) {
			return -1;
		}
		if (fechaIni == null || fechaFin == null) {
			return -1;
		}

		// BETWEEN includes both ends. If fechaIni is after fechaFin, no row is deleted. Returns -1
		// for invalid parameters, as distinct from 0 rows deleted.
		return executeUpdate("DELETE FROM clima WHERE est_id = ? AND cli_tipo = ? AND cli_fecha BETWEEN ? AND ?",
				new Object[]{idEstacion, tipo, fechaIni, fechaFin}, new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.DATE, Types.DATE});
	}

	/**
	 * Borra todos los datos climáticos de la estación especificada.
	 * @param estId identificador de la estación.
	 * @return el número de registros borrados.
	 * @throws Exception
	 */
	public int eliminarPorEstacion(long estId) throws Exception {
		if (estId <= 0) {
			return -1;
		}

		// Removes every type and every date for the station.
		return executeUpdate("DELETE FROM clima WHERE est_id = ?", new Object[]{estId}, new Integer[]{Types.NUMERIC});
	}

	@Override
	public Clima leer(Long id) throws Exception {
		if (id == null || id <= 0) {
			return null;	// Por defecto, no considero que el id 0 sea válido.
		}

		Clima obj = executeQueryUnique("SELECT * FROM clima WHERE cli_id = ?", new Object[]{id}, new Integer[]{Types.NUMERIC});
		return obj;
	}

	/**
	 * Recupera el registro del tipo de dato indicado para la estación a la fecha dada.
	 * @param estId identificador de la estación meteorológica.
	 * @param tipo tipo de dato climático.
	 * @param fecha fecha de la captura del dato climático.
	 * @return el objeto leído, o null si no lo encuentra o si los parámetros no son válidos.
	 * @throws Exception
	 */
	public Clima leer(long estId, String tipo, Date fecha) throws Exception {
		if (estId <= 0) {
			return null;
		}

		if (tipo == null || tipo.length() == 0) {
			return null;
		}

		if (fecha == null) {
			return null;
		}

		// Returns the first match if the natural key appears more than once.
		Clima obj = executeQueryUnique("SELECT * FROM clima WHERE est_id = ? AND cli_tipo = ? AND cli_fecha = ?",
												new Object[]{estId, tipo, fecha},
												new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.DATE});
		return obj;
	}

	/**
	 * Devuelve una lista con todos los registros climáticos de la estación especificada, que correspondan al día
	 * indicado, independientemente del tipo de dato registrado.
	 * @param estId == identificador de la estación meteorológica a la que están asociadas las capturas climáticas.
	 * @param fecha es la fecha de interés.
	 * @return la lista con los registros encontrados, o null si los parámetros no son válidos.
	 * @throws Exception
	 */
	public List<Clima> listar(Long estId, Date fecha) throws Exception {
		if (estId == null || estId <= 0) {
			return null;
		}

		if (fecha == null) {
			return null;
		}

		return executeQueryList("SELECT * FROM clima WHERE est_id = ? AND cli_fecha = ?",
				new Object[]{estId, fecha}, new Integer[]{Types.NUMERIC, Types.DATE}, false);
	}

	@Override
	public List<Clima> listar(Clima filtro) throws Exception {
		// "1=1" lets every optional condition be appended with AND. A null filter, or one with no
		// usable fields, lists the whole table.
		StringBuilder sql = new StringBuilder("SELECT * FROM clima WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		if (filtro != null) {
			// Ids that are not positive and empty tipo strings are treated as absent, not as
			// filters on those values.
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND cli_id = ?");
				// params and tipos must grow in the same order as the placeholders they belong to.
				params.add(filtro.getId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getEstId() != null && filtro.getEstId() > 0) {
				sql.append(" AND est_id = ?");
				params.add(filtro.getEstId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getTipo() != null && filtro.getTipo().length() != 0) {
				sql.append(" AND cli_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(java.sql.Types.VARCHAR);
			}
			if (filtro.getFecha() != null) {
				sql.append(" AND cli_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(java.sql.Types.DATE);
			}
		}
		// With no conditions, null arrays are passed instead of empty ones.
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

		return executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}


	/**
	 * Devuelve una lista con todos los registros climáticos de la estación especificada, sin importar la fecha. Es
	 * equivalente a llamar a {@link #listar(Clima)} con un filtro con el id de estación dado.
	 * @param estId == identificador de la estación meteorológica a la que están asociadas las capturas climáticas.
	 * @return la lista con los registros encontrados, o null si el id de estación no es válido.
	 * @throws Exception
	 */
	public List<Clima> listar(Long estId) throws Exception {
		if (estId == null || estId <= 0) {
			return null;
		}

		Clima obj = new Clima();
		obj.setEstId(estId);
		return listar(obj);
	}


	@Override
	public long contar(Clima filtro) throws Exception {
		// The conditions mirror listar(Clima) so that counts match the lists. Change both
		// together.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM clima WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		if (filtro != null) {
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND cli_id = ?");
				params.add(filtro.getId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getEstId() != null && filtro.getEstId() > 0) {
				sql.append(" AND est_id = ?");
				params.add(filtro.getEstId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getTipo() != null && filtro.getTipo().length() != 0) {
				sql.append(" AND cli_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(java.sql.Types.VARCHAR);
			}
			if (filtro.getFecha() != null) {
				sql.append(" AND cli_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(java.sql.Types.DATE);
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

		return executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	@Override
	protected Clima doUnique(ResultSet rs) {
		Clima obj = null;
		try {
			// first() moves to the first row whatever the cursor position. On a forward-only
			// result set, JDBC throws here, which is logged and gives null.
			if (rs.first()) {
				obj = new Clima();
				obj.setId(rs.getLong("CLI_ID"));
				obj.setEstId(rs.getLong("EST_ID"));
				obj.setTipo(rs.getString("CLI_TIPO"));
				obj.setFecha(getDateOrNull(rs.getObject("CLI_FECHA")));
				obj.setValor(getDoubleOrNull(rs.getObject("CLI_VALOR")));
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			obj = null;
		}
		return obj;
	}

	@Override
	protected List<Clima> doList(ResultSet rs) {
		List<Clima> res = new ArrayList<Clima>();
		try {
			// Rewinds the cursor so that no row is skipped if it was already advanced. This needs
			// a scrollable result set, and otherwise the exception yields null.
			rs.beforeFirst();
			while (rs.next()) {
				Clima obj = new Clima();
				obj.setId(rs.getLong("CLI_ID"));
				obj.setEstId(rs.getLong("EST_ID"));
				obj.setTipo(rs.getString("CLI_TIPO"));
				obj.setFecha(getDateOrNull(rs.getObject("CLI_FECHA")));
				obj.setValor(getDoubleOrNull(rs.getObject("CLI_VALOR")));
				res.add(obj);
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			res = null;
		}
		return res;
	}
}
