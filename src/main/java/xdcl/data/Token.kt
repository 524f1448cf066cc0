package xdcl.data

import xdcl.text.TokenList
import xdcl.text.TokenListBuilder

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

/**
 * Cached once so each kind lookup indexes an array rather than rebuilding the entries list.
 */
private val KINDS: Array<TokenKind> = TokenKind.entries.toTypedArray()

/** The [TokenKind] of the token at index [i]. */
public fun TokenList.kind(i: Int): TokenKind = KINDS[kindOrdinal(i)]

/**
 * Stores the ordinal only; the kind is recovered from KINDS.
 */
public fun TokenListBuilder.add(kind: TokenKind, loc: Int, length: Int, payload: Any? = null) {
    add(kind.ordinal, loc, length, payload)
}

/** Materializes the whole stream as a [Token] list. */
public fun TokenList.toList(): List<Token> {
    // Presized to the token count, one entry per index.
    val out = ArrayList<Token>(size)

    for (i in 0 until size) {
        out += Token(kind(i), loc(i), length(i), payload(i))
    }

    return out
}
