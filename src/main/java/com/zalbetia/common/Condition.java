/*
 * Lets threads block on one monitor until another wakes every waiter.
 */
package com.zalbetia.common;

public class Condition {

	public Condition(){
		
	}
	public synchronized void _notify() throws InterruptedException{
		notifyAll();
	}
	public synchronized void _wait() throws InterruptedException{
		wait();
	}
}
