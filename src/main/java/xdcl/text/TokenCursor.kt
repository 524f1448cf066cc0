package xdcl.text

/**
 * A position in [tokens], the token stream of [source], for a parser to walk. Tokens are
 * addressed by index; the last token ends the stream and is never moved past.
 */
public open class TokenCursor(public val source: String, public val tokens: TokenList) {
    /** Index of the next token to consume. */
    public var pos: Int = 0
        /**
         * Only subclasses move the cursor.
         */
        protected set

    /** Index of the next token, without consuming it. */
    protected fun peek(): Int = pos

    /** Consumes the next token and returns its index; at the last token, stays there. */
    protected fun advance(): Int {
        val i = pos
        // Lexer.tokenize always ends with EOF, so pos stays a valid index. This relies on the list
        // being non-empty.
        if (pos < tokens.size - 1) pos++
        return i
    }

    /** Offset of the token at index [i]. */
    protected fun locOf(i: Int): Int = tokens.loc(i)

    /** Offset just past the token at index [i]. */
    protected fun endOf(i: Int): Int = tokens.loc(i) + tokens.length(i)

    /** Payload of the token at index [i]. */
    protected fun payloadOf(i: Int): Any? = tokens.payload(i)

    /** Source text of the token at index [i]. */
    protected fun tokenText(i: Int): String = source.substring(locOf(i), endOf(i))

    /**
     * End of the last real token before the cursor: tokens of whitespace only, such as line
     * breaks, are passed over. 0 when there is none.
     */
    protected fun previousEnd(): Int {
        // NEWLINE text is blank and EOF text is empty, so both are passed over. For "a\n" with the
        // cursor at EOF, the result is 1.
        var i = pos - 1
        while (i >= 0 && tokenText(i).isBlank()) i--
        return if (i < 0) 0 else endOf(i)
    }

    /** Throws a [SyntaxException] with [message] over `[loc, endLoc)`. */
    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing =
        throw SyntaxException(message, loc, endLoc)

    /** Throws a [SyntaxException] with [message] over the token at index [i]. */
    protected fun failTok(i: Int, message: String): Nothing = fail(locOf(i), endOf(i), message)
}
