/*
 * Stand-in for the logging library's settings (not served by the registries here): how many
 * sessions and table rows its log keeps.
 */
package app.ram.testlibrary;

public class KLogConstants {
    private static int sessionLimit;
    private static int tableLimit;

    public static void setSessionLimit(int limit) {
        sessionLimit = limit;
    }

    public static void setTableLimit(int limit) {
        tableLimit = limit;
    }
}
