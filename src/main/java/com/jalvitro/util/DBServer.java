package com.jalvitro.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.h2.jdbc.JdbcConnection;
import org.h2.jdbc.JdbcSQLException;
import org.h2.security.SHA256;
import org.h2.store.FileStore;
import org.h2.store.FileStoreInputStream;
import org.h2.tools.RunScript;

/**
 * Clase que implementa los m&eacute;todos necesarios para gestionar el servidor de base de datos
 * embebido, basado en H2, y sus conexiones.
 */
public class DBServer {
  /**
   * One shared instance, created lazily by getInstance and cleared by stopServer. The connection
   * is static so that stopServer can close it without an instance.
   */
  private static DBServer instance = null;
  private static JdbcConnection connection = null;
  private HashMap<String, Savepoint> spActivos = null;
  private Pattern ptrName = null;

  private DBServer() throws Exception {
    try {
      Class.forName("org.h2.Driver");
      // The database path data/emrdb is relative to the working directory. The user and password
      // must match the ones stored when the database file was first created.
      connection =
        (JdbcConnection) DriverManager.getConnection("jdbc:h2:data/emrdb;LOCK_MODE=0;CACHE_SIZE=65536;TRACE_LEVEL_FILE=0", "emru", "<db-password>");
      // comprobamos la existencia del esquema de la BBDD, y si no existe se crea a partir del script
      ResultSet rs =
        connection.createStatement().executeQuery("select count(*) from information_schema.schemata where schema_name = 'EMR'");
      // An empty result and a zero count both mean the EMR schema is missing. Only then is the
      // script run, so an existing database is never rebuilt.
      if (!rs.first() || rs.getInt(1) == 0) {
        if (!createDatabase())
          throw new Exception("No se ha podido crear la base de datos.");
      }
      rs.close();

      // This runs after the schema check, so SET SCHEMA emr finds the schema even when the script
      // has only just created it.
      connection.createStatement().execute("SET EXCLUSIVE 2; SET SCHEMA emr; SET SCHEMA_SEARCH_PATH EMR;");
      // Tabla temporal con la lista de transacciones activas
      connection.createStatement().execute("CREATE MEMORY TEMP TABLE IF NOT EXISTS tx_list (id VARCHAR(25), name VARCHAR(50))");

      spActivos = new HashMap<String, Savepoint>();
      // Expr. regular que delimitará los nombres de transaccion
      ptrName = Pattern.compile("[a-zA-Z0-9_\\-\\.]*$");
      // se deshacen las transacciones que quedaron en estado 'in doubt'
      rollbackInDoubt();

    } catch (JdbcSQLException sqlE) {
      // The log message treats code 90020 as the file being held by another process. It is
      // rethrown so startServer can return false. Other H2 errors are logged and rethrown too.
      if (sqlE.getErrorCode() == 90020) {
        Utilidades.writeInLogs(Level.SEVERE, DBServer.class, "La base de datos esta bloqueada por otro proceso. Compruebe que no hay otra instancia de EMR ejecutandose.");
        throw sqlE;
      }
      else
        Utilidades.writeInLogs(sqlE);
      throw sqlE;
    } catch (Exception ex) {
      Utilidades.writeInLogs(ex);
      throw ex;
    }
  }

  
  /**
   * Método que crea el esquema de BBDD desde el script cifrado lib/db.bin
   *
   * @return true si el esquema se creó, false si hubo algún problema.
   */
  private boolean createDatabase() {
    try {
      // The key comes from fixed strings through H2's SHA256 helper. It must match the key
      // lib/db.bin was encrypted with, or the script cannot be read and this returns false.
      byte[] key = SHA256.getKeyPasswordHash("emr_script", "<script-password>".toCharArray());

      FileStore store = FileStore.open(null, "lib/db.bin", "rw", "AES", key);
      InputStream is = null;
      try {
        store.init();
        // The stream is wrapped in a 131072-byte (128 KB) buffer.
        is = new FileStoreInputStream(store, null, true, false);
        is = new BufferedInputStream(is, 131072);

        // The script runs on the same connection, so the schema exists when the constructor
        // continues.
        RunScript.execute(connection, new InputStreamReader(is));
      } finally {
        try {
          if (is != null)
            is.close();
        } finally {
          store.close();
        }
      }

    } catch (Exception e) {
      Utilidades.writeInLogs(e);
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que devuelve un objeto &uacute;nico que representa la conexi&oacute;n con la base
   * de datos embebida H2.
   * 
   * @return la instancia, o null si no hay conexi&oacute;n abierta.
   */
  public static DBServer getInstance() throws Exception {
    // A constructor that throws leaves instance null, so the next call tries again.
    if (instance == null)
      instance = new DBServer();
    try {
      // This returns null rather than throwing when the connection is missing or closed, so
      // callers must check for null.
      if (instance == null || instance.getConnection() == null || instance.getConnection().isClosed())
        throw new Exception("No se ha podido establecer una conexi\u00f3n con la base de datos.");
    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, DBServer.class, e.getMessage());
      return null;
    }
    return instance;
  }

  public JdbcConnection getConnection() {
    return connection;
  }

  /**
   * M&eacute;todo que inicializa el servidor de conexiones hacia la BBDD.
   * 
   * @return true si la base de datos qued&oacute; iniciada.
   */
  public static boolean startServer() throws Exception {
    if (instance == null) {
      try {
        getInstance();
      } catch (JdbcSQLException sqlE) {
        // Code 90020 makes this return false. Other H2 errors leave instance null, so the check
        // below returns false too, and non-SQL exceptions reach the caller.
        if (sqlE.getErrorCode() == 90020) {
          return false;
        }
      }
      Utilidades.writeInLogs(Level.ALL, DBServer.class, "startServer", "Base de datos iniciada bajo demanda.");
    }
    else
      Utilidades.writeInLogs(Level.ALL, DBServer.class, "startServer", "La base de datos ya est\u00E1 iniciada.");

    return (instance != null && connection != null);
  }

  /**
   * M&eacute;todo que detiene el servidor de BBDD.<br>
   * 
   * @return true si se detuvo el servidor, false si hubo alg&uacute;n problema.
   */
  public static boolean stopServer() {
    // With no open connection, the server already counts as stopped.
    if (connection == null)
      return true;
    try {
      Utilidades.writeInLogs(Level.ALL, DBServer.class, "stopServer", "Deteniendo base de datos bajo demanda...");
      connection.close();
      // Clearing both fields lets getInstance open a new connection on its next call.
      connection = null;
      instance = null;
    } catch (Exception e) {
      Utilidades.writeInLogs(e);
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que marca el inicio de una transacci&oacute;n.
   */
  public boolean createTransaction(String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre de la transacci\u00f3n \"" + name + "\" es incorrecto.");

      // Autocommit off and LOG = 1 stay in effect until commitTransaction or rollbackTransaction
      // sets them back.
      connection.createStatement().execute("SET AUTOCOMMIT off; SET LOG = 1;");
      connection.createStatement().execute("PREPARE COMMIT " + name);

      // Agregar transacción a la tabla temporal
      PreparedStatement ps = connection.prepareStatement("INSERT INTO tx_list VALUES (null, ?)");
      ps.setString(1, name);
      ps.executeUpdate();
      ps.close();

      // Obtener Id de transacción asignada
      ResultSet rs = connection.createStatement().executeQuery("CALL TRANSACTION_ID()");
      if (rs.next()) {
        String idTx = rs.getString(1);
        // Actualizar Id con el valor generado
        ps = connection.prepareStatement("UPDATE tx_list SET id = ? WHERE name = ?");
        ps.setString(1, idTx);
        ps.setString(2, name);
        ps.executeUpdate();
        ps.close();
      }
      rs.close();

    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
      // Autocommit is restored on failure, and errors while restoring it are ignored.
      try {
        connection.createStatement().execute("SET AUTOCOMMIT on; SET LOG = 0;");
      } catch (Exception e2) {}
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que comprueba si una transacci&oacute;n est&aacute; activa.
   */
  public boolean isActiveTransaction(String name) {
    boolean res = false;
    try {
      // control del parametro recibido
      if (name == null || name.length() == 0 || !ptrName.matcher(name).matches())
        throw new Exception("El nombre de la transacci\u00f3n \"" + name + "\" es incorrecto.");
      
      PreparedStatement ps = connection.prepareStatement("SELECT id FROM tx_list WHERE name = ?");
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      // Names are not unique in tx_list, so only the first matching row is read.
      if (rs.next()) {
        String id = rs.getString(1);
        res = (id !=null);
      }
      else 
        res = false;
      
      rs.close();
      ps.close();

    } catch (Exception e) {
      Utilidades.writeInLogs(e);
    }
    return res;
  }

  /**
   * M&eacute;todo que marca el fin de una transacci&oacute;n.
   */
  public boolean commitTransaction(final String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre de la transacci\u00f3n \"" + name + "\" es incorrecto.");

      // ANALYZE runs in the same batch, right after the commit.
      connection.createStatement().execute("COMMIT TRANSACTION " + name + "; ANALYZE;");

      // Eliminar registro de tabla temporal
      PreparedStatement ps = connection.prepareStatement("DELETE FROM tx_list WHERE name = ?");
      ps.setString(1, name);
      ps.executeUpdate();
      ps.close();
    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
      return false;
    } finally {
      // Autocommit and the log setting are restored on success and on failure alike.
      try {
        connection.createStatement().execute("SET AUTOCOMMIT on; SET LOG = 0;");
      } catch (Exception e3) {}
    }
    return true;
  }

  /**
   * M&eacute;todo que aplica ROLLBACK sobre una transacci&oacute;n.
   */
  public boolean rollbackTransaction(final String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre de la transacci\u00f3n \"" + name + "\" es incorrecto.");
      
      Utilidades.writeInLogs(Level.ALL, getClass(), "Rollback de la transacci\u00F3n: " + name);
      connection.createStatement().execute("ROLLBACK TRANSACTION " + name);

      // Eliminar registro de tabla temporal
      PreparedStatement ps = connection.prepareStatement("DELETE FROM tx_list WHERE name = ?");
      ps.setString(1, name);
      ps.executeUpdate();
      ps.close();
    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
      return false;
    } finally {
      try {
        connection.createStatement().execute("SET AUTOCOMMIT on; SET LOG = 0;");
      } catch (Exception e3) {}
    }
    return true;
  }

  /**
   * M&eacute;todo que crea un nuevo punto de recuperaci&oacute;n en una transacci&oacute;n.
   */
  public boolean createSavepoint(String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre del punto de recuperaci\u00f3n \"" + name + "\" es incorrecto.");
      // A name that already holds a savepoint is rejected.
      if (spActivos.get(name)!=null)
        throw new Exception("El punto de recuperaci\u00f3n \"" + name + "\" ya est\u00e1 activo.");

      Savepoint sp = connection.setSavepoint(name);
      spActivos.put(name, sp);

    } catch (Exception e) {
      Utilidades.writeInLogs(e);
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que libera un punto de recuperaci&oacute;n activo.
   */
  public boolean releaseSavepoint(String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre del punto de recuperacion \"" + name + "\" es incorrecto.");
      if (spActivos.get(name)==null)
        throw new Exception("El punto de recuperaci\u00f3n \"" + name + "\" no est\u00e1 activo.");
        
      connection.releaseSavepoint(spActivos.get(name));
      // Only a release removes a name, after which it can be reused.
      spActivos.remove(name);

    } catch (Exception e) {
      Utilidades.writeInLogs(e);
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que deshace los cambios hasta el punto de recuperaci&oacute;n indicado.
   */
  public boolean rollbackToSavepoint(String name) {
    try {
      // control del parametro recibido
      if (name == null || "".equals(name) || !ptrName.matcher(name).matches())
        throw new Exception("El nombre del punto de recuperaci\u00f3n \"" + name + "\" es incorrecto.");

      Savepoint sp = spActivos.get(name);
      if (sp == null)
        throw new Exception("El punto de recuperaci\u00f3n \"" + name + "\" no est\u00e1 activo.");

      // The entry is kept after rolling back, so the same savepoint can be rolled back to again or
      // released.
      connection.rollback(sp);

    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que hace un checkpoint en la BBDD.
   */
  public boolean doCheckpoint() {
    try {
      connection.createStatement().execute("CHECKPOINT");
    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * M&eacute;todo que deshace las transacciones que pudieran encontrarse en estado 'in doubt'.
   * 
   */
  private void rollbackInDoubt() {
    ResultSet rs = null;
    try {
      // Each in-doubt transaction is rolled back by the name the database reports, and empty names
      // are skipped.
      rs = connection.prepareStatement("SELECT TRANSACTION FROM INFORMATION_SCHEMA.IN_DOUBT").executeQuery();
      while (rs.next()) {
        String ts = rs.getString(1);
        if (ts!=null && !"".equals(ts))
          connection.createStatement().execute("ROLLBACK TRANSACTION " + ts);
      }
      rs.close();
    } catch (Exception e) {
      Utilidades.writeInLogs(Level.SEVERE, getClass(), e.getMessage());
    }
  };

  @Override
  protected void finalize() throws Throwable {
    // While this is still the singleton, this closes the shared static connection and clears it.
    if (instance == this)
      stopServer();
    super.finalize();
  }
}
