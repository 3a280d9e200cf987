package app.core.event;

/**
 * An event that the models and proxies post to their observers: a name and a payload.
 * Listeners read the name as name, type, eventName or action, and the payload as value, data,
 * body, payload or eventData; each group holds the same value.
 */
public class AppEvent {

	public final String name;
	public final String type;
	public final String eventName;
	public final String action;

	public final Object value;
	public final Object data;
	public final Object body;
	public final Object payload;
	public final Object eventData;

	public AppEvent(String name, Object payload) {
		this.name = name;
		this.type = name;
		this.eventName = name;
		this.action = name;
		this.value = payload;
		this.data = payload;
		this.body = payload;
		this.payload = payload;
		this.eventData = payload;
	}
}
