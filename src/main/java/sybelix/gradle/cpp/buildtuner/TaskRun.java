/*
 * Exec task that runs one fixed executable and lets a --args command-line option append
 * whitespace-split arguments to it.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.tasks.Exec;
import org.gradle.api.tasks.options.Option;

abstract class TaskRun extends Exec {
    @Inject
    public TaskRun(String executable) {
        this.executable = executable;
        setCommandLine(executable);
    }

    @Option(option = "args", description = "Command line arguments passed to the application.")
    public void setArgs(String args) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(executable);
        if (args != null) {
            // Splitting on single whitespace characters yields empty parts for runs of spaces,
            // which are dropped. For example "  -v  x" gives [executable, -v, x]. Quotes are not
            // interpreted.
            String[] parts = args.split("\\s");
            for (String part : parts) {
                String token = part.trim();
                if (!token.isEmpty())
                    commandLine.add(token);
            }
        }
        // The command line is replaced, not appended, so only the last --args value counts; null
        // leaves just the executable.
        setCommandLine(commandLine);
    }

    private final String executable;
}
