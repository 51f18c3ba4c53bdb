/*
 * String forms of 0, 1 and 2, for comparing codes that are held as text.
 */
package app.session;

public interface DigitStrings {

    String ZERO = String.valueOf(0);

    String ONE = String.valueOf(1);

    String TWO = String.valueOf(2);
}
