/*
 * Stand-in for androidx.javascriptengine's TerminationInfo, given so the OMID JsEngineExecutor
 * compiles and runs; not the real one. The executor only prints it, so it holds a message.
 */
package androidx.javascriptengine;

public final class TerminationInfo {
    private final String message;

    public TerminationInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "TerminationInfo: " + message;
    }
}
