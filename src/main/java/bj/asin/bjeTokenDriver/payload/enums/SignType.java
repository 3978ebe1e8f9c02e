/*
 * Four signature kinds, with helpers that return a fresh copy of the constants and parse a
 * constant by its exact name.
 */
package bj.asin.bjeTokenDriver.payload.enums;

public enum SignType
{
    TRANSPARENT, ALIAS_NAME, IMAGE, IMAGE_TEXT;

    public static SignType[] copyValues()
    {
        return values().clone();
    }

    public static SignType parse(final String value)
    {
        return Enum.valueOf(SignType.class, value);
    }
}
