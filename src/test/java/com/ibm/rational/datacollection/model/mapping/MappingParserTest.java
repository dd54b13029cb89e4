/*
 * Parses Turtle mapping files from test resources with MappingParser into the static
 * MapGroupStorage, then checks the object graph the ETL reads. This graph is made of map group,
 * base resource group, resource group, resource, table mappings, lookup, filter and transforms,
 * and many of these are one shared instance reached from several sides. A second test shows that
 * the database type passed to the parser selects the DB transform statement and that a later parse
 * removes everything loaded before. Because storage is static, each test parses before it reads
 * anything.
 */
package com.ibm.rational.datacollection.model.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MappingParserTest {

	/**
	 * Reads a file from the /mapping-test/ classpath folder as UTF-8 into a Jena Model; a missing
	 * file fails with a NullPointerException when the reader is built.
	 */
	private static Model read(String name) {
		return RDFUtil.getModel(new InputStreamReader(
				MappingParserTest.class.getResourceAsStream("/mapping-test/" + name), StandardCharsets.UTF_8));
	}

	/**
	 * Linear search by name: the first match is returned, null when none matches.
	 */
	private static TableMapping table(List<TableMapping> tables, String name) {
		for (TableMapping tm : tables) {
			if (name.equals(tm.getName()))
				return tm;
		}
		return null;
	}

	@Test
	public void parsedMappingIsWhatTheETLReads() throws Exception {
		// The schema prefix is static and could carry over from another test, so it is cleared
		// before parsing.
		MapGroupStorage.DB_SCHEMA_PREFIX = null;
		// Parsing fills MapGroupStorage as a side effect and returns nothing the test uses.
		MappingParser.parseRDFToMapGroupMap(read("issues.ttl"), DBType.DERBY);
		assertTrue(MapGroupStorage.isInitialized());

		// the map group, its base resource group and resource group, all shared instances
		MapGroup mg = MapGroupStorage.getMapGroup("IssueMG");
		assertEquals("Issues", mg.getTitle());
		BaseResourceGroup brg = MapGroupStorage.getBaseResourceGroupFromStorage("CustomBaseResourceGroup");
		// Compared with equals because only the list wrapper differs.
		assertEquals(Collections.singletonList(brg), mg.getBaseResourceGroups());
		ResourceGroup rg = MapGroupStorage.getResourceGroupFromStorage("ISSUES");
		// assertSame checks identity: the one ResourceGroup object is reached from the base group,
		// by URL lookup, and points back to that same base group.
		assertSame(rg, brg.getResourceGroups().get(0));
		assertSame(rg, MapGroupStorage.getResourceGroupFromBRGByURL("http://localhost:8080/issues", "CustomBaseResourceGroup"));
		assertSame(brg, rg.getBaseResourceGroup());
		assertEquals(RGType.DATASERVICE, rg.getType());
		assertEquals(AuthType.BASIC, rg.getAuthType());
		// The password comes back exactly as written in the mapping.
		assertEquals("secret", rg.getPassword());
		assertEquals("F", rg.getLoadType());
		assertEquals(Collections.singletonList("IssueMG"), MapGroupStorage.getAvailableMGs());
		// A LOCAL transformation on a resource group parameter, holding a statement for the ETL to
		// evaluate.
		Transformation paramTransform = rg.getDCSParameters().get(0).getTransformation();
		assertEquals(TransformType.LOCAL, paramTransform.getType());
		assertEquals("getdcslastmodifiedtime('issues')", paramTransform.getStatement());

		// the resource, shared by the base resource group and the map group, loads both tables
		DCSResource resource = mg.getContainedResources().get(0);
		// The map group and the base resource group hold the same resource object.
		assertSame(resource, brg.getResources().get(0));
		assertEquals("/issues/issue", resource.getBaseXPath());
		TableMapping issue = table(resource.getTableMappings(), "ISSUE");
		TableMapping project = table(resource.getTableMappings(), "PROJECT");
		assertTrue(mg.getContainedTableMappings().contains(issue) && mg.getContainedTableMappings().contains(project));
		// The project table is parsed as the dimension subtype, which the lookup below targets.
		assertTrue(project instanceof DimensionTableMapping);
		// Only the table name is quoted in the qualified name, not the schema.
		assertEquals("RIODS.\"ISSUE\"", issue.getQualifiedName());
		assertEquals("ISSUE_ID", issue.getSurrogateKey());
		// REFERENCE_ID is the delivery key that the ETL uses to match existing rows.
		assertEquals(Arrays.asList("REFERENCE_ID"), ModelUtil.getDeliveryKeyNamesFromTableMapping(issue, false));

		// the lookup: same parent table object, its key column and the not-match rule
		LookupColumnMapping lookup = ModelUtil.getLookupColumnsFromTableMapping(issue).get(0);
		// The lookup's parent is the same object as the PROJECT table mapping, not a copy.
		assertSame(project, lookup.getParentTableMapping());
		assertEquals("PROJECT_ID", lookup.getParentColumn());
		assertEquals(NotMatchType.DEFAULT, lookup.getNotMatchType());
		assertEquals("EXTERNAL_ID", lookup.getLookupKeys().get(0).getName());
		assertEquals("/issues/issue/projectId", lookup.getPredicates().get(0).getXPath());

		// the filter
		List<DataFilter> filters = ModelUtil.getFiltersFromTableMappings(issue);
		// The EXCLUDE filter on the state xpath with value Deleted drops matching issues.
		assertEquals(ActionType.EXCLUDE, filters.get(0).getActionType());
		assertEquals(Arrays.asList("Deleted"), filters.get(0).getValues());
		assertEquals("/issues/issue/state", filters.get(0).getPredicate().getXPath());

		// the DB transform chosen for Derby refers to its predicate; getparameter names the parameter
		ColumnMapping summary = ModelUtil.getColumnMappingByName(issue.getColumnMappings(), "SUMMARY");
		// With DERBY the statement is UCASE; the next test shows DB2 giving UPPER for the same
		// mapping.
		assertEquals(TransformType.DB, summary.getTransformation().getType());
		assertEquals("UCASE(?title)", summary.getTransformation().getStatement());
		// For a DB transform the referred objects are Predicate instances carrying xpaths.
		assertEquals("/issues/issue/title", ((Predicate) summary.getTransformation().getReferObjs().get(0)).getXPath());
		Transformation since = ModelUtil.getColumnMappingByName(issue.getColumnMappings(), "SINCE").getTransformation();
		// For getparameter the referred object is the parameter name as a plain string.
		assertEquals("getparameter", since.getStatement());
		assertEquals(Arrays.asList("since"), since.getReferObjs());
	}

	@Test
	public void secondParseReplacesTheFirst() throws Exception {
		// The same file parsed for DB2 selects a different SUMMARY statement.
		MappingParser.parseRDFToMapGroupMap(read("issues.ttl"), DBType.DB2);
		ColumnMapping summary = ModelUtil.getColumnMappingByName(table(
				MapGroupStorage.getMapGroup("IssueMG").getContainedTableMappings(), "ISSUE").getColumnMappings(), "SUMMARY");
		assertEquals("UPPER(?title)", summary.getTransformation().getStatement());

		// Parsing sql.ttl replaces the whole storage, so no map group or resource group from
		// issues.ttl remains.
		MappingParser.parseRDFToMapGroupMap(read("sql.ttl"), DBType.DERBY);
		assertNull(MapGroupStorage.getMapGroup("IssueMG"));
		assertNull(MapGroupStorage.getResourceGroupFromStorage("ISSUES"));
		// CleanMG is parsed as an SQLMapGroup, which carries its pure SQL statements.
		SQLMapGroup sqlMG = (SQLMapGroup) MapGroupStorage.getMapGroup("CleanMG");
		assertEquals("DELETE FROM RIODS.ISSUE", sqlMG.getPureSQLs().get(0).getStatement());
		assertEquals(Collections.singletonList("CleanMG"), MapGroupStorage.getAvailableMGs());
	}
}
