package xdcl.text

/**
 * An immutable token stream. Each token is stored as the ordinal of its kind, its offset, its
 * length and an optional payload; the caller's own kind enum gives the ordinals their meaning.
 */
public class TokenList internal constructor(
    private val spans: IntArray,
    private val payloads: Array<Any?>,
) {
    /** The number of tokens. */
    public val size: Int get() = payloads.size

    /** The kind ordinal of the token at index [i]. */
    public fun kindOrdinal(i: Int): Int = spans[3 * i]

    /** The offset of the token at index [i]. */
    public fun loc(i: Int): Int = spans[3 * i + 1]

    /** The length of the token at index [i]. */
    public fun length(i: Int): Int = spans[3 * i + 2]

    /** The payload of the token at index [i], or null when it carries none. */
    public fun payload(i: Int): Any? = payloads[i]
}

/** Collects tokens in order and finishes them into a [TokenList]. */
public class TokenListBuilder {
    // Kind ordinal, offset and length of each token, three ints per token.
    private var spans = IntArray(48)
    /**
     * Its size is the token count, and spans may have spare room past 3 * size. build() copies the
     * used part of both, so a built list is unaffected by later add calls.
     */
    private val payloads = ArrayList<Any?>()

    /** Appends one token. */
    public fun add(kindOrdinal: Int, loc: Int, length: Int, payload: Any?) {
        val at = 3 * payloads.size
        // 48 ints hold 16 tokens. Doubling keeps the size a multiple of 3, so one growth always
        // makes room for three more.
        if (at + 3 > spans.size) spans = spans.copyOf(2 * spans.size)
        spans[at] = kindOrdinal
        spans[at + 1] = loc
        spans[at + 2] = length
        // A null payload means the token carries none.
        payloads += payload
    }

    /** The tokens added so far, as a [TokenList]. */
    public fun build(): TokenList = TokenList(spans.copyOf(3 * payloads.size), payloads.toTypedArray())
}
