/*
 * Callback contract with start, end and work hooks taking object arrays.
 */
package com.zalbetia.common;

public interface CallBack {
	public void start();
	public void end(Object[] obj);
	public void doWork(Object... obj);
}
