/*
 * Turns source text into one list of TextTokens that mixes the lexer's tokens, mapped to coarser
 * text kinds, with the line comments from scanLineComments. Tokens whose kind maps to null are
 * dropped, and comments are merged in by start offset. The result is ordered only if both inputs
 * already arrive sorted by loc.
 */
package xdcl.data

import xdcl.text.TextToken
import xdcl.text.TextTokenKind
import xdcl.text.scanLineComments

/**
 * Lexes [source] into a [TextToken] list with the plain `//` line comments
 * merged in by position, while newlines, end of input and invalid tokens
 * contribute nothing.
 */
public fun lexTokens(source: String): List<TextToken> {
    val tokens = Lexer.tokenize(source).toList()
    val comments = scanLineComments(source)

    val out = ArrayList<TextToken>(comments.size + tokens.size)
    var commentIndex = 0

    for (token in tokens) {
        // A skipped token flushes no comments, so comments waiting before it are written before
        // the next kept token or at the end.
        val kind = mapKind(token.kind) ?: continue
        // The test is strict, so on a tie the token goes first. For example, a comment at 10 and a
        // token at 12 give the comment and then the token.
        while (commentIndex < comments.size && comments[commentIndex].loc < token.loc) {
            out += comments[commentIndex++]
        }
        out += TextToken(kind, token.loc, token.length)
    }

    // This catches comments after the last kept token, such as a trailing comment at the end of
    // the file.
    while (commentIndex < comments.size) {
        out += comments[commentIndex++]
    }

    return out
}

/**
 * The when is exhaustive over TokenKind, so adding a new kind makes a branch here required.
 */
private fun mapKind(kind: TokenKind): TextTokenKind? = when (kind) {
    TokenKind.LBRACE,
    TokenKind.RBRACE,
    TokenKind.LBRACKET,
    TokenKind.RBRACKET,
    TokenKind.COLON,
    TokenKind.COMMA,
    TokenKind.DOT,
    -> TextTokenKind.Punctuation

    TokenKind.EQUALS,
    TokenKind.AMP,
    -> TextTokenKind.Operator

    TokenKind.TRUE,
    TokenKind.FALSE,
    -> TextTokenKind.BoolLiteral

    TokenKind.IDENT -> TextTokenKind.Identifier
    TokenKind.INT_LIT -> TextTokenKind.IntLiteral
    TokenKind.FLOAT_LIT -> TextTokenKind.FloatLiteral
    TokenKind.STRING_LIT -> TextTokenKind.StringLiteral
    TokenKind.SYMBOL_LIT -> TextTokenKind.SymbolLiteral
    TokenKind.DOC_COMMENT -> TextTokenKind.DocComment

    TokenKind.NEWLINE,
    TokenKind.EOF,
    TokenKind.INVALID,
    -> null
}
