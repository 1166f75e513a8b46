/*
 * Names Coil's no-animation transition factory for request defaults.
 */
package transitions;

import coil.transition.Transition;

public final class Transitions {
    public static final Transition.Factory NONE = Transition.Factory.NONE;

    private Transitions() {
    }
}
