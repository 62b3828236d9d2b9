package com.cylanor.warrant.command.parser;

import com.cylanor.warrant.libs.cloud.context.CommandContext;
import com.cylanor.warrant.libs.cloud.context.CommandInput;
import com.cylanor.warrant.libs.cloud.parser.ArgumentParseResult;
import com.cylanor.warrant.libs.cloud.parser.ArgumentParser;
import com.cylanor.warrant.libs.cloud.parser.ParserDescriptor;
import com.cylanor.warrant.libs.cloud.parser.standard.StringParser;

import java.util.Set;

/**
 * A greedy reason that may be preceded by the optional {@code -s} / {@code --silent} switch. The
 * switch is stored in the context and never becomes part of the reason.
 */
public final class ReasonParser<C> implements ArgumentParser<C, String> {
    /** The context key under which the leading {@code -s} / {@code --silent} switch is stored. */
    public static final String LEADING_SILENT_KEY = "silent-before-reason";

    private static final Set<String> SILENT_TOKENS = Set.of("-s", "--silent");
    /**
     * The greedy mode stops at flags, so flags given after the reason are still parsed as flags.
     */
    private final StringParser<C> reason = new StringParser<>(StringParser.StringMode.GREEDY_FLAG_YIELDING);

    /** Creates a descriptor for this parser. */
    public static <C> ParserDescriptor<C, String> reasonParser() {
        return ParserDescriptor.of(new ReasonParser<>(), String.class);
    }

    @Override
    public ArgumentParseResult<String> parse(CommandContext<C> context, CommandInput input) {
        // Any number of leading silent switches in any mix is consumed, and each one stores true.
        // No input or input without a switch leaves the key unset.
        while (input.hasRemainingInput() && SILENT_TOKENS.contains(input.peekString())) {
            input.readString();
            context.store(LEADING_SILENT_KEY, true);
        }
        // Whatever remains goes to the greedy string parser, so the switch text never becomes part
        // of the reason.
        return reason.parse(context, input);
    }
}
