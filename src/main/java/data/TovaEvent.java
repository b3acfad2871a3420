/*
 * Lists the events the TOVA hardware reports. Each event carries a display description, a
 * three-letter serial code and three flags that sort it into stimuli, targets and responses.
 */
package data;

public enum TovaEvent {
	TOVA_STOP("End of test", "stp", false, false, false),
	TOVA_AUDITORY_OFF("Auditory Off", "tao", false, false, false),
	TOVA_AUDITORY_TARGET("Auditory Target", "tat", true, true, false),
	TOVA_AUDITORY_NONTARGET("Auditory Nontarget", "tan", true, false, false),
	TOVA_VISUAL_FOCUS("Visual Focus", "tvf", false, false, false),
	TOVA_VISUAL_TARGET("Visual Target", "tvt", true, true, false),
	TOVA_VISUAL_NONTARGET("Visual Nontarget", "tvn", true, false, false),
	TOVA_SWITCH1_DOWN("Switch down", "m1d", false, false, true),
	TOVA_SWITCH1_UP("Switch up", "m1u", false, false, true),
	TOVA_ERROR("Hardware error", "err", false, false, false);

	private final String description;
	
	/** Serial code specific to TOVA */
	private final String code;

	/**
	 * Of the ten constants, only the four auditory and visual target and nontarget events are
	 * stimuli. Target is set only on the auditory and visual target events, which are both
	 * stimuli. Response is set only on the two switch events.
	 */
	private final boolean stimulus;
    private final boolean target;

    private final boolean response;

	private TovaEvent(String desc, String code, boolean stim, boolean target, boolean response)
	{
		this.description = desc;
		this.code = code;
		this.stimulus = stim;
        this.target = target;

        this.response = response;

    }

	public String getDescription() {
		return description;
	}
	

	public String getCode() {
		return code;
	}

	public boolean isStimulus() {
		return stimulus;
	}

    public boolean isTarget() {
        return target;
    }

    public boolean isResponse() {
        return response;
    }
}
