/*
 * Adds Maven repositories and implementation dependencies to the wrapped project, at most once per
 * string. It records each added string in a list that the getters return directly.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

class ProjectWrapper
{
    public Project getProject()
    {
        return project;
    }

    public List<String> getRepos()
    {
        return repos;
    }

    public List<String> getDependencies()
    {
        return dependencies;
    }

    public void addRepo(String url)
    {
        // Comparison is by exact string, so URLs that differ only in form are added twice.
        if (!repos.contains(url))
        {
            project.getRepositories().maven(repo -> repo.setUrl(url));
            repos.add(url);
        }
    }

    public void addDependency(String value)
    {
        if (!dependencies.contains(value))
        {
            project.getDependencies().add(DependencyType, value);
            dependencies.add(value);
        }
    }

    public ProjectWrapper(Project project)
    {
        this.project = project;
    }

    private final Project project;
    private final List<String> repos = new ArrayList<>();
    private final List<String> dependencies = new ArrayList<>();

    private static final String DependencyType = "implementation";
}
