/*
 * Answers every check call with SERVING, ignoring the request's service name and reading no state,
 * so a reply shows only that the server is up and taking calls.
 */
package com.elverel.connect.grpc;

import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.StreamObserver;

/**
 * The standard gRPC health check: a server that answers is serving.
 */
public class HealthGrpcService extends HealthGrpc.HealthImplBase {

    @Override
    public void check(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver) {
        responseObserver.onNext(HealthCheckResponse.newBuilder()
                .setStatus(HealthCheckResponse.ServingStatus.SERVING)
                .build());
        // Ends the unary call after its one response; without it the client would keep waiting for
        // the call to finish.
        responseObserver.onCompleted();
    }
}
