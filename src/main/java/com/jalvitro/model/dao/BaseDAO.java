/*
 * Supplies the JDBC plumbing shared by the DAOs: subclasses implement the CRUD methods and the row
 * mappers doUnique and doList, and call the protected execute methods. Each execute method
 * prepares a statement on a connection cached per DAO, binds values through setParams, runs the
 * statement and closes it. Every execute method rejects a null or empty query. On any failure it
 * logs the exception, closes the statement quietly and rethrows the exception. Parameters always
 * travel as two parallel arrays, the values and their java.sql.Types codes.
 */
package com.jalvitro.model.dao;

import com.jalvitro.util.DBServer;
import com.jalvitro.util.Utilidades;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.logging.Level;

import org.h2.jdbc.JdbcConnection;
import org.h2.util.StringUtils;

public abstract class BaseDAO<T, V> {
	
	/**
	 * Filled by getConnection and shared by every statement this DAO instance prepares.
	 */
	protected JdbcConnection conn = null;
	
	public abstract T leer(V id) throws Exception;
	public abstract List<T> listar(T filtro) throws Exception;
	public abstract long contar(T filtro) throws Exception;
	public abstract T crear(T obj) throws Exception;
	public abstract int actualizar(T obj) throws Exception;
	public abstract T crearOActualizar(T obj) throws Exception;
	public abstract int eliminar(V id) throws Exception;
	protected abstract T doUnique(ResultSet rs);
	protected abstract List<T> doList(ResultSet rs);
	
	
	protected JdbcConnection getConnection() throws Exception {
		
		// The connection is taken from the DBServer singleton only on first use and reused
		// afterwards.
		if (conn == null) {
			conn = DBServer.getInstance().getConnection();
		}
		
		return conn;
		
	}
	
	/**
	 * Ejecuta update o delete
	 * @param query
	 * @param params
	 * @param tipos
	 * @return
	 * @throws Exception
	 */
	protected int executeUpdate(String query, Object[] params, Integer[] tipos) throws Exception {
		
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar."); 
		PreparedStatement ps = null;
		int res = 0;
		
		try {
			ps = this.getConnection().prepareStatement(query);
			this.setParams(ps, params, tipos);
			// Yields the affected row count, e.g. 1 for one inserted row or 0 when the WHERE
			// clause matches nothing.
			res = ps.executeUpdate();
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			closeQuietly(ps);
			// Closing through closeQuietly keeps a failure during close from replacing the
			// original exception, which is rethrown.
			throw e;
		}
		
		if (ps != null) ps.close();
		
		return res;
		
	}
	
	/**
	 * Lanzamos varios update sobre la misma tabla y con los mismos parametros en el mismo punto.
	 * Tambien lo lanzamos como un solo proceso, con sólo lanzar el commit salva todos. 
	 * @param transactionName
	 * @param query
	 * @param paramsList
	 * @param tiposList
	 * @return int
	 * @throws Exception
	 */
	protected int executeBatchUpdate(String transactionName, String query, List<Object[]> paramsList, List<Integer[]> tiposList) throws Exception {
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar."); 
		// Each parameter set needs its own types array, so both lists must be non-empty and of
		// equal size.
		if (paramsList == null || paramsList.isEmpty() || tiposList == null || tiposList.isEmpty() || paramsList.size() != tiposList.size())
				throw new Exception("No han llegado parámetros, tipos o la relación paramátros/tipos no es correcta.");
			
		DBServer db = DBServer.getInstance();
		PreparedStatement ps = null;
		int res = 0;
		
		try {
			// A named transaction is opened only if it is not already active; with a null or empty
			// name, no begin, commit or rollback happens here.
			if (!StringUtils.isNullOrEmpty(transactionName) && !db.isActiveTransaction(transactionName)) {
				db.createTransaction(transactionName);
			}
			ps = this.getConnection().prepareStatement(query);
			
			// The same prepared statement is rebound and run once per parameter set and the counts
			// are summed: three sets each updating two rows return 6.
			for (int i=0; i<paramsList.size(); i++) {
				this.setParams(ps, paramsList.get(i), tiposList.get(i));
				res += ps.executeUpdate();
			}
			
			// A named transaction is committed even when it was already active before this call.
			if (!StringUtils.isNullOrEmpty(transactionName)) {
				db.commitTransaction(transactionName);
			}
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			// Rollback runs only while the named transaction is still active, that is when it was
			// not committed.
			if (!StringUtils.isNullOrEmpty(transactionName) && db.isActiveTransaction(transactionName)) {
				db.rollbackTransaction(transactionName);
			}
			closeQuietly(ps);
			throw e;
		}
		
		if (ps != null) ps.close();
		
		return res;
	}
	
	/**
	 * Devuelve un objeto único
	 * El doUnique depende del tipo de dato que devuelve
	 * @param query
	 * @param params
	 * @param tipos
	 * @return
	 * @throws Exception
	 */
	protected T executeQueryUnique(String query, Object[] params, Integer[] tipos) throws Exception {
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar.");
		T o = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = this.getConnection().prepareStatement(query);
			this.setParams(ps, params, tipos);
			rs = ps.executeQuery();
			// The subclass's doUnique maps the row, and the result set is closed before the
			// statement.
			o = this.doUnique(rs);		
			rs.close();
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			closeQuietly(ps);
			throw e;
		}
		if (ps != null) ps.close();
		return o;
		
	}
	/**
	 * Devuelve la consulta para trabajar con ella directamente
	 * @param query
	 * @param params
	 * @param tipos
	 * @return ResultSet
	 * @throws Exception
	 */
	protected ResultSet executeQueryUniqueResult(String query, Object[] params, Integer[] tipos) throws Exception {
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar.");
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			System.out.println("query a ejecutar " + query );
			ps = this.getConnection().prepareStatement(query);
			this.setParams(ps, params, tipos);
			// The result set is returned open and unread, and the statement is left open, so the
			// caller reads the result set and must close it.
			rs = ps.executeQuery();		
			
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			closeQuietly(ps);
			throw e;
		}
		
		return rs;
		
	}
	
	/**
	 * Devuelve una lista con todas las consultas
	 * @param query
	 * @param params
	 * @param tipos
	 * @return List<T>
	 * @throws Exception
	 */
	protected List<T> executeQueryList(String query, Object[] params, Integer[] tipos, boolean timeLog) throws Exception {
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar.");
		List<T> res = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		long ini = 0L;
		long fin = 0L;
		
	
		try {
			ps = this.getConnection().prepareStatement(query);
			this.setParams(ps, params, tipos);
			// With timeLog true, the query text is logged, followed by two durations in
			// milliseconds: the query execution and the building of the list.
			if (timeLog) {
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Trace query: [" + query + "]");
				ini = System.currentTimeMillis();
			}
			rs = ps.executeQuery();
			
			if (timeLog) {fin = System.currentTimeMillis();Utilidades.writeInLogs(Level.INFO, this.getClass(), "\tEjecución de query: " + String.valueOf(fin - ini) + "ms");}
			if (timeLog) ini = System.currentTimeMillis();
			// doList may return null when mapping fails, and that null is returned to the caller
			// unchanged.
			res = this.doList(rs);
			if (timeLog) {fin = System.currentTimeMillis();Utilidades.writeInLogs(Level.INFO, this.getClass(), "\tCrear lista: " + String.valueOf(fin - ini) + "ms");}
			rs.close();
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			closeQuietly(ps);
			throw e;
		}
		if (ps != null) ps.close();
		return res;

	}
	
	/**
	 * Returns the first column of the first row as a long, which suits SELECT count(*) queries; a
	 * result with no row gives 0.
	 */
	protected Long executeQueryCount(String query, Object[] params, Integer[] tipos) throws Exception {
		if (StringUtils.isNullOrEmpty(query)) throw new Exception("No ha llegado query a lanzar.");
		long res = -1L;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		
		try {
			ps = this.getConnection().prepareStatement(query);
			this.setParams(ps, params, tipos);
			rs = ps.executeQuery();
			res = 0;
			if(rs.first()) {
				res = rs.getLong(1);
			}
			rs.close();
		} catch (Exception e){ 
			Utilidades.writeInLogs(e);
			closeQuietly(ps);
			throw e;
		}
		if (ps != null) ps.close();
		
		return res;
	}
	
	/**
	 * Le pasamos una lista de parámetros y sus tipos
	 * Tanto los parmetros como los tipos son los de JAVA_SE
	 * @param ps
	 * @param params
	 * @param tipos
	 * @throws Exception
	 */
	protected void setParams(PreparedStatement ps, Object[] params, Integer[] tipos) throws Exception{
		
		Date obj = null;
		
		// Binding is skipped when there are no values or types, or when the two arrays differ in
		// length.
		if (params == null || params.length <= 0 || tipos == null || tipos.length != params.length) {
			return;
		}

		for(int i=0; i<params.length; i++) {
			
			Object o = params[i];
			
			if (o == null) {
				// JDBC parameter indexes start at 1, hence i + 1; a null value is bound as SQL
				// NULL of its declared type.
				ps.setNull(i + 1, tipos[i]);
			}
			else {
				switch (tipos[i]) {
					case Types.VARCHAR:
					// For VARCHAR and CHAR the value must already be a String, or the cast throws
					// ClassCastException.
					case Types.CHAR: ps.setString(i + 1, (String)o);
									 break;
					case Types.DATE: 	obj = null;
										// The class must match exactly: a java.util.Date is
										// converted through its milliseconds, a java.sql.Date is
										// used as is, and any other class, including a subclass
										// such as Timestamp, binds NULL.
										if(o.getClass().equals(java.util.Date.class)) {
											obj = new Date(((java.util.Date)o).getTime());
										}
										else if(o.getClass().equals(java.sql.Date.class)) {
											obj = (java.sql.Date)o;
										}
										else {
											obj = null;
										}
										ps.setDate(i + 1, obj);
										break;
					case Types.TIMESTAMP: ps.setTimestamp(i + 1, (Timestamp)o);
										break;
					// Other codes, such as the NUMERIC and DOUBLE used by the DAOs, go to
					// setObject, and the driver does the conversion.
					default: ps.setObject(i + 1, o);
										break;
				}
			}
		}
	}
	
	/**
	 * Closes any AutoCloseable and ignores null; a failure while closing is logged, not thrown.
	 */
	protected static void closeQuietly(AutoCloseable ps) {
		if (ps == null) return;
		try {
			ps.close();
		} catch (Exception ex) {
			Utilidades.writeInLogs(ex);
		}
	}
	
	protected Integer getIntOrNull(Object o) throws Exception {
		if (o == null) return null;
		Integer res = null;
		// Conversion happens only when the object's direct superclass is Number, as for Integer,
		// Long or Double; any other object gives null. intValue truncates, so a Double of 3.9
		// becomes 3.
		if (Number.class.equals(o.getClass().getSuperclass())) {
			res = ((Number)o).intValue();
		}
		return res;
	}
	
	protected Double getDoubleOrNull(Object o) throws Exception {
		if (o == null) return null;
		Double res = null;
		if (Number.class.equals(o.getClass().getSuperclass())) {
			res = ((Number)o).doubleValue();
		}
		return res;
	}
	
	protected Long getLongOrNull(Object o) throws Exception {
		if (o == null) return null;
		Long res = null;
		// longValue drops any fraction, so a Double of 2.7 gives 2.
		if (Number.class.equals(o.getClass().getSuperclass())) {
			res = ((Number)o).longValue();
		}
		return res;
	}
	
	protected java.util.Date getDateOrNull(Object o) throws Exception {
		if (o == null) return null;
		java.util.Date res = null;
		// Only an exact java.sql.Date is converted, keeping its milliseconds; a java.util.Date or
		// a Timestamp gives null.
		if (java.sql.Date.class.equals(o.getClass())) {
			res = new java.util.Date(((Date)o).getTime());
		}
		return res;
	}
}
