package com.ibm.rational.datacollection.common.internal;

/**
 * Marker interface of the service that contributes the home menu entries.
 */
public interface IHomeMenuService {
}
