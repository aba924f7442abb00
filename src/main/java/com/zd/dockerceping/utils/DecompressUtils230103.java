/*
 * Extracts tar, gzip- or xz-compressed tar, and zip archives into a destination directory and can
 * grant read, write and execute access to everyone on the extracted tree. Each public entry point
 * unwraps its stream and sends every archive entry, in archive order, to doDecompress, which
 * checks the name with resolveEntry, creates directories or copies file contents, then restores
 * the entry's modification time. No entry type, such as a link, is handled separately. The main
 * method runs one tar.gz extraction on fixed local paths.
 */
package com.zd.dockerceping.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.dump.UnsupportedCompressionAlgorithmException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.file.SimplePathVisitor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解压工具类
 *
 * @deprecated
 */
@Deprecated
public class DecompressUtils230103 {
    private static final Logger LOG = LoggerFactory.getLogger(DecompressUtils.class);

    public static void main(String[] args) throws IOException {
        decompressTarFile(Paths.get("/home/demo/测试打包").resolve("abc.tar.gz"), Paths.get("/home/demo/demo2"));
    }

    /**
     * 解压tar包
     *
     * @param tarFilePath tar包路径
     * @param destDirPath 输出路径
     * @throws IOException
     */
    public static void decompressTarFile(Path tarFilePath, Path destDirPath) throws IOException {
        // Uses createDirectories, so missing parents of the destination are created as well.
        resetDir(destDirPath);
        try (InputStream fin = Files.newInputStream(tarFilePath);) {
            // Suffix match only: "x.tar.gz" goes to gzip, anything ending in "tar" goes to the
            // plain reader, and any other name throws with the text after its last dot.
            if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), ("tar.gz"))) {
                decompressTarGz(fin, destDirPath);
            } else if (StringUtils.endsWithIgnoreCase(tarFilePath.toString(), ("tar"))) {
                decompressTar(fin, destDirPath);
            } else {
                throw new UnsupportedCompressionAlgorithmException(
                        "不支持的格式 " + StringUtils.substringAfterLast(tarFilePath.toString(), "."));
            }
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
            Files.createDirectories(destDirPath);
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
        // The constructor reads the gzip header, so input that is not gzip fails before any entry
        // is written; fin stays owned by the caller.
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

    public static void decompressTar(InputStream fin, Path destDirPath) throws IOException {
        doDecompressTar(fin, destDirPath);
    }

    /**
     * 上述方法的执行方法<br>
     *
     * @param in
     * @param destDirPath
     * @throws IOException
     */
    public static void doDecompressTar(InputStream in, Path destDirPath) throws IOException {
        // Every entry, links included, goes to doDecompress in the order the archive lists them.
        TarArchiveInputStream tarin = new TarArchiveInputStream(in);
        TarArchiveEntry entry;
        while ((entry = tarin.getNextTarEntry()) != null) {
            doDecompress(entry, destDirPath, tarin);
        }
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
            // Every zip entry, whatever its type, is passed to doDecompress in stream order.
            ZipArchiveInputStream zipin = new ZipArchiveInputStream(fin, "GBK");// 条目名按GBK编码读取
            ZipArchiveEntry zipEntry;
            while ((zipEntry = zipin.getNextZipEntry()) != null) {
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
        // An existing directory is kept; otherwise one level is created if the parent exists, or
        // the full chain if not.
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
            // Needed when the archive lists a file before its directory entry, or has no directory
            // entries at all.
            if (!Files.exists(entryFile.getParent())) {// 保证父级文件夹已经创建
                Files.createDirectories(entryFile.getParent());
            }
            Path fileName = entryFile.getFileName();
            if (fileName.toString().startsWith(".") && isWindows()) {// win上以.开头的文件先写入临时文件再移动
                // The temporary name is the UUID with its hyphens removed, 32 hexadecimal
                // characters, placed beside the target so the move stays in one directory.
                UUID uuid = UUID.randomUUID();
                String tmpName = StringUtils.replace(uuid.toString(), "-", "");
                Path tmp = entryFile.resolveSibling(tmpName);
                Files.copy(inputStream, tmp);
                Files.move(tmp, entryFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                // The archive stream yields only the current entry's bytes, and REPLACE_EXISTING
                // overwrites files from an earlier extraction.
                Files.copy(inputStream, entryFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // Done last, because writing the file would otherwise reset the time.
            Files.setLastModifiedTime(entryFile, FileTime.from(entry.getLastModifiedDate().toInstant()));
        }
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
        // Example: with base /out, "a/../b" becomes /out/b and passes, while "../etc/x" becomes
        // /etc/x and throws.
        Path base = destDirPath.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("条目路径超出输出目录: " + entryName);
        }
        // Returns the path as given, not normalized; only the check above uses the normalized
        // form.
        return destDirPath.resolve(entryName);
    }

    private static final String OS_NAME = System.getProperty("os.name");

    private static boolean isWindows() {
        // Case-insensitive prefix match on the os.name value read at class load.
        return OS_NAME.toUpperCase().startsWith("WINDOWS");
    }

    /**
     * 给文件或文件夹777权限
     *
     * @param dir
     */
    public static void permAll777(Path dir) throws IOException {
        // Depth 4 stops the walk four levels below dir: dir/a/b/c/d is reported through visitFile
        // and gets perm777 like a file, but nothing inside d is reached.
        Files.walkFileTree(dir, Collections.emptySet(), 4, new SimplePathVisitor() {
            // 所有文件
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                perm777(file.toFile());
                return super.visitFile(file, attrs);
            }

            // 所有目录
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Runs after the directory's children, so a directory is changed after its
                // contents.
                perm777(dir.toFile());
                return super.postVisitDirectory(dir, exc);
            }
        });
    }

    public static void perm777(File file) {
        // Passing false for ownerOnly applies each permission to everyone; the boolean results of
        // these calls are ignored, so a refused change goes unreported.
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

}
