/*
 * Runs the application under the test and company profiles, with LogService wrapped as a spy so
 * that its calls can be verified while its real behaviour stays. The package of task 7 is laid out
 * once in a temporary root before the context starts. Before each test the full tar is written
 * back, the project folder is deleted and the start-up runner is called again, so every test
 * begins from a freshly unpacked, fingerprinted project. The tests drive /task, /authorize, /eval
 * and /msg, and check the files written and the JSON bodies returned. Errors come back as an error
 * field with status 200.
 */
package com.zd.dockerceping;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zd.dockerceping.service.LogService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;

/**
 * The jobs under the company profile, through the whole context. The test profile turns async off,
 * so the start-up task and every endpoint run inline.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"test", "company"})
class CompanyJobsTest {

    // Static because the static @DynamicPropertySource method sets it. It holds the real path of
    // the temporary root.
    private static Path dir;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ApplicationRunner applicationRunner;
    @SpyBean
    private LogService logService;

    // Runs before the context starts, so the start-up task finds the package.
    @DynamicPropertySource
    static void taskDirs(DynamicPropertyRegistry registry) throws IOException {
        dir = TaskPackage.layout(registry, "7");
    }

    // The project is unpacked into projects/<task id> under the root.
    private Path project() {
        return dir.resolve("projects/7");
    }

    // The data is pasted into the JSON unescaped, so strings such as "not base64!" reach the
    // endpoint exactly as given.
    private ResultActions authorize(String data) throws Exception {
        return mvc.perform(post("/authorize").contentType(MediaType.APPLICATION_JSON)
                                             .content("{\"data\": \"" + data + "\"}"));
    }

    private static String base64(String text) {
        // Uses the platform charset, which makes no difference for the ASCII strings passed here.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    // Each test starts from the start-up task run afresh on the full package.
    @BeforeEach
    void freshTask() throws Exception {
        // The tar is rewritten first because taskReportsWhatIsMissing replaces or deletes it. The
        // project is then deleted so the runner unpacks into an empty folder.
        TaskPackage.write(dir.resolve("tars/pkg_7.tar"), TaskPackage.full());
        FileSystemUtils.deleteRecursively(project());
        applicationRunner.run(null);
    }

    @Test
    void startupTaskUnpacksConfiguresAndAsksForAuthorization() throws Exception {
        // env_config.sh writes "$MY_VAR $LD_LIBRARY_PATH" into tools/env_seen.txt. That expects
        // MY_VAR=hello from env.txt and a library path that begins with the project's libs folder.
        // startsWith allows for anything appended after it.
        assertThat(Files.readString(project().resolve("tools/env_seen.txt")))
                .startsWith("hello " + project().resolve("libs"));
        // gen_fingerprint.sh writes "fingerprint" into its first argument, which must be
        // auth/7_fingerprint.txt.
        assertThat(project().resolve("auth/7_fingerprint.txt")).hasContent("fingerprint");
        mvc.perform(get("/msg")).andExpect(jsonPath("$.data", startsWith("发现了指纹文件 ")));
    }

    @Test
    void taskEndpointRunsTheTaskAgain() throws Exception {
        // The fingerprint is removed so that only a real rerun by /task can bring it back.
        Files.delete(project().resolve("auth/7_fingerprint.txt"));
        mvc.perform(get("/task")).andExpect(status().isOk());
        assertThat(project().resolve("auth/7_fingerprint.txt")).exists();
    }

    @Test
    void taskReportsWhatIsMissing() throws Exception {
        // Copied because Map.of gives an immutable map.
        Map<String, String> files = new HashMap<>(TaskPackage.full());
        files.remove("tools/gen_fingerprint.sh");
        TaskPackage.write(dir.resolve("tars/pkg_7.tar"), files);
        FileSystemUtils.deleteRecursively(project());
        // Without the fingerprint script the task still runs, and /msg reports that no
        // authorization is needed.
        mvc.perform(get("/task"));
        mvc.perform(get("/msg")).andExpect(jsonPath("$.data").value("不需要授权"));

        // Without the implementation the task stops with an error naming both accepted forms,
        // still with status 200.
        files.remove(TaskPackage.IMPLEMENTATION);
        TaskPackage.write(dir.resolve("tars/pkg_7.tar"), files);
        FileSystemUtils.deleteRecursively(project());
        mvc.perform(get("/task")).andExpect(status().isOk())
           .andExpect(jsonPath("$.error").value("必须包含`pyfat_implement.py`或者`pyfat_implement.*.so`"));

        // With no tar at all, the error names the task id.
        Files.delete(dir.resolve("tars/pkg_7.tar"));
        mvc.perform(get("/task")).andExpect(jsonPath("$.error").value("没有找到 `7` 对应的包"));
    }

    @Test
    void authorizeSavesTheFileAndRunsTheScript() throws Exception {
        // The decoded text is saved to auth/7_authorize.txt, and authorize.sh greps it for GOOD,
        // so it exits 0 and /msg records success.
        authorize(base64("GOOD licence")).andExpect(status().isOk());
        assertThat(project().resolve("auth/7_authorize.txt")).hasContent("GOOD licence");
        mvc.perform(get("/msg")).andExpect(jsonPath("$.data").value("授权成功"));

        // /task unpacks over the project without deleting it, so the saved file survives. Empty
        // data then reuses it and succeeds again.
        mvc.perform(get("/task"));
        authorize("").andExpect(status().isOk());
        mvc.perform(get("/msg")).andExpect(jsonPath("$.data").value("授权成功"));
    }

    @Test
    void authorizeErrorsComeBackAsJson() throws Exception {
        // Invalid Base64 returns the decoder's own exception message as the error.
        authorize("not base64!").andExpect(status().isOk())
                                .andExpect(jsonPath("$.error", startsWith("Illegal base64 character")));
        // The project is fresh, so there is no saved authorization file for empty data to fall
        // back on.
        authorize("").andExpect(jsonPath("$.error", startsWith("未找到授权文件 ")));
        // grep finds no GOOD and exits 1, and the error names the script and that exit code.
        authorize(base64("refused")).andExpect(jsonPath("$.error", containsString("authorize.sh")))
                                    .andExpect(jsonPath("$.error", containsString("返回 1")));

        // With the project gone, the failure is reported only as a generic unknown error.
        FileSystemUtils.deleteRecursively(project());
        authorize(base64("GOOD")).andExpect(status().isOk()).andExpect(jsonPath("$.error").value("未知的错误"));
    }

    @Test
    void evalRoutesEachLineOfTheScript() throws Exception {
        // The implementation's path is the script's first argument, as the unprefixed line echoes
        // it.
        Path implementation = project().resolve(TaskPackage.IMPLEMENTATION);
        // eval.py sits in the temporary root, where my.eval-shell points. It prints one line per
        // prefix and then a line on stderr.
        Files.writeString(dir.resolve("eval.py"), String.join("\n",
                "import sys",
                "for line in ['PROGRESS_p', 'ERROR_e', 'VERIFICATION_SUCCESS1_s', 'VERIFICATION_SUCCESS2_f',",
                "             'IMG_WARN_w', 'plain ' + sys.argv[1]]:",
                "    print(line)",
                "print('on stderr', file=sys.stderr)"));
        mvc.perform(get("/eval")).andExpect(status().isOk()).andExpect(jsonPath("$.error").doesNotExist());
        // Each verify waits up to 5000 ms. The prefix is stripped before the call: PROGRESS_p
        // gives progress("p"), SUCCESS1 goes to doneSimple and SUCCESS2 to doneFull, IMG_WARN goes
        // to wrong, a line with no prefix is traced whole, and stderr goes to error.
        verify(logService, timeout(5000)).progress("p");
        verify(logService, timeout(5000)).error("e");
        verify(logService, timeout(5000)).doneSimple("s");
        verify(logService, timeout(5000)).doneFull("f");
        verify(logService, timeout(5000)).wrong("w");
        verify(logService, timeout(5000)).trace("plain " + implementation);
        verify(logService, timeout(5000)).error("on stderr");

        // Exit code 3 makes the error start with the python -u command and include the code.
        Files.writeString(dir.resolve("eval.py"), "raise SystemExit(3)\n");
        mvc.perform(get("/eval")).andExpect(jsonPath("$.error", startsWith("执行 python -u ")))
           .andExpect(jsonPath("$.error", containsString("返回3")));
    }

}
