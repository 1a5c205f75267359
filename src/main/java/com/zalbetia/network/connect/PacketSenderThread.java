/*
 * A single sender thread drains a queue of outgoing packets onto ConnectionManager.slaveClient.
 * Packets taken before the slave login is done are parked in a second queue. They return to the
 * main queue only when sendAllPacketInQueue runs after loggedInSlaveServer turns true. Chat
 * messages, stickers and locations get a 15 s timer that requeues the packet once, and on the
 * following timeout the stored message is marked with a failure state.
 */
package com.zalbetia.network.connect;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketSenderThread extends Thread {

    /**
     * Holder class: class initialization creates INSTANCE lazily and only once, on the first
     * getInstance call.
     */
    private static class PacketSenderThreadHolder {
        private static final PacketSenderThread INSTANCE = new PacketSenderThread();
    }
    /**
     * Latest resend task per message id; a reschedule for the same id replaces the previous entry.
     */
    public static final Map<Integer, TimerTask> timerTasks = new HashMap<Integer, TimerTask>();

    private final LinkedBlockingQueue packetQueue = new LinkedBlockingQueue();
    private final Timer sendMsgTimer = new Timer();
    private final LinkedBlockingQueue queueNotLogin = new LinkedBlockingQueue();
    private boolean running = false;

    private PacketSenderThread() {
        super("PacketSenderThread");
    }

    public static PacketSenderThread getInstance() {
        return PacketSenderThreadHolder.INSTANCE;
    }

    public void send(Packet packet) {
        try {
            packetQueue.put(packet);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (!running) {
            running = true;
            while (running) {
                try {
                    Object packet = packetQueue.take();
                    // Objects that are not Packet instances are taken and dropped.
                    if (packet instanceof Packet) {
                        if (ConnectionManager.loggedInSlaveServer) {
                            final Packet p = (Packet) packet;
                            if (p.getService() == ServiceType.MESSAGE.getValue() ||
                                    p.getService() == ServiceType.MESSAGE_STICKER.getValue()||
                                    p.getService() == ServiceType.SEND_LOCATION.getValue()) {
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        // Trace: the first send raises the count to 1; the timer
                                        // at 15 s sees 1 and requeues; that pass raises it to 2;
                                        // the next timer sees 2 and gives up, so the message goes
                                        // out at most twice.
                                        if (p.getNumberOfResend() >= 2) {
                                            if (ConnectionManager.slaveClient != null) {
                                                ConnectionManager.slaveClient.disconnect();
                                            }
                                            System.out.println("+++++khong gui tin tin nhan qua 3 lan thu lai ++");
                                            IMMessage imMessage = Common.messageDb.getSendMessageByMsgId(p.getMsgId(), Common.userId);
                                            if (imMessage != null) {
                                                // Sets state -3 on the stored message and, when the
                                                // message is not older than the conversation, on the
                                                // conversation too, then notifies listeners.
                                                imMessage.setState(-3);
                                                Common.messageDb.updateMessageState(imMessage);
                                                Conversation conversation = Common.messageDb.getConversationByUserId(p.getUserId());
                                                if (conversation != null) {
                                                    String msgTime = imMessage.getDatetime();
                                                    String conTime = conversation.getDatetime();
                                                    // Plain string comparison, which follows time order
                                                    // only when both datetimes use the same sortable
                                                    // format.
                                                    if (msgTime.compareTo(conTime) >= 0) {//la msg moi nhat
                                                        conversation.setState(-3);
                                                        Common.messageDb.updateConversationState(conversation);
                                                    }
                                                }
                                                NotifyService.notifyMessageSent(-4, p.getMsgId(), p.getUserId(), -3);
                                            }
                                        } else {
                                            // Requeuing through send runs the packet through run
                                            // again, which bumps its count and schedules a new
                                            // timer.
                                            send(p);
                                            System.out.println("=============== Gui lai tin nhan");
                                        }
                                    }
                                };
                                timerTasks.put(p.getMsgId(), task);
                                // The count is raised before the timer starts, so the task reads a
                                // value that includes this send.
                                p.setNumberOfResend(p.getNumberOfResend() + 1);
                                sendMsgTimer.schedule(task, 15000);
                            }
                            // Every packet, timed or not, is written here, so slaveClient must be
                            // non-null while loggedInSlaveServer is true.
                            ConnectionManager.slaveClient.send(p);
                        } else {
                            queueNotLogin.put(packet);
                            // Login was just seen false, so this call usually moves nothing, and
                            // the parked packets wait for a later call after login.
                            sendAllPacketInQueue();
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized so two callers do not interleave the drain; moved packets keep their order at
     * the tail of packetQueue.
     */
    public synchronized void sendAllPacketInQueue() {
        if (ConnectionManager.loggedInSlaveServer) {
            while (!queueNotLogin.isEmpty()) {
                try {
                    Object packet = queueNotLogin.take();
                    packetQueue.put(packet);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
