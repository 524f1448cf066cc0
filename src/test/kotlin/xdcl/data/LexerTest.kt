/*
 * Checks Lexer.tokenize token by token by kind, offset, length and payload, and checks the
 * highlight tokens that lexTokens returns for comments, strings and identifiers. Every expected
 * span is counted by hand in its source string, so editing an input means recounting each later
 * offset.
 */
package xdcl.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdcl.text.TextToken
import xdcl.text.TextTokenKind
import xdcl.text.renderDouble

class LexerTest {
    /**
     * Only the first token is compared, so later tokens such as EOF, or the text after a broken
     * literal, are ignored.
     */
    private fun single(source: String): Token = Lexer.tokenize(source).toList().first()

    @Test
    fun givesTheRawTokenStream() {
        // The CRLF is one NEWLINE of length 2. The two `///` lines, the second one indented, merge
        // into one DOC_COMMENT from 7 to 18 with payload "x\ny". `// note` gives no token, so EOF
        // follows at 28.
        assertEquals(
            listOf(
                Token(TokenKind.IDENT, 0, 1, "a"),
                Token(TokenKind.AMP, 1, 1),
                Token(TokenKind.LBRACKET, 2, 1),
                Token(TokenKind.COLON, 3, 1),
                Token(TokenKind.RBRACKET, 4, 1),
                Token(TokenKind.NEWLINE, 5, 2),
                Token(TokenKind.DOC_COMMENT, 7, 11, "x\ny"),
                Token(TokenKind.NEWLINE, 18, 1),
                Token(TokenKind.INT_LIT, 19, 1, 7L),
                Token(TokenKind.EOF, 28, 0),
            ),
            Lexer.tokenize("a&[:]\r\n/// x\n ///y\n7 // note").toList(),
        )
    }

    @Test
    fun readsLiterals() {
        assertEquals(Token(TokenKind.INT_LIT, 0, 20, Long.MIN_VALUE), single("-9223372036854775808"))
        assertEquals(Token(TokenKind.FLOAT_LIT, 0, 4, 2000.0), single("2e+3"))
        assertEquals(Token(TokenKind.FLOAT_LIT, 0, 7, -1.0e-5), single("-1.0E-5"))
        assertEquals(Token(TokenKind.STRING_LIT, 0, 18, "\"\\\n\r\té"), single("\"\\\"\\\\\\n\\r\\t\\u00e9\""))
        assertEquals(Token(TokenKind.SYMBOL_LIT, 0, 3, "a1"), single(":a1"))
        assertEquals(Token(TokenKind.TRUE, 0, 4), single("true"))
        for (value in listOf(1.5, 1.0e-5, -2.0e20)) assertEquals(value, single(renderDouble(value)).payload)
    }

    @Test
    fun marksMalformedLiteralsInvalid() {
        assertEquals(Token(TokenKind.INVALID, 0, 19, "number '9223372036854775808' is out of range"), single("9223372036854775808"))
        assertEquals(Token(TokenKind.INVALID, 0, 5, "number '1e999' is out of range"), single("1e999"))
        assertEquals(Token(TokenKind.INVALID, 0, 3, "unterminated string"), single("\"ab\nx\""))
        // The backslash at offset 2 ends the input, so the string stays unterminated after 3
        // characters.
        assertEquals(Token(TokenKind.INVALID, 0, 3, "unterminated string"), single("\"a\\"))
        assertEquals(Token(TokenKind.INVALID, 0, 7, "invalid unicode escape in string"), single("\"\\u12g\""))
        assertEquals(Token(TokenKind.INVALID, 0, 1, "unexpected character '-'"), single("-x"))
    }

    @Test
    fun mergesLineCommentsIntoHighlightTokens() {
        // The `// b` inside the doc comment and the `//` inside the string are not line comments.
        // That string's escaped quote does not close it, so it runs from 16 to 22.
        assertEquals(
            listOf(
                TextToken(TextTokenKind.LineComment, 0, 4),
                TextToken(TextTokenKind.DocComment, 5, 8),
                TextToken(TextTokenKind.Identifier, 14, 1),
                TextToken(TextTokenKind.StringLiteral, 16, 6),
                TextToken(TextTokenKind.LineComment, 23, 4),
            ),
            lexTokens("// a\n/// // b\nx \"//\\\"\" // c"),
        )
    }
}
