/*
 * A task with no arguments and no result, started through run.
 */
package prisazo;

public interface GoRunner {
    void run();
}
