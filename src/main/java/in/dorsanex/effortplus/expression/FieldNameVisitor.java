package in.dorsanex.effortplus.expression;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The variables a formula names (the keys of the fields it reads), in order of appearance; null
 * when it names none, as a plain literal default value does.
 */
public class FieldNameVisitor extends ExpressionBaseVisitor<Set<String>> {

    @Override
    public Set<String> visitVariable(ExpressionParser.VariableContext ctx) {
        Set<String> names = new LinkedHashSet<>();
        names.add(ctx.IDENTIFIER().getText());
        return names;
    }

    @Override
    protected Set<String> aggregateResult(Set<String> aggregate, Set<String> nextResult) {
        if (aggregate == null) {
            return nextResult;
        }
        if (nextResult != null) {
            aggregate.addAll(nextResult);
        }
        return aggregate;
    }
}
