/*
 * Renders query text from named templates: getQuery fetches a template from the shared
 * TemplateController, sets each map entry as an attribute, and returns the rendered string.
 */
package com.ibm.rational.datacollection.service.internal.sparql;

import com.ibm.rational.datacollection.common.exception.CommonException;

import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;

public class TemplateRegistry {
	private static TemplateRegistry INSTANCE = null;
	private TemplateController controller = null;

	private TemplateRegistry() {
		controller = TemplateController.getController();
	}

	public static synchronized TemplateRegistry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TemplateRegistry();
		}

		return INSTANCE;
	}

	public String getQuery(String groupName, String templateName,
			Map<String, Object> paramMap) throws CommonException {
		StringTemplate template = controller.getTemplate(groupName,
				templateName);
		// Attributes go onto the template returned by getInstanceOf for this call, so one caller's
		// values do not show up in another caller's query.
		template.setAttributes(paramMap);			

		return template.toString();
	}
}
