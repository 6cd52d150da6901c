/*
 * Holds one value of type T for each build target: a common value plus separate Windows and Linux
 * values, each read and written through plain accessors.
 */
package sybelix.gradle.cpp.buildtuner;

public class PlatformContainer<T>
{
    public T getCommon()
    {
        return common;
    }

    public void setCommon(T common)
    {
        this.common = common;
    }

    public T getWindows()
    {
        return windows;
    }

    public void setWindows(T windows)
    {
        this.windows = windows;
    }

    public T getLinux()
    {
        return linux;
    }

    public void setLinux(T linux)
    {
        this.linux = linux;
    }

    /**
     * All three fields stay null until their setter is called.
     */
    private T common;
    private T windows;
    private T linux;
}
