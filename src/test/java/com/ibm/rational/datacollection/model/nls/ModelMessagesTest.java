/*
 * Checks ModelMessages: a message with no arguments, one with two substitutions, and the lookup of
 * a key that does not exist.
 */
package com.ibm.rational.datacollection.model.nls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ModelMessagesTest {

	@Test
	public void messagesWithAndWithoutSubstitutions() {
		assertEquals("The URL is empty.", ModelMessages.getServerString(ModelMsgKey.RESOURCEGROUP_UTIL_URL_EMPTY));
		// Arguments fill the placeholders by position, so R, B reads as "B of R".
		assertEquals("The base resource group B of R is not found.", ModelMessages.getClientStringByDefault(
				ModelMsgKey.MAPPINGPARSER_ERROR_RESOURCE_BASERG_NOTFOUND, "R", "B"));
		// An unknown key is returned unchanged instead of raising an error.
		assertEquals("NO_SUCH_KEY", ModelMessages.getServerString("NO_SUCH_KEY"));
	}
}
