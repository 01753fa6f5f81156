/*
 * Evaluates arithmetic text to a BigDecimal by precedence climbing. A regex splits the source into
 * number, operator and parenthesis tokens, which an Expression holds as a queue. compute_expr
 * reads one atom, then keeps taking operators whose precedence is above the caller's floor,
 * recursing for each right operand. compute_atom handles numbers, unary minus and parenthesized
 * groups. evaluate starts at floor 0 and fails if any token is left over.
 */
package com.IxbeVex.SimpleForms.model.utils;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigDecimalExpressionEval {

    //region Classes
    private class Expression {
        /**
         * Tokens in source order. Next peeks at the head without removing it and Pop removes it,
         * so compute_expr can inspect an operator before committing to it.
         */
        private final LinkedList<String> tokens = new LinkedList<>();
        protected Operation current;

        public Expression(String source) {
            Matcher regexMatcher = pattern.matcher(source);
            while (regexMatcher.find()) {
                tokens.add(regexMatcher.group());
            }
        }

        public Operation Next() {
            this.current = tokens.isEmpty() ? null : new Operation(tokens.peek());
            return this.current;
        }

        public Operation Pop() {
            return tokens.isEmpty() ? null : new Operation(tokens.pop());
        }
    }

    private class Operation {
        public String symbol;
        public int precedence;
        public boolean left;

        /**
         * Numbers get precedence 0, and so do parentheses and any symbol outside the switch,
         * because the field keeps its default. That 0 is what makes ')' end every compute_expr
         * loop and lets '(' pass the operator check in compute_atom.
         */
        public Operation(String s) {
            this.symbol = s;
            this.left = true;
            // This uses find, not a full match, so any token containing a digit counts as a
            // number.
            if (number.matcher(s).find()) {
                this.precedence = 0;
            } else {
                switch (s) {
                    case "+":
                    case "-":
                        this.precedence = 2;
                        break;
                    case "/":
                    case "*":
                        this.precedence = 3;
                        break;
                    case "^":
                        this.precedence = 4;
                        this.left = false;
                        break;
                }
            }
        }
    }
    //endregion

    //region Vars
    private static Pattern pattern = Pattern.compile("(\\d+\\.?\\d*)|(\\d*\\.?\\d+)|\\++|\\-+|\\*+|\\/+|\\(|\\)");
    private static Pattern number = Pattern.compile("(\\d+\\.?\\d*)|(\\d*\\.?\\d+)");
    //endregion

    //region Methods
    public BigDecimal evaluate(String s) throws Exception {
        Expression expr = new Expression(s);
        BigDecimal result = compute_expr(expr, 0);
        // Anything still queued after a full parse, such as an unmatched ')', means the input did
        // not form one expression.
        Operation rest = expr.Next();
        if (rest != null) {
            throw new Exception(String.format("unexpected token '%s'", rest.symbol));
        }
        return result;
    }

    private BigDecimal compute_expr(Expression expr, int min_precedence) throws Exception {
        BigDecimal result = this.compute_atom(expr);
        // Passing op.precedence as the new floor makes equal-precedence operators
        // left-associative. Example "8-3-2": atom 8, then '-' (2 > 0) recurses with floor 2, which
        // reads 3 and stops at the next '-' (2 is not > 2), giving 5; the loop then takes the
        // second '-' and yields 3.
        while (expr.Next() != null && expr.Next().precedence > min_precedence) {
            Operation op = expr.Pop();
            BigDecimal rhs = this.compute_expr(expr, op.precedence);
            result = this.compute_op(op, result, rhs);
        }
        return result;
    }

    private BigDecimal compute_atom(Expression expr) throws Exception {
        Operation op = expr.Pop();
        if (op == null) {
            throw new Exception("source ended unexpectedly");
        } else if ("-".equals(op.symbol)) {
            // unary minus
            BigDecimal result = this.compute_atom(expr);
            // The minus applies to a single atom, so "-2*3" is (-2)*3, while "-(1+2)" negates the
            // whole group.
            return result.negate();
        } else if (op.precedence > 0) {
            throw new Exception(String.format("expected an atom, not an operator '%s'", op.symbol));
        } else if ("(".equals(op.symbol)) {
            // Floor 1 lets every binary operator inside the group bind, while ')' with precedence
            // 0 ends it; the closing token is then required.
            BigDecimal result = this.compute_expr(expr, 1);
            op = expr.Pop();
            //noinspection ConstantConditions
            if (op == null || !(")".equals(op.symbol))) {
                throw new Exception("Expected ')'");
            }

            return result;
        } else {
            return new BigDecimal(op.symbol);
        }
    }

    private BigDecimal compute_op(Operation op, BigDecimal lhs, BigDecimal rhs) throws Exception {
        BigDecimal result;
        switch (op.symbol) {
            case "^":
                // intValue truncates the exponent to an int before raising.
                result = lhs.pow(rhs.intValue());
                break;
            case "+":
                result = lhs.add(rhs);
                break;
            case "-":
                result = lhs.subtract(rhs);
                break;
            case "*":
                result = lhs.multiply(rhs);
                break;
            case "/":
                // The quotient keeps lhs's scale, so lhs is first raised to rhs's scale when that
                // is larger, and the result is rounded toward positive infinity. Examples: 10/4
                // gives 3, 10.0/4 gives 2.5, 1/0.3 gives 3.4.
                int s1 = rhs.scale(), s2 = lhs.scale();
                if (s1 > s2) {
                    lhs = lhs.setScale(s1, BigDecimal.ROUND_CEILING);
                }
                result = lhs.divide(rhs, BigDecimal.ROUND_CEILING);
                break;
            default:
                throw new Exception("Unexpected operand: " + op.symbol);
        }
        return result;
    }
    //endregion
}
