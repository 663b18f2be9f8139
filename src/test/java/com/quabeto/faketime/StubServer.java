package com.quabeto.faketime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The replacement of the maker's server (stubs/server) running on the port the app's settings
 * name, from the shipped data or from a copy of it with some files replaced.
 */
final class StubServer implements AutoCloseable {
    private static final String HOME = "stubs/server";
    private final Process process;

    StubServer() throws Exception {
        this(HOME);
    }

    private StubServer(String data) throws Exception {
        String port = AppTest.app().getString(R.string.app_server_port);
        process = new ProcessBuilder("python3", HOME + "/server.py", port, data)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The first line says the server listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /** The shipped data with the named file (releases.json or ads.json) replaced by json. */
    static StubServer withData(String file, String json) throws Exception {
        Path data = Files.createTempDirectory("server");
        for (String name : new String[]{"releases.json", "ads.json", "images"})
            Files.copy(Path.of(HOME, name), data.resolve(name));
        for (File image : new File(HOME, "images").listFiles())
            Files.copy(image.toPath(), data.resolve("images").resolve(image.getName()), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(data.resolve(file), json);
        return new StubServer(data.toString());
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
