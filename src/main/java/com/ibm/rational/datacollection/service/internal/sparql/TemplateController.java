/*
 * Loads StringTemplate group files shipped under /querytemplates in the activator's bundle and
 * hands out templates by group name and template name. The first getController call builds the
 * single instance, whose constructor collects the entry paths and parses every file right away.
 * Each file is opened through a platform:/plugin URL, parsed into a group, and stored in a static
 * map under the name the group declares. getTemplate later looks a group up in that map and asks
 * it for a template.
 */
package com.ibm.rational.datacollection.service.internal.sparql;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.service.internal.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateController {
	private static final Log logger = LogFactory.getLog(TemplateController.class);
	private static TemplateController INSTANCE = null;
	/**
	 * Keyed by the name declared inside each group file, not by the file path, so a later file
	 * declaring the same group name replaces the earlier one.
	 */
	private static Map<String, StringTemplateGroup> templateMap = new HashMap<String, StringTemplateGroup>();
	/**
	 * Bundle symbolic name mapped to the entry paths found under /querytemplates.
	 */
	private Map<String, List<String>> bundlePaths = new HashMap<String, List<String>>();
	
	private TemplateController() {
		// Populate the provider list
		registerProviders();
	}
	
	public static TemplateController getController() {
		if(INSTANCE == null) {
			INSTANCE = new TemplateController();
		}
		
		return INSTANCE;
	}
	
	private synchronized void registerProviders() {
		// Collect the query templates shipped in this bundle
		String name = Activator.getContext().getBundle().getSymbolicName(); 
		Enumeration<URL> enumeration = Activator.getContext().getBundle()
				.findEntries("/querytemplates", "*", true);
		List<String> paths = new ArrayList<String>();
		while (enumeration.hasMoreElements()) {
			URL url = enumeration.nextElement();
			paths.add(url.getPath());
		}
		
		// The paths must be registered before loading, because loadTemplatesFromBundles walks this
		// map.
		bundlePaths.put(name, paths);
		
		loadTemplatesFromBundles();
	}
	
	private void loadTemplatesFromBundles() {
		for(String name : bundlePaths.keySet()) {
			for(String path : bundlePaths.get(name)) {
				// An IOException is logged for that one path and loading goes on with the next
				// path.
				try {
					readTemplateFromBundle(name, path);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
			
	}
	
	private synchronized StringTemplateGroup readTemplateFromBundle(String bundleName, String templateFilePath) throws IOException {
		// Template files are decoded as UTF-8.
		Reader r = new InputStreamReader(getContent(bundleName, templateFilePath), "UTF-8");
		try {
			StringTemplateGroup templates = new StringTemplateGroup(r, DefaultTemplateLexer.class);
			templateMap.put(templates.getName(), templates);
			
			return templates;
		} finally {
			// Closing the reader also closes the stream opened by getContent.
			r.close();
		}
	}
	
    private InputStream getContent(String bundleName, String templateFilePath) throws IOException {
		// For bundle "b" and path "p/q.stg" this builds "platform:/plugin/b/p/q.stg".
		StringBuilder buf = new StringBuilder("platform:/plugin/");
		buf.append(bundleName);
		buf.append("/");
		buf.append(templateFilePath);
		String templateFile = buf.toString();
					
		URL url = new URL(templateFile);
		return url.openStream();
    }
    
	/**
	 * A missing group and a missing template raise the same error key with the template name as
	 * argument, so callers cannot tell them apart.
	 */
	protected StringTemplate getTemplate(String groupName, String templateName)
			throws  CommonException {

		StringTemplateGroup group = templateMap.get(groupName);
		if (group == null) {
			throw new CommonException("TemplateStore_ERROR_TemplateNotFound",
					new Object[] { templateName });
		}

		StringTemplate template = group.getInstanceOf(templateName);
		if (template == null) {
			throw new CommonException("TemplateStore_ERROR_TemplateNotFound",
					new Object[] { templateName });
		}

		return template;
	}
	
	public Set<String> getLoadedBundles() {
		// This is the map's live key set, not a copy.
		return bundlePaths.keySet();
	}

}
