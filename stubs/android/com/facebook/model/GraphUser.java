// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: a Graph API user.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getName();

	String getBirthday();

	String getLink();

	Object getProperty(String propertyName);

	Map<String, Object> asMap();
}
