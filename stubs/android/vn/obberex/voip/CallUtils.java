// Stand-in for the VoIP engine's vn.obberex.voip.CallUtils: the current call's state, kept for the
// app; the engine plays and records no audio here, so its audio calls do nothing.
package vn.obberex.voip;

public class CallUtils {

	public static CallInfo callInfo;
	public static boolean isInCall;
	public static String selectedCodec;

	/**
	 * Stops the call's audio streams. The call's state is the caller's to change.
	 */
	public static void stopVoiceCall() {
	}

	/**
	 * Plays the ringback tone the callee's side sends from rtpIp:rtpPort.
	 */
	public static void hasRingbackTone1(String rtpIp, int rtpPort) {
	}
}
