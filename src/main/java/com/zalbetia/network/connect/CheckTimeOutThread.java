/*
 * Watchdog for the slave connection: run loops forever, calling checkNetwork every 150 s.
 * checkNetwork disconnects ConnectionManager.slaveClient once more than 305 s have passed since
 * its last received packet, as stamped by SlaveIoHandler, and returns false only in that case.
 */
package com.zalbetia.network.connect;

public class CheckTimeOutThread extends Thread {

    private static CheckTimeOutThread mThread = null;
    private boolean isRunning = false;

    public static CheckTimeOutThread getInstance() {
        if (mThread == null) {
            mThread = new CheckTimeOutThread();
        }
        return mThread;
    }

    @Override
    public void run() {
        isRunning = true;
        while (true) {
            checkNetwork();
            try {
                // 2500 * 60 = 150000 ms, so with the 305 s limit a silent connection is dropped
                // between about 305 and 455 s after its last packet.
                Thread.sleep(2500 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean checkNetwork() {
        if (ConnectionManager.slaveClient != null && ConnectionManager.slaveClient.isConnected()) {
            // no packet received for too long: drop the connection
            if (System.currentTimeMillis() - ConnectionManager.slaveClient.getLastPacketReceivedTime() > (305 * 1000)) {
                ConnectionManager.slaveClient.disconnect();
                return false;
            }
        }
        return true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }
}
