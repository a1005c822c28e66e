package task;

/**
 * A named piece of work for {@link TaskExecutor}.
 */
public abstract class Reporter implements Runnable {

    private final String name;

    public Reporter(String name) {
        this.name = name;
    }

    public abstract void execute();

    @Override
    public void run() {
        Thread.currentThread().setName(name);
        execute();
    }
}
