// Stand-in for org.bukkit.command.Command: a command the server knows.
package org.bukkit.command;

public class Command {
}
