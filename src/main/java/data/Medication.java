/*
 * Holds a medication's name, dosage, interval and challenge flag as mutable fields; the public
 * constructor routes each value through its setter, and toString joins them into one line.
 */
package data;

public class Medication
{
  private String name;
  private double dosage;
  private double interval;
  private boolean challenge;

  @SuppressWarnings("unused")
  private Medication() { } // For Hibernate

  public Medication(String name, double dosage, double interval, boolean challenge)
  {
    setName(name);
    setDosage(dosage);
    setInterval(interval);
    setChallenge(challenge);
  }

  public void setChallenge(boolean challenge) {
    this.challenge = challenge;
  }
  public boolean isChallenge() {
    return challenge;
  }


  public void setDosage(double dosage) {
    this.dosage = dosage;
  }
  public double getDosage() {
    return this.dosage;
  }

  
  public void setInterval(double interval) {
    this.interval = interval;
  }
  public double getInterval() {
    return this.interval;
  }

  public void setName(String name) {
    this.name = name;
  }
  public String getName() {
    return this.name;
  }
  
  @Override
  public String toString() {
    // Doubles print in Java's default form, so name "A", dosage 5 and interval 12 give "A: 5.0 @
    // 12.0"; the challenge suffix is added only when the flag is true.
    return getName() + ": " + getDosage() + " @ " + getInterval() + (isChallenge() ? " (Challenge)" : "");
  }
}
