package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;

/**
 * Where the repositories keep their studies: a study's folder is the study UID under the folder
 * that the repository's setting names.
 */
public class RepositoryHandler
{
    /** The data repository, setting DATA. */
    public static final String DATA = "DATA";

    /**
     * The absolute path of the study's folder in the repository (it need not exist), or null when
     * the repository has no setting.
     */
    public static String getLocation(String repository, String study)
    {
        String root = IMEnv.getEnv(repository);
        // A relative root resolves against the working directory; a study such as "a/b" lies below
        // it.
        return root == null ? null : new File(root, study).getAbsolutePath();
    }
}
