package com.galroto.teamforge.ia.consumer.impl;

import com.galroto.teamforge.ia.consumer.IntegratedAppConsumer;

/**
 * Creates the consumer for the service type of an integrated application.
 */
public final class IntegratedAppConsumerFactory {

    /** Service type of integrated applications that offer a REST service. */
    public static final String SERVICE_TYPE_REST = "REST";

    private static final IntegratedAppConsumerFactory INSTANCE = new IntegratedAppConsumerFactory();

    private IntegratedAppConsumerFactory() {
    }

    public static IntegratedAppConsumerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param serviceType the service type of the application; only "REST" has a consumer, SOAP
     *        applications are called through Axis calls
     * @param endPoint the address of the application's service
     * @param appName the name of the application
     * @return a new consumer for the application
     * @throws IllegalArgumentException for any other service type
     */
    public IntegratedAppConsumer createConsumer(String serviceType, String endPoint, String appName) {
        if (SERVICE_TYPE_REST.equals(serviceType)) {
            return new IntegratedAppRestConsumer(endPoint, appName);
        }
        throw new IllegalArgumentException("No consumer for service type " + serviceType + " of " + appName);
    }
}
