package xdcl.data

/**
 * A lexical token with its source span. [payload] is an optional value
 * carried by the token.
 */
public data class Token(
    public val kind: TokenKind,
    public val loc: Int,
    public val length: Int,
    public val payload: Any? = null,
)
