// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.vcs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a command line through the system shell ({@code sh -c} on Unix, {@code cmd /c} on Windows),
 * so quotes, pipes and redirections work as typed.
 */
public class NativeCommandExecutor {

  /**
   * Runs the command line in the folder, with the extra arguments appended (each passed as one
   * word), and answers its standard output in the platform charset, or null when it printed
   * nothing. A non-zero exit code throws an IOException carrying the error output.
   */
  @Nullable
  public static String execute(@NotNull String commandLine, @NotNull File dir, @NotNull String[] args)
      throws IOException, InterruptedException {
    List<String> command = new ArrayList<String>();
    if (File.separatorChar == '\\') {
      StringBuilder line = new StringBuilder(commandLine);
      for (String arg : args) {
        line.append(" \"").append(arg).append('"');
      }
      command.addAll(Arrays.asList("cmd.exe", "/c", line.toString()));
    } else {
      // "$@" expands to the arguments given after the script name, each one a single word
      command.addAll(Arrays.asList("sh", "-c", commandLine + " \"$@\"", "sh"));
      command.addAll(Arrays.asList(args));
    }
    File errors = File.createTempFile("command", ".err");
    try {
      Process process = new ProcessBuilder(command).directory(dir).redirectError(errors).start();
      process.getOutputStream().close();
      String out = new String(process.getInputStream().readAllBytes());
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new IOException(String.format("exit code %d: %s", exitCode, new String(Files.readAllBytes(errors.toPath())).trim()));
      }
      return out.isEmpty() ? null : out;
    } finally {
      errors.delete();
    }
  }
}
