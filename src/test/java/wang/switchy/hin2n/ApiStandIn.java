package wang.switchy.hin2n;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads what the running API stand-in keeps in its data file (the --data argument it was started with). */
public final class ApiStandIn {

    private ApiStandIn() {
    }

    public static JsonArray uploads() throws Exception {
        File data = null;
        for (File process : new File("/proc").listFiles()) {
            File cmdline = new File(process, "cmdline");
            String[] args = cmdline.canRead() ? new String(Files.readAllBytes(cmdline.toPath()), StandardCharsets.UTF_8).split("\0") : new String[0];
            for (int i = 0; i + 1 < args.length; i++) {
                if (args[i].equals("--data") && args[1].endsWith("stubs/api/server.py")) {
                    data = new File(args[i + 1]);
                }
            }
        }
        return JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("uploads");
    }
}
