package data;

public class TestEvent {
	private long time;
	private EventType event;

	@SuppressWarnings("unused")
	private TestEvent() {} // For Hibernate

	public TestEvent(long time, EventType event) {
		this.setTime(time);
		this.setEvent(event);
	}

	public long getTime() {
		return time;
	}

	// Property change events for bound beans are woven in by BeanEventAspect
	private void setTime(long time) {
		this.time = time;
	}

	public EventType getEvent() {
		return event;
	}

	private void setEvent(EventType event) {
		this.event = event;
	}
}
