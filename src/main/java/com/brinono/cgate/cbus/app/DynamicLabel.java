package com.brinono.cgate.cbus.app;

/**
 * A dynamic label: the icon data, as hex text, that is sent to a unit in chunks.
 */
public class DynamicLabel {

    /**
     * Public and mutable. It holds hex text, two characters per byte.
     */
    public String text;

    public DynamicLabel(String text) {
        this.text = text;
    }
}
