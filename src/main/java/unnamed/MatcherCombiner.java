/*
 * Combines two SemanticsMatcher instances into a predicate on a TestNode and boxes the result as a
 * Boolean.
 */
package unnamed;

import androidx.compose.ui.test.SemanticsMatcher;

import kotlin.jvm.functions.Function1;

public final class MatcherCombiner implements Function1 {

    public final int type;
    public final SemanticsMatcher first;
    public final SemanticsMatcher second;

    public MatcherCombiner(SemanticsMatcher first, SemanticsMatcher second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Code 0 calls a and every nonzero code, negatives included, calls b, each with both
        // matchers in their stored order.
        return Boolean.valueOf(this.type != 0 ? SemanticsMatcher.b(this.first, this.second, (TestNode) arg) : SemanticsMatcher.a(this.first, this.second, (TestNode) arg));
    }
}
