/*
 * Lists the lexer's token kinds. Token.kt stores and reads kinds by ordinal, so the order of
 * entries defines the integer codes a TokenList holds.
 */
package xdcl.data

public enum class TokenKind {
    // Controls
    LBRACE,       // {
    RBRACE,       // }
    LBRACKET,     // [
    RBRACKET,     // ]
    COLON,        // :
    EQUALS,       // =
    COMMA,        // ,
    DOT,          // .
    AMP,          // &

    // Boolean literals
    TRUE, FALSE,

    // Identifiers
    IDENT,

    // Literals
    INT_LIT,
    FLOAT_LIT,
    STRING_LIT,
    SYMBOL_LIT,

    // Trivia
    DOC_COMMENT,
    NEWLINE,

    EOF,
    INVALID,
}
