/*
 * Extracts tar, gzip- or xz-compressed tar, and zip archives into a destination directory, and can
 * open up POSIX permissions on the result. The public entry points wrap the input in the matching
 * decompressor and lead into doDecompressTar or the zip loop, which hand each regular entry to
 * doDecompress, whose paths go through resolveEntry and are rejected when their normalized form
 * leaves the destination. Tar symbolic and hard links are collected during the pass and created
 * only after every regular entry is written, symbolic links first. Zip symbolic link entries are
 * skipped. A separate private routine extracts by running the system tar command instead.
 */
package com.zd.dockerceping.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.dump.UnsupportedCompressionAlgorithmException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.file.SimplePathVisitor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解压工具类
 */
public class DecompressUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DecompressUtils.class);

    /**
     * 解压tar包
     *
     * @param tarFilePath tar包路径
     * @param destDirPath 输出路径
     * @throws IOException
     * @throws UnsupportedCompressionAlgorithmException
     */
    public static void decompressTarFile(Path tarFilePath, Path destDirPath) throws IOException {
        // Only the last path element is created, so a missing parent makes this throw before the
        // archive is opened.
        resetDir(destDirPath);
        // This try closes the file stream when extraction ends or fails; the decompressor wrappers
        // built on it are not closed separately.
        try (InputStream fin = Files.newInputStream(tarFilePath);) {
            // Matching is by suffix only: "a.tar.gz" takes the gzip path, any name ending in "tar"
            // takes the plain path, and "a.tar.xz" or "a.tgz" throws with the text after the last
            // dot, e.g. "xz".
            if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), "tar.gz")) {
                decompressTarGz(fin, destDirPath);
            } else if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), "tar")) {
                decompressTar(fin, destDirPath);
            } else {
                throw new UnsupportedCompressionAlgorithmException("不支持的格式 " + StringUtils.substringAfterLast(tarFilePath.toString(), "."));
            }
        }
    }

    /**
     * 使用tar命令解压
     *
     * @param tarFilePath
     * @param destDirPath
     */
    private static void decompressTarByTarCmd(Path tarFilePath, Path destDirPath) {
        // Stays false unless the command exits with 0 and writes nothing to stderr; every other
        // outcome, including an exception caught below, ends in the RuntimeException at the end.
        boolean success = false;
        try {
            if (!Files.exists(destDirPath)) {
                Files.createDirectory(destDirPath);
            }
            Runtime rt = Runtime.getRuntime();
            // Flags x, v, m and f extract verbosely without restoring modification times;
            // Runtime.exec splits this string on whitespace, so each path must have no spaces to
            // stay one argument.
            String cmd = MessageFormat.format("tar -xvmf {0} -C {1}", tarFilePath, destDirPath);
            Process pro = rt.exec(cmd);
            String err2;
            try (InputStream procOut = pro.getInputStream();
                 InputStream procErr = pro.getErrorStream()) {
                String out = IOUtils.toString(procOut, StandardCharsets.UTF_8);
                if (StringUtils.isNotBlank(out) && LOG.isDebugEnabled()) {
                    LOG.debug("tar:{}", out);
                }
                err2 = IOUtils.toString(procErr, StandardCharsets.UTF_8);
            }
            // Called after both output streams are read to the end, so the exit code is collected
            // once the process has finished writing.
            int exitValue = pro.waitFor();
            if (StringUtils.isBlank(err2) && exitValue == 0) {
                success = true;
            } else if (LOG.isWarnEnabled()) {
                LOG.warn("{},exitValue:{},err2:{}", cmd, exitValue, err2);
            }
        } catch (Exception e) {
            LOG.error("{} 解压报错", tarFilePath, e);
        }
        if (!success) {
            throw new RuntimeException("调用tar命令解压失败：" + tarFilePath);
        }
    }

    /**
     * 目录不存在时创建目录
     *
     * @param destDirPath
     * @throws IOException
     */
    private static void resetDir(Path destDirPath) throws IOException {
        if (!Files.exists(destDirPath)) {
            Files.createDirectory(destDirPath);
        }
    }

    /**
     * 解压tar.gz数据流
     *
     * @param fin
     * @param destDirPath
     * @throws IOException
     */
    public static void decompressTarGz(InputStream fin, Path destDirPath) throws IOException {
        // The GZIPInputStream constructor reads the gzip header, so a stream that is not gzip
        // fails with an IOException before any entry is written.
        GZIPInputStream gzin = new GZIPInputStream(fin);
        doDecompressTar(gzin, destDirPath);
    }

    /**
     * 解压tar.xz数据流
     *
     * @param fin
     * @param destDirPath
     * @throws IOException
     */
    public static void decompressTarXz(InputStream fin, Path destDirPath) throws IOException {
        XZCompressorInputStream xzin = new XZCompressorInputStream(fin);
        doDecompressTar(xzin, destDirPath);
    }

    /**
     * Takes an uncompressed tar stream; closing fin stays the caller's job.
     */
    public static void decompressTar(InputStream fin, Path destDirPath) throws IOException {
        doDecompressTar(fin, destDirPath);
    }

    /**
     * 上述方法的执行方法<br>
     * 单独处理符号链接和硬链接
     *
     * @param in
     * @param destDirPath
     * @throws IOException
     */
    public static void doDecompressTar(InputStream in, Path destDirPath) throws IOException {
        // Each getNextTarEntry call positions tarIn at that entry's data, so doDecompress reads
        // exactly one entry's bytes from tarIn.
        TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
        TarArchiveEntry tarEntry;
        //  不要在这里创建链接，因为有的链接可能还没解压出来，需要等到所有的文件都解压完成后再创建链接
        final List<TarArchiveEntry> symbolicLinks = new ArrayList<>();// 符号链接
        final List<TarArchiveEntry> hardLinks = new ArrayList<>();// 硬链接
        while ((tarEntry = tarIn.getNextTarEntry()) != null) {
            if (tarEntry.isSymbolicLink()) {
                symbolicLinks.add(tarEntry);
            } else if (tarEntry.isLink()) {
                hardLinks.add(tarEntry);
            } else {
                doDecompress(tarEntry, destDirPath, tarIn);
            }
        }
        // Symbolic links come before hard links, and both need the regular pass first because
        // their checks call toRealPath on the link's parent directory, which must already exist.
        for (TarArchiveEntry symLink : symbolicLinks) {
            createSymbolicLink(symLink, destDirPath);
        }
        for (TarArchiveEntry hardLink : hardLinks) {
            createHardLink(hardLink, destDirPath);
        }
    }

    /**
     * 创建硬链接
     *
     * @param tarEntry
     * @param destDirPath
     */
    private static void createHardLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
        // Both names are taken from the archive root, e.g. entry "bin/b" with link name "bin/a"
        // becomes dest/bin/b linked to dest/bin/a.
        Path tarEntryPath = resolveEntry(destDirPath, tarEntry.getName());
        Path linkEntryPath = resolveEntry(destDirPath, tarEntry.getLinkName());
        Path realBase = destDirPath.toRealPath();
        // toRealPath resolves symbolic links in the parents, so a parent that is a link pointing
        // outside the destination fails here even though resolveEntry accepted the plain name; a
        // missing parent throws NoSuchFileException.
        if (!linkEntryPath.toAbsolutePath().getParent().toRealPath().startsWith(realBase)
                || !tarEntryPath.toAbsolutePath().getParent().toRealPath().startsWith(realBase)) {
            throw new IOException("链接路径超出输出目录: " + tarEntry.getName() + " -> " + tarEntry.getLinkName());
        }
        Files.deleteIfExists(tarEntryPath);// 再次解压时替换已有的链接
        Files.createLink(tarEntryPath, linkEntryPath);
    }

    /**
     * 解析条目路径，并确认其位于输出目录之内
     *
     * @param destDirPath
     * @param entryName
     * @return
     * @throws IOException
     */
    private static Path resolveEntry(Path destDirPath, String entryName) throws IOException {
        // Example: with base /out, "a/../b" normalizes to /out/b and passes, while "../x"
        // normalizes to /x and throws.
        Path base = destDirPath.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("条目路径超出输出目录: " + entryName);
        }
        // The returned path is not normalized, so "a/../b" keeps its dots and the file system
        // resolves them when the path is used.
        return destDirPath.resolve(entryName);
    }

    /**
     * 创建符号链接
     *
     * @param tarEntry
     * @param destDirPath
     */
    private static void createSymbolicLink(TarArchiveEntry tarEntry, Path destDirPath) throws IOException {
        Path tarEntryPath = resolveEntry(destDirPath, tarEntry.getName());
        // Fails with NoSuchFileException if the link's parent directory was not created during the
        // regular pass.
        Path realParent = tarEntryPath.toAbsolutePath().getParent().toRealPath();
        Path realBase = destDirPath.toRealPath();
        // The link name is resolved against the link's real directory, e.g. entry "lib/x.so" with
        // "../y.so" gives dest/y.so and passes, "../../y.so" leaves dest and throws; an absolute
        // link name replaces the parent and must itself lie under the real destination.
        if (!realParent.startsWith(realBase) || !realParent.resolve(tarEntry.getLinkName()).normalize().startsWith(realBase)) {
            throw new IOException("链接路径超出输出目录: " + tarEntry.getName() + " -> " + tarEntry.getLinkName());
        }
        // The stored target is the entry's directory joined with the link name, e.g. dest/lib/y.so
        // rather than the bare "y.so".
        Path linkEntryPath = tarEntryPath.resolveSibling(tarEntry.getLinkName());
        Files.deleteIfExists(tarEntryPath);// 再次解压时替换已有的链接
        Files.createSymbolicLink(tarEntryPath, linkEntryPath);
    }

    /**
     * 解压zip
     *
     * @param zipFile
     * @param destDirPath
     * @throws IOException
     */
    public static void decompressZipFile(Path zipFile, Path destDirPath) throws IOException {
        resetDir(destDirPath);
        try (InputStream fin = Files.newInputStream(zipFile);) {
            ZipArchiveInputStream zipin = new ZipArchiveInputStream(fin, "GBK");// 条目名按GBK编码读取
            ZipArchiveEntry zipEntry;
            while ((zipEntry = zipin.getNextZipEntry()) != null) {
                if (zipEntry.isUnixSymlink()) {// 忽略符号链接
                    continue;
                }
                doDecompress(zipEntry, destDirPath, zipin);
            }
        }
    }

    /**
     * 解压的执行方法
     *
     * @param entry
     * @param destDirPath
     * @param inputStream
     * @throws IOException
     */
    private static void doDecompress(ArchiveEntry entry, Path destDirPath, InputStream inputStream) throws IOException {
        // An existing directory is left alone; otherwise a single level is created when the parent
        // exists, or the whole chain when it does not.
        if (entry.isDirectory()) {
            Path entryFile = resolveEntry(destDirPath, entry.getName());
            if (!Files.exists(entryFile)) {
                if (Files.exists(entryFile.getParent())) {
                    Files.createDirectory(entryFile);
                } else {
                    Files.createDirectories(entryFile);
                }
            }
        } else {
            String entryName = entry.getName();
            Path entryFile = resolveEntry(destDirPath, entryName);
            if (!Files.exists(entryFile.getParent())) {// 保证父级文件夹已经创建
                Files.createDirectories(entryFile.getParent());
            }
            Path fileName = entryFile.getFileName();
            if (fileName.toString().startsWith(".") && isWindows()) {// win上以.开头的文件先写入临时文件再移动
                // The random name keeps the temporary file from colliding with a sibling, since
                // this copy has no REPLACE_EXISTING and would fail on an existing file.
                Path tmp = entryFile.resolveSibling(UUID.randomUUID().toString());
                Files.copy(inputStream, tmp);
                Files.move(tmp, entryFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                // REPLACE_EXISTING lets a second extraction into the same directory overwrite
                // earlier files.
                Files.copy(inputStream, entryFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // Set after the content is written, because writing the file would change its
            // modification time again.
            Files.setLastModifiedTime(entryFile, FileTime.from(entry.getLastModifiedDate().toInstant()));
        }
    }

    /**
     * Read once when the class loads.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    private static boolean isWindows() {
        // Case-insensitive prefix test, e.g. "Windows 10" matches.
        return OS_NAME.toUpperCase().startsWith("WINDOWS");
    }

    /**
     * 给文件或文件夹777权限
     *
     * @param dir
     */
    public static void permAll777(Path dir) throws IOException {
        // The nine owner, group and others bits together are rwxrwxrwx, i.e. 0777.
        final Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_WRITE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);

        // No FOLLOW_LINKS option, so symbolic links are reported with their own attributes rather
        // than followed, and depth is unlimited; on a file system without POSIX attributes
        // setPosixFilePermissions throws UnsupportedOperationException.
        Files.walkFileTree(dir, Collections.emptySet(), Integer.MAX_VALUE, new SimplePathVisitor() {

            // 所有文件，符号链接除外（改它的权限会改到链接指向的文件）
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!attrs.isSymbolicLink()) {
                    Files.setPosixFilePermissions(file, perms);
                }
                return super.visitFile(file, attrs);
            }

            // 所有目录
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Runs after the directory's children have been visited, so each directory is
                // changed after its contents.
                Files.setPosixFilePermissions(dir, perms);
                return super.postVisitDirectory(dir, exc);
            }

        });
    }

}
