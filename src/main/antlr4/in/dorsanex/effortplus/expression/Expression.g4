/*
 * The formulas of form fields and the conditions of field rules: arithmetic, comparison and
 * logic over numbers, quoted text, true/false and variables. A variable is a field key, such as
 * "F12", "S3_2" or "E1009_42"; its value comes from the map the evaluating visitor is given.
 */
grammar Expression;

// a whole formula
parse
    : expression EOF
    ;

expression
    : '(' expression ')'                                # parenthesized
    | op=('-' | '+' | '!') expression                   # unary
    | expression op=('*' | '/' | '%') expression        # multiplicative
    | expression op=('+' | '-') expression              # additive
    | expression op=('<' | '<=' | '>' | '>=') expression # relational
    | expression op=('==' | '=' | '!=') expression      # equality
    | expression '&&' expression                        # and
    | expression '||' expression                        # or
    | NUMBER                                            # numberLiteral
    | STRING                                            # textLiteral
    | (TRUE | FALSE)                                    # booleanLiteral
    | IDENTIFIER                                        # variable
    ;

TRUE : 'true' ;
FALSE : 'false' ;

NUMBER
    : DIGIT+ ('.' DIGIT*)?
    | '.' DIGIT+
    ;

// "text" or 'text'; a backslash escapes the next character
STRING
    : '"' (~["\\] | '\\' .)* '"'
    | '\'' (~['\\] | '\\' .)* '\''
    ;

IDENTIFIER
    : [a-zA-Z_] [a-zA-Z_0-9]*
    ;

WS
    : [ \t\r\n]+ -> skip
    ;

fragment DIGIT : [0-9] ;
