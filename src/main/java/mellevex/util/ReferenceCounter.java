package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistent references to a thing of a type (STUDYDB: a study in the study database, key the
 * study UID; OBJECTFILE: an object file, key "studyUID/file"). The owners of the references to a
 * key are the lines of the file REFERENCES/type/key; an owner may hold several. When the last
 * reference goes, the thing is released: the study's OnStudyDbReleased task is queued, or the
 * object file is deleted.
 */
public class ReferenceCounter
{
    /** The mode of addReference that adds only to a counter that exists. */
    public static final int MUST_EXIST = 2;

    static File file(String type, String key)
    {
        // A key such as "studyUID/file" gives a subfolder per study.
        return new File(IMEnv.getEnv("REFERENCES"), type + "/" + key);
    }

    public static boolean addReference(String type, String key, String owner)
    {
        return addReference(type, key, owner, 0);
    }

    /**
     * Adds a reference of the owner; false when the mode is MUST_EXIST and the key has no
     * references.
     */
    public static synchronized boolean addReference(String type, String key, String owner, int mode)
    {
        // Synchronized on the class, which keeps this process's threads apart but not other
        // processes sharing REFERENCES.
        File f = file(type, key);
        if (mode == MUST_EXIST && !f.isFile())
            return false;
        try {
            f.getParentFile().mkdirs();
            // One line per call, so an owner that adds twice holds two references and must remove
            // twice. An owner must be a single line.
            Files.write(f.toPath(), (owner + "\n").getBytes(StandardCharsets.ISO_8859_1),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Removes one reference of the owner, and releases the thing when it was the last one;
     * false when the owner holds none.
     */
    public static synchronized boolean removeReference(String type, String key, String owner)
    {
        File f = file(type, key);
        if (!f.isFile())
            return false;
        try {
            List<String> owners = new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1));
            // List.remove drops only the first equal line, that is, one reference.
            if (!owners.remove(owner))
                return false;
            // The file stays while any line remains; release happens only for the last reference.
            if (!owners.isEmpty()) {
                Files.write(f.toPath(), owners, StandardCharsets.ISO_8859_1);
                return true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        f.delete();
        if ("STUDYDB".equals(type)) {
            // The key is quoted in the task's command line; the fixed-width "0100" sets its place
            // among the queued tasks.
            Helper.startTask("cases.OnStudyDbReleased -e RELEASED -t STUDYDB -i \"" + key + "\"",
                    "0100", "class", IMEnv.getEnv("TASKD_DB_QUEUE"));
        } else if ("OBJECTFILE".equals(type)) {
            // The key "studyUID/file" resolves under DATA to the object file itself.
            new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, key)).delete();
        }
        return true;
    }
}
