package service;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One remote setting of an ATM2 device: the command and the answer that means it was taken.
 */
public class ATMCommand {

    public String command;
    public String okAnswer;

    public ATMCommand(String command, String okAnswer) {
        this.command = command;
        this.okAnswer = okAnswer;
    }

    /**
     * One command a non-empty line, written command%%%okanswer.
     */
    public static ArrayList<ATMCommand> getCommandsFromString(String text) throws IOException {
        ArrayList<ATMCommand> commands = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split("%%%", -1);
            if (parts.length != 2 || parts[0].isEmpty()) {
                throw new IOException("ATMCommand: wrong format of line " + line);
            }
            commands.add(new ATMCommand(parts[0], parts[1]));
        }
        return commands;
    }
}
