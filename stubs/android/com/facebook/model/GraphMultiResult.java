// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphMultiResult: a Graph API list result.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
