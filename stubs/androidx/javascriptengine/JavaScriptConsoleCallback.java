/*
 * Stand-in for androidx.javascriptengine's JavaScriptConsoleCallback, given so the OMID
 * JsEngineExecutor compiles and runs; not the real one. Only what the executor uses: one callback
 * method, and a message with a level and a text.
 */
package androidx.javascriptengine;

public interface JavaScriptConsoleCallback {
    /** Receives one console message from the engine. */
    void onConsoleMessage(ConsoleMessage message);

    /** One console message: its level (a bit value, e.g. 4 info, 8 error, 16 warning) and its text. */
    final class ConsoleMessage {
        private final int level;
        private final String message;

        public ConsoleMessage(int level, String message) {
            this.level = level;
            this.message = message;
        }

        public int getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }
}
