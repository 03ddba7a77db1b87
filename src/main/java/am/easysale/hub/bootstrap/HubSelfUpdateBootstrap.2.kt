package am.easysale.hub.bootstrap

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

private const val PROCESS_EXIT_TIMEOUT_MILLIS = 30_000L
private const val HEALTH_TIMEOUT_MILLIS = 15_000L

private const val COMPLETION_WAIT_TIMEOUT_MILLIS = 120_000L
private const val COMPLETION_POLL_MILLIS = 250L

/**
 * The destination must not exist yet, because the first directory visit creates it: the source
 * root relativizes to an empty path, which resolves to the destination itself.
 */
fun copyTree(source: Path, destination: Path) {
    require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        "Copy destination already exists"
    }
    Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            require(!Files.isSymbolicLink(dir)) {
                "Hub self-update staging contains a symbolic link"
            }
            Files.createDirectory(destination.resolve(source.relativize(dir)))
            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            val target = destination.resolve(source.relativize(file))
            // The walk does not follow links, so a link to a directory also arrives here as a file
            // rather than being descended into.
            if (attrs.isSymbolicLink || Files.isSymbolicLink(file)) {
                // Only relative links that stay inside the staging tree are copied.
                val linkTarget = Files.readSymbolicLink(file)
                require(!linkTarget.isAbsolute) {
                    "Hub self-update staging contains an absolute symbolic link"
                }
                // Example: a link at source/a/b with target ../../x normalizes to the parent of
                // source, plus x, and is rejected.
                val resolved = file.parent.resolve(linkTarget).normalize()
                require(resolved.startsWith(source)) {
                    "Hub self-update symbolic link escapes staging"
                }
                // The original relative target is kept, so the copied link points into the copy,
                // not back into staging.
                Files.createSymbolicLink(target, linkTarget)
            } else {
                require(attrs.isRegularFile) {
                    "Hub self-update staging contains an unsupported file"
                }
                Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES)
            }
            return FileVisitResult.CONTINUE
        }
    })
}

fun moveDirectory(source: Path, destination: Path) {
    require(
        Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(source),
    ) {
        "Move source directory is missing or unsafe"
    }
    require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        "Move destination already exists"
    }
    try {
        // The fallback move is not atomic.
        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(source, destination)
    }
}

fun deleteTreeIfExists(root: Path) {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
    // The walk does not follow links, so nested links are deleted themselves and their targets are
    // left alone.
    require(!Files.isSymbolicLink(root)) {
        "Refusing to delete symbolic-link update root"
    }
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            // The directory is kept if its listing failed, so nothing is removed from an unread
            // directory.
            if (exc != null) throw exc
            Files.delete(dir)
            return FileVisitResult.CONTINUE
        }
    })
}
