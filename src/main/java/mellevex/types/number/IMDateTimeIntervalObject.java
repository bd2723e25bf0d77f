/*
 * Plain holder for an interval split into days, hours, minutes and seconds, as parseValue builds
 * it.
 */
package mellevex.types.number;

public class IMDateTimeIntervalObject {

	public int m_days;
	public int m_hours;
	public int m_minutes;
	public int m_seconds;

	IMDateTimeIntervalObject(int days, int hours, int minutes, int seconds) {
		this.m_days = days;
		this.m_hours = hours;
		this.m_minutes = minutes;
		this.m_seconds = seconds;
	}
}
