// Stands in for the platform's render condition of a fixed answer.
package com.adobe.granite.ui.components.rendercondition;

public class SimpleRenderCondition implements RenderCondition {

    private final boolean result;

    public SimpleRenderCondition(boolean result) {
        this.result = result;
    }

    @Override
    public boolean check() {
        return result;
    }
}
