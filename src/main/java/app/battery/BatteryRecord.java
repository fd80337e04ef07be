/*
 * Holds one battery sample, a time plus status, level, temperature and voltage codes, as a mutable
 * value with field-by-field equality and hashing.
 */
package app.battery;

public final class BatteryRecord {
    public long recordTime;
    public int status;
    public int level;
    public int temperature;
    public int voltage;

    public BatteryRecord(long recordTime, int status, int level, int temperature, int voltage) {
        this.recordTime = recordTime;
        this.status = status;
        this.level = level;
        this.temperature = temperature;
        this.voltage = voltage;
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal only when all five fields match, so two samples taken at the same
        // time with different readings stay distinct.
        return this == obj || ((obj instanceof BatteryRecord) && this.recordTime == ((BatteryRecord) obj).recordTime && this.status == ((BatteryRecord) obj).status && this.level == ((BatteryRecord) obj).level && this.temperature == ((BatteryRecord) obj).temperature && this.voltage == ((BatteryRecord) obj).voltage);
    }

    @Override
    public int hashCode() {
        // The 64-bit time is folded into an int by XORing its high and low halves, then each int
        // field is mixed in with the multiplier 31, in the same order that equals compares them.
        return ((((int) (this.recordTime ^ (this.recordTime >>> 32)) * 31 + this.status) * 31 + this.level) * 31 + this.temperature) * 31 + this.voltage;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output uses the labels CustomData and rectime rather than the Java names, so
        // anything that parses this text must match those labels.
        sb.append("CustomData(rectime=");
        sb.append(this.recordTime);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", level=");
        sb.append(this.level);
        sb.append(", temperature=");
        sb.append(this.temperature);
        sb.append(", voltage=");
        sb.append(this.voltage);
        sb.append(")");
        return sb.toString();
    }
}
