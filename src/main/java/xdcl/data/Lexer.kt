package xdcl.data

import xdcl.text.TokenList
import xdcl.text.TokenListBuilder

/**
 * Turns XDCL source text into a [TokenList] of [TokenKind]s. Offsets are String indices, and the
 * list ends with one [TokenKind.EOF] token at `source.length`. Malformed input becomes an
 * [TokenKind.INVALID] token whose payload is the error message, for the parser to report.
 */
public object Lexer {

    /** Lexes the whole of [source]. */
    public fun tokenize(source: String): TokenList {
        // A lone '\r' without a following '\n' matches no branch and becomes an INVALID
        // "unexpected character" token.
        val out = TokenListBuilder()
        var i = 0
        while (i < source.length) {
            val c = source[i]
            val start = i
            when {
                c == ' ' || c == '\t' -> i++
                source.startsWith("\n", i) || source.startsWith("\r\n", i) -> {
                    // Only the "\r\n" test lets c be '\r' here, so a CRLF break becomes one
                    // NEWLINE token of length 2.
                    i += if (c == '\r') 2 else 1
                    out.add(TokenKind.NEWLINE, start, i - start)
                }
                // This must come before the "//" test, which "///" also matches.
                source.startsWith("///", i) -> i = docComment(source, i, out)
                // Plain comments make no token, since scanLineComments finds them for
                // highlighting. The line break after one is still lexed as a NEWLINE.
                source.startsWith("//", i) -> i = lineEnd(source, i)
                c == '"' -> i = string(source, i, out)
                // This reads as (a '-' followed by a digit) or a digit. A '-' before anything else
                // falls to the last branch and is invalid.
                c == '-' && source.getOrNull(i + 1) in '0'..'9' || c in '0'..'9' -> i = number(source, i, out)
                isIdentStart(c) -> {
                    i = identEnd(source, i)
                    when (val name = source.substring(start, i)) {
                        "true" -> out.add(TokenKind.TRUE, start, i - start)
                        "false" -> out.add(TokenKind.FALSE, start, i - start)
                        else -> out.add(TokenKind.IDENT, start, i - start, name)
                    }
                }
                // `:name` is a symbol; any other `:` separates a map key from its value.
                c == ':' && i + 1 < source.length && isIdentStart(source[i + 1]) -> {
                    i = identEnd(source, i + 1)
                    // The payload drops the ':' but the length keeps it. ":a1" has length 3 and
                    // payload "a1". "[a:b]" lexes as IDENT a then SYMBOL_LIT b, while "[a: b]"
                    // gives a COLON.
                    out.add(TokenKind.SYMBOL_LIT, start, i - start, source.substring(start + 1, i))
                }
                else -> {
                    // The character is consumed first, so this branch also advances i and the loop
                    // ends.
                    i++
                    val kind = punctuationKind(c)
                    if (kind != null) out.add(kind, start, 1) else out.add(TokenKind.INVALID, start, 1, "unexpected character '$c'")
                }
            }
        }
        // This is always the last token, so a stream is never empty.
        out.add(TokenKind.EOF, source.length, 0)
        return out.build()
    }

    private fun punctuationKind(c: Char): TokenKind? = when (c) {
        '{' -> TokenKind.LBRACE
        '}' -> TokenKind.RBRACE
        '[' -> TokenKind.LBRACKET
        ']' -> TokenKind.RBRACKET
        ':' -> TokenKind.COLON
        '=' -> TokenKind.EQUALS
        ',' -> TokenKind.COMMA
        '.' -> TokenKind.DOT
        '&' -> TokenKind.AMP
        else -> null
    }

    /**
     * Only ASCII letters and '_' count. Digits may follow but cannot start a name.
     */
    private fun isIdentStart(c: Char): Boolean = c == '_' || c in 'a'..'z' || c in 'A'..'Z'

    private fun identEnd(source: String, from: Int): Int {
        var i = from
        while (i < source.length && (isIdentStart(source[i]) || source[i] in '0'..'9')) i++
        return i
    }

    private fun digitsEnd(source: String, from: Int): Int {
        var i = from
        while (i < source.length && source[i] in '0'..'9') i++
        return i
    }

    /** Offset of the line break that ends the line holding [from], or `source.length`. */
    private fun lineEnd(source: String, from: Int): Int {
        val n = source.indexOf('\n', from)
        if (n < 0) return source.length
        // This stops before the '\r' of "\r\n" so spans exclude the break. The n > from check
        // keeps the test from looking before from.
        return if (n > from && source[n - 1] == '\r') n - 1 else n
    }

    /**
     * An optional `-`, digits, then an optional fraction `.digits` and exponent `e[+-]digits`;
     * either of the last two makes it a float. A value out of range is invalid.
     */
    private fun number(source: String, start: Int, out: TokenListBuilder): Int {
        var i = digitsEnd(source, if (source[start] == '-') start + 1 else start)
        var isFloat = false
        // A '.' without a digit after it is left for a DOT token, so "1.x" gives INT_LIT, DOT,
        // IDENT.
        if (source.startsWith(".", i) && source.getOrNull(i + 1) in '0'..'9') {
            isFloat = true
            i = digitsEnd(source, i + 1)
        }
        // An 'e' not followed by digits, after an optional sign, is not consumed. "1e" lexes as
        // INT_LIT 1 then IDENT "e".
        if (source.getOrNull(i) == 'e' || source.getOrNull(i) == 'E') {
            val sign = source.getOrNull(i + 1) == '+' || source.getOrNull(i + 1) == '-'
            val digits = if (sign) i + 2 else i + 1
            if (source.getOrNull(digits) in '0'..'9') {
                isFloat = true
                i = digitsEnd(source, digits)
            }
        }
        val text = source.substring(start, i)
        // The '-' stays in text, so -9223372036854775808 fits a Long while 9223372036854775808
        // does not. An overflowing double turns infinite and is rejected. One that underflows
        // comes out as 0.0 and is kept.
        val value: Any? = if (isFloat) text.toDouble().takeIf { it.isFinite() } else text.toLongOrNull()
        when {
            value == null -> out.add(TokenKind.INVALID, start, i - start, "number '$text' is out of range")
            isFloat -> out.add(TokenKind.FLOAT_LIT, start, i - start, value)
            else -> out.add(TokenKind.INT_LIT, start, i - start, value)
        }
        return i
    }

    /**
     * A `"…"` string on one line, with the escapes `\"` `\\` `\n` `\t` `\r` `\uXXXX`. An
     * unterminated string or a bad escape makes the whole literal invalid.
     */
    private fun string(source: String, start: Int, out: TokenListBuilder): Int {
        val text = StringBuilder()
        var error: String? = null
        var i = start + 1
        while (true) {
            // This is checked before reading, so the token stops ahead of the line break and its
            // NEWLINE is still emitted. "\"ab\nx\"" gives length 3.
            if (i >= source.length || source.startsWith("\n", i) || source.startsWith("\r\n", i)) {
                out.add(TokenKind.INVALID, start, i - start, "unterminated string")
                return i
            }
            val c = source[i++]
            if (c == '"') break
            if (c != '\\') {
                text.append(c)
                continue
            }
            when (val e = source.getOrNull(i)) {
                '"', '\\' -> text.append(e)
                'n' -> text.append('\n')
                't' -> text.append('\t')
                'r' -> text.append('\r')
                'u' -> {
                    // minOf keeps the substring inside source. Fewer than four characters left
                    // fail the length check.
                    val hex = source.substring(i + 1, minOf(i + 5, source.length))
                    if (hex.length == 4 && hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                        // This yields one UTF-16 unit, so a character outside the BMP needs two
                        // escapes forming a surrogate pair.
                        text.append(hex.toInt(16).toChar())
                        // Together with the i++ below, this skips the 'u' and its four digits.
                        i += 4
                    } else {
                        // Scanning goes on to the closing quote so the invalid span covers the
                        // whole literal. Only the first error is kept.
                        error = error ?: "invalid unicode escape in string"
                    }
                }
                // A backslash at the end of the line or input leaves the string unterminated.
                null, '\n' -> continue
                else -> error = error ?: "unknown escape '\\$e' in string"
            }
            i++
        }
        if (error == null) {
            // i is past the closing quote, so the span includes both quotes.
            out.add(TokenKind.STRING_LIT, start, i - start, text.toString())
        } else {
            out.add(TokenKind.INVALID, start, i - start, error)
        }
        return i
    }

    /**
     * A `///` line, joined with the `///` lines directly below it into one token whose payload is
     * their texts, each without the `///` and one following space, joined by `\n`.
     */
    private fun docComment(source: String, start: Int, out: TokenListBuilder): Int {
        val lines = ArrayList<String>()
        var i = start
        while (true) {
            val end = lineEnd(source, i)
            // i + 3 skips "///" and only one space is dropped, so deeper indentation in the text
            // survives.
            lines += source.substring(i + 3, end).removePrefix(" ")
            var next = end + if (source.startsWith("\r\n", end)) 2 else 1
            // Indented "///" lines still join. A blank line or any other line ends the comment.
            while (next < source.length && (source[next] == ' ' || source[next] == '\t')) next++
            if (end >= source.length || !source.startsWith("///", next)) {
                out.add(TokenKind.DOC_COMMENT, start, end - start, lines.joinToString("\n"))
                // This returns the last line's end so its break becomes a NEWLINE. The breaks
                // inside the comment produce none.
                return end
            }
            i = next
        }
    }
}
