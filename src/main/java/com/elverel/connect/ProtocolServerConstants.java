/*
 * Holds the shared string constants used across the connector: keys for configuration and system
 * properties, driver behavior flag names, messages shown to users, SQLSTATE codes and gRPC size
 * settings. Every field is a public static final String set from a literal or a compile-time join
 * of literals, so each is a constant expression that javac copies into the classes that use it.
 * After changing a value, every user must be recompiled, or it keeps the old text. Nothing here
 * holds state or runs code.
 */
package com.elverel.connect;

/**
 * Has only static fields; instances carry nothing, so code reads the fields through the class
 * name.
 */
public class ProtocolServerConstants
{
  public final static String TABLEAU_AUTH_REQUIRED = "tableau.auth.required";

  public final static String TABLEAU_PASSWORD_FILE = "tableau.password.file";

  public final static String TABLEAU_PASSWORD = "tableau.password";

  /**
   * Read by GrpcProtocolServer.getTags as a JVM system property; its value becomes the "pod"
   * metric tag, and when the property is unset the tag is "localhost".
   */
  public final static String TABLEAU_POD_NAME = "tableau.pod";

  /**
   * The + joins of literals are folded at compile time, so the message stays one constant; each
   * piece needs its trailing space or the words run together.
   */
  public final static String IDS_ERR_ODATA_BAD_FORMAT = "Bad OData Format. " +
                                                         "Make sure you are " +
                                                         "using a URL that " +
                                                         "points to a valid " +
                                                         "OData Source.";

  /**
   * Built the same way as the message above, from literal pieces joined at compile time into one
   * sentence.
   */
  public final static String IDS_ERR_ODATA_EMPTY = "The OData resource you " +
                                                    "requested did not " +
                                                    "return any data.";

  public final static String
    ORACLE_CONNECTION_PROPERTY_THIN_NET_AUTHENTICATION_SERVICES=
      "oracle.net.authentication_services";

  public final static String
    AUTHENTICATION_KERBEROS5 = "KERBEROS5";

  public final static String
    PROPERTY_USERNAME = "username";

  public final static String
    PROPERTY_PASSWORD = "password";

  // Driver behavior flag names
  public final static String CAP_JDBC_QUERY_CANCEL = "CAP_JDBC_QUERY_CANCEL";
  /**
   * Callers receive only the string value, inlined at compile time, so editing a value changes the
   * flag name they use, while renaming a field changes nothing at run time.
   */
  public final static String CAP_JDBC_QUERY_DISABLE_AUTO_COMMIT = "CAP_JDBC_QUERY_DISABLE_AUTO_COMMIT";
  public final static String CAP_JDBC_SET_CLIENT_INFO = "CAP_JDBC_SET_CLIENT_INFO";
  public final static String CAP_JDBC_TRIM_STRING_PADDING = "CAP_JDBC_TRIM_STRING_PADDING";
  public final static String CAP_JDBC_BIND_TIMESTAMPTZ_FROM_POSTGRES_TYPENAME = "CAP_JDBC_BIND_TIMESTAMPTZ_FROM_POSTGRES_TYPENAME";
  public final static String CAP_JDBC_OPTIMIZE_TIMESTAMPTZ_FOR_POSTGRES_EXTRACT = "CAP_JDBC_OPTIMIZE_TIMESTAMPTZ_FOR_POSTGRES_EXTRACT";
  public final static String CAP_JDBC_PARAMETER_METADATA_REQUIRES_EXECUTE = "CAP_JDBC_PARAMETER_METADATA_REQUIRES_EXECUTE";
  public final static String CAP_JDBC_CONVERT_WKB_HEX_STRING = "CAP_JDBC_CONVERT_WKB_HEX_STRING";
  public final static String CAP_JDBC_TRIM_CHAR_PADDING = "CAP_JDBC_TRIM_CHAR_PADDING";
  public final static String CAP_JDBC_MAX_STRING_LENGTH_MEDIUM = "CAP_JDBC_MAX_STRING_LENGTH_MEDIUM";
  public final static String CAP_JDBC_MAX_STRING_LENGTH_XL = "CAP_JDBC_MAX_STRING_LENGTH_XL";

  public final static String CAP_JDBC_BIND_SPATIAL_AS_SQLSERVER_CUSTOM = "CAP_JDBC_BIND_SPATIAL_AS_SQLSERVER_CUSTOM";


  public final static String CAP_JDBC_USE_SINGLE_ROW_FETCH = "CAP_JDBC_USE_SINGLE_ROW_FETCH";

  public final static String CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE = "CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE";

  public final static String CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_SMALL = "CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_SMALL";

  public final static String CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_MEDIUM = "CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_MEDIUM";

  public final static String CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_LARGE = "CAP_JDBC_MAX_ADAPTIVE_FETCH_SIZE_LARGE";
 
  public final static String CAP_JDBC_QUERY_FORCE_PREPARE = "CAP_JDBC_QUERY_FORCE_PREPARE";
  
  //  Do not rely on JDBC metadata for unbounded types length.
  public final static String CAP_JDBC_ADAPTIVE_FETCH_ASSUME_MAX_STRING_LENGTH_FOR_UNBOUNDED = "CAP_JDBC_ADAPTIVE_FETCH_INFER_MAX_LENGTH_FOR_UNBOUNDED";

  // Ignores nullability value returned in JDBC metadata in favor of always declaring the fields nullable
  public final static String CAP_JDBC_METADATA_IGNORE_NULLABILITY = "CAP_JDBC_METADATA_IGNORE_NULLABILITY";

  // Specifies that ints should be treated as bools on ingest.
  public final static String CAP_JDBC_INSERT_COERCE_INT_TO_BOOL = "CAP_JDBC_INSERT_COERCE_INT_TO_BOOL";

  // Enable/Disable network timeouts for non-Tableau drivers
  public final static String CAP_JDBC_USE_NETWORK_TIMEOUT = "CAP_JDBC_USE_NETWORK_TIMEOUT";

  public final static String CAP_JDBC_USE_QUERY_TIMEOUT = "CAP_JDBC_USE_QUERY_TIMEOUT";

  public final static String CAP_JDBC_BIND_SPATIAL_AS_BIGQUERY_CUSTOM = "CAP_JDBC_BIND_SPATIAL_AS_BIGQUERY_CUSTOM";

  public final static String CAP_JDBC_METADATA_BIND_TIMESTAMPTZ_TO_DATETIME = "CAP_JDBC_METADATA_BIND_TIMESTAMPTZ_TO_DATETIME";

  public final static String CAP_JDBC_METADATA_COLUMN_FIELD_CATEGORY = "CAP_JDBC_METADATA_COLUMN_FIELD_CATEGORY";

  // Impersonation properties on datasource
  public final static String APPOPTION_IMPERSONATION_RUNAS_USER = "native_api.datasource_impersonation_runas_principal";
  public final static String APPOPTION_IMPERSONATION_RUNAS_KEYTAB_PATH = "native_api.datasource_impersonation_runas_keytab_path";

  // JDBC keys to indicate runas user if specified
  public final static String APPOPTION_RUNAS_USER = "native_api.datasource_runas_principal";
  public final static String APPOPTION_RUNAS_KEYTAB_PATH = "native_api.datasource_runas_keytab_path";
  /**
   * These keys name JVM system properties; two of them, below, are defined by the JDK itself
   * rather than by this application.
   */
  public final static String SYS_PROPERTY_IS_TABLEAU_SERVER = "tableau.isServer";
  public final static String SYS_PROPERTY_IMP_RUN_AS_USER = "tableau.kerb.imp.service.account";
  public final static String SYS_PROPERTY_IMP_RUN_AS_USER_KEYTAB = "tableau.kerb.imp.service.account.keytab";
  public final static String SYS_PROPERTY_RUN_AS_USER = "tableau.kerb.runas.service.account";
  public final static String SYS_PROPERTY_RUN_AS_USER_KEYTAB = "tableau.kerb.runas.service.account.keytab";
  /**
   * A JDK-defined property that controls transparent NTLM authentication in the JDK's HTTP
   * classes; the JDK reads it, not this class.
   */
  public final static String SYS_PROPERTY_JDK_NTLM_AUTH = "jdk.http.ntlm.transparentAuth";
  /**
   * A standard JDK networking property; when true, the JDK's default proxy selection uses the
   * operating system's proxy settings.
   */
  public final static String SYS_PROPERTY_JDK_USE_SYSTEM_PROXIES = "java.net.useSystemProxies";
  public final static String SYS_PROPERTY_USE_KERBEROS_FOR_RUN_AS_DB_IMPERSONATION = "tableau.kerb.useKerberosForRunasDbImpersonation";
  public final static String SYS_PROPERTY_NETWORK_TIMEOUT_MS = "tableau.connect.networkTimeoutMs";
  public final static String SYS_PROPERTY_CREATE_CONNECTION_ASYNC = "tableau.connect.createConnectionAsync";
  public final static String SYS_PROPERTY_CREATE_CONNECTION_TIMEOUT_RATIO_PERCENT = "tableau.connect.createConnectionTimeoutRatioPercent";
  

  // This SQLState is sent by the datasources if the JDBC driver is used but wasn't found.
  public final static String SQLSTATE_NO_DRIVER = "IM003";
  /**
   * SQLSTATE values are five characters: a two-character class followed by a three-character
   * subclass.
   */
  public final static String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";

  /**
   * These codes keep the five-character SQLSTATE shape with a letter-led class; the SQL standard
   * leaves classes beginning with letters after H to implementations, so they do not collide with
   * standard codes.
   */
  public final static String TABLEAU_SQLSTATE_DRIVER_FETCH_BUFFER_OVERFLOW = "T0316";
  public final static String TABLEAU_SQLSTATE_ARROW_ALLOCATOR_OUT_OF_MEMORY = "T0611";
  public final static String TABLEAU_SQLSTATE_QUERY_TIMED_OUT = "T1204";
  public final static String TABLEAU_SQLSTATE_MISSING_KERBEROS_CONFIG = "T9001";

  public final static String JDBC_DRIVERS_ISOLATED = "jdbc.drivers.isolated";

  // Arrow
  public static final String MAX_RESULT_BUFFER_SIZE = "java.max.result.buffer.size";

  // JDBC
  public static final String ADAPTIVE_FETCH_ROW_SIZE_MULTIPLIER = "java.adaptive.fetch.row.size.multiplier";

  /**
   * Maximum allowed inbound message size, in MB.
   */
  public static final String MAX_GRPC_MESSAGE_SIZE_MB_INBOUND = "java.grpc.max.message.size.inbound";

  /**
   * Maximum allowed outbound message size, in MB.
   */
  public static final String MAX_GRPC_MESSAGE_SIZE_MB_OUTBOUND = "java.grpc.max.message.size.outbound";
  public final static String CUSTOM_PROPERTIES_FILE = "custom-properties-file";

  // Miscellaneous
  public final static String VALUE_ORACLE_CLASS = "oracle";
}
