/*
 * Choices for how long a validated password stays cached, each holding a minute count and a French
 * display label, with ONE_HOUR as the default. Besides the array copy and exact-name parsing,
 * toMillis turns the minutes into milliseconds for expiry timestamps.
 */
package bj.asin.bjeTokenDriver.payload.enums;

public enum PasswordMemorizationDuration
{
    FIVE_MINUTES(5, "5 minutes"),
    FIFTEEN_MINUTES(15, "15 minutes"),
    THIRTY_MINUTES(30, "30 minutes"),
    ONE_HOUR(60, "1 heure (par défaut)");

    public static PasswordMemorizationDuration[] copyValues()
    {
        return values().clone();
    }

    public static PasswordMemorizationDuration parse(final String value)
    {
        return Enum.valueOf(PasswordMemorizationDuration.class, value);
    }

    private final int minutes;
    private final String label;

    PasswordMemorizationDuration(int minutes, String label)
    {
        this.minutes = minutes;
        this.label = label;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public String getLabel()
    {
        return label;
    }

    public long toMillis()
    {
        // The long literals force long arithmetic, so ONE_HOUR gives 60 × 60 × 1000 = 3,600,000
        // ms.
        return minutes * 60L * 1000L;
    }

    public static PasswordMemorizationDuration getDefault()
    {
        return ONE_HOUR;
    }
}
