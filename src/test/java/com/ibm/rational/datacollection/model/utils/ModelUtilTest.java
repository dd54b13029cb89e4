/*
 * Exercises model helpers: dropping rows by a resource group's local data filters, delivery keys
 * of a table mapping, prefix stripping in predicate XPaths, byte-length padding, cloning and
 * equality. Each filter case builds a fresh data-service resource group with one filter on a
 * single XPath, so no case shares state with another.
 */
package com.ibm.rational.datacollection.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ModelUtilTest {

	/**
	 * The same path keys both the filter's predicate and the row's column map; that match is how
	 * the filter finds the value it tests.
	 */
	private static final String XPATH = "/item/state";

	/** Whether a row whose column holds value is filtered out by one filter. */
	private static boolean filtered(ActionType action, String value, String... filterValues) {
		// Returns true when the row is filtered out; a null value leaves the key out of the row,
		// modelling a missing column.
		ResourceGroup rg = ModelUtil.createResourceGroup("rg");
		rg.setType(RGType.DATASERVICE);
		DataFilter filter = ModelUtil.createDataFilter(FilterType.LOCAL, action,
				ModelUtil.createPredicate(XPATH, null, null, null));
		filter.getValues().addAll(Arrays.asList(filterValues));
		Map<String, InColumn> row = new HashMap<String, InColumn>();
		if (value != null) {
			InColumn column = ModelUtil.createInColumn();
			column.setValue(value);
			row.put(XPATH, column);
		}
		return ModelUtil.isInRowFilted(rg, Collections.singletonList(filter), row);
	}

	@Test
	public void valueFiltersKeepOrDropRows() {
		// INCLUDE keeps a row only when its value is one of the filter values, and drops a row
		// whose column is missing.
		assertFalse(filtered(ActionType.INCLUDE, "Open", "Open", "New"));
		assertTrue(filtered(ActionType.INCLUDE, "Closed", "Open"));
		assertTrue(filtered(ActionType.INCLUDE, null, "Open"));
		// EXCLUDE drops a matching value but keeps a missing column.
		assertTrue(filtered(ActionType.EXCLUDE, "Deleted", "Deleted"));
		assertFalse(filtered(ActionType.EXCLUDE, "Open", "Deleted"));
		assertFalse(filtered(ActionType.EXCLUDE, null, "Deleted"));
		// CONTAIN tests substrings: "Closed" holds no "pen", so that row is dropped, while "Open"
		// is kept; NOTCONTAIN is the reverse.
		assertTrue(filtered(ActionType.CONTAIN, "Closed", "pen"));
		assertFalse(filtered(ActionType.CONTAIN, "Open", "pen"));
		assertTrue(filtered(ActionType.NOTCONTAIN, "Open", "pen"));
		assertFalse(filtered(ActionType.NOTCONTAIN, "Closed", "pen"));
		// NOTSTART drops values beginning with a filter value.
		assertTrue(filtered(ActionType.NOTSTART, "tmp_1", "tmp_"));
		assertFalse(filtered(ActionType.NOTSTART, "item_1", "tmp_"));
	}

	@Test
	public void timeAndNullFilters() {
		String bound = "2020-01-02 00:00:00.0";
		// NOTTIMEBEFORE drops a time earlier than the bound, keeps one equal to it, and drops text
		// that is not a time at all.
		assertTrue(filtered(ActionType.NOTTIMEBEFORE, "2020-01-01 00:00:00.0", bound));
		assertFalse(filtered(ActionType.NOTTIMEBEFORE, bound, bound));
		assertTrue(filtered(ActionType.NOTTIMEBEFORE, "not a time", bound));
		// NOTNULL needs no filter values and drops a row whose column is missing.
		assertTrue(filtered(ActionType.NOTNULL, null));
		assertFalse(filtered(ActionType.NOTNULL, "x"));
		// a value filter without values does nothing
		assertFalse(filtered(ActionType.INCLUDE, "x"));
	}

	@Test
	public void deliveryKeysOfATable() {
		// With no column mappings yet, the key list is null, while the name list asked with true
		// still holds ISSUE_ID, given when the mapping was created.
		TableMapping tm = ModelUtil.createTableMapping("ISSUE", "RIODS", null, "ISSUE_ID", "map");
		assertNull(ModelUtil.getDeliveryKeysFromTableMapping(tm));
		assertEquals(Arrays.asList("ISSUE_ID"), ModelUtil.getDeliveryKeyNamesFromTableMapping(tm, true));
		// The boolean marks REFERENCE_ID as a delivery key; SUMMARY, marked false, is the normal
		// column that containedNormalColumnMapping finds.
		tm.getColumnMappings().add(ModelUtil.createColumnMapping("REFERENCE_ID", true, tm));
		tm.getColumnMappings().add(ModelUtil.createColumnMapping("SUMMARY", false, tm));
		assertEquals(1, ModelUtil.getDeliveryKeysFromTableMapping(tm).size());
		assertEquals(Arrays.asList("REFERENCE_ID"), ModelUtil.getDeliveryKeyNamesFromTableMapping(tm, false));
		// Column-mapping keys come first and ISSUE_ID last.
		assertEquals(Arrays.asList("REFERENCE_ID", "ISSUE_ID"), ModelUtil.getDeliveryKeyNamesFromTableMapping(tm, true));
		assertTrue(ModelUtil.containedNormalColumnMapping(tm));
	}

	@Test
	public void resourceGroupTextHidesThePassword() {
		ResourceGroup rg = ModelUtil.createResourceGroup("rg");
		rg.setUser("etl");
		rg.setPassword("s3cret");
		// The user may appear in the text, but the password must not.
		assertFalse(rg.toString().contains("s3cret"));
	}

	@Test
	public void predicateXPathsLoseTheirPrefixes() {
		// Prefixes are stripped from attribute names as well as element names.
		assertEquals("/feed/entry[@type='bug']",
				ModelUtil.createPredicate("/a:feed/a:entry[@b:type='bug']", null, null, null).getXPath());
	}

	@Test
	public void paddingCutsToTheByteLength() {
		// The expected values count é as two bytes: "a" plus one é is 1+2 = 3 and two é are 2+2 =
		// 4, so a character that would cross the limit is left out, never split.
		assertEquals("a\u00e9", StringUtil.padString(3, "a\u00e9\u00e9", ' '));
		assertEquals("\u00e9\u00e9", StringUtil.padString(4, "\u00e9\u00e9\u00e9", ' '));
	}

	@Test
	public void newRowClonesEmpty() throws Exception {
		assertTrue(ModelUtil.createInRow().clone().getInColumns().isEmpty());
	}

	@Test
	public void queryXPathsWithTheSameXPathAreEqual() {
		// Two separate instances built from one XPath must compare equal.
		assertEquals(ModelUtil.createQueryXPath(XPATH), ModelUtil.createQueryXPath(XPATH));
	}
}
