package xdcl.text

/** Malformed input: [message] says what is wrong, and the span `[loc, endLoc)` says where. */
public class SyntaxException(
    message: String,
    override val loc: Int,
    override val endLoc: Int,
) : RuntimeException(message), Located
