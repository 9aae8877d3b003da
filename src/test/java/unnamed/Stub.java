package unnamed;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.tools.ToolProvider;

/**
 * Starts the stub server of stubs/ (the stand-in servers) for the tests: compiled into the build's
 * stubs folder, run as a child process once per JVM unless port 8089 already answers, stopped at exit.
 */
final class Stub {
    private Stub() {
    }

    private static Process child;

    static synchronized void ensureRunning() throws Exception {
        // Only the first call in a JVM compiles and starts the server. A server already answering
        // on 8089 is used as it is.
        if (child == null && !answers(8089)) {
            // The build folder is the parent of the folder holding the test classes.
            File build = new File(Stub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            File classes = new File(build, "stubs");
            // The path is relative to the working folder. With no stubs folder listFiles gives
            // null and this throws.
            File[] sources = new File("stubs").listFiles((dir, name) -> name.endsWith(".java"));
            String[] args = new String[sources.length + 2];
            args[0] = "-d";
            args[1] = classes.getPath();
            for (int i = 0; i < sources.length; i++) {
                args[i + 2] = sources[i].getPath();
            }
            // Null streams mean the compiler uses System.in, out and err, and 0 means success.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
                throw new AssertionError("stubs/ does not compile");
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            child = new ProcessBuilder(java, "-cp", classes.getPath(), "StubServer").redirectErrorStream(true)
                    .redirectOutput(new File(classes, "stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
        }
        // All three ports must answer within 300 × 100 ms = 30 s.
        for (int i = 0; i < 300 && !(answers(8089) && answers(2041) && answers(5190)); i++) {
            Thread.sleep(100);
        }
        if (!(answers(8089) && answers(2041) && answers(5190))) {
            throw new AssertionError("the stub server does not answer on 8089, 2041 and 5190");
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            // Any failure to connect within 500 ms counts as not answering.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
