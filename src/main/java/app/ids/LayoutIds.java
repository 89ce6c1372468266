/*
 * Three fixed integer constants, held in a class with no behaviour for other code to read.
 */
package app.ids;

public abstract class LayoutIds {
    public static final int firstLayoutId = 2130903089;
    public static final int secondLayoutId = 2130903668;
    public static final int thirdLayoutId = 2130903920;
}
