/*
 * Lists the five states a TaskStatus reports through getStatusType.
 */
package com.ibm.rational.datacollection.model;

public enum TaskStatusType {
  Idle, Running, Success, Failed, Cancelled;
}
