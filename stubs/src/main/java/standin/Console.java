// Stand-in for the Paper server: the console, one action a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar standin.jar PLUGIN.jar   (the working directory is the server's)");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[0]), new File("").getAbsoluteFile(), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped() && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            server.run(line);
        }
        server.stop();
    }
}
