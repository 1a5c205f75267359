// Stand-in for the VoIP engine's vn.obberex.voip.CallInfo: the state of the current call.
package vn.obberex.voip;

public class CallInfo {
	private int callId;
	private int userId;
	private String callUsername;
	private String relayIp;
	private int relayPort;
	// SIP-like: 100 trying, 180 ringing, 200 answered, 480/600/603 not reached, 700 ended.
	private int currentStatus;
	// When the call was answered (epoch ms); 0 until then.
	private long callStartTime;

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setCallUsername(String callUsername) {
		this.callUsername = callUsername;
	}

	public void setRelayIp(String relayIp) {
		this.relayIp = relayIp;
	}

	public void setRelayPort(int relayPort) {
		this.relayPort = relayPort;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public long getCallStartTime() {
		return callStartTime;
	}

	public void setCallStartTime(long callStartTime) {
		this.callStartTime = callStartTime;
	}
}
