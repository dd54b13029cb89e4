/*
 * Lists the delivery kinds a TableMapping reports through getDeliveryType.
 */
package com.ibm.rational.datacollection.model;

public enum DeliveryType
{
    UPDATE_INSERT, UPDATE, APPEND, INSERT, REPLACE
}
