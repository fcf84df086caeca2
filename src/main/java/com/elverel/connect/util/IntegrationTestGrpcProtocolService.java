package com.elverel.connect.util;

import com.elverel.connect.grpc.GrpcProtocolService;
import com.elverel.connect.service.ProtocolService;
import com.elverel.jdbc.StubDriver;

import io.micrometer.core.instrument.Tags;

/**
 * The protocol service with the stub JDBC driver registered, so that "jdbc:stub" URLs connect;
 * chosen at start-up by the system property below.
 */
public class IntegrationTestGrpcProtocolService extends GrpcProtocolService {

    public static final String USE_TEST_SERVICE = "tableau.protocolserver.testService";

    public static boolean useTestService() {
        // True only when the property is set to "true", in any case; unset or any other value
        // gives false.
        return Boolean.getBoolean(USE_TEST_SERVICE);
    }

    public IntegrationTestGrpcProtocolService(ProtocolService protocolService, Tags tags) {
        super(protocolService, tags);
        StubDriver.register();
    }
}
