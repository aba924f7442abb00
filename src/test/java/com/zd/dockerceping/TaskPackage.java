package com.zd.dockerceping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Writes a task package for the tests: a tar holding the given files, name to content.
 */
final class TaskPackage {

    static final String IMPLEMENTATION = "pyfat_implement.py";

    /**
     * A package with every part: the implementation, env.txt and the three scripts. env_config.sh
     * writes what it saw to tools/env_seen.txt; authorize.sh accepts a file that holds GOOD.
     */
    static Map<String, String> full() {
        return Map.of(IMPLEMENTATION, "print('implementation')\n",
                      "tools/env.txt", "MY_VAR=hello\n",
                      "tools/env_config.sh", "#!/bin/sh\necho \"$MY_VAR $LD_LIBRARY_PATH\" > env_seen.txt\n",
                      "tools/gen_fingerprint.sh", "#!/bin/sh\necho fingerprint > \"$1\"\n",
                      "tools/authorize.sh", "#!/bin/sh\ngrep -q GOOD \"$1\"\n");
    }

    /**
     * Lays out a temporary tar folder holding the full package of the task, and an empty project
     * folder, and points the service at them.
     */
    static Path layout(DynamicPropertyRegistry registry, String taskId) throws IOException {
        Path dir = Files.createTempDirectory("task").toRealPath();
        Files.createDirectories(dir.resolve("projects"));
        write(dir.resolve("tars/pkg_" + taskId + ".tar"), full());
        registry.add("my.task-id", () -> taskId);
        registry.add("my.tar-dir", () -> dir.resolve("tars").toString());
        registry.add("my.project-dir", () -> dir.resolve("projects").toString());
        registry.add("my.eval-shell", () -> dir.resolve("eval.py").toString());
        return dir;
    }

    static void write(Path tar, Map<String, String> files) throws IOException {
        Files.createDirectories(tar.getParent());
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
    }

}
