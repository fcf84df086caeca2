/*
 * Serves an OData service over HTTP through the Protocol interface. Queries, table metadata and
 * the table list all become GET requests resolved against the service root, and each JSON reply
 * must hold a "value" array before it is used. The constructor builds a Basic authorization header
 * when a username is given. It then fetches the service document once, which checks that the
 * service answers and records its OData-Version header. Result sets come back as ODataResultSet,
 * which calls get again to follow paging links. Calls with no OData counterpart throw an
 * ODataException carrying 501.
 */
package com.elverel.odata;

import com.elverel.connect.ProtocolServerConstants;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A protocol over an OData v4 service that answers JSON. The URL is the service root; a query is
 * the path and options after it, such as "Products?$top=2"; the tables are the entity sets that
 * the service document lists.
 */
public class ODataProtocolImpl implements Protocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);
    /**
     * One mapper for the whole class, because the static parse reads every response body with it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only 200 counts as success; send rejects any other status, including other 2xx codes.
     */
    private static final int HTTP_OK = 200;

    private final long m_protocolId;
    private final URI m_serviceRoot;
    /**
     * The complete header value, or null when no username was given; send adds the header only
     * when this is set.
     */
    private final String m_authorization;
    /**
     * One client per protocol object, shared by every request it sends.
     */
    private final HttpClient m_client = HttpClient.newHttpClient();
    /**
     * Read once at construction; it is "4.0" when the service omits the header.
     */
    private final String m_serverVersion;

    public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties,
                             HashMap<String, String> attr) throws Exception {
        m_protocolId = protocolId;
        // The trailing slash matters because URI.resolve replaces the last path segment. With a
        // root ending in "/svc", the link "Products" would land beside svc. With "/svc/", it lands
        // under svc.
        m_serviceRoot = URI.create(url.endsWith("/") ? url : url + "/");
        String userName = properties.get(ProtocolServerConstants.PROPERTY_USERNAME);
        // A missing password counts as empty, so a username "u" alone encodes "u:".
        m_authorization = userName == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (userName + ":" + properties.getOrDefault(ProtocolServerConstants.PROPERTY_PASSWORD, ""))
                        .getBytes(StandardCharsets.UTF_8));
        // Fetching the service document here makes a wrong URL, a non-200 status or bad
        // credentials fail at construction rather than at the first query.
        HttpResponse<String> response = send(m_serviceRoot);
        m_serverVersion = response.headers().firstValue("OData-Version").orElse("4.0");
        // The parsed tree is discarded; the call only checks that the service document has the
        // expected shape.
        parse(response);
        LOGGER.info("Opened OData protocol {}.", protocolId);
    }

    private HttpResponse<String> send(URI uri) throws Exception {
        // Every request is a GET asking for JSON, with the stored authorization when there is one.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Accept", "application/json");
        if (m_authorization != null) {
            request.header("Authorization", m_authorization);
        }
        // The whole body is read into a String before the status is checked.
        HttpResponse<String> response = m_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != HTTP_OK) {
            // The HTTP status becomes the exception's response code, so a 401 or 404 from the
            // service reaches the caller unchanged.
            throw new ODataException(String.format("OData request to %s failed with HTTP %d.", uri,
                    response.statusCode()), response.statusCode());
        }
        return response;
    }

    /**
     * An OData JSON response is an object with a "value" array.
     */
    private static JsonNode parse(HttpResponse<String> response) throws ODataException {
        try {
            JsonNode body = MAPPER.readTree(response.body());
            // The null check and path() together reject a body that gives no tree and an object
            // that lacks a "value" array, for example an error object.
            if (body != null && body.path("value").isArray()) {
                return body;
            }
        } catch (JsonProcessingException e) {
            // Malformed JSON is only logged here and then falls through to the same format error
            // as well-formed JSON of the wrong shape.
            LOGGER.warn("OData response is not JSON.");
        }
        // By this point send has accepted the response, so the code carried here is 200.
        throw new ODataException(ProtocolServerConstants.IDS_ERR_ODATA_BAD_FORMAT, response.statusCode());
    }

    /**
     * Fetches a page by a link relative to the service root, or absolute like @odata.nextLink.
     */
    JsonNode get(String link) throws Exception {
        // Package-private so that ODataResultSet can fetch later pages through the same client and
        // authorization.
        return parse(send(m_serviceRoot.resolve(link)));
    }

    @Override
    public long getProtocolId() {
        return m_protocolId;
    }

    @Override
    public String getDriverName() {
        return "OData";
    }

    @Override
    public String getDriverVersionString() {
        return "4.0";
    }

    @Override
    public String getServerVersionString() {
        return m_serverVersion;
    }

    @Override
    public boolean isConnected(int timeoutSeconds) {
        // Reachability is tested by fetching the service document again. Any failure, including a
        // non-200 status, is logged and reported as false rather than thrown.
        try {
            send(m_serviceRoot);
            return true;
        } catch (Exception e) {
            LOGGER.warn("OData service is not reachable.", e);
            return false;
        }
    }

    @Override
    public boolean mustSetClientInfo() {
        return false;
    }

    @Override
    public ProtobufResultSet runQuery(String query, DataStream.Row parameters, Optional<Duration> timeout)
            throws Exception {
        // A leading slash is dropped because resolve would treat "/Products" as a path from the
        // host root and lose the service path.
        return new ODataResultSet(this, get(query.startsWith("/") ? query.substring(1) : query));
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table,
                                                         boolean escapeUnderscore) throws Exception {
        // A table's columns come only from its first entity, fetched with $top=1. An empty entity
        // set makes path(0) a missing node, which toMetadata rejects with the empty-result error.
        return ODataResultSet.toMetadata(get(table + "?$top=1").path("value").path(0));
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery, long queryHash,
                                                         Optional<Duration> timeout) throws Exception {
        // The first page is fetched only to read its metadata; try-with-resources closes the
        // result set afterwards.
        try (ProtobufResultSet resultSet = runQuery(query, DataStream.Row.getDefaultInstance(), timeout)) {
            return resultSet.getProtobufMetadata();
        }
    }

    /**
     * The entity sets of the service document, as one TABLE_NAME column.
     */
    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table,
                                             boolean includeSystemTables, boolean escapeUnderscores)
            throws Exception {
        // The rows are built in the same shape as a response page, a "value" array with no
        // nextLink, so ODataResultSet emits them as a single block.
        ObjectNode tables = MAPPER.createObjectNode();
        ArrayNode rows = tables.putArray("value");
        // An empty link resolves to the service root itself, which is the service document.
        for (JsonNode entry : get("").path("value")) {
            // An entry without a kind is taken as an entity set; entries of any other kind are
            // skipped.
            if (entry.path("kind").asText("EntitySet").equals("EntitySet")) {
                // If no entity set is listed, rows stays empty and the ODataResultSet constructor
                // throws the empty-result error.
                rows.addObject().put("TABLE_NAME", entry.path("name").asText());
            }
        }
        return new ODataResultSet(this, tables);
    }

    @Override
    public void close() {
        // Nothing is released here; closing only logs.
        LOGGER.info("Closed OData protocol {}.", m_protocolId);
    }

    private static ODataException notImplemented(String call) {
        // Every unsupported call fails the same way, with a message naming the call and a 501
        // code.
        return new ODataException(call + " is not available for OData.", ODataException.NOT_IMPLEMENTED);
    }

    @Override
    public void setCapability(String key, String value) throws ODataException {
        throw notImplemented("setCapability");
    }

    @Override
    public void setClientInfo(Map<String, String> clientInfo) throws ODataException {
        throw notImplemented("setClientInfo");
    }

    @Override
    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws ODataException {
        throw notImplemented("readPrimaryKeys");
    }

    @Override
    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws ODataException {
        throw notImplemented("readForeignKeys");
    }

    @Override
    public ProtobufResultSet enumerateCatalogs() throws ODataException {
        throw notImplemented("enumerateCatalogs");
    }

    @Override
    public ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean escapeUnderscores)
            throws ODataException {
        throw notImplemented("enumerateSchemas");
    }

    @Override
    public String getDialectProperties() throws ODataException {
        throw notImplemented("getDialectProperties");
    }

    @Override
    public DataInserter makeDataInserter(String query, long queryHash) throws ODataException {
        throw notImplemented("makeDataInserter");
    }
}
