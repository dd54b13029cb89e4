/*
 * Routes REST requests to handler objects. mapUriToResource splits the request URI on slashes and
 * returns a new resource chosen by its first one or two segments, or null when nothing matches.
 * Paths under resource/ pick one of seven handlers by their second segment, while exporter,
 * importer, appGroupDescription and logger are matched by the first segment alone.
 */
package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.service.internal.rest.AbstractDataCollectionRestService;
import com.ibm.rational.datacollection.service.internal.rest.AbstractResource;
import com.ibm.rational.datacollection.service.internal.rest.AppGroupDescriptionResource;
import com.ibm.rational.datacollection.service.internal.rest.BaseResourceGroupResource;
import com.ibm.rational.datacollection.service.internal.rest.ConfigurationResource;
import com.ibm.rational.datacollection.service.internal.rest.ExporterResource;
import com.ibm.rational.datacollection.service.internal.rest.ImporterResource;
import com.ibm.rational.datacollection.service.internal.rest.LoggerResource;
import com.ibm.rational.datacollection.service.internal.rest.MapGroupResource;
import com.ibm.rational.datacollection.service.internal.rest.PropertiesResource;
import com.ibm.rational.datacollection.service.internal.rest.ResourceGroupResource;
import com.ibm.rational.datacollection.service.internal.rest.ScheduledTaskResource;
import com.ibm.rational.datacollection.service.internal.rest.TaskResource;

/**
 * <li> Data Collection Service implementation.
 * 
 */
public class DataCollectionService extends AbstractDataCollectionRestService {
	
	/**
	 * @see com.ibm.rational.datacollection.service.internal.rest.AbstractDataCollectionRestService#mapUriToResource(java.lang.String)
	 */
	@Override
	protected AbstractResource mapUriToResource(String uri) {
		
		AbstractResource resource = null;
		// String.split drops trailing empty strings, so "resource/task/" gives [resource, task]. A
		// leading slash, as in "/resource/task", gives an empty first element, and then no branch
		// matches.
		String[] pathElements = uri.split("/"); //$NON-NLS-1$
		
		// An empty uri splits to [""], and "resource" alone to ["resource"], so nothing matches
		// here and the result is null.
		if ("resource".equals(pathElements[0]) && pathElements.length > 1) { //$NON-NLS-1$
			// Only the second segment is compared, so "resource/task/42" still yields a
			// TaskResource; deeper segments are not checked here.
			if ("resourceGroup".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new ResourceGroupResource();
			} else if ("baseResourceGroup".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new BaseResourceGroupResource();
			} else if ("task".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new TaskResource();
			} else if ("configuration".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new ConfigurationResource();
			} else if ("mapGroup".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new MapGroupResource();
			} else if ("schedule".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new ScheduledTaskResource();
			} else if ("properties".equals(pathElements[1])) { //$NON-NLS-1$
				resource = new PropertiesResource();
			}
		} else if ("exporter".equals(pathElements[0])) { //$NON-NLS-1$
			// Top-level names match on the first segment only, so both "exporter" and
			// "exporter/a/b" give an ExporterResource.
			resource = new ExporterResource();
		} else if ("importer".equals(pathElements[0])) { //$NON-NLS-1$
			resource = new ImporterResource();
		} else if ("appGroupDescription".equals(pathElements[0])) { //$NON-NLS-1$
			resource = new AppGroupDescriptionResource();
		} else if ("logger".equals(pathElements[0])) { //$NON-NLS-1$
			resource = new LoggerResource();
		}
		
		// Null signals that no handler exists for the URI. Each call creates a new instance, so no
		// handler object is shared between calls.
		return resource;
	}
}
