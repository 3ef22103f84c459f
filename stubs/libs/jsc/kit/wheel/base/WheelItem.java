// Stands in for jsc.kit.wheel.base.WheelItem: an entry of a wheel column, known by its shown text.
package jsc.kit.wheel.base;

public class WheelItem {
    public final String showText;

    public WheelItem(String showText) { this.showText = showText; }
}
