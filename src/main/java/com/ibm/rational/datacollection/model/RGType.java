/*
 * Lists the kinds a ResourceGroup reports through getType and setType.
 */
package com.ibm.rational.datacollection.model;

public enum RGType {
  DATASERVICE, RDF, DB;
}
