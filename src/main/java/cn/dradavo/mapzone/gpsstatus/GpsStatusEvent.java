package cn.dradavo.mapzone.gpsstatus;

/**
 * GPS status posted on the EventBus: 1 GPS off, 21 searching, 22 GPS fix, 23 network fix,
 * 31-34 the track-recording states.
 */
public class GpsStatusEvent {
	public final int eventCode;

	public GpsStatusEvent(int eventCode) {
		this.eventCode = eventCode;
	}
}
