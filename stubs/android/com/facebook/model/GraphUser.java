// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: a Graph API user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getBirthday();

	String getLink();
}
