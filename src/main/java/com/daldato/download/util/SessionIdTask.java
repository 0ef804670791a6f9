/*
 * Discards the shared session id, makes a fresh one and passes it to the host.
 */
package com.daldato.download.util;

class SessionIdTask
		implements Runnable {
	final DeviceInfo deviceInfo;

	SessionIdTask(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public void run() {
		DeviceInfo.sessionId = "";
		DeviceInfo.sessionId = deviceInfo.getSessionId();
		if (deviceInfo.host != null) {
			deviceInfo.host.onSessionIdChanged(DeviceInfo.sessionId);
		}
	}

}
