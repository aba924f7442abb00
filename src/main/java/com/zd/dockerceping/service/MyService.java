/*
 * Drives one evaluation task on the local filesystem. task() finds the tar package for the
 * configured task id, unpacks it under the project directory, checks that it holds a
 * pyfat_implement entry, and then runs an optional environment script and an optional fingerprint
 * script. authorize() stores uploaded authorization data and runs the package's authorize script,
 * and eval() runs the evaluation script against the pyfat file. Every script run goes through
 * runCmd, which builds the environment from tools/env.txt, the libs directory and the system
 * environment, streams the child's output into LogService and waits for the exit code. Paths are
 * recomputed from the configured locations on each call rather than kept as state.
 */
package com.zd.dockerceping.service;

import com.zd.dockerceping.utils.DecompressUtils;
import com.zd.dockerceping.vo.AuthorizeArg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.groups.Default;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Validated(Default.class)
@Service
public class MyService {

  private static final Logger LOG = LoggerFactory.getLogger(MyService.class);

  /**
   * Script passed to python in eval(); the pyfat file path is its only argument.
   */
  @Value("${my.eval-shell}")
  private Path evalShell;
  /**
   * Root under which the task is unpacked into a subdirectory named by the task id.
   */
  @Value("${my.project-dir}")
  private Path projectDir;
  /**
   * Searched up to three levels deep for the task's tar package.
   */
  @Value("${my.tar-dir}")
  private Path tarDir;
  /**
   * The single task this instance serves; every public method works on it instead of taking an id.
   */
  @Value("${my.task-id}")
  private String taskId;

  /**
   * Runs the two readers that drain the child's stdout and stderr while runCmd waits.
   */
  @Autowired
  private ThreadPoolTaskExecutor executor;
  @Autowired
  private LogService logService;

  /**
   * 执行测评.
   */
  @Async
  public void eval() {
    Path taskDir = taskDir(this.taskId);
    Path pyfat = findPyfat(taskDir);
    // The -u flag runs python unbuffered, so marker lines reach the reader as soon as they are
    // printed; the pyfat file's directory is both the working directory and the base for tools/
    // and libs/.
    String cmd = MessageFormat.format("python -u {0} {1}", evalShell, pyfat);
    int exitCode = runCmd(cmd, extraEnv(pyfat.getParent()), pyfat.getParent());
    // A nonzero code, including -99 from an interrupted wait, ends the evaluation with an
    // exception; because the method is void and @Async, the exception is not returned to the
    // caller of eval().
    if (0 != exitCode) {
      String evalMsg = MessageFormat.format("执行 {0}, 返回{1}", cmd, exitCode);
      throw new IllegalStateException(evalMsg);
    }
  }

  /**
   * Each line of tools/env.txt is split at its first '=', and a line without '=' becomes a key
   * with an empty value. A key repeated in the file makes toMap throw IllegalStateException. The
   * libs directory is then put in front of LD_LIBRARY_PATH, so LD_LIBRARY_PATH=/opt/x yields
   * <pyfatDir>/libs:/opt/x on Unix. Without the file, the map holds only that libs entry.
   */
  private Map<String, String> extraEnv(Path pyfatDir) {
    Path envText = pyfatDir.resolve("tools").resolve("env.txt");
    Map<String, String> envMap = new HashMap<>(0);
    if (Files.exists(envText)) {
      try (Stream<String> lines = Files.lines(envText)) {
        envMap = lines.collect(Collectors.toMap(l -> StringUtils.substringBefore(l, "="),
                                                l -> StringUtils.substringAfter(l, "=")));
      } catch (IOException e) {
        throw new RuntimeException("读取 " + envText + " 出错：" + e.getMessage());
      }
    }
    Path libsDir = pyfatDir.resolve("libs");
    envMap.merge("LD_LIBRARY_PATH", libsDir.toString(),
                 (oldValue, newValue) -> newValue + File.pathSeparator + oldValue);
    return envMap;
  }

  /**
   * Starts cmd with the merged environment in workdir, forwards its output to LogService and
   * blocks until it exits. Returns the exit code, or -99 if the wait is interrupted.
   */
  private int runCmd(String cmd, Map<String, String> extraEnv, Path workdir) {
    Map<String, String> sysEnv = System.getenv();

    final Map<String, String> myEnv;
    if (MapUtils.isNotEmpty(extraEnv)) {
      // Each system variable is added into extraEnv, which is changed in place. A name found in
      // both keeps the extra value first, so LD_LIBRARY_PATH becomes <libs>:<env.txt
      // value>:<system value> when all three exist.
      sysEnv.forEach((key, value) -> extraEnv.merge(key, value,
                                                    (oldValue, newValue) -> oldValue + File.pathSeparator + newValue));
      myEnv = extraEnv;
    } else {
      myEnv = sysEnv;
    }

    // Null keys are dropped and blank values become empty, giving the NAME=value array that
    // Runtime.exec takes. A non-null array replaces the inherited environment instead of extending
    // it.
    String[] envs = myEnv.entrySet().stream().filter(es -> Objects.nonNull(es.getKey()))
                         .map(es -> es.getKey() + "=" + StringUtils.defaultIfBlank(es.getValue(), ""))
                         .toArray(String[]::new);

    Runtime runtime = Runtime.getRuntime();
    Process pro;
    try {
      String log = MessageFormat.format("\n执行脚本：{0}\n环境变量：{1}\n工作目录：{2}", cmd, Arrays.toString(envs), workdir);
      logService.info(log);
      pro = runtime.exec(cmd, envs, workdir.toFile());
    } catch (IOException e) {
      String log = MessageFormat.format("执行脚本 {0} 出错：{1}", cmd, e.getMessage());
      throw new RuntimeException(log);
    }


    // Both streams are read on separate executor threads, so the child does not stall on a full
    // pipe while this thread waits.
    this.executor.execute(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are routed by marker prefix, first match wins, and the prefix is stripped:
          // PROGRESS_50% sends 50% to progress(). Unmarked lines go to trace().
          if (StringUtils.startsWith(line, "PROGRESS_")) {
            logService.progress(StringUtils.substringAfter(line, "PROGRESS_"));
          } else if (StringUtils.startsWith(line, "ERROR_")) {
            logService.error(StringUtils.substringAfter(line, "ERROR_"));
          } else if (StringUtils.startsWith(line, "VERIFICATION_SUCCESS1_")) {
            logService.doneSimple(StringUtils.substringAfter(line, "VERIFICATION_SUCCESS1_"));
          } else if (StringUtils.startsWith(line, "VERIFICATION_SUCCESS2_")) {
            logService.doneFull(StringUtils.substringAfter(line, "VERIFICATION_SUCCESS2_"));
          } else if (StringUtils.startsWith(line, "IMG_WARN_")) {
            logService.wrong(StringUtils.substringAfter(line, "IMG_WARN_"));
          } else {
            logService.trace(line);
          }
        }
      } catch (Exception e) {
        LOG.error("读取标准输出出错：{}", e.getMessage());
      }
    });

    this.executor.execute(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(pro.getErrorStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Every stderr line is reported as an error, whatever its content.
          logService.error(line);
        }
      } catch (Exception e) {
        LOG.error("读取错误输出出错：{}", e.getMessage());
      }
    });

    // Kept only when waitFor is interrupted; all callers treat any nonzero code as failure.
    int exitCode = -99;
    if (Objects.nonNull(pro)) {
      try {
        exitCode = pro.waitFor();
      } catch (InterruptedException e) {
        LOG.error("pro.waitFor error：{}", e.getMessage());
      }
    }

    String log = MessageFormat.format("执行脚本完毕 {0}，返回 {1}", cmd, exitCode);
    this.logService.info(log);
    return exitCode;
  }


  /**
   * 获取任务目录.
   *
   * @param taskId taskId
   * @return 任务目录
   */
  private Path taskDir(String taskId) {
    Path taskDir = this.projectDir.resolve(taskId);
    // Fails fast when the task directory is missing, so later lookups never search a nonexistent
    // tree.
    if (!Files.exists(taskDir)) {
      throw new RuntimeException(taskDir + " 不存在");
    }
    return taskDir;
  }

  /**
   * 在taskDir下寻找pyfat_implement.py或pyfat_implement.*.so.
   *
   * @param taskDir taskDir
   * @return pyfat_implement.py或pyfat_implement.*.so文件
   */
  private Path findPyfat(Path taskDir) {
    Optional<Path> any;
    // Depth 3 covers the task directory and three levels below it. The .py name must match
    // exactly, while the .so form only needs the prefix and suffix, ignoring case, so
    // PYFAT_IMPLEMENT.cpython-38.so matches. If several files match, findAny may return any of
    // them.
    try (Stream<Path> found = Files.find(taskDir, 3, (path, attr) -> {
        String fileName = path.getFileName().toString();
        return "pyfat_implement.py".equals(fileName)
               || StringUtils.startsWithIgnoreCase(fileName, "pyfat_implement.")
                  && StringUtils.endsWithIgnoreCase(fileName, ".so");
      })) {
      any = found.findAny();
    } catch (IOException e) {
      throw new RuntimeException("在 " + taskDir + " 查找pyfat时出错：" + e.getMessage());
    }

    return any.orElseThrow(
        () -> new IllegalStateException("必须包含`pyfat_implement.py`或者`pyfat_implement.*.so`"));
  }

  /**
   * 进行taskId对应的任务.
   */
  @Async
  public void task() {

    // The steps must run in this order because the later ones look inside the unpacked directory;
    // any exception ends the sequence.
    decompress(this.taskId);

    checkDir(this.taskId);

    envConfig(this.taskId);

    genFingerprint(this.taskId);

  }

  private void decompress(String taskId) {
    this.logService.progress("正在解压缩");
    Path tarFile = findTar(taskId);
    Path taskDir = this.projectDir.resolve(taskId);
    try {
      // Extracts into projectDir/taskId, the same directory that taskDir() later requires to
      // exist.
      DecompressUtils.decompressTarFile(tarFile, taskDir);
      DecompressUtils.permAll777(taskDir);
      this.logService.info("解压缩完成");
    } catch (IOException e) {
      this.logService.error("解压缩失败：" + e.getMessage());
      throw new IllegalStateException("解压缩失败");
    }
  }

  /**
   * 检查目录结构.
   *
   * @param taskId taskId
   */
  private void checkDir(String taskId) {
    // Only validates: taskDir and findPyfat throw if the directory or the pyfat entry is missing.
    Path taskDir = taskDir(taskId);
    Path pyfat = findPyfat(taskDir);
    String log = MessageFormat.format("检查文件结构无误，{0}", pyfat);
    this.logService.trace(log);
  }


  /**
   * 配置环境.
   *
   * @param taskId taskId
   */
  private void envConfig(String taskId) {
    Path taskDir = taskDir(taskId);
    Path pyfat = findPyfat(taskDir);
    // tools sits next to the pyfat file, not at the task root.
    Path toolsDir = pyfat.resolveSibling("tools");
    Path envConfigSh = toolsDir.resolve("env_config.sh");
    // The script is optional; without it this step does nothing.
    if (!Files.exists(envConfigSh)) {
      return;
    }

    int exitCode = runCmd(envConfigSh.toString(), extraEnv(pyfat.getParent()), toolsDir);
    if (0 != exitCode) {
      String envConfigMsg = MessageFormat.format("执行 {0}, 返回{1}", envConfigSh, exitCode);
      throw new IllegalStateException(envConfigMsg);
    }
  }

  /**
   * 生成指纹（如果需要）.
   *
   * @param taskId taskId
   */
  private void genFingerprint(String taskId) {
    Path taskDir = taskDir(taskId);
    Path pyfat = findPyfat(taskDir);
    Path toolsDir = pyfat.resolveSibling("tools");
    // Written to taskDir/auth/<taskId>_fingerprint.txt, the same auth directory where authorize()
    // later stores <taskId>_authorize.txt.
    Path fingerprintFile = taskDir.resolve("auth").resolve(taskId + "_fingerprint.txt");
    if (!Files.exists(fingerprintFile.getParent())) {
      try {
        Files.createDirectories(fingerprintFile.getParent());
      } catch (IOException e) {
        LOG.error("创建目录 {} 失败：{}", fingerprintFile.getParent(), e.getMessage());
        // Returning here reports neither needAuth nor authOk.
        return;
      }
    }

    Path fingerprintSh = toolsDir.resolve("gen_fingerprint.sh");
    // When the script exists, needAuth is reported only if it exits 0 and has written the file.
    // Without the script, the task is marked as needing no authorization.
    if (Files.exists(fingerprintSh)) {
      String cmd = fingerprintSh + " " + fingerprintFile;
      int exitCode = runCmd(cmd, extraEnv(pyfat.getParent()), toolsDir);
      String msg = MessageFormat.format("执行 {0}, 返回{1}", cmd, exitCode);
      if (0 == exitCode) {
        this.logService.trace(msg);
        if (Files.exists(fingerprintFile)) {
          String fingerFileFoundMsg = MessageFormat.format("发现了指纹文件 {0}，请根据指纹文件进行授权", fingerprintFile);
          logService.needAuth(fingerFileFoundMsg);
        } else {
          String fingerFileNotFoundMsg = MessageFormat.format("未找到指纹文件 {0}", fingerprintFile);
          throw new IllegalStateException(fingerFileNotFoundMsg);
        }
      } else {
        throw new IllegalStateException(msg);
      }
    } else {
      logService.authOk("不需要授权");
    }
  }

  /**
   * 找到数据包.
   *
   * @param taskId taskId
   * @return tar数据包
   */
  private Path findTar(String taskId) {
    if (!Files.exists(this.tarDir)) {
      throw new IllegalStateException("没有tars目录:" + this.tarDir);
    }
    Optional<Path> any;
    try (Stream<Path> found = Files.find(this.tarDir, 3, (path, attr) -> {
        String fileName = path.getFileName().toString();
        if (Files.isDirectory(path)) {
          return false;
        }

        // Package names end in _<taskId>.tar or _<taskId>.tar.gz: pkg_42.tar.gz gives 42.tar.gz
        // after the last '_', and 42 once the extension is removed.
        if (StringUtils.endsWithIgnoreCase(fileName, ".tar") || StringUtils.endsWithIgnoreCase(fileName, ".tar.gz")) {
          String dotName = StringUtils.substringAfterLast(fileName, "_");
          String tarTaskId = RegExUtils.removePattern(dotName, "\\.tar(\\.gz)?$");
          return taskId.equals(tarTaskId);
        }
        return false;
      })) {
      // If several packages match, any one of them may be chosen.
      any = found.findAny();
    } catch (IOException e) {
      throw new RuntimeException("查找tar时出错：" + e.getMessage());
    }
    return any.orElseThrow(() -> new IllegalStateException("没有找到 `" + taskId + "` 对应的包"));
  }

  /**
   * 根据用户提供的授权信息进行授权.
   *
   * @param arg arg
   */
  public void authorize(AuthorizeArg arg) {
    Path taskDir = taskDir(this.taskId);
    Path authDir = taskDir.resolve("auth");
    Path authorizeFile = authDir.resolve(this.taskId + "_authorize.txt");

    String base64 = arg.getData();
    // Blank data means no upload, so a file saved by an earlier call is reused if present.
    if (StringUtils.isNotBlank(base64)) {
      // Invalid Base64 throws IllegalArgumentException here, before any file is touched.
      byte[] data = Base64.getDecoder().decode(base64);
      try {
        // An existing file is removed first so the new bytes fully replace it; the parent
        // directory only needs creating when no file was there.
        if (Files.exists(authorizeFile)) {
          Files.delete(authorizeFile);
        } else if (!Files.exists(authorizeFile.getParent())) {
          Files.createDirectories(authorizeFile.getParent());
        }
        Files.write(authorizeFile, data, StandardOpenOption.CREATE);
      } catch (IOException e) {
        String error = MessageFormat.format("保存授权文件失败 {0}，{1}", this.taskId, e.getMessage());
        throw new RuntimeException(error);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("保存了授权文件 {}", authorizeFile);
      }
    }


    // Reached both after a fresh upload and when reusing an earlier file; with neither,
    // authorization cannot proceed.
    if (!Files.exists(authorizeFile)) {
      throw new IllegalStateException("未找到授权文件 " + authorizeFile);
    }

    doAuthorize(this.taskId, authorizeFile);
  }

  /**
   * Runs tools/authorize.sh with the authorization file path as its argument and reports authOk
   * only on exit code 0.
   */
  private void doAuthorize(String taskId, Path authorizeFile) {
    Path taskDir = taskDir(taskId);
    Path pyfat = findPyfat(taskDir);
    Path authorizeSh = pyfat.resolveSibling("tools").resolve("authorize.sh");
    if (!Files.exists(authorizeSh)) {
      throw new IllegalStateException("未找到授权脚本 " + authorizeSh);
    }

    String cmd = authorizeSh + " " + authorizeFile;
    Path toolsDir = pyfat.resolveSibling("tools");
    int exitCode = runCmd(cmd, extraEnv(pyfat.getParent()), toolsDir);
    String authCmdMsg = "授权脚本运行完毕，" + cmd + "返回 " + exitCode;
    if (0 != exitCode) {
      throw new IllegalStateException(authCmdMsg);
    }

    logService.authOk("授权成功");
  }


  public String userMsg() {
    // Delegates to LogService; this class keeps no messages of its own.
    return this.logService.userMsg();
  }

}
