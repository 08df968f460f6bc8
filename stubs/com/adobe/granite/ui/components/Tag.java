// Stands in for the platform's tag handed from a collection to the item it renders: the item's root attributes.
package com.adobe.granite.ui.components;

public class Tag {

    private final AttrBuilder attrs;

    public Tag(AttrBuilder attrs) {
        this.attrs = attrs;
    }

    public AttrBuilder getAttrs() {
        return attrs;
    }
}
