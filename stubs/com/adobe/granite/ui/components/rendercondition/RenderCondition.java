// Stands in for the platform's render condition: whether a component renders.
package com.adobe.granite.ui.components.rendercondition;

public interface RenderCondition {

    boolean check();
}
