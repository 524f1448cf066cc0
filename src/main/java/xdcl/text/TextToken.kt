package xdcl.text

/** The class of a [TextToken], for highlighting. */
public enum class TextTokenKind {
    Punctuation,
    Operator,
    BoolLiteral,
    Identifier,
    IntLiteral,
    FloatLiteral,
    StringLiteral,
    SymbolLiteral,
    DocComment,
    /**
     * Only scanLineComments produces this. mapKind never yields it.
     */
    LineComment,
}

/** A classified span of source text: [length] characters from offset [loc]. */
public data class TextToken(
    public val kind: TextTokenKind,
    public val loc: Int,
    public val length: Int,
)

/**
 * The plain `//` comments of [source] in position order, each up to the end of its line. A `///`
 * doc comment and a `//` inside a `"…"` string literal are not among them.
 */
public fun scanLineComments(source: String): List<TextToken> {
    val out = ArrayList<TextToken>()
    var i = 0
    while (i < source.length) {
        // Strings are skipped with the Lexer's rules so a "//" inside one is not taken for a
        // comment.
        if (source[i] == '"') {
            // A string runs to its closing quote or the end of its line; an escape skips its next character.
            i++
            while (i < source.length && source[i] != '"' && source[i] != '\n') {
                // A backslash before '\n' advances only one, so the line break still ends the
                // string, as in the Lexer.
                i += if (source[i] == '\\' && source.getOrNull(i + 1) != '\n') 2 else 1
            }
            i++
        } else if (source.startsWith("//", i)) {
            var end = source.indexOf('\n', i).let { if (it < 0) source.length else it }
            // end - 1 is at least i + 1 because "//" starts at i. Dropping the '\r' keeps "\r\n"
            // out of the span.
            if (source[end - 1] == '\r') end--
            if (!source.startsWith("///", i)) out += TextToken(TextTokenKind.LineComment, i, end - i)
            // Jumping to the line end means a quote or "//" inside the comment is not scanned
            // again.
            i = end
        } else {
            i++
        }
    }
    return out
}

/** Writes [value] as a float literal that reads back as the same value, e.g. `1.5` or `1.0E-5`. */
public fun renderDouble(value: Double): String = value.toString()
