/*
 * Builds a fake JDBC driver out of dynamic proxies for tests, where each interface method is
 * answered by matching its name. register adds the driver to DriverManager once, and connect on a
 * "jdbc:stub" URL returns a proxy Connection whose behaviour is chosen by boolean connection
 * properties. Statements, result sets and metadata created from that connection share its
 * one-permit semaphore, which the blocking scenarios use to hang on purpose. Statement.execute
 * stores the SQL in the static s_sql, and result sets and column metadata read it at call time to
 * choose rows and types. Because s_sql and s_clientInfo are static, the latest execute or
 * setClientInfo on any connection is what every reader sees.
 */
package com.elverel.jdbc;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of stub database driver for tests.
 */
public class StubDriver {

  static final Logger LOGGER = LoggerFactory.getLogger(StubDriver.class);
  /**
   * Set only after a successful registration and read only inside the synchronized register, so
   * concurrent callers register the driver once.
   */
  static boolean s_registered = false;
  static String s_clientInfo = "";
  /**
   * Holds the SQL of the most recent execute on any stub statement; it is read when a method is
   * called, not when a result set is created.
   */
  static MutableObject<String> s_sql = new MutableObject<>();

  /**
   * A failed registration is only logged and leaves s_registered false, so a later call tries
   * again.
   */
  public static synchronized void register() {
    try {
      if (s_registered) {
        return;
      }

      DriverManager.registerDriver(newStubDriver());

      LOGGER.info("Registered StubDriver.");

      s_registered = true;
    } catch (SQLException e) {
      LOGGER.error("Failed to register stub driver.", e);
    }
  }

  /**
   * For both connect and acceptsURL the URL is args[0]; the prefix test is case sensitive, so
   * "jdbc:stub:test" is accepted and "JDBC:STUB:test" is not.
   */
  static boolean acceptsUrl(Object[] args) {
    String url = (String) args[0];
    return url.startsWith("jdbc:stub");
  }

  /**
   * Methods not matched below return null, including connect for a non-stub URL, which tells
   * DriverManager that this driver does not handle that URL.
   */
  static Driver newStubDriver() {
    return (Driver)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {Driver.class},
            (proxy, method, args) -> {
              if (method.getName().equals("connect") && acceptsUrl(args)) {
                return newStubConnection((String) args[0], (Properties) args[1]);
              } else if (method.getName().equals("acceptsURL")) {
                return acceptsUrl(args);
              } else if (method.getName().equals("toString")) {
                return "stubby";
              } else if (method.getName().equals("getMajorVersion")) {
                return 3;
              } else if (method.getName().equals("getMinorVersion")) {
                return 2;
              }
              return null;
            });
  }

  /**
   * A missing path counts as empty, but an IOException while reading the size counts as non-empty,
   * so only an absent or zero-byte file fails the SSL checks.
   */
  static boolean isFileEmpty(Path p) {
    if (!Files.exists(p)) {
      return true;
    }
    try {
      if (Files.size(p) != 0) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }

    return true;
  }

  static Connection newStubConnection(String url, Properties properties) throws SQLException {

    // One permit per connection: a request for two permits can never succeed, which is how the
    // blockForever cases hang.
    Semaphore connectionSemaphore = new Semaphore(1);

    // Boolean.valueOf is true only for "true" in any letter case; an absent property gives false.
    String badPassword = properties.getProperty("badpassword");
    if (Boolean.valueOf(badPassword)) {
      // SQLState 28000 is the standard class for invalid authorization.
      throw new SQLException("BadPassword", "28000", 0);
    }

    if (Boolean.valueOf(properties.getProperty("connect.blockForever"))) {
      // Asks for two permits from a semaphore that has one, so connect never returns and ignores
      // interrupts.
      connectionSemaphore.acquireUninterruptibly(2);
    }
    var oneWaySSL = properties.getProperty("oneWaySSL");
    var twoWaySSL = properties.getProperty("twoWaySSL");
    // One-way SSL needs a trustStore property naming an existing, non-empty file; the two-way
    // check below also needs a keyStore that meets the same rule, or both fail with the same
    // SQLState.
    if (Boolean.valueOf(oneWaySSL)
        && (!properties.containsKey("javax.net.ssl.trustStore")
            || isFileEmpty(Paths.get(properties.getProperty("javax.net.ssl.trustStore"))))) {
      throw new SQLException("Failed to create SSL trust store.", "121313", 0);
    }
    if (Boolean.valueOf(twoWaySSL)
        && (!properties.containsKey("javax.net.ssl.trustStore")
            || !properties.containsKey("javax.net.ssl.keyStore")
            || isFileEmpty(Paths.get(properties.getProperty("javax.net.ssl.trustStore")))
            || isFileEmpty(Paths.get(properties.getProperty("javax.net.ssl.keyStore"))))) {
      throw new SQLException(
          "Failed to create SSL trust/key store.", "121313", 0);
    }
    var emptySQLState = properties.getProperty("emptySQLState");
    if (Boolean.valueOf(emptySQLState)) {
      // Lets tests cover a driver error whose SQLState is present but empty.
      throw new SQLException("Deadline Exceeded", "", 0); // Empty SQLState
    }

    return (Connection)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
              if (method.getName().equals("getMetaData")) {
                return newStubMetaData();
              } else if (method.getName().equals("createStatement")) {
                // An unchecked exception thrown from the handler reaches the caller unchanged, so
                // this simulates a driver fault rather than an SQLException.
                if (Boolean.valueOf(properties.getProperty("createStatement.runtimeException"))) {
                  throw new RuntimeException("MyRuntimeException");
                }
                return newStubStatement(properties, connectionSemaphore);
              } else if (method.getName().equals("isValid")) {
                String isValid = properties.getProperty("connection.isValid");

                // A value in the properties answers instead of the connection semaphore.
                if (isValid != null) {
                  return Boolean.valueOf(isValid);
                }

                // Default behaviour is to block behind other threads.
                connectionSemaphore.acquireUninterruptibly();
                // Acquire then release returns only once no other thread holds the permit; for
                // example, while a statement on this connection sits in execute.blockForever
                // holding the permit, isValid blocks as well.
                connectionSemaphore.release();
                return true;
              } else if (method.getName().equals("getAutoCommit")) {
                return true;
              } else if (method.getName().equals("setAutoCommit")) {
                return true;
              } else if (method.getName().equals("setClientInfo")) {
                // Stored in a static, so the last client info set on any connection is what every
                // querytagging result returns. The (name, value) overload sets that one property.
                if (args[0] instanceof Properties) {
                  s_clientInfo = ((Properties) args[0]).getProperty("ClientInfo", "");
                } else if ("ClientInfo".equals(args[0])) {
                  s_clientInfo = (String) args[1];
                }
              }
              return null;
            });
  }

  static Statement newStubStatement(Properties properties, Semaphore connectionSemaphore) {
    // Per-statement fetch size, null until setFetchSize; it is shared with every result set this
    // statement returns.
    MutableObject<Long> fetchSize = new MutableObject<>();
    return (Statement)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {Statement.class},
            (proxy, method, args) -> {
              if (method.getName().equals("execute")) {

                // Recorded before any failure check, so even an execute that throws changes what
                // every stub result set reads next.
                s_sql.setValue((String) args[0]);

                // The failure properties are checked in this order, and the first one set to true
                // decides the exception.
                if (Boolean.valueOf(properties.getProperty("execute.disconnect"))) {
                  throw new SQLException("Disconnect", "01002", 0);
                }

                if (Boolean.valueOf(properties.getProperty("execute.runtimeException"))) {
                  throw new RuntimeException("MyRuntimeException");
                }

                if (Boolean.valueOf(properties.getProperty("execute.querySyntaxException"))) {
                  throw new SQLException("QuerySyntaxException", "42000", 0);
                }

                // Here the SQL text itself triggers the hang: the first acquire takes the only
                // permit and the second waits forever while holding it.
                if (s_sql.get().equals("execute.blockForever")) {
                  connectionSemaphore.acquireUninterruptibly();
                  connectionSemaphore.acquireUninterruptibly();
                }
                return true;
              } else if (method.getName().equals("getResultSet")) {
                // Each call returns a new result set with its own row cursor but the same shared
                // SQL holder and fetch size.
                return newStubResultSet(properties, connectionSemaphore, s_sql, fetchSize);
              } else if (method.getName().equals("setFetchSize")) {
                fetchSize.setValue((long) (Integer) args[0]);
              }
              return null;
            });
  }

  static DatabaseMetaData newStubMetaData() {
    return (DatabaseMetaData)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {DatabaseMetaData.class},
            (proxy, method, args) -> {
              if (method.getName().equals("getDriverName")) {
                return "stubby";
              } else if (method.getName().equals("getJDBCMajorVersion")) {
                return 4;
              } else if (method.getName().equals("getJDBCMinorVersion")) {
                return 2;
              } else if (method.getName().equals("getDatabaseProductVersion")) {
                return "0.1";
              } else if (method.getName().equals("getDriverVersion")) {
                return "1.1";
              }
              return null;
            });
  }

  static ResultSet newStubResultSet(
      Properties properties,
      Semaphore connectionSemaphore,
      MutableObject<String> sql,
      MutableObject<Long> fetchSize) {
    // The cursor starts at -1, so for a recognised query next sees -1 then 0 as below 1 and
    // returns true twice, then false once the value reaches 1; any other SQL gives no rows.
    MutableInt rowIndex = new MutableInt(-1);
    return (ResultSet)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {ResultSet.class},
            (proxy, method, args) -> {
              if (method.getName().equals("next")) {
                if (!sql.get().equals("fetch.blockForever")) {
                  if (sql.get().equals("select 1") && rowIndex.getAndIncrement() < 1) {
                    return true;
                  } else if (sql.get().equals("select fetchSize")
                      && rowIndex.getAndIncrement() < 1) {
                    return true;
                  } else if (sql.get().equals("select querytagging")
                      && rowIndex.getAndIncrement() < 1) {
                    return true;
                  } else {
                    return false;
                  }
                }
                // For fetch.blockForever, next takes the connection permit and then waits forever
                // for a second one.
                connectionSemaphore.acquireUninterruptibly();
                connectionSemaphore.acquireUninterruptibly();
              } else if (method.getName().equals("getLong")) {
                // Queries other than select fetchSize always read 1; for select fetchSize a size
                // set through setFetchSize wins over the fetch-size-custom property, and with
                // neither the call falls through to the final null.
                if (!sql.get().equals("select fetchSize")) {
                  return 1L;
                }
                if (fetchSize.get() != null) {
                  return fetchSize.get();
                }
                if (properties.containsKey("fetch-size-custom")) {
                  // A non-numeric fetch-size-custom value makes this throw NumberFormatException.
                  return Long.valueOf(properties.getProperty("fetch-size-custom"));
                }
              } else if (method.getName().equals("getInt")) {
                if (!sql.get().equals("select fetchSize")) {
                  return 1;
                }
                if (fetchSize.get() != null) {
                  return fetchSize.get().intValue();
                }
                if (properties.containsKey("fetch-size-custom")) {
                  return Integer.valueOf(properties.getProperty("fetch-size-custom"));
                }
              } else if (method.getName().equals("getString")) {
                if (sql.get().equals("select querytagging")) {
                  // Returns whatever setClientInfo last stored on any connection, not only on the
                  // connection that ran the query.
                  return s_clientInfo;
                }
              } else if (method.getName().equals("getMetaData")) {
                return newStubResultSetMetadata();
              } else if (method.getName().equals("wasNull")) {
                return false;
              } else if (method.getName().equals("setFetchSize")) {
                // Writes the same holder the statement uses, so a size set here is seen by later
                // reads on the statement's other result sets.
                fetchSize.setValue((long) (Integer) args[0]);
              }
              return null;
            });
  }

  static ResultSetMetaData newStubResultSetMetadata() {
    return (ResultSetMetaData)
        Proxy.newProxyInstance(
            StubDriver.class.getClassLoader(),
            new Class<?>[] {ResultSetMetaData.class},
            (proxy, method, args) -> {
              if (method.getName().equals("getColumnCount")) {
                return 1;
              } else if (method.getName().equals("getColumnType")) {
                // Only the querytagging column is reported as VARCHAR, while its type name and
                // label below still say "INT".
                if (s_sql.get().equals("select querytagging")) {
                  return Types.VARCHAR;
                }
                return Types.INTEGER;
              } else if (method.getName().equals("getColumnTypeName")) {
                return "INT";
              } else if (method.getName().equals("getColumnLabel")) {
                return "INT";
              } else if (method.getName().equals("getColumnName")) {
                return "INT";
              } else if (method.getName().equals("getScale")) {
                return 0;
              } else if (method.getName().equals("getPrecision")) {
                return 18;
              } else if (method.getName().equals("isNullable")) {
                return ResultSetMetaData.columnNullable;
              } else if (method.getName().equals("getColumnDisplaySize")) {
                return 0;
              }
              return null;
            });
  }
}
