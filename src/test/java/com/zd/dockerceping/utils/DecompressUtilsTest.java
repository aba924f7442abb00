/*
 * Exercises the static helpers of DecompressUtils on archives built in a temporary folder owned by
 * JUnit. The cases are tar and gzipped tar with files, symbolic links and hard links unpacked
 * twice over the same tree. Entries or link targets that would leave the target folder are
 * refused. permAll777 must not reach through a link. Zip names are read as GBK, and an unsupported
 * suffix is refused. The three private helpers build entries and write them so that each entry's
 * declared size matches the bytes written.
 */
package com.zd.dockerceping.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.dump.UnsupportedCompressionAlgorithmException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DecompressUtilsTest {

    /**
     * A fresh folder for each test, removed afterwards by JUnit.
     */
    @TempDir
    Path dir;

    /**
     * Entries are written in the order put, write, close. For tar the bytes written must equal the
     * size the entry declares.
     */
    private static void add(ArchiveOutputStream out, ArchiveEntry entry, String content) throws IOException {
        out.putArchiveEntry(entry);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeArchiveEntry();
    }

    private static TarArchiveEntry file(String name, String content) {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size is the UTF-8 byte length, the same bytes add writes. For "content" that is 7.
        entry.setSize(content.getBytes(StandardCharsets.UTF_8).length);
        return entry;
    }

    /**
     * A link entry carries no data, so it is added with empty content and size 0.
     */
    private static TarArchiveEntry link(String name, byte type, String target) {
        TarArchiveEntry entry = new TarArchiveEntry(name, type);
        entry.setLinkName(target);
        return entry;
    }

    @ParameterizedTest
    @ValueSource(strings = {"pkg_1.tar", "pkg_1.tar.gz"})
    void unpacksFilesAndLinksAfterThem(String name) throws IOException {
        Path tar = dir.resolve(name);
        // The raw stream is closed by closing the tar stream, through the gzip stream when there
        // is one.
        OutputStream raw = Files.newOutputStream(tar);
        // The links come first in the archive: they are made once every file is out.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                name.endsWith(".gz") ? new GZIPOutputStream(raw) : raw)) {
            // The symbolic link's target is relative to its own folder a/. The hard link's target
            // is a path from the archive root.
            add(out, link("a/soft", TarConstants.LF_SYMLINK, "file.txt"), "");
            add(out, link("a/hard", TarConstants.LF_LINK, "a/file.txt"), "");
            add(out, file("a/file.txt", "content"), "content");
        }

        Path out = dir.resolve("out");
        DecompressUtils.decompressTarFile(tar, out);
        // The second unpack must replace existing files and links without failing.
        DecompressUtils.decompressTarFile(tar, out);// /task unpacks over the start-up's tree

        assertThat(out.resolve("a/file.txt")).hasContent("content");
        assertThat(Files.isSymbolicLink(out.resolve("a/soft"))).isTrue();
        // hasContent follows the link, so "content" proves the link resolves to a/file.txt.
        assertThat(out.resolve("a/soft")).hasContent("content");
        // isSameFile holds only for a real hard link to the same file, not for a copy.
        assertThat(Files.isSameFile(out.resolve("a/hard"), out.resolve("a/file.txt"))).isTrue();
    }

    @Test
    void refusesAnEntryThatClimbsOut() throws IOException {
        Path tar = dir.resolve("pkg_1.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar))) {
            // "../escaped.txt" resolves one level above out. The IOException must name the entry,
            // and nothing may be written beside out.
            add(out, file("../escaped.txt", "x"), "x");
        }
        assertThatThrownBy(() -> DecompressUtils.decompressTarFile(tar, dir.resolve("out")))
                .isInstanceOf(IOException.class).hasMessageContaining("../escaped.txt");
        assertThat(dir.resolve("escaped.txt")).doesNotExist();
    }

    @Test
    void refusesALinkThatPointsOut() throws IOException {
        Path tar = dir.resolve("pkg_1.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar))) {
            // An absolute target outside out must be refused with the target in the message, and
            // no link may be created.
            add(out, link("python", TarConstants.LF_SYMLINK, "/usr/bin/python3"), "");
        }
        assertThatThrownBy(() -> DecompressUtils.decompressTarFile(tar, dir.resolve("out")))
                .isInstanceOf(IOException.class).hasMessageContaining("/usr/bin/python3");
        assertThat(Files.isSymbolicLink(dir.resolve("out/python"))).isFalse();
    }

    @Test
    void permAll777LeavesTheTargetOfALinkAlone() throws IOException {
        // The file outside gets known permissions so any change through the link would show.
        Path outside = Files.writeString(dir.resolve("outside.txt"), "x");
        Files.setPosixFilePermissions(outside, PosixFilePermissions.fromString("rw-r--r--"));
        // The deep file sits four folders down, so the walk must reach nested folders while
        // leaving the link's target alone.
        Path out = Files.createDirectories(dir.resolve("out/a/b/c/d"));
        Files.createSymbolicLink(out.resolve("link"), outside);
        Path deep = Files.writeString(out.resolve("deep.sh"), "x");

        DecompressUtils.permAll777(dir.resolve("out"));

        assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(outside))).isEqualTo("rw-r--r--");
        assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(deep))).isEqualTo("rwxrwxrwx");
    }

    @Test
    void readsZipNamesAsGbk() throws IOException {
        Path zip = dir.resolve("pkg.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(Files.newOutputStream(zip))) {
            // Names are stored in GBK, so they come out right only if decompressZipFile reads them
            // as GBK.
            out.setEncoding("GBK");
            add(out, new ZipArchiveEntry("测试/说明.txt"), "gbk");
        }
        DecompressUtils.decompressZipFile(zip, dir.resolve("out"));
        assertThat(dir.resolve("out/测试/说明.txt")).hasContent("gbk");
    }

    @Test
    void refusesAnUnsupportedSuffix() throws IOException {
        // An empty file is enough: the .zip suffix alone must make decompressTarFile throw, with a
        // message that names the zip suffix.
        Path zip = Files.createFile(dir.resolve("pkg_1.zip"));
        assertThatThrownBy(() -> DecompressUtils.decompressTarFile(zip, dir.resolve("out")))
                .isInstanceOf(UnsupportedCompressionAlgorithmException.class).hasMessageContaining("不支持的格式 zip");
    }

}
