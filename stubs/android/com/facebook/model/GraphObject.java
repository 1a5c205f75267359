// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphObject: a Graph API object.
package com.facebook.model;

import java.util.Map;

public interface GraphObject {
	Object getProperty(String propertyName);

	Map<String, Object> asMap();
}
