/*
 * Three assurance levels, with helpers that return a fresh copy of the constants and parse a
 * constant by its exact name.
 */
package bj.asin.bjeTokenDriver.payload.enums;

public enum AssuranceLevel
{
    LOW, SUBSTANTIAL, HIGH;

    public static AssuranceLevel[] copyValues()
    {
        return values().clone();
    }

    public static AssuranceLevel parse(final String value)
    {
        return Enum.valueOf(AssuranceLevel.class, value);
    }
}
