// Stand-in for the `gradle` command-line launcher, which no registry serves. It runs Gradle's own code from
// dev.gradleplugins:gradle-api: ProjectBuilder makes the project, Gradle evaluates its build.gradle, and
// Gradle's work graph executes the named tasks with their dependencies. It does none of the plugin's work.
package gradle;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.options.Option;
import org.gradle.execution.BuildWorkExecutor;
import org.gradle.internal.build.BuildWorkPreparer;
import org.gradle.internal.work.WorkerLeaseService;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleMain
{
    // gradle [-p DIR] [-Dname=value ...] task [--option value] ...
    public static void main(String[] args)
    {
        var dir = new File(System.getProperty("user.dir"));
        var tasks = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-p"))
                dir = new File(args[++i]).getAbsoluteFile();
            else if (args[i].startsWith("-D"))
            {
                var property = args[i].substring(2).split("=", 2);
                System.setProperty(property[0], property.length > 1 ? property[1] : "");
            }
            else
                tasks.add(args[i]);
        }

        var status = 0;
        try
        {
            run(dir, dir, tasks);
        }
        catch (Throwable failure)
        {
            for (var cause = failure; cause != null; cause = cause.getCause())
                System.err.println(cause.getMessage());
            status = 1;
        }
        System.exit(status);
    }

    // Evaluates the build.gradle of projectDir as a build started in currentDir, then executes the tasks
    public static Project run(File projectDir, File currentDir, List<String> args) throws Exception
    {
        var project = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.getName())
                .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle")).build();
        var gradle = (GradleInternal)project.getGradle();
        gradle.getStartParameter().setCurrentDir(currentDir);
        ((ProjectInternal)project).evaluate();

        var tasks = new ArrayList<Task>();
        for (int i = 0; i < args.size(); i++)
        {
            if (args.get(i).startsWith("--"))
                setOption(tasks.get(tasks.size() - 1), args.get(i).substring(2), args.get(++i));
            else
                tasks.add(project.getTasks().getByName(args.get(i)));
        }
        // When no task is named, the stub only evaluates the build, while the gradle command runs
        // the default tasks, which are help unless the build sets others.
        if (tasks.isEmpty())
            return project;

        var preparer = gradle.getServices().get(BuildWorkPreparer.class);
        var plan = preparer.newExecutionPlan();
        preparer.populateWorkGraph(gradle, plan, builder -> builder.addEntryTasks(tasks));
        var work = preparer.finalizeWorkGraph(gradle, plan);
        gradle.getServices().get(WorkerLeaseService.class).runAsIsolatedTask(() ->
                gradle.getServices().get(BuildWorkExecutor.class).execute(gradle, work).rethrow());
        return project;
    }

    private static void setOption(Task task, String name, String value) throws Exception
    {
        for (Class<?> type = task.getClass(); type != null; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods())
            {
                var option = method.getAnnotation(Option.class);
                if (option != null && option.option().equals(name))
                {
                    method.setAccessible(true);
                    method.invoke(task, value);
                    return;
                }
            }
        throw new IllegalArgumentException("Unknown command-line option '--" + name + "' for task " + task.getPath());
    }
}
