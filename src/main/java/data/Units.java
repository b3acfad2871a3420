package data;

/**
 * Units that heights and weights are shown in; they are stored in centimetres and kilograms.
 */
public enum Units {
	METRIC("Metric", "kg", "cm", 1.0, 1.0),
	/**
	 * Both factors are exact: 150 lb is 68.04 kg and 70 in is 177.8 cm. The metric factors of 1.0
	 * leave values unchanged.
	 */
	IMPERIAL("Imperial", "lb", "in", 0.45359237, 2.54);

	private final String label;
	private final String weightUnits;
	private final String lengthUnits;
	private final double kgPerUnit;
	private final double cmPerUnit;

	private Units(String label, String weightUnits, String lengthUnits, double kgPerUnit, double cmPerUnit) {
		this.label = label;
		this.weightUnits = weightUnits;
		this.lengthUnits = lengthUnits;
		this.kgPerUnit = kgPerUnit;
		this.cmPerUnit = cmPerUnit;
	}

	public String getWeightUnits() {
		return weightUnits;
	}

	public String getLengthUnits() {
		return lengthUnits;
	}

	/** A weight in these units, in kilograms. */
	public double toKG(double weight) {
		return weight * kgPerUnit;
	}

	/** A length in these units, in centimetres. */
	public double toCM(double length) {
		return length * cmPerUnit;
	}

	@Override
	public String toString() {
		return label;
	}
}
