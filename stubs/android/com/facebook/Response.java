// Stand-in for the Facebook SDK 3.x com.facebook.Response: the answer to a failed request.
package com.facebook;

public class Response {
	Response() {
	}
}
