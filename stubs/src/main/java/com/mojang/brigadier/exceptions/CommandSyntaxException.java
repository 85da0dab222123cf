// Stand-in for Mojang's Brigadier (com.mojang.brigadier), written from the calls Media HUD makes.
package com.mojang.brigadier.exceptions;

/// A command line that does not fit the command tree; the message says what was wrong and where.
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int start = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (start > 0 ? "..." : "")
            + input.substring(start, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
