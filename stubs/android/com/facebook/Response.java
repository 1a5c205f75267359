// Stand-in for the Facebook SDK 3.x com.facebook.Response: the answer to a failed request, which
// carries no Graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	Response() {
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return null;
	}
}
