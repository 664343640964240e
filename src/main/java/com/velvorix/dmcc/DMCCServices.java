package com.velvorix.dmcc;

import com.velvorix.dmcc.messages.ButtonTable;
import com.velvorix.dmcc.messages.GetCallInformationResponse;
import com.velvorix.dmcc.messages.IncomingMessage;
import com.velvorix.dmcc.messages.RegisterTerminalResponse;

/**
 * The requests of one DMCCSession. Each waits for its response; an error response, no response
 * in time or a closed session throws DMCCException.
 */
public class DMCCServices {
	private final DMCCSession session;

	/**
	 * Package-private: each DMCCSession makes exactly one, bound to itself.
	 */
	DMCCServices(DMCCSession session) {
		this.session = session;
	}

	/**
	 * @param switchIpInterface the switch interface to register through, or null for any
	 * @return the device id of the extension
	 */
	public String getDeviceId(String switchName, String extension, String switchIpInterface) throws DMCCException {
		// Null arguments are left out of the request XML, not sent as empty elements.
		return IncomingMessage.text(session.request("GetDeviceId", null, "switchName", switchName,
				"extension", extension, "switchInterfaceAddress", switchIpInterface), "device");
	}

	public void releaseDeviceId(String deviceId) throws DMCCException {
		session.request("ReleaseDeviceId", null, "device", deviceId);
	}

	/**
	 * register the device as a terminal whose media we handle ourselves, at localIp.
	 * 
	 * @param codec "g711U" or "g729A"
	 * @param encryption "aes" or "none"
	 * @return the response, also when the registration was refused (code other than 1)
	 */
	public RegisterTerminalResponse register(String deviceId, String password, String localIp, int rtpPort,
			int rtcpPort, String codec, String encryption) throws DMCCException {
		// Ports go as decimal text, and RTCP uses the same address as RTP. A refused registration
		// still comes back as RegisterTerminalResponse, so it is returned, not thrown.
		return new RegisterTerminalResponse(session.request("RegisterTerminal", null, "device", deviceId,
				"password", password, "mediaMode", "CLIENT", "rtpAddress", localIp, "rtpPort", "" + rtpPort,
				"rtcpAddress", localIp, "rtcpPort", "" + rtcpPort, "codec", codec, "encryption", encryption));
	}

	public void unregister(String deviceId) throws DMCCException {
		session.request("UnregisterTerminal", null, "device", deviceId);
	}

	public ButtonTable getButtonInformation(String deviceId) throws DMCCException {
		return new ButtonTable(session.request("GetButtonInformation", null, "device", deviceId));
	}

	/**
	 * @param button 0-9 the digits, 10 star, 11 hash, else a button id of the ButtonTable
	 */
	public void pressButton(String deviceId, int button) throws DMCCException {
		// Example: button 11 is sent as the text "11".
		session.request("ButtonPress", null, "device", deviceId, "button", "" + button);
	}

	public void setHook(String deviceId, boolean offHook) throws DMCCException {
		// Sent as the text "true" or "false".
		session.request("SetHookswitchStatus", null, "device", deviceId, "offhook", "" + offHook);
	}

	/**
	 * @return what the server knows of the call on the device
	 */
	public GetCallInformationResponse getCallInformation(String deviceId, String extension) throws DMCCException {
		return new GetCallInformationResponse(session.request("GetCallInformation", null, "device", deviceId,
				"extension", extension));
	}
}
